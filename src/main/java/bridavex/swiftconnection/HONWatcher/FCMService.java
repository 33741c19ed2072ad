/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into stored records and
 * system notifications. A new token is saved to PushPreference and broadcast as
 * ACTION_GCM_REGISTER. A data message becomes a PushMessage, and sendNotification looks up the
 * device row for its uuid. It stores a notification record built by packToContentValues, then
 * posts a notification, which gets a tap action only for LIVE and PLAYBACK types. If AppUtility
 * reports the app as running, it also starts the target activity at once. Any exception in that
 * flow is logged and swallowed, and the cursor is closed in finally.
 */
package bridavex.swiftconnection.HONWatcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.push.GooglePush;
import bridavex.swiftconnection.push.PushMessage;
import bridavex.swiftconnection.push.PushMessage.PushNotificationWatchType;
import bridavex.swiftconnection.push.PushPreference;

public class FCMService extends FirebaseMessagingService {
    static String TAG = "__FCMService__";
    /**
     * Subtracted from msg.datetime for the NDateTime extra; a datetime of 1000 is sent as 997.
     */
    protected final int m_nPreAlarm = 3;
    /**
     * Used both by the builder and by the channel registered on Android 8+, so the two stay equal;
     * a notification posted to an unregistered channel is not shown there.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "swiftconnection_nc_id";
    private static final String NOTIFICATION_CHANNEL_NAME = "swiftconnection_nc_name";

    /**
     * The token is saved before the broadcast, so a receiver that reads PushPreference in response
     * already sees the new value.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.e(TAG, "refresh token:" + refreshedToken);
        PushPreference mCgmPreference = new PushPreference(this);
        mCgmPreference.setRegisterId(refreshedToken);
        Intent intentRegister = new Intent(GooglePush.ACTION_GCM_REGISTER);
        intentRegister.putExtra(GooglePush.GCM_REGISTER_ID, refreshedToken);
        sendBroadcast(intentRegister);
    }
    /**
     * Only the data payload (getData) is read; each message goes straight to sendNotification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        PushMessage msg = new PushMessage(remoteMessage.getData());
        Log.d(TAG, "[onMessageReceived] " + msg.toString());

        sendNotification(msg);
    }

    private void sendNotification(PushMessage msg) {
        Random random = new Random();
        // Gives a value from 0 to 799999. It serves as the notification id, the PendingIntent
        // request code and the NId extra, so separate alerts rarely replace one another.
        int nId = random.nextInt(800000);

        Cursor c = null;
        try {
            Uri devliceidURI = ((BridaVexApplication)getApplication()).getURIByUuid(msg.uuid);
            c = getContentResolver().query(devliceidURI, null, null, null, null);
            // An unknown uuid stores nothing and shows nothing; finally still closes the cursor.
            if (!c.moveToFirst()) {
                Log.i(TAG, "no match device on the list, uuid=" + msg.uuid);
                return;
            }

            // Store the notification data
            getContentResolver().insert(
                    ((BridaVexApplication)getApplication()).getNotifURI(),
                    packToContentValues(Integer.toString(c.getInt(c.getColumnIndex("_id")))
                            , msg.alert
                            , Long.toString(msg.datetime)
                            , msg.uuid
                            , Integer.toString(msg.channel)
                            , devliceidURI.toString()
                            , c.getString(c.getColumnIndex("host"))
                            , c.getString(c.getColumnIndex("port"))
                            , ""
                            , ""));
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            // The device name is appended to the app name with no separator.
            builder.setContentTitle(getString(R.string.appName) + c.getString(c.getColumnIndex("name")));
            // Only live and playback messages get the type text here and a tap action below; other
            // types give a plain notification.
            if (msg.type == PushNotificationWatchType.LIVE || msg.type == PushNotificationWatchType.PLAYBACK) {
                builder.setContentInfo(msg.type.toString());
            }
            builder.setContentText(msg.alert);
            builder.setTicker(msg.alert);
            builder.setSmallIcon(R.drawable.ic_launcher_actionbar);

            // Single-element arrays act as out-parameters, so getApplicationStatus can report
            // whether the app runs and replace the default FLAG_ACTIVITY_NEW_TASK.
            boolean[] bRuning = {false};
            int[] flag = {Intent.FLAG_ACTIVITY_NEW_TASK};
            ComponentName cn = AppUtility.getApplicationStatus(this, bRuning , flag);

            Intent notifyIntent = new Intent();
            notifyIntent.setComponent(cn);

            // Connection details are copied from the device row, so the launched activity needs no
            // second query.
            notifyIntent.putExtra("_id", Integer.toString(c.getInt(c.getColumnIndex("_id"))));
            notifyIntent.putExtra("user", c.getString(c.getColumnIndex("user")));
            notifyIntent.putExtra("password",  c.getString(c.getColumnIndex("password")));
            notifyIntent.putExtra("host", c.getString(c.getColumnIndex("host")));
            notifyIntent.putExtra("port", c.getString(c.getColumnIndex("port")));
            // A null or empty method falls back to the connectDVR string resource.
            String vtype = c.getString(c.getColumnIndex("method"));
            if (vtype != null && !vtype.equals(""))
                notifyIntent.putExtra("method", vtype);
            else
                notifyIntent.putExtra("method", getResources().getString(R.string.connectDVR));

            notifyIntent.putExtra("NlCoud", true);
            notifyIntent.putExtra("NChannel", msg.channel);
            notifyIntent.putExtra("NDateTime", msg.datetime - m_nPreAlarm);
            notifyIntent.putExtra("NId", nId);
            notifyIntent.putExtra("NType", msg.type.getType());
            notifyIntent.putExtra("NAlert", msg.alert);

            // Uses whatever flag getApplicationStatus left in flag[0].
            notifyIntent.setFlags(flag[0]);
            // When the app is running, the activity is opened on receipt, without waiting for a
            // tap.
            if(bRuning[0] == true)
                startActivity(notifyIntent);

            if (msg.type == PushNotificationWatchType.LIVE || msg.type == PushNotificationWatchType.PLAYBACK) {
                // Retargeting happens after the direct start, so the direct launch uses cn while a
                // tap opens BridaVexActivity; keep this order.
                notifyIntent.setClassName(getResources().getString(R.string.rootPackName), "bridavex.swiftconnection.BridaVexActivity");
                // FLAG_ONE_SHOT lets the tap fire once; Android 12 and later also need the mutability.
                PendingIntent pi = PendingIntent.getActivity(this, nId, notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pi);
                builder.setAutoCancel(true);
            }

            // On Android 8+ the channel's settings decide sound and vibration instead of these
            // defaults.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            // The channel is created on every message; creating an existing id again keeps that
            // channel's importance and vibration settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Register the channel with the system
                try {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                    mChannel.setDescription("Channel description");
                    mChannel.enableVibration(true);

                    mNotifyMgr.createNotificationChannel(mChannel);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[initNotificationChannel] ERROR: " + e.getMessage());
                }
            }

            // A shared nId would replace an earlier notification; the random id keeps them apart.
            mNotifyMgr.notify(nId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[sendNotification] ERROR: " + e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Maps its arguments onto the alert, datetime, uuid, ch, uri, host, port, option1 and option2
     * columns; sendNotification passes empty strings for both options.
     */
    protected ContentValues packToContentValues(String device_id
            , String content
            , String datetime
            , String uuid
            , String channel
            , String uri
            , String host
            , String port
            , String option1
            , String option2) {
        ContentValues values = new ContentValues();
        values.put("alert", content);
        values.put("datetime", datetime);
        values.put("uuid", uuid);
        values.put("ch", channel);
        values.put("uri", uri);
        values.put("host", host);
        values.put("port", port);
        values.put("option1",   option1);
        values.put("option2",   option2);

        return values;
    }
}

package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import bridavex.swiftconnection.HONWatcher.FCMService;
import bridavex.swiftconnection.push.PushPreference;
import dvr.StandInDvr;
import sdk.ShadowPeerStream;

/**
 * J22 (a push message arrives) and J23 (the notification history). The push server's part is
 * played here: FCMService gets a token and data messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StandInDvr dvr;
    private final BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
    private static int messages;

    @Before
    public void phoneInTheDevicesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void stopDvr() {
        if (dvr != null)
            dvr.close();
    }

    private void push(String uuid, String alert, long datetime, int channel, int type) {
        RemoteMessage message = new RemoteMessage.Builder("app@fcm").setMessageId("m" + (++messages))
                .addData("uuid", uuid).addData("alert", alert).addData("datetime", Long.toString(datetime))
                .addData("channel", Integer.toString(channel)).addData("type", Integer.toString(type)).build();
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(message);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int stored() {
        try (Cursor c = app.getContentResolver().query(app.getNotifURI(), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** How many questions (alert dialogs) the app has asked so far. */
    private static long asked() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    /** The user answers yes to the alert the screen shows for the notification. */
    private static void confirm(String alert) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(alert, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPushForAStoredDeviceIsStoredShownAndOpensLiveOrPlayback() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);

        Robolectric.buildService(FCMService.class).create().get().onNewToken("push-id-9");
        assertEquals("push-id-9", new PushPreference(app).getRegisterId());

        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the push starts
        }
        long at = PlaybackTest.at(2026, 11, 20, 8, 6, 0);
        push(dvr.uuid(), "Motion on CH2", at, 1, 2);
        assertEquals(1, stored());
        Notification shown = notifications().get(0);
        assertEquals("SwiftConnectionShop", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion on CH2", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BridaVexActivity.class.getName(), tap.getComponent().getClassName());

        // the app runs: its top screen gets the message too; yes opens live view of channel 2
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(live.getComponentName(), started.getComponent());
        ShadowSystemClock.advanceBy(Duration.ofMillis(850));
        Screens.newIntent(live, started);
        confirm("Motion on CH2");
        ShadowPeerStream stream = Shadow.extract(live.mApp.getStream());
        assertTrue(Screens.await(() -> stream.videoMask() == 0x2));
        // the message again, for the channel shown: after yes its frames come again
        Screens.newIntent(live, started);
        confirm("Motion on CH2");
        PtzRelayZoomTest.frames(live);

        // a playback message: tapping it plays from its time less the pre-alarm (3 s)
        push(dvr.uuid(), "Motion on CH3", at + 60, 2, 3);
        Intent tap3 = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        if (tap3.getIntExtra("NType", 0) != 3)
            tap3 = shadowOf(notifications().get(1).contentIntent).getSavedIntent();
        assertEquals(at + 57, tap3.getLongExtra("NDateTime", 0));
        while (shadowOf(live).getNextStartedActivityForResult() != null) {
            // the running app's copy: the tap is what is shown here
        }
        Screens.newIntent(live, tap3);
        confirm("Motion on CH3");
        long questions = asked();
        PlayActivity play = (PlayActivity) Screens.follow(live);
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        // the playback that carries the confirmed message out does not ask again
        assertEquals(questions, asked());
        assertTrue(Math.abs(((ShadowPeerStream) Shadow.extract(play.mStream)).position() - (at + 57)) <= 2);

        // a message for a device the app does not know: nothing stored or shown
        int shownBefore = notifications().size();
        push("no-such-device", "Motion", at, 0, 2);
        assertEquals(2, stored());
        assertEquals(shownBefore, notifications().size());
    }

    @Test
    public void historyListsPlaysAndDeletesMessages() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        long at = PlaybackTest.at(2026, 11, 20, 14, 10, 0);
        push(dvr.uuid(), "Older", at - 3600, 0, 3);
        push(dvr.uuid(), "Newer", at, 0, 3);
        while (shadowOf(live).getNextStartedActivityForResult() != null) {
            // the running app's copies of the messages: not looked at here
        }

        Activity tabs = LiveViewTest.home(live);
        tabs.findViewById(R.id.tab_notifications).performClick();
        ListView list = (ListView) tabs.findViewById(R.id.notifList);
        assertTrue(Screens.await(() -> list.getAdapter().getCount() == 2));
        shadowOf(list).populateItems();
        assertEquals("Newer", Screens.texts(list.getChildAt(0)).get(0));

        // the pre-alarm: 10 seconds, saved and read back on the next visit
        tabs.findViewById(R.id.button_setting).performClick();
        Spinner choice = findSpinner(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choice.setSelection(2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        tabs.findViewById(R.id.tab_about).performClick();
        tabs.findViewById(R.id.tab_notifications).performClick();
        tabs.findViewById(R.id.button_setting).performClick();
        assertEquals(2, findSpinner(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getSelectedItemPosition());
        ShadowDialog.getLatestDialog().dismiss();

        // a long press offers delete, which removes the row
        ListView rows = (ListView) tabs.findViewById(R.id.notifList);
        assertTrue(Screens.await(() -> rows.getAdapter().getCount() == 2));
        shadowOf(rows).populateItems();
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(options.getListView().getAdapter().getView(0, null, options.getListView()), 0, 0);
        assertTrue(Screens.await(() -> rows.getAdapter().getCount() == 1));

        // a tap connects to the message's device and plays from its time less the pre-alarm
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(tabs.isFinishing());
        assertEquals(at - 10, shadowOf(tabs).getResultIntent().getLongExtra("NDateTime", 0));
        Screens.finished();
        assertTrue(Screens.await(() -> shadowOf(live).peekNextStartedActivityForResult() != null));
        long questions = asked();
        PlayActivity play = (PlayActivity) Screens.follow(live);
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        assertEquals(questions, asked());
        assertTrue(Math.abs(((ShadowPeerStream) Shadow.extract(play.mStream)).position() - (at - 10)) <= 2);
    }

    @Test
    public void theDeviceListAsksAndTheLiveViewCarriesTheMessageOut() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        Activity tabs = LiveViewTest.home(live);
        // a message from after the recording (14:05-14:20)
        long at = PlaybackTest.at(2026, 11, 20, 14, 30, 0);
        push(dvr.uuid(), "Motion on CH1", at, 0, 3);
        // the app runs: its top screen, the device list, gets the message and asks. Robolectric keeps
        // the very intent that FCMService aims at the notification's tap after starting it; Android
        // delivers a copy made at the start, aimed at the top screen that AppUtility names.
        Intent started = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(tabs.getComponentName(), AppUtility.getApplicationStatus(app, new boolean[1], new int[1]));
        Screens.newIntent(tabs, new Intent(started).setComponent(tabs.getComponentName()));
        confirm("Motion on CH1");
        long questions = asked();
        // yes: the device list goes, the live view connects and plays from the last recorded minute
        assertEquals(live, Screens.follow(tabs));
        assertTrue(tabs.isDestroyed());
        assertTrue(Screens.await(() -> shadowOf(live).peekNextStartedActivityForResult() != null));
        PlayActivity play = (PlayActivity) Screens.follow(live);
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        long position = ((ShadowPeerStream) Shadow.extract(play.mStream)).position();
        long recorded = PlaybackTest.at(2026, 11, 20, 14, 20, 0);
        assertTrue(Long.toString(position - recorded), position >= recorded && position <= recorded + 2);
        assertEquals(questions, asked());
    }

    @Test
    public void aMessageOfADeletedDeviceSaysSo() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        push(dvr.uuid(), "Motion", PlaybackTest.at(2026, 11, 20, 8, 6, 0), 0, 3);
        // 50 older messages stored before it: the history lists the newest 50
        for (int i = 1; i <= 50; i++) {
            android.content.ContentValues older = new android.content.ContentValues();
            older.put("alert", "Older " + i);
            older.put("datetime", Long.toString(PlaybackTest.at(2026, 11, 20, 8, 0, 0) - i));
            app.getContentResolver().insert(app.getNotifURI(), older);
        }
        app.getContentResolver().delete(app.getURI(), null, null);
        while (shadowOf(live).getNextStartedActivityForResult() != null) {
            // the running app's copy of the message: not looked at here
        }
        Activity tabs = LiveViewTest.home(live);
        tabs.findViewById(R.id.tab_notifications).performClick();
        ListView list = (ListView) tabs.findViewById(R.id.notifList);
        assertTrue(Screens.await(() -> list.getAdapter().getCount() == 50));
        // also once the list's loader has delivered
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(50, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The device of this notification no longer exists.",
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(tabs).getResultIntent());
    }

    @Test
    public void thePreAlarmFileReadsItsFirstLineOnly() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("ini").toFile();
        java.io.File ini = new java.io.File(dir, bridavex.swiftconnection.notification.NotificationHistoryFragment.ICATCH_NOTIF_CFG_INI);
        assertNull(bridavex.swiftconnection.notification.NotificationHistoryFragment.loadIniFile(dir.getPath()));
        java.nio.file.Files.write(ini.toPath(), "4".getBytes());
        assertNull(bridavex.swiftconnection.notification.NotificationHistoryFragment.loadIniFile(dir.getPath()));
        java.nio.file.Files.write(ini.toPath(), "3\r\n5\r\n".getBytes());
        assertEquals("3", bridavex.swiftconnection.notification.NotificationHistoryFragment.loadIniFile(dir.getPath()));
        assertNull(bridavex.swiftconnection.notification.NotificationHistoryFragment.loadIniFile(null));
    }

    private static Spinner findSpinner(android.view.View view) {
        if (view instanceof Spinner)
            return (Spinner) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}

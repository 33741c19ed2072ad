/*
 * Builds the stream popup, whose buttons pick the main or sub stream, mute or unmute audio, and
 * start or stop two-way audio. Each button posts a pooled Message with an Event code to the
 * activity's event object. Each mute and two-way pair acts as a toggle: the handler hides the
 * pressed button and shows its partner. Two-way start and stop first need the RECORD_AUDIO
 * permission; without it the popup requests it and closes. DoSoundUI and enableTwoway let the
 * owner enable or hide these controls.
 */
package bridavex.swiftconnection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowStream extends QuickAction {
	public final static String TAG = "__PopupWindowStream__";
	
	/**
	 * These request codes go to requestPermissions. The activity's permission result callback
	 * receives them and can tell whether a start or a stop was pending.
	 */
	public static final int REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_ON = 170;
    public static final int REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF = 171;
	public PopupWindowStream(DisplayActivity context, int id) {
		super(context, id);
		
		View main = mRootView.findViewById(R.id.button_stream_mainStream);
        View sub = mRootView.findViewById(R.id.button_stream_subStream);
        // Declared final because each mute and two-way listener reaches its partner's view.
        final View muteon = mRootView.findViewById(R.id.button_stream_muteon);
        final View muteoff = mRootView.findViewById(R.id.button_stream_muteoff);
        final View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        final View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);        
        
        // arg1: 1 = main stream, 0 = sub stream
        main.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the toggles, the stream buttons leave the popup open and change no
                // visibility.
                Message msg = Message.obtain();
                msg.what = Event.PEERSTREAM_SET_ACTIVE;
                msg.arg1 = 1;
                context.getEvent().sendMessage(msg);
            }
        });
        
        sub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = Message.obtain();
                msg.what = Event.PEERSTREAM_SET_ACTIVE;
                msg.arg1 = 0;
                context.getEvent().sendMessage(msg);
            }
        });
        
        muteon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on button sends AUDIO_PAUSE and the off button sends AUDIO_PLAY, then each
                // hands over to its partner.
                Message msgMuteon = Message.obtain();
                msgMuteon.what = Event.AUDIO_PAUSE;
                msgMuteon.arg1 = 0;
                context.getEvent().sendMessage(msgMuteon);
                // v is the pressed button itself, so it hides and its partner takes its place.
                v.setVisibility(View.INVISIBLE);

                muteoff.setVisibility(View.VISIBLE);
            }
        });
        
        muteoff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msgMuteoff = Message.obtain();
                msgMuteoff.what = Event.AUDIO_PLAY;
                msgMuteoff.arg1 = 0;
                context.getEvent().sendMessage(msgMuteoff);
                v.setVisibility(View.INVISIBLE);

                muteon.setVisibility(View.VISIBLE);
            }
        });
        
        twowayon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, nothing is sent and the buttons are not swapped. The
                // request is made and the popup closes, so starting two-way needs either a later
                // press or the activity acting on code 170.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_ON);
                    dismiss();
                    return;
                }
                DoTwoWayStart(context);
            }
        });
        
        twowayoff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission gate as the start button, using code 171 for the stop request.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    dismiss();
                    requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_REACORD_ADUIO_TWOWAY_OFF);
                    return;
                }
                DoTwoWayStop(context);
            }
        });
	}

	/**
	 * Sends TWOWAY_STOP, then swaps the two-way buttons. The view change is posted to the UI
	 * thread, so this may be called from another thread.
	 */
	public void DoTwoWayStop(DisplayActivity context) {
        Log.d(TAG, "[DoTwoWayStop]");
        Message msgTwowayOff = Message.obtain();
        msgTwowayOff.what = Event.TWOWAY_STOP;
        msgTwowayOff.arg1 = 0;
        // The message is sent on the calling thread. Only the view swap is queued for the UI
        // thread, so the swap may run after the message is handled.
        context.getEvent().sendMessage(msgTwowayOff);
        
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The views are looked up inside the runnable because this method holds no
                // references to them.
                View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
                View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
                twowayoff.setVisibility(View.INVISIBLE);
                twowayon.setVisibility(View.VISIBLE);
            }});
	}
	
	/**
	 * Mirrors DoTwoWayStop: it sends TWOWAY_START from the calling thread, then posts the swap
	 * that hides the start button and shows the stop button.
	 */
	public void DoTwoWayStart(DisplayActivity context) {
        Log.d(TAG, "[DoTwoWayStart]");
        Message msgTwowayOn = Message.obtain();
        msgTwowayOn.what = Event.TWOWAY_START;
        msgTwowayOn.arg1 = 0;
        context.getEvent().sendMessage(msgTwowayOn);
        
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
                View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
                twowayon.setVisibility(View.INVISIBLE);
                twowayoff.setVisibility(View.VISIBLE);
            }
        });
	}
	
	/**
	 * Only DeviceType.DVR enables the four audio buttons, and every other type disables them. Only
	 * the enabled state changes, so each toggle pair keeps its current visibility.
	 */
	public void DoSoundUI(DeviceType type) {
        View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
        View muteon = mRootView.findViewById(R.id.button_stream_muteon);
        View muteoff = mRootView.findViewById(R.id.button_stream_muteoff);
        
        if (type == DeviceType.DVR) {
            twowayon.setEnabled(true);
            twowayoff.setEnabled(true);
            muteon.setEnabled(true);
            muteoff.setEnabled(true);
        } else {
            twowayon.setEnabled(false);
            twowayoff.setEnabled(false);
            muteon.setEnabled(false);
            muteoff.setEnabled(false);
        }
	}
	
	/**
	 * Uses GONE rather than INVISIBLE so the hidden buttons take no layout space. Passing true
	 * makes both start and stop visible together, whatever the toggle state was.
	 */
	public void enableTwoway(boolean en) {
        View twowayon = mRootView.findViewById(R.id.button_stream_twowayon);
        View twowayoff = mRootView.findViewById(R.id.button_stream_twowayoff);
        
        twowayon.setVisibility(en ? View.VISIBLE : View.GONE);
        twowayoff.setVisibility(en ? View.VISIBLE : View.GONE);
	}
	
	public void requestPermission(final String permission, int permissionConst) {
        // The permission is checked again here, so a granted permission never triggers a dialog.
        // The cast throws ClassCastException if mContext is not an AppCompatActivity.
        if ( ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions((AppCompatActivity)mContext, new String[]{permission}, permissionConst);
	}
}

/*
 * Builds a popup of relay controls for a RelayActivity and picks its buttons from the layout id
 * given to the constructor. The duration layout wires four buttons that send PEERRELAY_ACTIVATE,
 * and the pole layout wires three that send PEERRELAY_SWITCH. Each click closes the popup and asks
 * the activity for the current relay index. It then posts a pooled Message to the activity's event
 * object, with that index in arg1 and the button's own value in arg2.
 */
package bridavex.swiftconnection;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowRelay extends QuickAction{
	public final static String TAG = "__PopupWindowRelay__";
	/**
	 * Declared with the RelayActivity type so the click handlers can call getIndex and getEvent.
	 * Inside this class the name mContext means this field, not any inherited one.
	 */
	protected RelayActivity mContext = null;
	
	public PopupWindowRelay(DisplayActivity context, int id) {
		// The Init methods look buttons up in mRootView, so they can only run after this super
		// constructor call.
		super(context, id);
		
		// The cast throws ClassCastException when the DisplayActivity passed in is not a
		// RelayActivity.
		mContext = (RelayActivity)context;
		// Any other layout id builds the popup with no listeners attached, so its buttons do
		// nothing.
		switch (id) {
			case R.layout.popup_relay_second:
				InitRelaySecond();
				break;
			case R.layout.popup_relay_pole:
				InitRelayPole();
				break;
		}
	}
	
	// Relay duration buttons: arg2 is the duration in seconds
	protected void InitRelaySecond() {
		// findViewById returns null when the inflated layout lacks the id, and the
		// setOnClickListener call below would then throw NullPointerException.
		TextView secondT1 = (TextView) mRootView.findViewById(R.id.button_relay_1sec);
        TextView secondT3 = (TextView) mRootView.findViewById(R.id.button_relay_3sec);
        TextView secondT5 = (TextView) mRootView.findViewById(R.id.button_relay_5sec);
        TextView secondT8 = (TextView) mRootView.findViewById(R.id.button_relay_8sec);
        
        secondT1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the command is sent.
                dismiss();
                // The index is read at click time, not at construction, so the message carries
                // whichever relay the activity reports when the button is pressed.
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                // PEERRELAY_ACTIVATE carries the duration; arg1 is the relay index.
                msg.what = Event.PEERRELAY_ACTIVATE;
                msg.arg1 = relay;
                // Pressing the 1-second button with relay 2 selected sends arg1 = 2 and arg2 = 1.
                // The other three buttons differ only in this value.
                msg.arg2 = 1;
                mContext.getEvent().sendMessage(msg);
            }
        });
        
        secondT3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                msg.what = Event.PEERRELAY_ACTIVATE;
                msg.arg1 = relay;
                msg.arg2 = 3;
                mContext.getEvent().sendMessage(msg);
            }
        });
        
        secondT5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                msg.what = Event.PEERRELAY_ACTIVATE;
                msg.arg1 = relay;
                msg.arg2 = 5;
                mContext.getEvent().sendMessage(msg);
            }
        });
        
        secondT8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                msg.what = Event.PEERRELAY_ACTIVATE;
                msg.arg1 = relay;
                msg.arg2 = 8;
                mContext.getEvent().sendMessage(msg);
            }
        });
	}
	
	// Relay pole buttons: arg2 is 2 = NO, 3 = NC, 1 = auto
	protected void InitRelayPole() {
		// These ids must exist in popup_relay_pole, which the constructor matched before calling
		// this method.
		TextView no = (TextView)mRootView.findViewById(R.id.button_relay_no);
        TextView nc = (TextView)mRootView.findViewById(R.id.button_relay_nc);
        TextView auto = (TextView)mRootView.findViewById(R.id.button_relay_auto);
        
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                // PEERRELAY_SWITCH carries the pole mode; arg1 is the relay index, same as for the
                // duration messages.
                msg.what = Event.PEERRELAY_SWITCH;
                msg.arg1 = relay;
                // Pressing NO sends arg2 = 2. NC and auto follow the same path with 3 and 1.
                msg.arg2 = 2;
                mContext.getEvent().sendMessage(msg);
            }
        });
        
        nc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                msg.what = Event.PEERRELAY_SWITCH;
                msg.arg1 = relay;
                msg.arg2 = 3;
                mContext.getEvent().sendMessage(msg);
            }
        });
        
        auto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                int relay = mContext.getIndex();
                Message msg = Message.obtain();
                msg.what = Event.PEERRELAY_SWITCH;
                msg.arg1 = relay;
                msg.arg2 = 1;
                mContext.getEvent().sendMessage(msg);
            }
        });
	}
}

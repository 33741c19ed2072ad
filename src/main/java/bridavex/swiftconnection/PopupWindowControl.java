package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Control popup of the live view: PTZ, relay and zoom pages, the device's push notifications
 * switch and the virtual control. The activity enables each entry from what the device supports.
 */
public class PopupWindowControl extends QuickAction {
	public final static String TAG = "__PopupWindowControl__";

	private final BridaVexActivity mActivity;
	private final TextView mPTZ;
	private final TextView mRelay;
	private final TextView mNotification;
	private final TextView mVirtualControl;
	private boolean mNotificationRegistered = false;
	protected boolean mPushSchedulingEnabled = false;
	protected String mPushRegisterId;

	public PopupWindowControl(DisplayActivity context, int id) {
		super(context, id);
		mActivity = (BridaVexActivity) context;

		mPTZ = (TextView) mRootView.findViewById(R.id.button_control_ptz);
		mRelay = (TextView) mRootView.findViewById(R.id.button_control_relay);
		TextView zoom = (TextView) mRootView.findViewById(R.id.button_control_zoom);
		mNotification = (TextView) mRootView.findViewById(R.id.button_control_notification);
		mVirtualControl = (TextView) mRootView.findViewById(R.id.button_control_virtual);

		mPTZ.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(PTZActivity.class);
			}
		});
		mRelay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(RelayActivity.class);
			}
		});
		zoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the live view hands orientation back to the sensor when it returns from zoom
				mActivity.m_bFromZoomMode = true;
				openPage(ZoomActivity.class);
			}
		});
		mNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mActivity.EnablePushNotification(!mNotificationRegistered);
			}
		});
		mVirtualControl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				HoneywellCustomPage.invokeCustomFunc(mActivity);
			}
		});
	}

	private void openPage(Class<?> page) {
		dismiss();
		if (mActivity.Preparing())
			return;
		mActivity.startActivity(new Intent(mActivity, page));
	}

	public void SetPTZEnable(boolean enable) {
		mPTZ.setEnabled(enable);
	}

	/**
	 * The relay page needs the relay permission; advanced relay control is not told apart here.
	 */
	public void InitializeRelay(boolean hasPermission, boolean advancedRelayControl) {
		mRelay.setEnabled(hasPermission);
	}

	public void InitializeNotificationButton(boolean supported, boolean registered) {
		mNotificationRegistered = registered;
		mNotification.setEnabled(supported);
		mNotification.setSelected(registered);
		mNotification.setText(registered ? R.string.notificationsOn : R.string.notificationsOff);
	}

	public void InitializeVirtualControl(boolean supported) {
		mVirtualControl.setVisibility(supported ? View.VISIBLE : View.GONE);
	}

	/**
	 * Kept for a scheduling page; the app has none.
	 */
	public void InitializePushScheduling(boolean enabled, String registerId) {
		mPushSchedulingEnabled = enabled;
		mPushRegisterId = registerId;
	}
}

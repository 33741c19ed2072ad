/*
 * Shows the GL panel with zoom enabled and routes streaming control through two message paths.
 * onCreate builds mHandler for panel work before creating mEvent, whose handler applies channel
 * masks to the stream and releases or initializes the native peer object; it then posts PEER_INIT,
 * so initialization runs through mEvent. PeerNativeObjectInitialize fetches the stream, dispatcher
 * and preference from the application and queues PANEL_INIT and CHANNELNAME_SET on mHandler.
 * onResume re-sends the stored masks, and notifications go to BridaVexActivity.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ZoomActivity extends DisplayActivity {
	public static final String TAG = "__ZoomActivity__";
	
	GLPanel mGLView;
	ImageView mRect;
	ImageView mRectScaleCenter;
	ImageView mRectPointCenter;
	
	static final int UPDATE_RECT = 0xbb;

	@Override
	/*
	 * PUBLIC FUNCTION: life cycle
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.page_zoom);	
		
		InitialGLView();
		mGLView.setZoomable(true);
		// mHandler must exist before PEER_INIT is handled, because PeerNativeObjectInitialize
		// posts to it.
		InitialzeAndHandleMessage();
		mPreference = ((BridaVexApplication)this.getApplication()).getPreference();
		mEvent = new Event(this, true){
			@Override
			public void HandleMessage(Message msg) {
				switch (msg.what) {
				case Event.PEERSTREAM_SET_CHANNELS_MASK:
					Log.i("__Event__", "PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1);
					mStream.setChannelMask(msg.arg1, msg.arg2);
					break;
				case Event.PEER_NATIVEOBJECT_RELEASE:
					Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
					PeerNativeObjectRelease();
					break;
				case Event.PEER_INIT:						
					Log.i("__Event__", "PEER_INIT");
					PeerNativeObjectInitialize(true);
					break;
				default:
					break;
				}
			}
		};
		// Initialization is queued rather than called directly, so it runs when mEvent handles
		// PEER_INIT.
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);
	}

	@Override
	/*
	 * protected function: life cycle
	 *  - handle notification 
	 */
	public void onResume() {
        super.onResume();
        if(mHasNotification == true) {
        	mHasNotification = false;
        	onNotificationConfirm(this.getIntent(), this);
        }
		// The live view's pause (PEERSTREAM_PAUSE) cleared the masks: streaming restarts with the
		// saved ones.
		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		mEvent.sendMessage(msg);
	}
	
	@Override
	/*
	 * protected function: life cycle
	 */
	public void onPause() {
		super.onPause();
		// Tells the panel the app is paused after the base class pause.
		mGLView.OnAppPaused();
	}
	
	@Override
	/*
	 * protected function: life cycle
	 */
	public void onDestroy() {
		super.onDestroy();
		if(mEvent != null) {
			// Releases the event and nulls the field so no later message is posted to a released
			// event.
			mEvent.release();
			mEvent = null;
		}
	}
	
	@Override
	/*
	 * PROTECTED FUNCTION: life cycle + Orientation changing
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/*
		 * must be placed 'setContentView' before 'InitialGLView'
		 */
		setContentView(R.layout.page_zoom);
		InitialGLView();
		// After re-inflating, the panel is set up again and CHANNELNAME_SET is posted for the new
		// views.
		InitializePanel();
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	/*
	 * PRIVATE FUNCTION
	 */
	private void InitialGLView() {
		mGLView = (GLPanel)findViewById(R.id.glpanel);	
	}
	
	private void InitialzeAndHandleMessage() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case Event.PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
				}
				return true;
			}
		});
	}
	
	private void InitializePanel() {
	}
	
	/*
	 * PROTECTED FUNCTION: Update reference lines
	 */
	protected void doUpdateRect(int leftRect, int topRect, int widthRect, int heightRect, 
			int leftScaleCenter, int topScaleCenter, int leftPointCenter, int topPointCenter) {
		// [ReferenceRect] Rectangle mark
		RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams)mRect.getLayoutParams();
		lay.leftMargin = leftRect;
		lay.topMargin = topRect;
		lay.width = widthRect;
		lay.height = heightRect;
		mRect.setLayoutParams(lay);
		// [ReferenceRect][ScaleCenter] ScaleCenter mark
		lay = (RelativeLayout.LayoutParams)mRectScaleCenter.getLayoutParams();
		lay.leftMargin = leftScaleCenter;
		lay.topMargin = topScaleCenter;
		mRectScaleCenter.setLayoutParams(lay);
		// [ReferenceRect][PointCenter] PointCenter mark
		lay = (RelativeLayout.LayoutParams)mRectPointCenter.getLayoutParams();
		lay.leftMargin = leftPointCenter;
		lay.topMargin = topPointCenter;
		mRectPointCenter.setLayoutParams(lay);
	}

	/**
	 * Wraps the rect array in a Bundle under the key "rect" and posts it to mHandler with what set
	 * to UPDATE_RECT.
	 */
	public void updateRect(int[] rect) {
		Message msg = Message.obtain();
		msg.what = UPDATE_RECT;
		Bundle data = new Bundle();
		data.putIntArray("rect", rect);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	
	/***********************************************************
	 * Public Function
	 *  - gotoNextVisual
	 *  - PeerNativeObjectInitialize
	 ***********************************************************/
	@Override
	public void gotoNextVisual(int divide) {
		// The panel steps the layout; CHANNELNAME_SET is then posted for the new page.
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	@Override
	public boolean PeerNativeObjectInitialize(boolean isObjectRecreated) {		
		BridaVexApplication application = (BridaVexApplication)this.getApplication();
		mStream = application.getStream();
		mDispatcher = application.getDispatcher();
		mPreference = application.getPreference();
		
		mHandler.sendEmptyMessage(Event.PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		return true;
	}
	
	@Override
	public void doNotification(Intent notification) {
		Intent intent = new Intent(this, BridaVexActivity.class);
		Bundle extras = notification.getExtras();
		
		// CLEAR_TOP with SINGLE_TOP brings an existing BridaVexActivity to the front and closes
		// the activities above it, instead of creating a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Adds this activity's short class name to the forwarded extras under "NSender".
		extras.putString("NSender", this.getComponentName().getShortClassName());
		intent.putExtras(extras);
		startActivity(intent);
	}
}

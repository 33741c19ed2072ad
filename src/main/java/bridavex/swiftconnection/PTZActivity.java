/*
 * Runs the PTZ control screen on top of DisplayActivity's video display, with two message paths.
 * mEvent carries the stream and PTZ commands to the native peer objects, and mHandler applies view
 * changes on the UI thread. onCreate posts PEER_INIT, which looks up the stream and PTZ objects
 * from the application. It then queues panel wiring and the channel label on mHandler, and it
 * builds the preset dialogs. onResume and onPause restart and pause streaming through mEvent.
 * Button touches and dialog picks are turned into Event messages rather than calling mPTZ
 * directly.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;

/**
 * PTZ control screen. Press-and-hold buttons send a PTZ start command on touch down and the shared
 * stop command (PEERPTZ_STOP) on release. Preset picks go through dialogs built once the peer is
 * initialized.
 */
public class PTZActivity extends DisplayActivity implements OnTouchListener
{
	public static final String TAG = "__PTZActivity__";

	/**
	 * Looked up again in onConfigurationChanged, because setContentView there replaces the view
	 * tree that holds the panel.
	 */
	GLPanel mGLView;
	/**
	 * Preset number that goPTZForUTC sends as arg1. It is static, so every instance of this screen
	 * shares it.
	 */
	private static int nUTCEnter = 127;
	/**
	 * Stays null until PeerNativeObjectInitialize runs. The event guard and both preset buttons
	 * check it before doing any PTZ work.
	 */
	protected PeerPTZ mPTZ;

	// PTZ Dialog
	AlertDialog mGoPresetDialog;
	/**
	 * Both dialogs stay null until InitializeDialog succeeds, and goPTZForUTC null-checks the
	 * go-preset dialog before dismissing it.
	 */
	AlertDialog mSetPresetDialog;
	/**
	 * onTouch matches on these references, so they are assigned again each time InitializePanel
	 * binds a freshly inflated layout.
	 */
	View mZoomIn, mZoomOut, mIrisOpen, mIrisClose, mFocusIn, mFocusOut;
	/**
	 * Both stay 0 until InitializeDialog sets them to PEERPTZ_GOPRESET and PEERPTZ_SETPRESET. A
	 * message sent with what 0 matches no case in the event switch.
	 */
	int m_gocmd;
	int m_setcmd;

	/**
	 * mHandler is created before PEER_INIT is sent, because PeerNativeObjectInitialize posts
	 * PANEL_INIT and CHANNELNAME_SET to it. PEER_INIT is sent only after mEvent is assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// initialize activity
		this.setContentView(R.layout.page_ptz);

		// initialize GLview
		InitialGLView();

		// intialize handler
		InitialzeAndHandleMessage();

		// initialize preference
		mPreference = ((BridaVexApplication) getApplication()).getPreference();

		// initialize screenshot configuration
		InitScreenshot();

		// Other initialization
		mEvent = new Event(this, true)
		{
			// The guard compares numeric codes, so it relies on every PTZ event code being at
			// least PEERPTZ_MOVE. A non-PTZ event with a higher code would also be dropped while
			// mPTZ is null.
			@Override
			public void HandleMessage(Message msg) 
			{
				// PTZ commands (PEERPTZ_MOVE and up) are dropped while there is no PTZ object
				if(msg.what >= Event.PEERPTZ_MOVE && mPTZ == null)
					return;
				switch(msg.what)
				{
				case Event.PEER_INIT:
					{
						Log.i("__Event__", "PEER_INIT");
						// Sets mStream and mPTZ, then queues the panel setup. The dialogs are
						// built afterwards because InitializeDialog returns early while mPTZ is
						// null.
						PeerNativeObjectInitialize(true);
						// initialize dialogs on the UI thread
						PTZActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								InitializeDialog();
							}
						});
					}
					break;
				// Applies the video mask in arg1 and the audio mask in arg2 to the stream after
				// clearing the GL panel. Any exception, including an interrupted sleep, is printed
				// and swallowed.
				case Event.PEERSTREAM_SET_CHANNELS_MASK:
					try
					{
						Log.d("__Event__", "[PEERSTREAM_SET_CHANNELS_MASK]");
						Log.i("__Event__", "BridaVex SET_CHANNELS_MASK, PEERSTREAM_SET_CHANNELS_MASK: videoMask=" + msg.arg1 + ", audioMask=" + msg.arg2);
						mGLView.clean();

						if(mStream == null)
						{
							Log.w("__Event__", "stream is NULL or not connected");
							// Gives the stream one chance to appear: the thread running this
							// handler blocks for 2 seconds, then the null check below runs once
							// more.
							Thread.sleep(2000);
						}

						if(mStream != null) 
						{
							// The active flag is set before the masks, so the stream resumes with
							// the saved preference.
							mStream.setActive(mPreference.getStreamActive());
							mStream.setChannelMask(msg.arg1, msg.arg2);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;

				case Event.PEERSTREAM_PAUSE:
					Log.i("__Event__", "PEERSTREAM_PAUSE");
					if(mStream != null)
					{
						Log.d("__Event__", "PEERSTREAM_PAUSE: stream is not null");
						mStream.pause();
						// Masks of 0 and 0 select no video or audio channels. onResume later
						// restores the masks from preferences.
						mStream.setChannelMask(0, 0);
					}
					break;

				// Every PTZ case below needs mPTZ to be set, which only happens in PEER_INIT; the
				// check above drops them without it. For this case, msg.obj must be a PointF.
				case Event.PEERPTZ_MOVE:
					Log.i("__Event__", "PEERPTZ_MOVE");
					// A non-PointF obj throws ClassCastException, and a null obj throws
					// NullPointerException.
					PointF position = (PointF)msg.obj;
					mPTZ.move(position.x, position.y, false);
					break;
				case Event.PEERPTZ_ZOOMIN:
					Log.i("__Event__", "PEERPTZ_ZOOMIN");
					// The first argument is the direction, +1 for in and -1 for out; the iris and
					// focus cases use the same convention.
					mPTZ.doZoom(1, false);
					break;
				case Event.PEERPTZ_ZOOMOUT:
					Log.i("__Event__", "PEERPTZ_ZOOMOUT");
					mPTZ.doZoom(-1, false);
					break;
				case Event.PEERPTZ_IRISOPEN:
					Log.i("__Event__", "PEERPTZ_IRISOPEN");
					mPTZ.doIris(1, false);
					break;
				case Event.PEERPTZ_IRISCLOSE:
					Log.i("__Event__", "PEERPTZ_IRISCLOSE");
					mPTZ.doIris(-1, false);
					break;
				case Event.PEERPTZ_FOCUSIN:
					Log.i("__Event__", "PEERPTZ_FOCUSIN");
					mPTZ.doFocus(1, false);
					break;
				case Event.PEERPTZ_FOCUSOUT:
					Log.i("__Event__", "PEERPTZ_FOCUSOUT");
					mPTZ.doFocus(-1, false);
					break;
				// Handled the same way as PEERPTZ_GOPRESET: arg1 is the preset to go to.
				case Event.PEERPTZ_DOENTER:
					Log.i("__Event__", "PEERPTZ_DOENTER");
					mPTZ.goPreset(msg.arg1);
					break;
				case Event.PEERPTZ_SETPRESET:
					Log.i("__Event__", "PEERPTZ_SETPRESET=" + msg.arg1);
					mPTZ.setPreset(msg.arg1);
					break;
				case Event.PEERPTZ_GOPRESET:
					Log.i("__Event__", "PEERPTZ_GOPRESET=" + msg.arg1);
					mPTZ.goPreset(msg.arg1);
					break;
				case Event.PEERPTZ_STOP:
					Log.i("__Event__", "PEERPTZ_STOP");
					mPTZ.stop();
					break;
				}
			}
		};
		// Invoke PEER_INIT event
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(mHasNotification)
		{
			mHasNotification = false;
			// The pending notification is handled before the streaming restart message is queued.
			onNotificationConfirm(this.getIntent(), this);
		}
		// re-start streaming
		Message msg = Message.obtain();
		// This pairs with PEERSTREAM_PAUSE in onPause: streaming restarts with the channel masks
		// saved in preferences.
		msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		mEvent.sendMessage(msg);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// pause stream
		mEvent.sendEmptyMessage(Event.PEERSTREAM_PAUSE);

		// pause RenderView
		mGLView.OnAppPaused();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// mEvent is released here, the last use of it in this class.
		mEvent.release();
	}

	/**
	 * Builds both preset dialogs from one array. Grid position maps back to
	 * availablePresetNumber[position], so a label and its number always agree. For example,
	 * presets {1, 5, 9} show "1", "5", "9", and tapping the second item sends arg1 = 5.
	 */
	private void InitializeDialog()
	{
		if(mPTZ == null)
		{
			return ;
		}

		// The command codes are set only here, so preset picks and goPTZForUTC do nothing in the
		// event switch until this method has run with mPTZ set.
		m_gocmd = Event.PEERPTZ_GOPRESET;
		m_setcmd = Event.PEERPTZ_SETPRESET;
		int[] availablePresetNumber = mPTZ.getAvailablePreset();
		String [] presetItems = new String[availablePresetNumber.length];
		for(int i = 0; i < presetItems.length; ++i)
		{
			presetItems[i] = Integer.toString(availablePresetNumber[i]);
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.gridview_item_gopreset, presetItems);
		ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this, R.layout.gridview_item_setpreset, presetItems);

		// Each dialog inflates its own layout, because one view can belong to only one dialog.
		View v1 = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ptz_preset, null);
		GridView presetGrid1 = (GridView)v1.findViewById(R.id.ptz_preset_grid);
		View v2 = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ptz_preset, null);
		GridView presetGrid2 = (GridView)v2.findViewById(R.id.ptz_preset_grid);

		mGoPresetDialog = new AlertDialog.Builder(this).setTitle(R.string.goPreset).setView(v1).create();
		mSetPresetDialog = new AlertDialog.Builder(this).setTitle(R.string.setPreset).setView(v2).create();

		presetGrid1.setAdapter(aa);
		presetGrid1.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Message msg = Message.obtain();
				msg.what = m_gocmd;
				// The array is captured by the listener, so the numbers stay fixed at the values
				// read when the dialog was built.
				msg.arg1 = availablePresetNumber[position];
				mEvent.sendMessage(msg);
				mGoPresetDialog.dismiss();
			}

		});

		presetGrid2.setAdapter(aa2);
		presetGrid2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Message msg = Message.obtain();
				msg.what = m_setcmd;
				msg.arg1 = availablePresetNumber[position];
				mEvent.sendMessage(msg);
				mSetPresetDialog.dismiss();
			}
		});

	}
	/**
	 * Once the dialogs are built, this goes to preset nUTCEnter (127) through the same path as a
	 * grid pick. The toast appears whether or not the command was acted on.
	 */
	@Override
	public void goPTZForUTC() 
	{
		Message msg = Message.obtain();
		msg.what = m_gocmd;
		msg.arg1 = nUTCEnter;
		mEvent.sendMessage(msg);
		if(mGoPresetDialog != null)
		{
			mGoPresetDialog.dismiss();
		}

		Toast.makeText(this, "Doing UTC Enter, Please wait...", Toast.LENGTH_SHORT).show();
		Log.i(TAG, "goPTZForUTC, Do Enter");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// Re-inflating the layout drops the old views and listeners, so the GL view, the panel and
		// the channel label are all bound again below.
		this.setContentView(R.layout.page_ptz);

		// initialize GLView
		InitialGLView();
		// setup view
		InitializePanel();
		// Send message
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}

	private void InitialGLView() 
	{
		mGLView = (GLPanel) this.findViewById(R.id.glpanel);
	}

	// Other initialize
	private void InitializePanel()
	{
		ImageButton home = (ImageButton)this.findViewById(R.id.button_home);
		home.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				PTZActivity.this.finish();
			}
		});
		ImageButton snap = (ImageButton)this.findViewById(R.id.button_snapshot);
		snap.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				long lCurrTime = System.nanoTime();
				// Debounces snapshots: the first click (previous time 0) always passes, and later
				// clicks need a gap over m_nClickThreshold milliseconds, converted to nanoseconds.
				// For example, a threshold of 500 needs more than 500,000,000 ns.
				if ((0 == m_nPreviousTime) || ((lCurrTime-m_nPreviousTime) > m_nClickThreshold * 1000000))
				{
					/* to perform flash to indicate snapshot is taken */
					PTZActivity.this.findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible

					animation.setDuration(m_nAnimDuration);
					animation.setAnimationListener(new AnimationListener()
					{
						public void onAnimationEnd(Animation animation)
						{
							/* hide the flash panel after the animation */ 
							PTZActivity.this.findViewById(R.id.pnlFlash).setVisibility(View.GONE);
						}

						/* unused */
						public void onAnimationRepeat(Animation animation)
						{

						}
						public void onAnimationStart(Animation animation)
						{

						}
					});
					/* perform flash animation */
					PTZActivity.this.findViewById(R.id.pnlFlash).startAnimation(animation);
					// Only accepted clicks update the timestamp, so clicks inside the window don't
					// extend it.
					m_nPreviousTime = lCurrTime;
					mGLView.DoSnapshot(m_screenshotConf);
				}// end if
			}// end onclick
		});

		// The fields are typed View; the TextView cast only checks the layout type, since onTouch
		// needs just the identity.
		mZoomIn = (TextView)this.findViewById(R.id.button_ptz_zoomIn);
		mZoomOut = (TextView)this.findViewById(R.id.button_ptz_zoomOut);
		mIrisOpen = (TextView)this.findViewById(R.id.button_ptz_irisOpen);
		mIrisClose = (TextView)this.findViewById(R.id.button_ptz_irisClose);
		mFocusIn = (TextView)this.findViewById(R.id.button_ptz_focusIn);
		mFocusOut = (TextView)this.findViewById(R.id.button_ptz_focusOut);

		mZoomIn.setOnTouchListener(this);
		mZoomOut.setOnTouchListener(this);
		mIrisOpen.setOnTouchListener(this);
		mIrisClose.setOnTouchListener(this);
		mFocusIn.setOnTouchListener(this);
		mFocusOut.setOnTouchListener(this);

		TextView setPreset = (TextView) this.findViewById(R.id.button_ptz_setPreset);
		setPreset.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mPTZ == null)
				{
					return;
				}
				// Assumes InitializeDialog already built the dialog once mPTZ is set.
				mSetPresetDialog.show();
			}
		});

		TextView goPreset = (TextView) this.findViewById(R.id.button_ptz_goPreset);
		goPreset.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(mPTZ == null)
				{
					return;
				}
				mGoPresetDialog.show();
			}
		});
	}
	/**
	 * A Handler created without a Looper binds to the calling thread, here the UI thread from
	 * onCreate. That lets CHANNELNAME_SET and PANEL_INIT touch views.
	 */
	private void InitialzeAndHandleMessage() 
	{
		// A Handler without a Looper binds to the thread that creates it. Returning true marks
		// each message as handled.
		mHandler = new Handler(new Handler.Callback()
		{
			public boolean handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case CHANNELNAME_SET:
					Log.i(TAG, "CHANNELNAME_SET");
					TextView text_channelName = (TextView)findViewById(R.id.text_channelName);
					// The label comes from the divide and visual-ID preferences.
					text_channelName.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
					break;
				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
				}
				return true;
			}
		});
	}
	/**
	 * Refreshes the stream, dispatcher and preference from the application. It then takes the PTZ
	 * of the channel at the visual ID, or the peer-level PTZ if that slot is null. The visual ID
	 * must be a valid index into the channel array, or the lookup throws. PANEL_INIT is queued
	 * before CHANNELNAME_SET, and the handler runs them in that order.
	 */
	@Override
	public boolean PeerNativeObjectInitialize(boolean isFirstTime)
	{		
		mStream = ((BridaVexApplication)this.getApplication()).getStream();
		mDispatcher = ((BridaVexApplication)this.getApplication()).getDispatcher();
		mPreference = ((BridaVexApplication)this.getApplication()).getPreference();

		PeerChannel channel = ((BridaVexApplication)this.getApplication()).getPeer().getChannels()[mPreference.getVisualID()];
		if(channel != null)
			mPTZ = ((BridaVexApplication)this.getApplication()).getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
		else
			mPTZ = ((BridaVexApplication)this.getApplication()).getPeer().getPTZ();

		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);

		return true;
	}

	public PeerPTZ getPTZ()
	{
		return mPTZ;
	}

	/**
	 * Only down, up and cancel send commands; move events send nothing. Returning false leaves the
	 * event unconsumed, so the view's own touch handling still runs.
	 */
	public boolean onTouch(View v, MotionEvent ev) 
	{
		final int action = ev.getAction();

		// press starts the PTZ action, release (or a cancelled press) stops it
		if(v == mIrisOpen)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_IRISOPEN);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mIrisClose)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_IRISCLOSE);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mZoomIn)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_ZOOMIN);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mZoomOut)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_ZOOMOUT);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mFocusIn)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_FOCUSIN);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		else if(v == mFocusOut)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_FOCUSOUT);
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				mEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
			}
		}
		return false;
	}
	/**
	 * Forwards this intent's extras to BridaVexActivity, tagged with this screen's short class
	 * name. CLEAR_TOP with SINGLE_TOP reuses an existing instance and removes activities above it.
	 * The incoming intent must carry extras.
	 */
	@Override
	public void doNotification(Intent intent) 
	{
		Intent i = new Intent(this, BridaVexActivity.class);
		Bundle bundle = intent.getExtras();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		bundle.putString("NSender", getComponentName().getShortClassName());
		i.putExtras(bundle);
		startActivity(i);
	}
}

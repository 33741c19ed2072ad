/*
 * Shows a peer's channels on a GLPanel together with buttons that activate or switch the peer's
 * relays. The work is split between two queues: mEvent handles peer commands (init, channel masks,
 * pause and relay actions), and mHandler, created first in onCreate, does view work (panel setup,
 * the channel-name label and failure toasts). onCreate posts PEER_INIT, which takes the stream,
 * dispatcher and preference from the application and the relays from the event's peer, then posts
 * PANEL_INIT and CHANNELNAME_SET. onResume reapplies the stored channel masks and onPause pauses
 * the stream.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;

public class RelayActivity extends DisplayActivity{
    public static final String TAG = "__RelayActivity__";

	/**
	 * A private message code for mHandler; it must differ from the other codes that mHandler
	 * switches on.
	 */
	private final static int SHOW_RELAY_ACTED_FAILED_MESSAGE 	= 221;
	
	GLPanel mGLView;
	
	/**
	 * Portrait and landscape each get their own 1x1 and 2x2 popup, chosen from the current
	 * orientation on long press, while 3x3 and 4x4 use a single popup each.
	 */
	PopupWindow1x1Channel m1x1PopupLand;
	PopupWindow1x1Channel m1x1PopupPort;
	PopupWindow2x2Channels m2x2PopupLand;
	PopupWindow2x2Channels m2x2PopupPort;
	PopupWindow3x3Channels m3x3Popup;
	PopupWindow4x4Channels m4x4Popup;
	PopupWindowRelay mRelayPopup;
	/**
	 * The index of the relay whose pole button was tapped last, worked out from the button id and
	 * returned by getIndex.
	 */
	int mIndex;
	/**
	 * Filled from the peer in PeerNativeObjectInitialize; it stays null until PEER_INIT has been
	 * handled.
	 */
	PeerRelay[] mRelays;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_relay);
		
		InitialGLView();
		InitScreenshot();
		// This must run before PEER_INIT is sent below, because PeerNativeObjectInitialize posts
		// PANEL_INIT and CHANNELNAME_SET to mHandler.
		InitialzeAndHandleMessage();
		// onResume reads mPreference for the masks, so it is set here rather than only later in
		// PeerNativeObjectInitialize.
		mPreference = ((BridaVexApplication)getApplication()).getPreference();

		// Handles peer-side commands; relay failures are passed to mHandler instead of being shown
		// from here.
		mEvent = new Event(this, true) {
			@Override
			public void HandleMessage(Message msg) {
				switch (msg.what) {
				// mRelays, mStream and mDispatcher are only set here. InitializePanel reads
				// mRelays, so it runs only after this message, via PANEL_INIT.
				case Event.PEER_INIT:
					Log.i("__Event__", "PEER_INIT");
					PeerNativeObjectInitialize(true);
					break;
				case Event.PEERSTREAM_SET_CHANNELS_MASK:
					Log.d("__Event__", "[PEERSTREAM_SET_CHANNELS_MASK]");
	            	try {
	            		Log.i("__Event__", "BridaVex " +
	                			 "SET_CHANNELS_MASK, "+
	                	         "PEERSTREAM_SET_CHANNELS_MASK: "+
	                	         "videoMask="+msg.arg1+", audioMask="+msg.arg2);
	                	// The panel is cleaned on every mask change. A null mStream, meaning
	                	// PEER_INIT has not been applied yet, skips only the stream update.
	                	mGLView.clean();
	                	if (mStream != null) {
	                		mStream.setActive(mPreference.getStreamActive());
	            			mStream.setChannelMask(msg.arg1, msg.arg2);
	                	}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
					break;
				case Event.PEERSTREAM_PAUSE:
					Log.i("__Event__", "PEERSTREAM_PAUSE");
					if (mStream != null) {
						Log.d("__Event__", "PEERSTREAM_PAUSE: stream is not null");
						mStream.pause();
						// After pausing, both masks are cleared. onResume sends
						// PEERSTREAM_SET_CHANNELS_MASK with the stored masks to restore them.
						mStream.setChannelMask(0, 0);
					}
					break;
				case Event.PEERRELAY_ACTIVATE:
					Log.i("__Event__", 
					   		   "PEERRELAY_ACTIVATE, " +
							   "index=" + msg.arg1 + ", " +
							   "seconds=" + msg.arg2);
					// arg1 indexes mRelays and arg2 is the activation time in seconds; a false
					// result is reported as a relayActivationFailed toast.
					if (!mRelays[msg.arg1].activate(msg.arg2)){
						ShowupRelayActedFailMessage(R.string.relayActivationFailed);
					}
					break;
				case Event.PEERRELAY_SWITCH:
					Log.i("__Event__",  
					              "PEERRELAY_SWITCH, " +
					              "inddex=" + msg.arg1);
					// arg2 is passed through to doSwitch; a false result shows relaySwitchFailed.
					if (!mRelays[msg.arg1].doSwitch(msg.arg2)) {
						ShowupRelayActedFailMessage(R.string.relaySwitchFailed);
					}
					break;
				default:
					break;
				}
			}
		};
		
		// PEER_INIT is queued last, after both mHandler and mEvent exist, because handling it
		// posts to mHandler.
		Message msg = Message.obtain();
		msg.what = Event.PEER_INIT;
		mEvent.sendMessage(msg);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// for handling activity from notification
		if (mHasNotification) {
			// The flag is cleared before confirming, so a later resume does not handle the same
			// notification intent again.
			mHasNotification = false;
			super.onNotificationConfirm(getIntent(), this);
		} 
		
        // Restores the video and audio channel masks stored in the preference, replacing the 0,0
        // masks set during pause.
        Message msg = Message.obtain();
        msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		msg.arg1 = mPreference.getVideoChbits();
		msg.arg2 = mPreference.getAudioChBits();
		
		mEvent.sendMessage(msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The stream pause goes through mEvent, while the GL view is told about the pause
		// directly.
		Message msgStop = Message.obtain();
		msgStop.what = Event.PEERSTREAM_PAUSE;
		mEvent.sendEmptyMessage(msgStop.what);
		mGLView.OnAppPaused();
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mEvent.release();
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating the layout replaces every view, so mGLView is looked up again and
		// InitializePanel attaches every listener anew; existing popups are reused and only
		// dismissed.
		this.setContentView(R.layout.page_relay);
		this.InitialGLView();
		
		InitializePanel();
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
	}
	
	private void InitialGLView() {
		mGLView = (GLPanel) findViewById(R.id.glpanel);
	}
	
	private void InitialzeAndHandleMessage() {
		// A Handler built without a Looper binds to the calling thread, here the one running
		// onCreate, so these cases can touch views. Returning true marks every message as handled,
		// unknown codes included.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case PANEL_INIT: {
		    		Log.i(TAG, "PANEL_INIT");
		    		InitializePanel();
		    		break;
		    	}
				case CHANNELNAME_SET: {
		    		Log.i(TAG, "CHANNELNAME_SET");
		        	
		        	TextView tvChannel = (TextView)findViewById(R.id.text_channelName);
		        	// The label text comes from the current divide and visual id in the
		        	// preference.
		        	tvChannel.setText(getChannelName(mPreference.getDivide(), mPreference.getVisualID()));
		        	break;
				}
				case SHOW_RELAY_ACTED_FAILED_MESSAGE: {
					Log.i(TAG, "SHOW_RELAY_ACTED_FAILED_MESSAGE");
					DoShowupRelayActedFailMessage(msg.arg1);
					break;
				}
				default:
					break;
				}
				return true;
			}
		});
	}
	
	private void InitializePanel(){
    	// button home clicked event
        ImageButton homeButton = (ImageButton)findViewById(R.id.button_home);
        homeButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
				finish();
    		}
        });
        
        // button snapshot clicked event
        ImageButton snapshotButton = (ImageButton)findViewById(R.id.button_snapshot);
        snapshotButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Debounce: the first click always passes because m_nPreviousTime is 0. Later
    			// clicks must come more than m_nClickThreshold milliseconds after the last
    			// accepted one; the threshold is multiplied by 1,000,000 to match nanoTime units.
    			long nTimeNow = System.nanoTime();
    			if (
        			0 == m_nPreviousTime || 
        			nTimeNow - m_nPreviousTime > m_nClickThreshold * 1000000
        		) {
    				findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
	    			
    				// Fades the flash panel from fully opaque to transparent over m_nAnimDuration.
    				AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
    				animationFadeOut.setDuration(m_nAnimDuration);
    				animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
    					public void onAnimationEnd(Animation animation) {
    						// Hide the flash panel explicitly so the last frame of the animation disappears at once.
    						findViewById(R.id.pnlFlash).setVisibility(View.GONE);
    					}
    					public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationStart(Animation animation) {
						}
    				});
	    			findViewById(R.id.pnlFlash).startAnimation(animationFadeOut);
	    			// Only accepted clicks update the time, so rapid taps do not stretch the
	    			// lockout.
	    			m_nPreviousTime = nTimeNow;
	    			mGLView.DoSnapshot(m_screenshotConf);
    			}
    		}
        });
        
        InitializePopup();
        
		InitDivide();
		
        // The channel count decides which layout buttons are disabled. A count of 8 or 9 disables
        // 4x4, and 4 disables 3x3 and 4x4; 32, 20, 16, 10 and any other count leave all of them
        // enabled.
        int chCount = ((BridaVexApplication)getApplication()).getPeer().getChannels().length;
        switch (chCount) {
        case 32:
        	Init32Channels();
        	break;
        case 20:
        	Init20Channels();
        	break;
        case 16:
        	Init16Channels();
        	break;
        case 10:
        	Init10Channels();
        	break;
        case 8:
        case 9:
        	Init8Channels();
        	break;
        case 4:
        	Init4Channels();
        	break;
        default:
        	break;
        }
        
        // Relay
        Log.i(TAG, "relay count="+mRelays.length);
        // There are four pole buttons, looked up as button_relay_pole plus an offset, so the ids
        // must be consecutive. With two relays, poles 0 and 1 get listeners and poles 2 and 3 are
        // hidden; relays past the fourth get no button.
        for(int i=0; i<4; i++){
	        TextView pole = (TextView)findViewById(R.id.button_relay_pole+i);
	        if (i >= mRelays.length) {
	        	pole.setVisibility(View.GONE);
	        	continue;
	        }
	        Log.i(TAG, "relay index= "+i+", pole= "+mRelays[i].getPole());
            pole.setOnClickListener(
            		new OnClickListener() {
					@Override
					public void onClick(View v) {
						synchronized (this) {
							// The id offset gives the relay index, so the third pole yields 2. It
							// is stored before the popup is shown, and getIndex returns it.
							mIndex = (v.getId()-R.id.button_relay_pole);
						}
						mRelayPopup.show(v);
					}
            });
        }
	}
	
	private void Init32Channels() {
	}
	
	private void Init20Channels() {
	}
	
	private void Init16Channels() {
	}
	
	private void Init10Channels() {
	}
	
	private void Init8Channels() {
		// disable 4x4 button
		findViewById(R.id.button_relay_4x4).setEnabled(false);
	}
	
	private void Init4Channels() {        
		// disable 3x3 and 4x4 buttons
		findViewById(R.id.button_relay_3x3).setEnabled(false);
		findViewById(R.id.button_relay_4x4).setEnabled(false);
	}
	
	/**
	 * For each layout label, a tap calls gotoNextVisual with the cell count (1, 4, 9 or 16), and a
	 * long press opens the matching channel popup.
	 */
	private void InitDivide() {
	   // initialize divide label's OnClickListener
        final TextView label1x1 = (TextView)findViewById(R.id.button_relay_1x1);
        final TextView label2x2 = (TextView)findViewById(R.id.button_relay_2x2);
        final TextView label3x3 = (TextView)findViewById(R.id.button_relay_3x3);
        final TextView label4x4 = (TextView)findViewById(R.id.button_relay_4x4);
        
        label1x1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextVisual(1);
			}
        });
        
        label1x1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Orientations other than portrait or landscape match no case, so the long press
				// shows nothing but is still consumed by returning true.
				int currentOrientation = getResources().getConfiguration().orientation;
		        switch (currentOrientation) {
		        case Configuration.ORIENTATION_PORTRAIT:
		            // only can been see in portrait mode
		        	m1x1PopupPort.show(v);
		        	break;
		        case Configuration.ORIENTATION_LANDSCAPE:
		        	// only can been see in landscape mode
		        	m1x1PopupLand.show(v);
		        	break;
				}
				return true;
			}
        });
        
        label2x2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextVisual(4);
			}
        });
        label2x2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int currentOrientation = getResources().getConfiguration().orientation;
		        switch (currentOrientation) {
		        case Configuration.ORIENTATION_PORTRAIT:
		            // only can been see in portrait mode
		        	m2x2PopupPort.show(v);
		        	break;
		        case Configuration.ORIENTATION_LANDSCAPE:
		        	// only can been see in landscape mode
		        	m2x2PopupLand.show(v);
		        	break;
				}
				return true;
			}
        });
        
        label3x3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextVisual(9);
			}
        });
        label3x3.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				m3x3Popup.show(v);
				return true;
			}
        });
        
        label4x4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextVisual(16);
			}
        });
        label4x4.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				m4x4Popup.show(v);
				return true;
			}
        });
	}
	   	
   	/**
   	 * Each popup is built only once; any popup still showing is then dismissed, so calling this
   	 * again after a configuration change closes popups tied to the old views. Null channels cause
   	 * a return before any popup is created.
   	 */
   	private void InitializePopup() {
	   	// initialize PopupWindow for long click
   		synchronized(this) {
    		BridaVexApplication app = (BridaVexApplication)getApplication();
    		PeerChannel[] channels = app.getPeer().getChannels();
    		if (channels == null) {
    			return ;
    		}
    		
	   		int channelCount = channels.length;
	   		if (m1x1PopupPort == null) {
	   			m1x1PopupPort = new PopupWindow1x1Channel(this, R.layout.popup_1x1, channelCount);
	   		}
	   		
	   		if (m1x1PopupLand == null) {
	   			m1x1PopupLand = new PopupWindow1x1Channel(this, R.layout.popup_1x1, channelCount);
	   		}
	   		
	   		if (m2x2PopupPort == null) {
	   			// Page counts round up. With 10 channels, 1x1 gets 10, 2x2 gets ceil(10/4)=3, the
	   			// 8-channel layout used for 3x3 gets ceil(10/8)=2, and 4x4 gets ceil(10/16)=1.
	   			m2x2PopupPort = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int)Math.ceil((double)channelCount/4));
	   		}
	   		
	   		if (m2x2PopupLand == null) {
	   			m2x2PopupLand = new PopupWindow2x2Channels(this, R.layout.popup_2x2, (int)Math.ceil((double)channelCount/4));
	   		}
	   		
	   		if (m3x3Popup == null) {
	   			m3x3Popup = new PopupWindow3x3Channels(this, R.layout.popup_8ch, (int)Math.ceil((double)channelCount/8));
	   		}
	   		
	   		if (m4x4Popup == null) {
	   			m4x4Popup = new PopupWindow4x4Channels(this, R.layout.popup_4x4, (int)Math.ceil((double)channelCount/16));
	   		}
	   		
	   		if (mRelayPopup == null && mRelays.length > 0) {
	   			// The relay popup is built only when at least one relay exists. Its layout follows
	   			// the first relay's pole, where 0 selects popup_relay_second, and that one popup
	   			// serves every relay.
	   			mRelayPopup = new PopupWindowRelay(this, mRelays[0].getPole()==0?R.layout.popup_relay_second:R.layout.popup_relay_pole);
	   		}
	
	   		if (m1x1PopupPort.isShowing()) {
	   			m1x1PopupPort.dismiss();
	   		} 
	   		
	   		if (m1x1PopupLand.isShowing()) {
	   			m1x1PopupLand.dismiss();
	   		} 
	   		
	   		if (m2x2PopupPort.isShowing()) {
	   			m2x2PopupPort.dismiss();
	   		} 
	   		
	   		if (m2x2PopupLand.isShowing()) {
	   			m2x2PopupLand.dismiss();
	   		} 
	   		
	   		if (m3x3Popup.isShowing()) {
	   			m3x3Popup.dismiss();
	   		}
	   		
	   		if (m4x4Popup.isShowing()) {
	   			m4x4Popup.dismiss();
	   		} 
	   		
	   		// mRelayPopup stays null when there are no relays, hence the extra null check.
	   		if (mRelayPopup != null && mRelayPopup.isShowing()) {
	   			mRelayPopup.dismiss();
	   		} 
	   	}
	}
    
    public int getIndex() {
    	return mIndex;
    }
    	
	/**
	 * Called from mEvent's handler; the message goes to mHandler so the toast is made on
	 * mHandler's thread.
	 */
	private void ShowupRelayActedFailMessage(int failedMessageId) {
		Message msg = Message.obtain();
		msg.what = SHOW_RELAY_ACTED_FAILED_MESSAGE;
		msg.arg1 = failedMessageId;
		mHandler.sendMessage(msg);
	}
	
	private void DoShowupRelayActedFailMessage(int failedMessageId) {
		Toast.makeText(this, failedMessageId, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public int getOnTouchChannel(int touchX, int touchY) {
		// Divide 1 shows a single channel, so -1 (no channel) is returned without a cell lookup.
		if(mPreference.getDivide() == 1)
			return -1;
		return mGLView.getTouchChannel(
       			mPreference.getDivide(), 
    			mPreference.getVisualID(), 
    			touchX, 
    			touchY
    		);
	}
	
	@Override
    public void gotoNextVisual(int divide, int visualID) {
    	// Both overloads change the visual and then queue a refresh of the channel-name label.
    	mGLView.nextVisual(divide, visualID);
    	mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }
    
	@Override
    public void gotoNextVisual(int divide) {
    	mGLView.nextVisual(divide);
    	mHandler.sendEmptyMessage(CHANNELNAME_SET);
    }
    
	@Override
	public boolean PeerNativeObjectInitialize(boolean isShow) {
		BridaVexApplication app = (BridaVexApplication)getApplication();

		mStream = app.getStream();
		mDispatcher = app.getDispatcher();
		mPreference = app.getPreference();
		
		mRelays = mEvent.Peer().getRelays();

		mHandler.sendEmptyMessage(PANEL_INIT);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		
		return true;
	}
	
	@Override
	public void doNotification(Intent intent) {
		// Sends the notification extras on to BridaVexActivity.
		Intent i = new Intent (this, BridaVexActivity.class);
		Bundle newExtra = intent.getExtras();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
   			   Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The extras are forwarded with NSender set to this activity's short class name.
		// CLEAR_TOP|SINGLE_TOP reuses an existing BridaVexActivity.
		newExtra.putString("NSender",getComponentName().getShortClassName());
		i.putExtras(newExtra);
		startActivity(i);
	}
}

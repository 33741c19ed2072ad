/*
 * Worker thread with its own Looper that runs HandleMessage for each message posted to it, keeping
 * peer work off the UI thread. Both constructors start the thread at once, and run() then creates
 * mHandler and calls notifyAll. sendMessage and sendEmptyMessage wait on the same monitor until
 * that handler exists. The peer comes from the application, either at construction or through
 * setPeerObject, and release quits the looper so the thread ends. The integer constants are
 * message codes for the what field.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public abstract class Event extends Thread
{
	protected  Handler mHandler;
	public static final String TAG = "__Event__";
	protected DisplayActivity mContext;
	Peer mPeer	= null;
	boolean mPeerNotDispose = false;
	/**
	 * Starts without looking up the peer, so mPeer stays null until setPeerObject is called.
	 */
	Event(Context c)
	{
		mContext = (DisplayActivity)c;
		start();
	}

	/**
	 * Looks up the peer before start, so HandleMessage can use it from the first message.
	 */
	Event(Context c, boolean bNotDispose )
	{
		mContext = (DisplayActivity)c;
		mPeerNotDispose = bNotDispose;
		InitPeer();
		start();
	}

	protected void InitPeer()
	{
		mPeer = ((BridaVexApplication)mContext.getApplication()).getPeer();
	}
	public abstract void HandleMessage( Message msg );
	public void run()
	{
		// prepare must come before the Handler is built so the Handler binds to this thread's
		// queue.
		Looper.prepare();
		synchronized(Event.this)
		{
			// Returning true marks the message as handled, so the Handler's own handleMessage is
			// not called.
			mHandler = new Handler( new Handler.Callback() { public boolean handleMessage( Message msg ) { HandleMessage(msg); return true; } });
			this.notifyAll();
		}
		try
		{
			// Blocks until release quits the looper; an exception thrown from HandleMessage is
			// printed and also ends the loop and the thread.
			Looper.loop();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setPeerObject() {
		mPeer = ((BridaVexApplication)mContext.getApplication()).getPeer();
	}

	Handler getHandler()
	{
		return mHandler;
	}

	public void sendMessage(Message msg) {
		synchronized (Event.this)
		{
			// If run() has not published the handler yet, this waits for its notifyAll; wait gives
			// up the monitor so run() can enter its block.
			if (mHandler == null)
			{
				try{
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		mHandler.sendMessage(msg);
	}

	public void sendEmptyMessage(int code) {
		synchronized (Event.this)
		{
			if (mHandler == null)
			{
				try{
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		mHandler.sendEmptyMessage(code);
	}

	protected void DisposePeer()
	{
		// Asks the application to dispose only when this event holds a peer.
		if( mPeer != null )
		{
			((BridaVexApplication)mContext.getApplication()).disposePeer();
		}
	}

	public void DisposePeerAndSelf()
	{
		Log.d( TAG, "[DisposePeerAndSelf]" );

		// Quits this event's loop first, then hands disposal of everything to the application.
		release();
		((BridaVexApplication)mContext.getApplication()).asynDisposeAll();
	}
	public void release()
	{
		synchronized (Event.this) {
			// Before run() has created the handler this returns without doing anything; quit
			// discards messages still queued.
			if (mHandler == null)
				return;
			mHandler.getLooper().quit();
		}
	}

	public Peer Peer()
	{
		return mPeer;
	}
	/**
	 * Reuses the value of DisplayActivity.PANEL_INIT.
	 */
	public static final int PANEL_INIT = DisplayActivity.PANEL_INIT;
	public static final int PEER_CREATE_AND_CONNECT	= 16;
	public static final int PEER_INIT_AND_CONNECT	= 17;

	public static final int PEER_INIT = 19;
	public static final int PEER_GET_LOGLIST = 20;
	public static final int PEER_NOTIFICATION_ENABLE = 22;
	public static final int PEER_DISCONNECT	= 24;
	public static final int ONVPEER_CREATE_AND_CONNECT = 25;

	public static final int PEERSTREAM_CREATE_LIVESTREAM	= 34;
	public static final int PEERSTREAM_CREATE_RECORDSTREAM	= 35;
	public static final int PEERSTREAM_SET_ACTIVE	= 36;
	public static final int PEERSTREAM_SET_CHANNELS_MASK	= 37;
	public static final int PEERSTREAM_START	= 38;
	public static final int PEERSTREAM_PLAY	= 39;
	public static final int PEERSTREAM_PAUSE	= 40;
	public static final int PEERSTREAM_STEP	= 41;
	public static final int PEERSTREAM_SET_HW	= 42;
	public static final int PEERSTREAM_SHOW_CURRENT_HW_STATE	= 43;
	public static final int PEERSTREAM_SET_SPEED	= 44;
	public static final int PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE	= 45;
	public static final int PEERSTREAM_BACKUP_DOWNLOAD = 46;

	public static final int PEERRELAY_ACTIVATE	= 96;
	public static final int PEERRELAY_SWITCH	= 97;
	public static final int PEERPTZ_MOVE	= 80;
	public static final int PEERPTZ_ZOOMIN	= 81;
	public static final int PEERPTZ_ZOOMOUT	= 82;
	public static final int PEERPTZ_IRISOPEN	= 83;
	public static final int PEERPTZ_IRISCLOSE	= 84;
	public static final int PEERPTZ_FOCUSIN	= 85;
	public static final int PEERPTZ_FOCUSOUT	= 86;
	public static final int PEERPTZ_GOPRESET	= 87;
	public static final int PEERPTZ_SETPRESET	= 88;
	public static final int PEERPTZ_STOP	= 89;
	public static final int PEERPTZ_DOENTER	= 96;

	public static final int AUDIO_PLAY	= 128;
	public static final int AUDIO_PAUSE	= 129;
	public static final int TWOWAY_START	= 130;
	public static final int TWOWAY_STOP	= 131;

	public static final int PEER_NATIVEOBJECT_RELEASE = 64;

	public static final int ASYC_RELESE_RESOURCE = 112;
}

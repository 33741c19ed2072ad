/*
 * Holds the process-wide connection state: one Peer, its live PeerStream, the MediaDispatcher and
 * a Preference. The create methods replace these under the application's monitor, and activities
 * read them through the getters. A peer must exist before createLiveStream is called, because that
 * method attaches the new stream to the current peer. The class also builds content URIs for the
 * dvr and notif providers. On a peer error it relaunches the top activity with reconnect extras
 * built from the m_sLast fields, and once the retries run out it sends an error flag instead.
 */
package bridavex.swiftconnection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

public class BridaVexApplication extends MultiDexApplication {
	public static final String TAG = "_BridaVexApplication_";
	/**
	 * Returns the processor count reported by the Java runtime, which is never below one.
	 */
	public static int GetAvailableProcessorNumber() {
		return Runtime.getRuntime().availableProcessors();
	}
			
	Preference mPreference = new Preference();
	
	Peer mPeer;
	PeerStream mStream;
	MediaDispatcher mDispatcher;
	
	boolean mIsGotoLoginPage = true;
	boolean mExit = false;
	/**
	 * Counts the OnErrorOccured calls that found a top activity, and is compared against
	 * m_nRetryTimes to choose between reconnecting and reporting an error.
	 */
	int m_nRetry = 0;
    int m_nRetryTimes = 3;
	String m_sLastID = null;
	String m_sLastName = null;
	String m_sLastUser = null;
	String m_sLastHost = null;
	String m_sLastPort = null;
	String m_sLastPass = null;
	String m_sLastMethod = null;
	boolean m_bErrOccurred = false;
	boolean m_bForceNoDisconnect = false;
	boolean m_bConnected = false;
	
	public Peer getPeer() {
		return mPeer;
	}
	
	public PeerStream getStream() {
		return mStream;
	}
	
	public MediaDispatcher getDispatcher() {
		return mDispatcher;
	}
	
	public Preference getPreference() {
		return mPreference;
	}
	
	public void createPeer() {
		synchronized (this) {
			mPeer = new Peer();
		}
	}
	
	/**
	 * Unlike the no-argument overload, this passes the device type's id to the new peer.
	 */
	public void createPeer(DeviceType deviceType) {
		synchronized (this) {
			mPeer = new Peer(deviceType.getId());
		}
	}
	
	public void disposePeer() {
    	synchronized (this) {	
    		mPeer.release();
    		mPeer = null;
    	}
	}

	public Preference createPreference() {
		synchronized (this) {
    	    mPreference = new Preference();
    	    return mPreference;
		}
	}

	public void createLiveStream(DeviceType deviceType) {
    	synchronized (this) {
    		// The stream is built from the enum ordinal, not from getId as in createPeer. It is
    		// attached to the current peer and then set to active mode 0.
    		mStream = new PeerStream(deviceType.ordinal());
        	mPeer.createLiveStream(mStream);
            mStream.setActive(0);
    	}
	}
	
	/**
	 * A null view throws a NullPointerException that is caught and logged here. No dispatcher is
	 * built, mDispatcher keeps whatever it held before, and the caller sees no exception.
	 */
	public void createMediaDispatcher(DisplayActivity activity, int videoTypeId, int audioTypeId, GLPanel glview, AudioRender audio) {
 		synchronized(this) {
 			try {
 				if (glview == null) {
 					Log.i(TAG, "glview is null");
 					throw new NullPointerException("GLPanel is null");
 				}
 				
 				if (audio == null) {
 					Log.i(TAG, "audio is null");
 					throw new NullPointerException("AudioRender is null");
 				}
 				
 				mDispatcher = new MediaDispatcher(activity, videoTypeId, audioTypeId, glview, audio);
 			} catch (NullPointerException e) {
 				Log.e(TAG, e.getMessage());
 			}
 		}
	}

	/**
	 * Drops the references to the stream, dispatcher and peer and clears m_bConnected, without
	 * calling release the way disposePeer does.
	 */
	public void asynDisposeAll() {
		synchronized(this) {
        	Log.d(TAG, "[asynDisposeAll]");
			mStream = null;
			mDispatcher = null;
			mPeer = null;
			m_bConnected = false;
		}
	}
	
	public Uri getURIBase() {
		return Uri.parse("content://"+getResources().getString(R.string.providerAuthority));
	}
	
	public Uri getURI() {
		return Uri.parse("content://"+getResources().getString(R.string.providerAuthority)+"/dvr");
	}
	
	public Uri getURIById(int id) {
		return ContentUris.withAppendedId(
			Uri.parse("content://"+getResources().getString(R.string.providerAuthority)+"/dvr"), 
			id
		);
	}
	
	/**
	 * The uuid is concatenated into the path as given, with no encoding.
	 */
	public Uri getURIByUuid(String uuid) {
		return Uri.parse("content://"+getResources().getString(R.string.providerAuthority)+"/dvr/uuid/"+uuid);
	}
	
	public Uri getNotifURI() {
		return Uri.parse("content://"+getResources().getString(R.string.NotifProviderAuthority)+"/notif");
	}
	
	public Uri getNotifURIByUuid(String uuid) {
		return Uri.parse("content://"+getResources().getString(R.string.NotifProviderAuthority)+"/notif/uuid/"+uuid);
	}
	
	public void setGotoLoginPage(boolean flag) {
		mIsGotoLoginPage = flag;
	}
	
	public boolean getGotoLoginPage() {
		return mIsGotoLoginPage;
	}
	
	public boolean isExit() {
		return mExit;
	}
	
	/**
	 * m_nRetry starts at 0 and m_nRetryTimes at 3. Calls that see m_nRetry at 0, 1 and 2 send
	 * reconnect extras, and every later call sends NPeerError, because the post-increment counts
	 * each attempt.
	 */
	public void OnErrorOccured() {
		int[] flags = {
				Intent.FLAG_ACTIVITY_NEW_TASK
		};
		
		ComponentName[] cn = new ComponentName[1];
		// getTopActivity fills cn[0]. If it reports failure, nothing is started and m_nRetry is
		// left unchanged.
		if (!AppUtility.getTopActivity(this, cn)) return;
		
		Intent intent = new Intent();
		intent.setComponent(cn[0]);
		if(m_nRetry++ < m_nRetryTimes) {
	        Bundle b = new Bundle();
	        b.putBoolean("NReconnect", true);
	        b.putString("_id", m_sLastID);
	        b.putString("name", m_sLastName);
	        b.putString("user", m_sLastUser);
	        b.putString("host", m_sLastHost);
	        b.putString("password", m_sLastPass);
	        b.putString("port", m_sLastPort);
	        // A null or empty method falls back to the connectDVR string resource.
	        if (m_sLastMethod != null && !m_sLastMethod.equals("")) {
	        	b.putString("method", m_sLastMethod);
	        } else {
	        	b.putString("method", getResources().getString(R.string.connectDVR));
	        }
	        intent.putExtras(b);
		} else {
			intent.putExtra("NPeerError", true);
        }
		// NEW_TASK is required because startActivity is called here from an Application context
		// rather than from an Activity.
		intent.setFlags(flags[0]);
		Log.i(TAG, "top="+cn[0].getPackageName()+"__"+cn[0].getClassName());
		startActivity(intent);
	}
}

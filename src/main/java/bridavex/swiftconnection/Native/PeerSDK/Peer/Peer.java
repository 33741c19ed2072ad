/*
 * Wraps a native peer device connection. Construction picks a device type and creates native
 * state, and connect chooses a DVR or ONVIF native connection by protocol string. Native methods
 * then expose channels, relays, PTZ, recording, scheduling, storage, logs, streams, push
 * notification and two-way audio. The static startup and cleanup calls are native and are not tied
 * to any one instance. Callers free native state through release.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.HDDList.PeerHDD;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Recorder.PeerRecorder;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Scheduler.PeerScheduler;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class Peer extends NativeBaseObject
{
	 public static final String TAG = "__Peer__";
	 
	 //======================================================================================================================
	 public class ConnectStatus
	 {
		 public static final int None         = (10);
		 public static final int Connecting   = (11);
		 public static final int Connected    = (12);
		 public static final int Disconnected = (13);
	 }
     //======================================================================================================================
     public int connectStatus = ConnectStatus.None;
     
     //======================================================================================================================
     //======================================================================================================================
    	public Peer(int deviceType)
    	{
            nativeInit(deviceType);
    	}
    	/**
    	 * Defaults to the DVR device type, so new Peer() behaves the same as new
    	 * Peer(DeviceType.DVR.getId()).
    	 */
    	public Peer()
    	{
    		this(DeviceType.DVR.getId());
    	}
    	
    	/**
    	 * The public way to free native state, because nativeRelease itself is protected.
    	 */
    	public void release()
    	{
            nativeRelease();
    	}
    	
    	protected native void nativeInit(int deviceType);
        @Override
        protected native void nativeRelease();
        /**
         * These three listener hooks override base-class methods and are implemented natively.
         * Each takes an int ahead of its listener.
         */
        @Override
        protected native void addVideoMotionChangedListener   (int nError, VideoMotionChangedListener listener);
        @Override
        protected native void addVideoLossChangedListener     (int nError, VideoLossChangedListener listener);
        @Override
        protected native void addErrorOccurredListener        (int nError, ErrorOccurredListener listener);
    	
    	public native String getDeviceUUID();
        public native String getVersion();
    	public native boolean hasPermission(int permissions);
    	
    	public native PeerChannel[] getChannels();
    	public native PeerRelay[] getRelays();
    	
    	public native PeerPTZ getPTZ();
    	public native PeerRecorder getRecorder();
    	public native PeerScheduler getScheduler();
    	public native PeerHDD[] getHDDList();
        public native PeerLog[] getLogList();
    	
    	public native void resetSystemConfiguration();
    	public native boolean setRelayMode(int Index, int relayMode , int RelayOpt);
    	public native boolean setManualRelayDuration(int relayIndex, int duration);

    	public native int getRelayContinueTime(int relayIndex);
        public native int getRelayMode(int relayIndex);

    	/**
    	 * Streams and record lists are filled through objects the caller passes in. The two
    	 * createRecordedStream overloads differ only in the optional end time.
    	 */
    	public native boolean createLiveStream(PeerStream stream);
    	public native void ack();
        public native boolean createRecordedStream(DateTime startTime,   PeerStream stream);
        public native boolean createRecordedStream(DateTime startTime,DateTime endTime,PeerStream stream);
    	public native void createRecordList(PeerRecordList records);
    	
    	public native int getVideoFormatDetectMethod();
    	public native void setVideoFormatDetectMethod(int method);
        
        public native boolean isSupportedVirtualControl();
        public native boolean isSupportedAdvancedRelayControl(); 
        
        public native boolean isSupportedDeviceUUID();
        public native boolean isSupportedNotificationScheduling();
        public native boolean isSupportedSchedulingEventType(int ScheduleType);
        public native boolean isAvailableVideoFormatDetection(int videoFormat);
        
        public native boolean isSupportedPushNotification();
        public native boolean registerPushNotification(String registrationID, String templateBodyName);
        public native boolean isPushNotificationRegistered(String registrationID);
        public native boolean unregisterPushNotification(String registrationID);
        
        
        public native int getOutputVideoFormat();
    	
	public native String Type();

    	public static native void startup();
    	public static native void cleanup();
    	
        public native void ADPCMEncoderInit(int Channels, int nSamplingRate, int nBits);
        /**
         * Takes PCM samples as a short array plus a size and writes ADPCM bytes into the caller's
         * byte array, passing index through. Both this method and ADPCMEncoderInit are native.
         */
        public native void ADPCMEncoderProcess(short[] pcmbuffer, int nSize, byte[] adpcmbuffer, int index);
        
        public native boolean twowayBegin();
        public native void twowayEnd();
        /**
         * Two-way audio gets its own host, port and credentials here, separate from those passed
         * to connect.
         */
        public native void twowayInit(String host,
                                      int port,
                                      String username,
                                      String password);
        public native boolean twowaySendbuffer(byte[] buffer, int nSize);
        public native boolean twowayIsstop();
        public native void twowayReceivebuffer(byte []buffer, int nSize);
     
    	// The "Maya_Mobile" protocol selects the DVR path; anything else goes through ONVIF.
    	public boolean connect(final String host,
				 	final int port,
				 	final String username,
				 	final String password,
				 	final String ptzProtocol,
				 	final boolean bUseSSL)
		{
			// The match is exact and case-sensitive, and ptzProtocol must be non-null or equals
			// throws NullPointerException.
			if(ptzProtocol.equals("Maya_Mobile"))
    		{
				return connectDVR(host,
							   port,
							   username,
							   password,
							   ptzProtocol,
							   bUseSSL);
    		}
			// Both paths receive all six arguments unchanged, including ptzProtocol and the SSL
			// flag.
			return connectOnvif(host,
					   port,
					   username,
					   password,
					   ptzProtocol,
					   bUseSSL);
		}
    	
    	public native boolean connectDVR(final String host,
                final int port,
                final String username,
                final String password,
                final String ptzProtocol,
                final boolean bUseSSL);
    	public native boolean connectOnvif(final String host,
                final int port,
                final String username,
                final String password,
                final String ptzProtocol,
                final boolean bUseSSL);

        /**
         * Public fields for host, port, user and password. They start as null and 0, and connect's
         * Java code does not write them.
         */
        public String save_peer_host;
        public int save_peer_port;
        public String save_peer_user;
        public String save_peer_pass;


         
}

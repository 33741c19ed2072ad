/*
 * Holds one connection's view settings as plain fields with getters and setters. These cover id,
 * host and port, screen divide, and the video and audio channel bit masks with their last active
 * values. They also cover mark times, a time boundary, visual id, stream state, and the latest
 * motion and video-loss event arguments. No method checks or links values, except
 * setPreferenceForIPCam, which sets several at once.
 */
package bridavex.swiftconnection;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

public class Preference {	
	/**
	 * By default m_id is -1 until setID is called. The video mask 15 has the low four bits set,
	 * while the audio mask 1 has only the lowest.
	 */
	private int
		m_id = -1,
		m_divide = 4,
		m_videoChbits = 15,
		m_audioChBits = 1,
		m_visualID = 0;
	
	private long
		m_markStartTime = 0,
		m_markEndTime = 0,
		m_timeBoundary = 0;
	
	private String
		m_host = "",
		m_port = "";
	
	private int
		m_lastActiveVideoChbits = 15,
		m_lastActiveAudioChbits = 1;
	
	/**
	 * Both stay null until their setters run, so the getters return null before that.
	 */
	private VideoMotionChangedEventArgs  m_motionState;
	private VideoLossChangedEventArgs    m_vlossState;
	
	
	private int m_streamActive = 0;
	/**
	 * Package-private, so only classes in this package can create one.
	 */
	Preference() { }
	
	public void setID(int id) { m_id = id; }
	/**
	 * Sets divide to 1 and both the current and last active video masks to 1. The audio masks and
	 * all other fields stay as they were.
	 */
	public void setPreferenceForIPCam() { m_divide = 1; m_videoChbits = m_lastActiveVideoChbits = 1; }
	public int getID() { return m_id; }
	
	public void setDivide(int divide) { m_divide = divide; }
	public int getDivide() { return m_divide; }
	
	public void setVideoChbits(int chbits) { m_videoChbits = chbits; }
	public int getVideoChbits() { return m_videoChbits; }
	
	public void setAudioChBits(int chbits) { m_audioChBits = chbits; }
	public int getAudioChBits() { return m_audioChBits; }
	
	public void setVisualID(int id) { m_visualID = id; }
	public int getVisualID() { return m_visualID; }
	
	public void setMarkStartTime(long time) { m_markStartTime = time; }
	public long getMarkStartTime() { return m_markStartTime; }
	
	public void setMarkEndTime(long time) { m_markEndTime = time; }
	public long getMarkEndTime() { return m_markEndTime; }
	
	public void setTimeBoundary(long time) { m_timeBoundary = time; }
	public long getTimeBoundary() { return m_timeBoundary; }
	
	public void setHost(String host) { m_host = host; }
	public String getHost() { return m_host; }
	
	public void setPort(String port) { m_port = port; }
	public String getPort() { return m_port; }
	
	public void setLastActiveVideoChbits(int chbits) { m_lastActiveVideoChbits = chbits; }
	public int getLastActiveVideoChbits() { return m_lastActiveVideoChbits; }
	
	public void setLastActiveAudioChbits(int chbits) { m_lastActiveAudioChbits = chbits; }
	public int getLastActiveAudioChbits() { return m_lastActiveAudioChbits; }

	/**
	 * The setter keeps the reference it is given, so the caller's object and this field are the
	 * same instance.
	 */
	public void setVideoMotionState( VideoMotionChangedEventArgs vMotion ) { m_motionState = vMotion; }
	public VideoMotionChangedEventArgs getVideoMotionState() { return m_motionState; }

	public void setVideoLossState( VideoLossChangedEventArgs vLoss ) { m_vlossState = vLoss; }
	public VideoLossChangedEventArgs getVideoLossState() { return m_vlossState; }

	public void setStreamActive( int ActiveState ) { m_streamActive = ActiveState; }
	public int getStreamActive() { return m_streamActive; }
	
}

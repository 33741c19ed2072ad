package bridavex.swiftconnection.Native;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

/**
 * NativeObject base class of IPC wrapper, will not be used directly
 */
public class NativeBaseObject extends NativeObject {
	
	/**
	 * Video arrived event handler interface
	 */
	public static interface VideoArrivedEventListener {
		/**
		 * sender is the object that raised the event.
		 */
		public void onVideoArrived(final NativeBaseObject sender, int channel, 
												final long width);
	}
	
	/**
	 * Audio arrived event handler interface
	 */
	public static interface AudioArrivedEventListener {
		public void onAudioArrived(NativeBaseObject sender, int channel);
	}
	
	/**
	 * Backup progress changed event handler interface
	 */
	public static interface BackupProgressChangedListener {
		/**
		 * Backup, completion and error events carry a modelId where the other events carry a
		 * channel.
		 */
		public void onProgressChanged(final NativeBaseObject sender, int modelId, 
													final ProgressChangedEventArgs e);
	}
	
	/**
	 * Backup completed event handler interface
	 */
	public static interface CompletedListener
	{
		public void onCompleted(final NativeBaseObject sender, int modelId, 
											final CompletedEventArgs e);
	}
	
	/**
	 * Video loss changed event handler interface
	 */
	public static interface VideoLossChangedListener
	{
		public void onVideoLossChanged(NativeBaseObject sender, int channel, 
														final VideoLossChangedEventArgs e);
	}
	
	/**
	 * Video motion changed event handler interface
	 */
	public static interface VideoMotionChangedListener
	{
		public void onVideoMotionChanged(NativeBaseObject sender, int channel, 
													final VideoMotionChangedEventArgs e);
	}
	
	/**
	 * Error occurred event handler interface
	 */
	public static interface ErrorOccurredListener
	{
		public void onErrorOccurred(NativeBaseObject sender, int modelId, 
												final ErrorOccurredEventArgs e);
	}

	/**
	 * Video arrived event handler
	 */
	protected VideoArrivedEventListener mVideoArrivedEventListener;
	/**
	 * Audio arrived event handler
	 */
	protected AudioArrivedEventListener mAudioArrivedEventListener;
	/**
	 * Backup progress changed event handler
	 */
	protected BackupProgressChangedListener mBackupProgressChangedListener;
	/**
	 * Backup completed event handler
	 */
	protected CompletedListener mCompletedListener;
	/**
	 * Video loss changed event handler
	 */
	protected VideoLossChangedListener mVideoLossChangedListener;
	/**
	 * Video motion changed event handler
	 */
	protected VideoMotionChangedListener mVideoMotionChangedListener;
	/**
	 * Error occurred event handler
	 */
	protected ErrorOccurredListener mErrorOccurredListener;
	
	/**
	 * Protected: only subclasses create instances.
	 */
	protected NativeBaseObject() {
	}
	
	/**
	 * Video arrived event handler setter
	 * 
	 * @param channel
	 * @param mVideoArrivedEventListener VideoArrivedEventListener object
	 */
	public void setVideoArrivedEventListener(int channel, VideoArrivedEventListener mVideoArrivedEventListener) 
	{
		// Each setter keeps one field for its event type, so the last listener set wins whatever
		// the channel. The field is assigned before the hook runs, so an overriding hook can
		// already read it. A null listener is stored and forwarded the same way.
		this.mVideoArrivedEventListener = mVideoArrivedEventListener;
		// The base hooks do nothing, so on this class a setter only records the listener;
		// forwarding to the native side depends on a subclass override.
		addVideoArrivedEventListener(channel, mVideoArrivedEventListener);
	}
	
	/**
	 * Add Video arrived event listener, all subclass must implement this method
	 * 
	 * @param channel
	 * @param mVideoArrivedEventListener VideoArrivedEventListener object
	 */
	protected void addVideoArrivedEventListener(int channel, VideoArrivedEventListener mVideoArrivedEventListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Audio arrived event handler setter
	 * 
	 * @param channel
	 * @param mAudioArrivedEventListener AudioArrivedEventListener object
	 */
	public void setAudioArrivedEventListener(int channel, AudioArrivedEventListener mAudioArrivedEventListener) 
	{
		// Same contract as setVideoArrivedEventListener: one stored listener for all channels,
		// then the hook.
		this.mAudioArrivedEventListener = mAudioArrivedEventListener;
		addAudioArrivedEventListener(channel, mAudioArrivedEventListener);
	}
	
	/**
	 * Add Audio arrived event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mAudioArrivedEventListener AudioArrivedEventListener object
	 */
	protected void addAudioArrivedEventListener(int channel, AudioArrivedEventListener mAudioArrivedEventListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Backup progress changed event handler setter
	 * 
	 * @param channel
	 * @param mBackupProgressChangedListener BackupProgressChangedListener object
	 */
	public void setBackupProgressChangedListener(int channel, BackupProgressChangedListener mBackupProgressChangedListener) 
	{
		// Same contract as the other setters: one stored listener, then the hook with the channel.
		this.mBackupProgressChangedListener = mBackupProgressChangedListener;
		addBackupProgressChangedListener(channel, mBackupProgressChangedListener);
	}
	
	/**
	 * Add Backup progress changed event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mBackupProgressChangedListener BackupProgressChangedListener object
	 */
	protected void addBackupProgressChangedListener(int channel, BackupProgressChangedListener mBackupProgressChangedListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Backup completed event handler setter
	 * 
	 * @param channel
	 * @param mCompletedListener CompletedListener object
	 */
	public void setCompletedListener(int channel, CompletedListener mCompletedListener) 
	{
		// Same contract: the field is overwritten before addCompletedListener runs.
		this.mCompletedListener = mCompletedListener;
		addCompletedListener(channel, mCompletedListener);
	}
	
	/**
	 * Add Backup completed event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mCompletedListener CompletedListener object
	 */
	protected void addCompletedListener(int channel, CompletedListener mCompletedListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Video loss changed event handler setter
	 * 
	 * @param channel
	 * @param mVideoLossChangedListener VideoLossChangedListener object
	 */
	public void setVideoLossChangedListener(int channel, VideoLossChangedListener mVideoLossChangedListener) 
	{
		// Same contract: the field is overwritten before addVideoLossChangedListener runs.
		this.mVideoLossChangedListener = mVideoLossChangedListener;
		addVideoLossChangedListener(channel, mVideoLossChangedListener);
	}
	
	/**
	 * Add Video loss changed event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mVideoLossChangedListener VideoLossChangedListener object
	 */
	protected void addVideoLossChangedListener(int channel, VideoLossChangedListener mVideoLossChangedListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Video motion changed event handler setter
	 * 
	 * @param channel
	 * @param mVideoMotionChangedListener VideoMotionChangedListener object
	 */
	public void setVideoMotionChangedListener(int channel, VideoMotionChangedListener mVideoMotionChangedListener) 
	{
		// Same contract: the field is overwritten before addVideoMotionChangedListener runs.
		this.mVideoMotionChangedListener = mVideoMotionChangedListener;
		addVideoMotionChangedListener(channel, mVideoMotionChangedListener);
	}
	
	/**
	 * Add Video motion changed event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mVideoMotionChangedListener VideoMotionChangedListener object
	 */
	protected void addVideoMotionChangedListener(int channel, VideoMotionChangedListener mVideoMotionChangedListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Error occurred event handler setter
	 * 
	 * @param channel
	 * @param mErrorOccurredListener ErrorOccurredListener object
	 */
	public void setErrorOccurredListener(int channel, ErrorOccurredListener mErrorOccurredListener) 
	{
		// Same contract: the field is overwritten before addErrorOccurredListener runs.
		this.mErrorOccurredListener = mErrorOccurredListener;
		addErrorOccurredListener(channel, mErrorOccurredListener);
	}
	
	/**
	 * Add Error occurred event listener, all subclass must implemented it
	 * 
	 * @param channel
	 * @param mErrorOccurredListener ErrorOccurredListener object
	 */
	protected void addErrorOccurredListener(int channel, ErrorOccurredListener mErrorOccurredListener) {
	    // Implement in all leaf subclass
	}
	
	/**
	 * Empty in the base class, so native resources are released only where a subclass overrides
	 * this.
	 */
	@Override
	protected void nativeRelease() {
		// Implement in all leaf subclass
	}
}

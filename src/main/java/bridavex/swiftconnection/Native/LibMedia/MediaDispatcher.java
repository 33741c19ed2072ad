/*
 * Wraps a native media decoder. The constructor allocates the Java buffers the native side decodes
 * into and hands them, with the GL panel and audio renderer, to nativeInit. Each listener setter
 * keeps a Java reference and also registers the listener natively. HWDecodingFaild, called when
 * hardware decoding fails, records the failure in preferences and posts an event to the activity's
 * handler; release frees the native side.
 */
package bridavex.swiftconnection.Native.LibMedia;

import android.os.Message;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.AudioRender;
import bridavex.swiftconnection.DisplayActivity;
import bridavex.swiftconnection.Event;
import bridavex.swiftconnection.GLPanel;
import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class MediaDispatcher extends NativeObject {

	public static interface VideoDecodeEventListener
	{
		public void onVideoDecode(MediaDispatcher sender);
	}
	
	public static interface AudioDecodeEventListener {
		public void onAudioDecode(MediaDispatcher sender);
	}

	public static final String TAG = "__MediaDispatcher__";
	
	/**
	 * Only the channel and three-slot levels are allocated in Java; the innermost arrays start out
	 * null.
	 */
	byte [][][] mVideoBuffers;
	/**
	 * Audio buffer handed to the native decoder
	 */
	byte [] mAudioBuffers;

	/**
	 * Video decode event handler
	 */
	protected VideoDecodeEventListener mVideoDecodeEventListener;
	
	/**
	 * Audio decode event handler
	 */
	protected AudioDecodeEventListener mAudioDecodeEventListener;

	/**
	 * Used only by HWDecodingFaild, for preferences and for the event handler.
	 */
	private DisplayActivity mActivity;
	/**
	 * nChannels must not be negative, or the buffer allocation throws before nativeInit runs.
	 */
	public MediaDispatcher(DisplayActivity activity, int nChannels, int nBufferSize, GLPanel glPanel, AudioRender audioRender ) {

		mVideoBuffers = new byte[nChannels][3][];	
		mAudioBuffers = new byte[8192];
		mActivity = activity;

		nativeInit(nChannels, nBufferSize, mVideoBuffers, glPanel, mAudioBuffers, audioRender);
	}
	
	public void release() {
		nativeRelease();
	}
	public native void setHQ(int nHQ);
	public native boolean getUsingHardwareDecoding();
	public native void setUsingHardwareDecoding(boolean bUsing);
	
	/**
	 * Records the failure (open-failed true, try-open false), then posts
	 * PEERSTREAM_SHOW_CURRENT_HW_STATE to the activity's event thread.
	 */
	public void HWDecodingFaild() {
		// Both flags are written before the event is posted, so the handler reading the state sees
		// them.
		AppUtility.saveBooleanForOpenHWdecoderFailed(mActivity, true);
		AppUtility.saveBooleanForTryOpenHWdecoder(mActivity, false);
		
		// notify the activity that hardware decoding failed
		Message msg = Message.obtain();
        msg.what = Event.PEERSTREAM_SHOW_CURRENT_HW_STATE;
        // Goes through the activity's handler, so the UI reacts on that handler's thread rather
        // than the caller's.
        mActivity.getEvent().sendMessage(msg);
	}
	
	@Override
	protected native void nativeRelease();
	public native DateTime getVideoTimeStamp(int nChannel);
	public native void setAudioRender(AudioRender audioRender);
	public native void setGLView(GLPanel glPanel);

	protected native void nativeInit(int nChannels, int nBufferSize, byte[][][] video_decode_buf, GLPanel glPanel, byte[] audio_decode_buf, AudioRender audioRender);
	
	/**
	 * The field and the native registration are set together; call again to replace the listener.
	 */
	public void setVideoDecodeEventListener(
			VideoDecodeEventListener videoArrivedEventListener) {
		mVideoDecodeEventListener = videoArrivedEventListener;
		addVideoDecodeEventListener(videoArrivedEventListener);
	}
	
	protected native void addVideoDecodeEventListener(
			VideoDecodeEventListener videoArrivedEventListener);
	
	public void setAudioDecodeEventListener(
			AudioDecodeEventListener audioArrivedEventListener) {
		mAudioDecodeEventListener = audioArrivedEventListener;
		addAudioDecodeEventListener(audioArrivedEventListener);
	}
	
	protected native void addAudioDecodeEventListener(
			AudioDecodeEventListener audioArrivedEventListener);
}

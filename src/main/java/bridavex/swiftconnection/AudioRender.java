package bridavex.swiftconnection;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the decoded audio that the media dispatcher hands over (16-bit mono PCM, 8 kHz) through an
 * AudioTrack. Audio written while paused is dropped.
 */
public class AudioRender {
	public static final String TAG = "__AudioRender__";
	public static final int SAMPLE_RATE = 8000;

	private AudioTrack mTrack;
	private boolean mPlaying = false;

	public AudioRender() {
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
	}

	public synchronized void play() {
		if (mTrack == null)
			return;
		mTrack.play();
		mPlaying = true;
	}

	public synchronized void pause() {
		if (mTrack == null)
			return;
		mTrack.pause();
		mTrack.flush();
		mPlaying = false;
	}

	/**
	 * Called by the media dispatcher with size bytes of decoded PCM.
	 */
	public synchronized void write(byte[] pcm, int size) {
		if (mTrack != null && mPlaying)
			mTrack.write(pcm, 0, size);
	}

	public synchronized void release() {
		if (mTrack == null)
			return;
		mTrack.release();
		mTrack = null;
		mPlaying = false;
	}
}

/*
 * Captures microphone audio as 16-bit mono PCM on a worker thread, encodes it to ADPCM through the
 * Peer, and sends each encoded block over the peer's two-way channel. start builds and launches
 * the thread, which runs init to size the buffer and create the AudioRecord, then reads and
 * encodes until the run flag clears. stop clears that flag, joins the thread and releases the
 * recorder. mRun, mRecorder and mThread are shared between the caller and the capture thread, and
 * init and release synchronize on the instance.
 */
package bridavex.swiftconnection;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class ADPCMAudioEncoder {
    public static final String TAG = "__ADPCMAudioEncoder__";
    AudioRecord mRecorder;
    /**
     * Loop condition for the capture thread, set by _start before the thread starts and cleared by
     * _stop.
     */
    boolean mRun;
    Thread mThread;
    Disposable mDisposable;
    /**
     * Read buffer size in bytes, -1 until CheckValidSampleRates sets it to 1280 times a power of
     * two.
     */
    int m_nSize;
    int m_nRate;
    byte[] mBuffer;
    ADPCMAudioEncoder(){
        mRun = false;
        m_nSize = -1;
        m_nRate = -1;
        mBuffer = null;
    }
    private synchronized void init() {
        // When init runs on the thread created by start, mThread is that thread and is kept.
        if(mThread != null && mThread != Thread.currentThread()) {
            mThread = null;
        }
        // A recorder left by an earlier start is stopped and released before a new one is made.
        if (mRecorder != null) {
            release();
        }
        // The rate and size are probed only on the first init, and later starts reuse the same
        // buffer.
        if( mBuffer == null) {
            CheckValidSampleRates();
            mBuffer = new byte[m_nSize];
        }

        try {
            // If construction throws, the error is only logged and mRecorder stays null, so
            // startRecording in run throws and run's handler releases and ends.
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, m_nRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_nSize);
        }catch(Exception e)
        {
            Log.e(TAG,"error on audio");
            e.printStackTrace();
        }

    }
    public void start( final Peer peer)
    {
        mThread = new Thread() {
            @Override
            public void run() {

                try {
                    init();
                    // the rate is known once init has probed it
                    peer.ADPCMEncoderInit(1, m_nRate, 16);
                    Thread.sleep(500);
                    mRecorder.startRecording();
                    Log.d(TAG,"audio recorder is starting....");
                    while (mRun) {

                        // Returns the byte count read or a negative error code.
                        int numBytes = mRecorder.read(mBuffer, 0, mBuffer.length);
                        // A zero result skips encoding and reads again; an error code ends the
                        // capture.
                        if (numBytes < 0) {
                            break;
                        } else if (numBytes == 0) {
                            continue;
                            }
                        else
                        {
                            int nLoop = 0;
                            // Encodes the buffer in 640-byte chunks, e.g. m_nSize 2560 gives nLoop
                            // 0 to 3 at offsets 0, 640, 1280 and 1920.
                            while( 640 * nLoop < m_nSize)
                            {

                                short pcm_in[] = new short[640];
                                short k[] = new short[320];
                                byte buffer[] = new byte[640];
                                byte adpcm[] = new byte[164];

                                System.arraycopy(mBuffer, nLoop * 640, buffer, 0, 640 );

                                // The 640 little-endian bytes become 320 16-bit samples in k,
                                // which fill the first half of pcm_in.
                                ByteBuffer byteBuf = ByteBuffer.wrap(buffer);
                                byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                                ShortBuffer shortBuf = byteBuf.asShortBuffer();
                                shortBuf.get(k);
                                System.arraycopy(k, 0, pcm_in, 0, 320 );

                                peer.ADPCMEncoderProcess(pcm_in, pcm_in.length, adpcm, adpcm.length);
                                // The whole 164-byte ADPCM buffer is sent for every chunk.
                                peer.twowaySendbuffer(adpcm, adpcm.length);
                                nLoop++;

                            }
                        }
                    }
                    Log.d(TAG, "audio recorder is stopping....");

                }
                catch (Exception e)
                {
                    // Any failure in capture or encoding releases the recorder and ends the
                    // thread.
                    release();
                    e.printStackTrace();
                    Log.e(TAG,"Audio Error");
                }
            }

        };
        // set before the thread runs, so that a stop coming first ends it
        _start();
        mThread.start();

    }
    /**
     * Clears the run flag first so the capture loop exits. Then it waits for the thread to finish
     * its last read and releases the recorder.
     */
    public void stop()
    {
        _stop();

        try {
            if(mThread != null) {
                mThread.join();
                mThread = null;
            }
        }catch(InterruptedException e) {
            // An interrupted join is only logged, and release still runs.
            e.printStackTrace();
        }
        release();
    }

    private synchronized void release(){
        Log.d(TAG, "[release]");
        if (mRecorder != null) {
            // AudioRecord.stop is called only on an initialized recorder that is recording, but
            // release is always called.
            if(mRecorder.getState() == AudioRecord.STATE_INITIALIZED && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
        }
        Log.d(TAG, "[release] done");
    }
    private void _start() {
        synchronized (this) {
            mRun = true;
        }
    }
    private void _stop() {
        synchronized (this) {
            mRun = false;
        }
    }
    /**
     * Tries the rates in ascending order and keeps the first with a positive minimum buffer,
     * retrying with 8-bit PCM when the 16-bit query returns ERROR_BAD_VALUE. The size starts at
     * 1280 and doubles while below that minimum, so a minimum of 1792 gives 2560.
     */
    public void CheckValidSampleRates()
    {
        int[] validRates = new int[]{8000, 11025, 16000, 22050, 44100, 48000}; // add the rates you wish to check against
        for(int rate : validRates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
                bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);

            if (bufferSize > 0) {
                Log.i(TAG, "valid sampleRate= " + rate + " min buffer size= " + bufferSize);
                m_nRate = rate;
                int size = 640 * 2;
                while(bufferSize > size)size *= 2;
                m_nSize = size;
                break;
            }
        }
        // With no usable rate, the defaults are 1280 bytes at 8000 Hz.
        if ( m_nSize == -1)
        {
            Log.e(TAG, "ERROR on AUDIO rate, set to default");
            // ERRPR on audio rate;
            m_nSize = 1280;
            m_nRate = 8000;

        }
    }
}

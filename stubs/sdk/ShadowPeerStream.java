package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import dvr.StandInDvr;

/**
 * Stand-in for the native side of PeerStream: a live stream of the stand-in DVR. Once started it
 * hands the dispatcher a frame of every channel in the video mask and the sound of every channel in
 * the audio mask ten times a second, and tells the listeners; when the device stops, the error listener hears it and the stream ends.
 */
@Implements(value = PeerStream.class, isInAndroidSdk = false)
public class ShadowPeerStream {
    static final int FRAME_INTERVAL_MS = 100;

    @RealObject
    private PeerStream real;
    private volatile ShadowPeer peer;
    private volatile MediaDispatcher dispatcher;
    private volatile int videoMask;
    private volatile int audioMask;
    private volatile int active;
    private volatile boolean playing;
    private volatile NativeBaseObject.VideoArrivedEventListener videoListener;
    private volatile NativeBaseObject.ErrorOccurredListener errorListener;
    private volatile NativeBaseObject.AudioArrivedEventListener audioListener;
    private Thread thread;

    void live(ShadowPeer peer) {
        this.peer = peer;
    }

    public int videoMask() {
        return videoMask;
    }

    public int active() {
        return active;
    }

    @Implementation
    protected void nativeInit(int id, int channel) {
    }

    @Implementation
    protected void setDispatcher(MediaDispatcher mediaDispatcher) {
        dispatcher = mediaDispatcher;
    }

    @Implementation
    protected boolean setChannelMask(int video, int audio) {
        videoMask = video;
        audioMask = audio;
        return true;
    }

    @Implementation
    protected int getActive() {
        return active;
    }

    @Implementation
    protected boolean setActive(int active) {
        this.active = active;
        return true;
    }

    @Implementation
    protected void addVideoArrivedEventListener(int id, NativeBaseObject.VideoArrivedEventListener listener) {
        videoListener = listener;
    }

    @Implementation
    protected void addAudioArrivedEventListener(int id, NativeBaseObject.AudioArrivedEventListener listener) {
        audioListener = listener;
    }

    @Implementation
    protected void addErrorOccurredListener(int id, NativeBaseObject.ErrorOccurredListener listener) {
        errorListener = listener;
    }

    @Implementation
    protected void deleteListener() {
        videoListener = null;
        audioListener = null;
        errorListener = null;
    }

    @Implementation
    protected synchronized boolean start() {
        if (peer == null || peer.dvr() == null)
            return false;
        playing = true;
        if (thread == null) {
            thread = new Thread(this::deliver, "stand-in-stream");
            thread.setDaemon(true);
            thread.start();
        }
        return true;
    }

    @Implementation
    protected boolean play() {
        playing = true;
        return true;
    }

    @Implementation
    protected boolean pause() {
        playing = false;
        return true;
    }

    @Implementation
    protected synchronized void nativeRelease() {
        peer = null;
        thread = null;
    }

    private void deliver() {
        Thread self = Thread.currentThread();
        StandInDvr device = peer.dvr();
        for (int n = 0; thread == self; n++) {
            if (!device.isRunning()) {
                NativeBaseObject.ErrorOccurredListener listener = errorListener;
                if (listener != null)
                    listener.onErrorOccurred(real, -1, new ErrorOccurredEventArgs(false, "connection lost"));
                return;
            }
            MediaDispatcher to = dispatcher;
            if (playing && to != null) {
                for (int ch = 0; ch < device.channels(); ch++) {
                    if ((videoMask & (1 << ch)) == 0)
                        continue;
                    ((ShadowMediaDispatcher) Shadow.extract(to)).video(ch, device.frameWidth(), device.frameHeight(), device.frame(ch, n));
                    NativeBaseObject.VideoArrivedEventListener listener = videoListener;
                    if (listener != null)
                        listener.onVideoArrived(real, ch, device.frameWidth());
                }
                for (int ch = 0; ch < device.channels(); ch++) {
                    if ((audioMask & (1 << ch)) == 0)
                        continue;
                    ((ShadowMediaDispatcher) Shadow.extract(to)).audio(device.audio(ch, n));
                    NativeBaseObject.AudioArrivedEventListener listener = audioListener;
                    if (listener != null)
                        listener.onAudioArrived(real, ch);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

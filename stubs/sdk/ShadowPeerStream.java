/*
 * A daemon thread started by start() runs deliver every 100 ms until nativeRelease clears the
 * thread or the device stops, when the error listener hears "connection lost". Live streams
 * (position -1) number frames by tick; recorded ones advance position by speed times 0.1 s per
 * tick, or 0.1 s per pending step while paused, and skip unrecorded seconds. Each masked channel's
 * frame and sound go to the dispatcher's shadow, then to the listeners. doBackup writes the range
 * on its own thread, and calculateRequiredSpace is recorded seconds times video channels times 32
 * KiB.
 */
package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import dvr.StandInDvr;

/**
 * Stand-in for the native side of PeerStream: a live or recorded stream of the stand-in DVR. A
 * recorded one plays from a time at a speed (paused, stepped) and shows what the device recorded,
 * and it makes backups of its range. Once started it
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
    private volatile NativeBaseObject.BackupProgressChangedListener progressListener;
    private volatile NativeBaseObject.CompletedListener completedListener;
    private Thread thread;
    public boolean playing() {
        return playing;
    }

    /** Playback: the position (epoch seconds) and end (-1 none), speed and pending steps. */
    private volatile double position = -1;
    private volatile long end = -1;
    private volatile double speed = 1;
    private volatile int steps;

    /** A clip's bytes a second for each channel. */
    static final long BYTES_PER_SECOND = 32 * 1024;

    void live(ShadowPeer peer) {
        this.peer = peer;
    }

    /** A stream the stopped device did not create: once started, it hears the connection is lost. */
    void lost(ShadowPeer peer) {
        this.peer = peer;
    }

    void recorded(ShadowPeer peer, long start, long end) {
        this.peer = peer;
        position = start;
        this.end = end;
    }

    public double speed() {
        return speed;
    }

    public long position() {
        return (long) position;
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
        // a paused live stream streams again once it is given channels
        if (position < 0 && (video | audio) != 0)
            playing = true;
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
    protected double getSpeed() {
        return speed;
    }

    @Implementation
    protected boolean setSpeed(double speed) {
        this.speed = speed;
        playing = true;
        return position >= 0;
    }

    @Implementation
    protected boolean getCanSeek() {
        return position >= 0;
    }

    /** One frame forward, also while paused. */
    @Implementation
    protected boolean step() {
        steps++;
        return position >= 0;
    }

    @Implementation
    protected void addBackupProgressChangedListener(int id, NativeBaseObject.BackupProgressChangedListener listener) {
        progressListener = listener;
    }

    @Implementation
    protected void addCompletedListener(int id, NativeBaseObject.CompletedListener listener) {
        completedListener = listener;
    }

    private int channelsIn(int mask, StandInDvr device) {
        int count = 0;
        for (int ch = 0; ch < device.channels(); ch++)
            if ((mask & (1 << ch)) != 0)
                count++;
        return count;
    }

    private long recordedSeconds(StandInDvr device) {
        long seconds = 0;
        for (long t = (long) position; t < end; t++)
            if (device.isRecorded(t))
                seconds++;
        return seconds;
    }

    /** The clip's size: its recorded seconds of each channel in the mask. */
    @Implementation
    protected long calculateRequiredSpace() {
        StandInDvr device = peer == null ? null : peer.dvr();
        if (device == null || end < 0)
            return 0;
        return recordedSeconds(device) * channelsIn(videoMask, device) * BYTES_PER_SECOND;
    }

    /**
     * Writes the clip to absolutePath/fileName_beginTime.dvr, telling its progress: for each
     * recorded second of its range, each channel of the mask gives a sample of its frame at that
     * second (the start of its Y, U and V planes).
     */
    @Implementation
    protected void doBackup(String fileName, String absolutePath, String beginTime, String endTime) {
        StandInDvr device = peer.dvr();
        long size = calculateRequiredSpace(), from = (long) position;
        int plane = (int) BYTES_PER_SECOND / 4;
        Thread backup = new Thread(() -> {
            java.io.File clip = new java.io.File(absolutePath, fileName + "_" + beginTime + ".dvr");
            try (java.io.OutputStream out = new java.io.FileOutputStream(clip)) {
                long written = 0;
                for (long t = from; t < end; t++) {
                    for (int ch = 0; ch < device.channels() && device.isRecorded(t); ch++) {
                        if ((videoMask & (1 << ch)) == 0)
                            continue;
                        if (!device.isRunning())
                            throw new java.io.IOException("connection lost");
                        byte[][] frame = device.frame(ch, (int) (t * 10));
                        out.write(frame[0], 0, 2 * plane);
                        out.write(frame[1], 0, plane);
                        out.write(frame[2], 0, plane);
                        written += BYTES_PER_SECOND;
                        NativeBaseObject.BackupProgressChangedListener l = progressListener;
                        if (l != null)
                            l.onProgressChanged(real, -1, new ProgressChangedEventArgs((int) (written * 100 / size)));
                    }
                }
            } catch (java.io.IOException e) {
                NativeBaseObject.ErrorOccurredListener l = errorListener;
                if (l != null)
                    l.onErrorOccurred(real, -1, new ErrorOccurredEventArgs(false, e.getMessage()));
                return;
            }
            NativeBaseObject.CompletedListener l = completedListener;
            if (l != null)
                l.onCompleted(real, -1, new CompletedEventArgs(false));
        }, "stand-in-backup");
        backup.setDaemon(true);
        backup.start();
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
            boolean step = steps > 0;
            if (position >= 0 && (playing || step)) {
                // playback: the position moves at the speed (a step by one frame)
                position += step && !playing ? 0.1 : speed * FRAME_INTERVAL_MS / 1000.0;
                if (step)
                    steps--;
            }
            boolean shown = position < 0 || device.isRecorded((long) position);
            if ((playing || step) && to != null && shown) {
                // A recorded frame index is in tenths of a second, so position 1000.37 gives frame
                // 10003.
                int frame = position < 0 ? n : (int) (long) (position * 10);
                for (int ch = 0; ch < device.channels(); ch++) {
                    if ((videoMask & (1 << ch)) == 0)
                        continue;
                    ((ShadowMediaDispatcher) Shadow.extract(to)).video(ch, device.frameWidth(), device.frameHeight(), device.frame(ch, frame));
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

/*
 * Represents one media stream for a device channel and is driven through native calls.
 * Construction runs nativeInit with an id and channel. Callers can then attach a MediaDispatcher,
 * register listeners, and control playback, speed, download limits and backups. This class does
 * not override finalize, so release must be called explicitly to free the native side.
 * deleteStreamListener drops the registered listeners.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Stream;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class PeerStream extends NativeBaseObject {
    /**
     * Starts false.
     */
    public boolean firstFrameGot = false;

    /**
     * Inner class that only holds int codes for connectStatus, read as
     * PeerStream.StreamConntectStatus.None and so on.
     */
    public class StreamConntectStatus{
        public static final int None = 0;
        public static final int Prepare = 1;
        public static final int Streaming = 2;
        public static final int Error = 3;
    }

    /**
     * 0 equals StreamConntectStatus.None; the field is public and holds one of these four codes.
     */
    public int connectStatus = 0;

    /**
     * Passes DeviceType.DVR.getId() as the channel argument, which then goes through the
     * one-argument constructor with id -1.
     */
    public PeerStream()
    {
        this(DeviceType.DVR.getId());
    }

    /**
     * Uses -1 as the id when only a channel is given.
     */
    public  PeerStream(int channel)
    {
        this(-1, channel);
    }

    public  PeerStream(int id, int channel)
    {
        nativeInit(id, channel);
    }

    /**
     * Frees the native stream; other native methods on this object should not be called after
     * release.
     */
    public void release() {
        nativeRelease();
    }

    /**
     * Public entry point to the protected native deleteListener, which removes the listeners added
     * through the add*Listener methods.
     */
    public void deleteStreamListener() {
        deleteListener();
    }

    protected native void nativeInit(int id, int channel);

    protected native void nativeRelease();

    /**
     * Every listener registration takes an id along with the listener and is protected, so only
     * subclasses or classes in this package can register.
     */
    protected native void addVideoArrivedEventListener(int id, NativeBaseObject.VideoArrivedEventListener listener);
    protected native void addAudioArrivedEventListener(int id, NativeBaseObject.AudioArrivedEventListener listener);
    protected native void addErrorOccurredListener(int id, NativeBaseObject.ErrorOccurredListener listener);
    protected native void addBackupProgressChangedListener(int id, NativeBaseObject.BackupProgressChangedListener listener);
    protected native void addCompletedListener(int id, NativeBaseObject.CompletedListener listener);
    protected native void deleteListener();


    public native void setDispatcher(MediaDispatcher mediaDispatcher);
    public native boolean setChannelMask(int index, int mask);
    /**
     * Runs the native frame receive step with a time value in milliseconds.
     */
    public native void receiveFrames(int milliseconds);

    public native double getSpeed();
    public native boolean setSpeed(double speed);
    public native boolean getCanSeek();
    public native boolean play();
    public native boolean seek(DateTime beginTime);
    public native boolean step();
    public native boolean pause();
    public native boolean dispose();
    public native long getDownloadRate();
    public native long getDownloadLimit();
    public native boolean setDownloadLimit(long limit);
    public native int getActive();
    public native boolean setActive(int active);
    public native int getAvailable();
    public native boolean start();

    /**
     * Returns a long computed by native code for the current stream.
     */
    public native long calculateRequiredSpace();

    /**
     * Begin and end times are passed as Strings, whereas seek takes a DateTime; progress and
     * completion are reported through the registered backup-progress and completed listeners.
     */
    public native void doBackup(String fileName,
                                String absolutePath,
                                String beginTime,
                                String endTime);

    /**
     * Empty in this class; a subclass can override it to act on a saved backup file, given its
     * path, device id, channel index, record type and record date.
     */
    public void CompletedSavingBackupFileWithRecordDate(String absolutePath,
                                                         String deviceId,
                                                         int channelIndex,
                                                         int recordType,
                                                         String recordDate) {
    }
}

/*
 * Wraps one native log entry, built empty, copied from another PeerLog, or bound to a native
 * value. The getters read the entry's type code, channel, time and playability from native code.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class PeerLog extends NativeBaseObject {
    public final static String TAG = "__PeerLog__";

    public PeerLog()
    {
        nativeInit();
    }

    /**
     * Copy constructor that hands the source PeerLog object to native code instead of its address.
     */
    public PeerLog(PeerLog log)
    {
        nativeInit(log);
    }

    private PeerLog(long t)
    {
        nativeInit(t);
    }

    protected native void nativeInit();
    protected native void nativeInit(PeerLog log);
    private native void nativeInit(long t);
    protected native void nativeRelease();

    public native int getType();
    public native int getChannel();
    /**
     * Reports whether the entry carries a channel, which is the case where the value from
     * getChannel applies.
     */
    public native boolean hasChannel();
    public native DateTime getTime();
    public native boolean isPlayable();
}

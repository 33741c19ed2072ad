/*
 * Wraps a native disk entry: each constructor hands its argument to a matching nativeInit
 * overload, and the two getters return the available and total capacity figures supplied by native
 * code.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.HDDList;

import bridavex.swiftconnection.Native.NativeBaseObject;

public class PeerHDD extends NativeBaseObject {
    public final static String TAG = "__PeerHDD__";

    public PeerHDD()
    {
        nativeInit();
    }

    /**
     * Copy constructor that passes the source wrapper itself to native code, not its native
     * address.
     */
    public PeerHDD(PeerHDD sample)
    {
        nativeInit(sample);
    }

    /**
     * Private constructor that builds the wrapper from a raw native value; only code inside this
     * class, or native code through JNI, can call it.
     */
    private PeerHDD(long t)
    {
        nativeInit(t);
    }

    protected native void nativeInit();
    protected native void nativeInit(PeerHDD sample);
    private native void  nativeInit(long t);
    protected native void nativeRelease();

    public native long getAvailable();
    public native long getCapacity();
}

/*
 * Wraps a peer's native recorder. A constructor binds it to a native address, either taken from a
 * Peer or given directly, and getRecordStatus returns an int array filled by native code.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Recorder;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerRecorder extends NativeBaseObject {
    public final static String TAG = "__PeerRecorder__";

    public  PeerRecorder(Peer peer)
    {
        // A null peer throws NullPointerException here, before nativeInit runs.
        nativeInit(peer.getNativeAddress());
    }

    public PeerRecorder(long t)
    {
        nativeInit(t);
    }

    protected native void nativeInit(long t);
    protected native void nativeRelease();

    /**
     * Each call builds a new array on the native side; the layout of its elements is set by native
     * code.
     */
    public native int[] getRecordStatus();
}

/*
 * Wraps one relay output on a given channel of a peer. Both constructors reduce their input to a
 * native address plus a channel before calling nativeInit. finalize releases the native side after
 * the superclass finalizer has run.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerRelay extends NativeBaseObject {
    public final static String TAG = "__PeerRelay__";

    /**
     * Calls peer.getNativeAddress() before any native call, so a null peer throws
     * NullPointerException here and nativeInit never runs.
     */
    public PeerRelay(Peer peer, int channel)
    {
        nativeInit(peer.getNativeAddress(), channel);
    }

    public PeerRelay(long originalObjectAddress, int channel)
    {
        nativeInit(originalObjectAddress, channel);
    }

    private native void nativeInit(long originalObjectAddress, int channel);
    protected native void nativeRelease();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeRelease();
    }

    /**
     * getPole, activate and doSwitch are answered entirely by native code; activate and doSwitch
     * report their outcome as a boolean.
     */
    public native int getPole();
    public native boolean activate(int state);
    public native boolean doSwitch(int num);
}

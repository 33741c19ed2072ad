/*
 * Binds a scheduler wrapper to a peer's native address, taken from a Peer or passed in as a raw
 * long; the class exposes only initialization and release.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Scheduler;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerScheduler extends NativeBaseObject {
    public final static String TAG = "__PeerScheduler__";

    public  PeerScheduler(Peer peer)
    {
        nativeInit(peer.getNativeAddress());
    }

    public PeerScheduler(long t)
    {
        nativeInit(t);
    }

    protected native void nativeInit(long t);
    protected native void nativeRelease();
}

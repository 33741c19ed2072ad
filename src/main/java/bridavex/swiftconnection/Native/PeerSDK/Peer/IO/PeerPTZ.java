/*
 * Controls pan, tilt, zoom, focus, iris and presets for one channel of a peer, entirely through
 * native methods. A constructor first binds the object to native state. The can* queries report
 * which operations are available, and the action methods return an int status produced by native
 * code. finalize runs the superclass finalizer and then nativeRelease, so the native side is freed
 * when the object is collected.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class PeerPTZ extends NativeBaseObject {
    public final static String TAG = "__PeerPTZ__";

    /**
     * Passes the Peer object itself to native code, whereas PeerRelay and PeerRecorder first
     * resolve a peer to its native address.
     */
    public  PeerPTZ(Peer peer, int channel)
    {
        nativeInit(peer, channel);
    }

    private PeerPTZ(long t, int channel)
    {
        nativeInit(t, channel);
    }

    public PeerPTZ(long t)
    {
        nativeInit(t);
    }

    public native void nativeInit(long t);
    private native void nativeInit(long t, int channel);
    protected native void nativeInit(Peer peer, int channel);
    protected native void nativeRelease();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeRelease();
    }

    public native boolean getEnabled();

    /**
     * Returns the preset indices reported by native code; goPreset and setPreset each take a
     * single int index.
     */
    public native int[] getAvailablePreset();

    public native boolean canPreset();
    public native boolean canZoom();
    public native boolean canFocus();
    public native boolean canIris();
    public native boolean canAutoFocus();
    public native boolean canAutoIris();

    /**
     * The same value-plus-relative-flag signature is shared by doZoom, doFocus and doIris; how the
     * flag is applied and what the returned int means are decided by native code.
     */
    public native int move(double pan, double tilt, boolean relative);
    public native int doZoom(double value, boolean relative);
    public native int doFocus(double value, boolean relative);
    public native int doIris(double value, boolean relative);
    public native int goPreset(int index);
    public native int setPreset(int index);
    public native int stop();
    public native int doAutoFocus();
    public native int doAutoIris();
}

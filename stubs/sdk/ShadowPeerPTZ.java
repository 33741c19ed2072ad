/*
 * Each command goes to the device as text, giving 0 if accepted, else -1; relative flags are
 * ignored and move rounds pan and tilt to hundredths.
 */
package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * Stand-in for the native side of PeerPTZ: the pan/tilt/zoom of one channel of the stand-in DVR,
 * which records each command. The int results are 0 for done and -1 for refused.
 */
@Implements(value = PeerPTZ.class, isInAndroidSdk = false)
public class ShadowPeerPTZ {
    private ShadowPeer peer;
    private int channel;

    @Implementation
    protected void nativeInit(Peer peer, int channel) {
        this.peer = (ShadowPeer) Shadow.extract(peer);
        this.channel = channel;
    }

    @Implementation
    protected boolean getEnabled() {
        return peer.dvr() != null && peer.dvr().channelHasPTZ(channel);
    }

    @Implementation
    protected int[] getAvailablePreset() {
        return peer.dvr() == null ? new int[0] : peer.dvr().presets(channel);
    }

    private int send(String command) {
        return peer.dvr() != null && peer.dvr().ptz(channel, command) ? 0 : -1;
    }

    @Implementation
    protected int move(double pan, double tilt, boolean relative) {
        return send("move " + Math.round(pan * 100) / 100.0 + "," + Math.round(tilt * 100) / 100.0);
    }

    @Implementation
    protected int doZoom(double value, boolean relative) {
        return send("zoom " + (int) value);
    }

    @Implementation
    protected int doFocus(double value, boolean relative) {
        return send("focus " + (int) value);
    }

    @Implementation
    protected int doIris(double value, boolean relative) {
        return send("iris " + (int) value);
    }

    @Implementation
    protected int goPreset(int index) {
        return send("goPreset " + index);
    }

    @Implementation
    protected int setPreset(int index) {
        return send("setPreset " + index);
    }

    @Implementation
    protected int stop() {
        return send("stop");
    }
}

package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;

/**
 * Stand-in for the native side of PeerRelay: one relay output of the stand-in DVR.
 */
@Implements(value = PeerRelay.class, isInAndroidSdk = false)
public class ShadowPeerRelay {
    private ShadowPeer peer;
    private int relay;

    @Implementation
    protected void nativeInit(long peerAddress, int index) {
        peer = ShadowPeer.at(peerAddress);
        relay = index;
    }

    @Implementation
    protected int getPole() {
        return peer.dvr() == null ? 0 : peer.dvr().relayPole(relay);
    }

    /** Activates the relay for state seconds. */
    @Implementation
    protected boolean activate(int state) {
        return peer.dvr() != null && peer.dvr().activateRelay(relay, state);
    }

    /** Switches a pole relay to mode num. */
    @Implementation
    protected boolean doSwitch(int num) {
        return peer.dvr() != null && peer.dvr().switchRelay(relay, num);
    }
}

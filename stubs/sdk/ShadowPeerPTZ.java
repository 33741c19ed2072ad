package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * Stand-in for the native side of PeerPTZ: the pan/tilt/zoom of one channel of the stand-in DVR.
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
}

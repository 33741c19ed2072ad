package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerVideo;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;

/**
 * Stand-in for the native side of PeerVideo: the video of one channel of the stand-in DVR.
 */
@Implements(value = PeerVideo.class, isInAndroidSdk = false)
public class ShadowPeerVideo {
    private ShadowPeer peer;
    private int channel;

    @Implementation
    protected void nativeInit(long peerAddress, int nChannel) {
        peer = ShadowPeer.at(peerAddress);
        channel = nChannel;
    }

    /** 2: YUV 4:2:0, what the stand-in DVR sends. */
    @Implementation
    protected int getFormat() {
        return 2;
    }

    @Implementation
    protected boolean isLoss() {
        return peer.dvr() != null && peer.dvr().isLost(channel);
    }

    @Implementation
    protected boolean isMotion() {
        return peer.dvr() != null && peer.dvr().isMotion(channel);
    }

    @Implementation
    protected PeerPTZ getPTZ() {
        return new PeerPTZ(peer.real(), channel);
    }
}

/*
 * Answers a channel's index, name, video and audio from the peer's device; the name is empty
 * without one.
 */
package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerAudio;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerVideo;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * Stand-in for the native side of PeerChannel: one channel of the stand-in DVR.
 */
@Implements(value = PeerChannel.class, isInAndroidSdk = false)
public class ShadowPeerChannel {
    private ShadowPeer peer;
    private int index;

    @Implementation
    protected void nativeInit(Peer peer, int nChannel) {
        this.peer = (ShadowPeer) Shadow.extract(peer);
        index = nChannel;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected String getName() {
        return peer.dvr() == null ? "" : peer.dvr().channelName(index);
    }

    @Implementation
    protected PeerVideo getVideo() {
        return new PeerVideo(peer.real(), index);
    }

    @Implementation
    protected PeerAudio getAudio() {
        return new PeerAudio(peer.real(), index);
    }
}

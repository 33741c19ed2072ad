/*
 * Each PeerLog from of() reads type, channel, playability and time from one device log; a negative
 * channel means none.
 */
package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import dvr.StandInDvr;

/**
 * Stand-in for the native log entry: one log of the stand-in DVR.
 */
@Implements(value = PeerLog.class, isInAndroidSdk = false)
public class ShadowPeerLog {
    private StandInDvr dvr;
    private StandInDvr.Log log;

    static PeerLog of(StandInDvr device, StandInDvr.Log entry) {
        PeerLog peerLog = new PeerLog();
        ShadowPeerLog shadow = Shadow.extract(peerLog);
        shadow.dvr = device;
        shadow.log = entry;
        return peerLog;
    }

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected int getType() {
        return log.type;
    }

    @Implementation
    protected int getChannel() {
        return log.channel;
    }

    @Implementation
    protected boolean hasChannel() {
        return log.channel >= 0;
    }

    @Implementation
    protected DateTime getTime() {
        return ShadowDateTime.of(log.time, dvr.zone());
    }

    @Implementation
    protected boolean isPlayable() {
        return log.playable;
    }
}

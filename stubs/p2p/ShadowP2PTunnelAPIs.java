package p2p;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.tutk.IOTC.P2PTunnelAPIs;

/**
 * Stand-in for TUTK's tunnel library (libP2PTunnelAPIs) in agent mode, over the stand-in relay.
 * Errors are negative, as the library's are.
 */
@Implements(value = P2PTunnelAPIs.class, isInAndroidSdk = false)
public class ShadowP2PTunnelAPIs {
    static final int ER_DEVICE_NOT_ONLINE = -30014;

    @Implementation
    protected int P2PTunnelAgentInitialize(int nMaxTunnels) {
        return 0;
    }

    @Implementation
    protected int P2PTunnelAgentDeInitialize() {
        return 0;
    }

    @Implementation
    protected int P2PTunnelAgent_Connect(String uid, byte[] authData, int authDataLen, int[] pnErrFromDevice) {
        // Auth data is ignored and pnErrFromDevice left unset, so any online id connects; TUTK's
        // library lets the device refuse the auth, setting that code.
        int sid = P2PRelay.connect(uid);
        return sid < 0 ? ER_DEVICE_NOT_ONLINE : sid;
    }

    @Implementation
    protected int P2PTunnelAgent_Connect_Stop(String uid) {
        return 0;
    }

    @Implementation
    protected int P2PTunnelAgent_Disconnect(int nSID) {
        P2PRelay.disconnect(nSID);
        return 0;
    }

    @Implementation
    protected int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
        return P2PRelay.map(nSID, nLocalPort, nRemotePort);
    }

    @Implementation
    protected void P2PTunnelAgent_StopPortMapping(int nMapIndex) {
        P2PRelay.unmap(nMapIndex);
    }

    @Implementation
    protected int P2PTunnel_SetBufSize(int nSID, int nBufSize) {
        return 0;
    }
}

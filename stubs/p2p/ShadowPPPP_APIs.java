package p2p;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_User_Profile;

/**
 * Stand-in for O2M's PPPP tunnel library (libPPPP_API) in agent mode, over the stand-in relay.
 */
@Implements(value = PPPP_APIs.class, isInAndroidSdk = false)
public class ShadowPPPP_APIs {
    @Implementation
    protected int P2PTunnelAgentInitialize(int nMaxTunnels) {
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }

    @Implementation
    protected int P2PTunnelAgentDeInitialize() {
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }

    /** The session index, or DEVICE_NOT_ONLINE for an id no device carries. */
    @Implementation
    protected int P2PTunnelAgent_Connect(String p2pNumber, byte[] pBuffId, int nIdSize, int[] pnTunnelIndex) {
        int session = P2PRelay.connect(p2pNumber);
        return session < 0 ? PPPP_APIs.TUNNEL_ER_DEVICE_NOT_ONLINE : session;
    }

    @Implementation
    protected int P2PTunnelAgent_Connect_Stop(String p2pNumber) {
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }

    @Implementation
    protected int P2PTunnelAgent_Disconnect(int nSessionIndex) {
        P2PRelay.disconnect(nSessionIndex);
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }

    /** The device's HTTP port: the port the SDK connects to. */
    @Implementation
    protected int P2PTunnelAgent_GetProfile(int nSessionIndex, st_User_Profile profile) {
        if (P2PRelay.device(nSessionIndex) == null)
            return PPPP_APIs.TUNNEL_ER_INVALID_SID;
        profile.HttpPort = P2PRelay.device(nSessionIndex).port();
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }

    @Implementation
    protected int P2PTunnelAgent_PortMapping(int nSessionIndex, int nLocalPort, int nRemotePort) {
        int index = P2PRelay.map(nSessionIndex, nLocalPort, nRemotePort);
        return index < 0 ? PPPP_APIs.TUNNEL_ER_BIND_LOCAL_SERVICE : index;
    }

    @Implementation
    protected void P2PTunnelAgent_StopPortMapping(int nSessID) {
        P2PRelay.unmap(nSessID);
    }

    @Implementation
    protected int P2PTunnel_SetBufSize(int nType, int nBufByte) {
        return PPPP_APIs.TUNNEL_ER_NoERROR;
    }
}

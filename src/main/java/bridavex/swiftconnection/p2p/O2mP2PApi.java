/*
 * Adapts the PPPP_APIs tunnel library to IP2PApi. Each operation logs its arguments and then
 * forwards to the matching P2PTunnelAgent or P2PTunnel call, returning that call's code unchanged.
 * The library instance is built with this object as its tunnel callback, so status and
 * session-info events from the library arrive here and are relayed to the callback stored in the
 * base class.
 */
package bridavex.swiftconnection.p2p;

import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_User_Profile;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class O2mP2PApi extends IP2PApi implements PPPP_APIs.IP2PTunnelCallback {
    static final String TAG = "__O2mP2PApi__";

    private PPPP_APIs m_api;

    O2mP2PApi(TunnelStateChangeCallback callback) {
        super(callback);
        Log.d(TAG, "[O2mP2PApi] @__@");
        // Passing this registers the object as the library's event sink, so events can arrive as
        // soon as the library is constructed.
        m_api = new PPPP_APIs(this);
    }

    /**
     * The single argument is handed to the agent as its tunnel limit.
     */
    int Initialize(int nMaxTunnels) {
        Log.d(TAG, "[Initialize]");
        return m_api.P2PTunnelAgentInitialize(nMaxTunnels);
    }
    void DeInitialize() {
        Log.d(TAG, "[DeInitialize]");
        m_api.P2PTunnelAgentDeInitialize();
    }
    /**
     * nTimeout is not passed on to the agent. The auth length is read from UserAuthData, so a null
     * array throws NullPointerException.
     */
    int Connect(java.lang.String uID, byte[] UserAuthData, int nTimeout, int[] nRet) {
        Log.d(TAG, "[Connect] " + uID);
        return m_api.P2PTunnelAgent_Connect(uID, UserAuthData, UserAuthData.length, nRet);
    }
    int ConnectStop(java.lang.String uID) {
        Log.d(TAG, "[ConnectStop] " + uID);
        return m_api.P2PTunnelAgent_Connect_Stop(uID);
    }
    int Disconnect(int nIndex) {
        Log.d(TAG, "[Disconnect] " + nIndex);
        return m_api.P2PTunnelAgent_Disconnect(nIndex);
    }
    int PortMapping(int nIndex, int nLocalPort, int nRemotePort) {
        Log.d(TAG, "[PortMapping] " + nIndex + ", localPort: " + nLocalPort + ", remotePort: " + nRemotePort);
        return m_api.P2PTunnelAgent_PortMapping(nIndex, nLocalPort, nRemotePort);
    }
    void StopPortMapping(int nIndex) {
        Log.d(TAG, "[StopPortMapping] " + nIndex);
        m_api.P2PTunnelAgent_StopPortMapping(nIndex);
    }
    int StopPortMapping_byIndexArray(int[] pIndexArray, int nIndexNum) {
        Log.d(TAG, "[StopPortMapping_byIndexArray] indexNum" + nIndexNum);
        return m_api.P2PTunnelAgent_StopPortMapping_byIndexArray(pIndexArray, nIndexNum);
    }
    int SetBufSize(int index, int bufSize) {
        Log.d(TAG, "[SetBufSize] " + index + ", size= " + bufSize);
        return m_api.P2PTunnel_SetBufSize(index, bufSize);
    }

    @Override
    byte[] getUserAuthorizedData() {
        // Builds a new zero-length array on each call.
        return "".getBytes();
    }

    @Override
    public P2PApi api() {
        return P2PApi.O2M;
    }

    @Override
    public void onTunnelStatusChanged(int nIndex, int nStatus) {
        // With no callback registered, the status event is dropped.
        if (m_callback != null) {
            m_callback.onTunnelStatusChanged(nIndex, nStatus);
        }
    }

    @Override
    public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo pInfo) {
        // Returns 0 to the library when the info was relayed and -1 when no callback is set.
        if (m_callback != null) {
            m_callback.onTunnelSessionInfoChanged(pInfo);
            return 0;
        }
        return -1;
    }

    @Override
    public void enableDebugLog(int level) {
        m_api.P2PTunnel_ShowDebug(level);
    }

    @Override
    public int getHTTPPort(int nIndex) {
        st_User_Profile profile = new st_User_Profile();
        // The result code is only logged. The port returned is whatever the profile holds after
        // the call, even if the call failed.
        int result = m_api.P2PTunnelAgent_GetProfile(nIndex, profile);

        Log.d(TAG, "[getHttpPort] http[" + profile.HttpPort + "], result=>" + result);
        return profile.HttpPort;
    }
}

/*
 * Adapts TUTK's tunnel agent to the IP2PApi calls that P2PRobot makes. Each method logs and
 * forwards to the matching P2PTunnelAPIs call, returning the library's result. The same object is
 * handed to the library as its callback, so tunnel status and session info events reach
 * m_callback.
 */
package bridavex.swiftconnection.p2p;

import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

/**
 * Wraps TUTK's P2PTunnelAPIs as a tunnel back end and acts as its event sink, passing library
 * events on to m_callback.
 */
public class TutkP2PApi extends IP2PApi implements P2PTunnelAPIs.IP2PTunnelCallback {
    static final String TAG = "__TutkP2PApi__";

    private P2PTunnelAPIs m_api;

    TutkP2PApi(TunnelStateChangeCallback callback) {
        super(callback);
        // Passing this makes the two callback methods below receive the library's tunnel events.
        m_api = new P2PTunnelAPIs(this);
    }

    int Initialize(int nMaxTunnels) {
        Log.d(TAG, "[Initialize]");
        return m_api.P2PTunnelAgentInitialize(nMaxTunnels);
    }
    void DeInitialize() {
        Log.d(TAG, "[DeInitialize]");
        m_api.P2PTunnelAgentDeInitialize();
    }
    int Connect(java.lang.String uID, byte[] UserAuthData, int nTimeout, int[] nRet) {
        Log.d(TAG, "[Connect] " + uID);
        // The length of the authorisation data is passed along with it, so the array must not be
        // null.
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
    /**
     * Stops the first nIndexNum indices of the array one at a time, without logging, and nIndexNum
     * must not exceed the array's length; the result stays 0.
     */
    int StopPortMapping_byIndexArray(int[] pIndexArray, int nIndexNum) {
        int result = 0;
        for (int i = 0; i < nIndexNum; i++)
            m_api.P2PTunnelAgent_StopPortMapping(pIndexArray[i]);
        return result;
    }
    int SetBufSize(int index, int bufSize) {
        Log.d(TAG, "[SetBufSize] " + index + ", size= " + bufSize);
        return m_api.P2PTunnel_SetBufSize(index, bufSize);
    }

    /**
     * TUTK maps the port given by the caller; it reports no HTTP port of its own.
     */
    @Override
    int getHTTPPort(int nIndex) {
        return 0;
    }

    @Override
    byte[] getUserAuthorizedData() {
        return "".getBytes();
    }

    @Override
    public P2PApi api() {
        return P2PApi.TUTK;
    }

    @Override
    public void tunnelStatusCB(int nErrorCode, int nSID) {
        // Events are dropped when no callback was given; the error code and session id pass
        // through unchanged.
        if (m_callback != null) {
            m_callback.onTunnelStatusChanged(nErrorCode, nSID);
        }
    }

    @Override
    public void tunnelSessionInfoCB(sP2PTunnelSessionInfo sInfo) {
        if (m_callback != null) {
            m_callback.onTunnelSessionInfoChanged(sInfo);
        }
    }
}

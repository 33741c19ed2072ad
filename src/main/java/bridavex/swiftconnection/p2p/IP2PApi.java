/*
 * Abstract base for a peer-to-peer tunnel backend: subclasses implement the setup, connect,
 * port-mapping and buffer calls, and report which P2PApi they stand for. Tunnel status and
 * session-info events go to the TunnelStateChangeCallback given at construction. It also holds a
 * connection state that callers set and read.
 */
package bridavex.swiftconnection.p2p;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

public abstract class IP2PApi {
    /**
     * Stays NONE until setConnectState is called; subclasses do not change it themselves.
     */
    protected P2PConnectState m_state = P2PConnectState.NONE;
    protected TunnelStateChangeCallback m_callback;

    IP2PApi(TunnelStateChangeCallback callback) {
        m_callback = callback;
    }

    abstract int Initialize(int actualChannel);
    abstract void DeInitialize();
    abstract int Connect(java.lang.String uID, byte[] UserAuthData, int nTimeout, int[] nRet);
    abstract int ConnectStop(java.lang.String uID);
    abstract int Disconnect(int index);
    abstract int PortMapping(int index, int nLocalPort, int nRemotePort);
    abstract void StopPortMapping(int index);
    abstract int StopPortMapping_byIndexArray(int[] pIndexArray, int nIndexNum);
    abstract int SetBufSize(int index, int bufSize);
    abstract int getHTTPPort(int nIndex);

    abstract byte[] getUserAuthorizedData();
    public abstract P2PApi api();
    /**
     * Does nothing by default; a backend overrides it only if its library has a debug switch.
     */
    public void enableDebugLog(int level) {}

    public P2PConnectState getConnectState() {
        return m_state;
    }

    public synchronized void setConnectState(P2PConnectState state) {
        m_state = state;
    }

    public interface TunnelStateChangeCallback {
        void onTunnelStatusChanged(int nIndex, int nStatus);
        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }
}

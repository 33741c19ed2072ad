package bridavex.swiftconnection.p2p;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Drives one tunnel through a back end: initialise, connect to a P2P id (sid), map a local port to
 * the device's port, and tear it all down again.
 */
public class P2PRobot {
    static final String TAG = "__P2PRobot__";
    static final int MAX_TUNNELS = 4;
    static final int CONNECT_TIMEOUT = 10;

    private final IP2PApi m_api;
    private String m_uid;
    private int m_sid = -1;
    private int m_mapIndex = -1;
    private int m_localPort = 0;

    private P2PRobot(IP2PApi api) {
        m_api = api;
    }

    /**
     * A robot over the back end of the given type (O2M, else TUTK).
     */
    public static P2PRobot NewInstance(Context context, P2PApi type, IP2PApi.TunnelStateChangeCallback callback) {
        IP2PApi api = (type == P2PApi.O2M) ? new O2mP2PApi(callback) : new TutkP2PApi(callback);
        return new P2PRobot(api);
    }

    public P2PApi getType() {
        return m_api.api();
    }

    public boolean isInitialized() {
        return m_api.getConnectState() != P2PConnectState.NONE;
    }

    public void tunnelInit() {
        int result = m_api.Initialize(MAX_TUNNELS);
        Log.d(TAG, "[tunnelInit] " + result);
        if (result >= 0)
            m_api.setConnectState(P2PConnectState.INITIALIZED);
    }

    public void tunnelReinit() {
        m_api.DeInitialize();
        m_api.setConnectState(P2PConnectState.NONE);
        tunnelInit();
    }

    /**
     * Connects to the P2P id; getSid is negative when that failed.
     */
    public void tunnelConnect(String uid) {
        m_uid = uid.trim();
        int[] ret = new int[1];
        m_sid = m_api.Connect(m_uid, m_api.getUserAuthorizedData(), CONNECT_TIMEOUT, ret);
        Log.d(TAG, "[tunnelConnect] sid=" + m_sid);
        if (m_sid >= 0)
            m_api.setConnectState(P2PConnectState.CONNECTED);
    }

    public void tunnelReconnect() {
        if (m_uid == null)
            return;
        m_api.ConnectStop(m_uid);
        tunnelConnect(m_uid);
    }

    public int getSid() {
        return m_sid;
    }

    public int getHttpPort() {
        return m_api.getHTTPPort(m_sid);
    }

    public void tunnelSetBufSize(int size) {
        m_api.SetBufSize(m_sid, size);
    }

    /**
     * Maps a free local port to the device's remotePort; getLocalPort tells which.
     */
    public void tunnelPortMapping(int remotePort) {
        try (ServerSocket probe = new ServerSocket(0)) {
            m_localPort = probe.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "[tunnelPortMapping] no free port: " + e.getMessage());
            return;
        }
        m_mapIndex = m_api.PortMapping(m_sid, m_localPort, remotePort);
        Log.d(TAG, "[tunnelPortMapping] " + m_localPort + " -> " + remotePort + ", index=" + m_mapIndex);
        if (m_mapIndex >= 0)
            m_api.setConnectState(P2PConnectState.MAPPED);
    }

    public int getLocalPort() {
        return m_localPort;
    }

    /**
     * Stops the port mapping and drops the session; the back end stays initialised.
     */
    public void tunnelDisconnenct() {
        if (m_mapIndex >= 0) {
            m_api.StopPortMapping(m_mapIndex);
            m_mapIndex = -1;
        }
        if (m_sid >= 0) {
            m_api.Disconnect(m_sid);
            m_sid = -1;
        }
        if (isInitialized())
            m_api.setConnectState(P2PConnectState.INITIALIZED);
    }

    public void tunnelDestroy() {
        tunnelDisconnenct();
        m_api.DeInitialize();
        m_api.setConnectState(P2PConnectState.NONE);
    }
}

package com.tutk.IOTC;

/**
 * Stand-in for TUTK's P2PTunnelAPIs (the vendor's Java class over its native tunnel library),
 * with only the members this app calls. The natives are answered by stubs/p2p's shadow.
 */
public class P2PTunnelAPIs {
    public interface IP2PTunnelCallback {
        void tunnelStatusCB(int nErrorCode, int nSID);
        void tunnelSessionInfoCB(sP2PTunnelSessionInfo sInfo);
    }

    static {
        System.loadLibrary("P2PTunnelAPIs");
    }

    public IP2PTunnelCallback mCallback;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        mCallback = callback;
    }

    public native int P2PTunnelAgentInitialize(int nMaxTunnels);
    public native int P2PTunnelAgentDeInitialize();
    public native int P2PTunnelAgent_Connect(String UID, byte[] authData, int authDataLen, int[] pnErrFromDevice);
    public native int P2PTunnelAgent_Connect_Stop(String UID);
    public native int P2PTunnelAgent_Disconnect(int nSID);
    public native int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort);
    public native void P2PTunnelAgent_StopPortMapping(int nMapIndex);
    public native int P2PTunnel_SetBufSize(int nSID, int nBufSize);
}

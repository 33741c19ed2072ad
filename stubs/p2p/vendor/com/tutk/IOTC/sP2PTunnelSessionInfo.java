package com.tutk.IOTC;

/**
 * Stand-in for TUTK's session info: the session id and the device's port of a tunnel.
 */
public class sP2PTunnelSessionInfo {
    int SID;
    int RemotePort;

    public sP2PTunnelSessionInfo(int sid, int remotePort) {
        SID = sid;
        RemotePort = remotePort;
    }

    public int getSID() {
        return SID;
    }

    public int getRemotePort() {
        return RemotePort;
    }
}

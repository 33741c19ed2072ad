package bridavex.swiftconnection.p2p;

/**
 * Where a tunnel back end stands.
 */
public enum P2PConnectState {
    NONE,
    INITIALIZED,
    CONNECTED,
    MAPPED
}

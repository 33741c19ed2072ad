package bridavex.swiftconnection.dvr;

/**
 * Connection state of a DVR.
 */
public enum State {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}

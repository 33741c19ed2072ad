package bridavex.swiftconnection.p2p;

/**
 * P2P back ends; R.integer.p2p picks one by number (0 ALL, 1 O2M, 2 TUTK).
 */
public enum P2PApi {
    ALL,
    O2M,
    TUTK;

    /**
     * The back end numbered n, or null for a number that names none.
     */
    public static P2PApi fromInteger(int n) {
        return (n >= 0 && n < values().length) ? values()[n] : null;
    }
}

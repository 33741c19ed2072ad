package bridavex.swiftconnection.push;

/**
 * Push services; R.integer.pushType picks one (0 Google, anything else Baidu).
 */
public enum PushType {
    GOOGLE,
    BAIDU;

    public static PushType fromInteger(int n) {
        return n == 0 ? GOOGLE : BAIDU;
    }
}

/*
 * Holds two fixed limits, for display divisions and channel count.
 */
package bridavex.swiftconnection.dvr;

public class DVR {

    public static final int MAX_DISPLAY_DIVIDE = 16;
    public static final int MAX_CHANNEL = 32;
}

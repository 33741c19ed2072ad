package bridavex.swiftconnection.push;

import android.content.Context;

/**
 * Makes the client of the configured push service.
 */
public class PushRobot {
    /**
     * A GooglePush for GOOGLE; the app has no client for the other services, so null.
     */
    public static PushMan NewInstance(Context context, PushType type) {
        return type == PushType.GOOGLE ? new GooglePush(context) : null;
    }
}

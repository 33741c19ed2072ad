/*
 * Checks that LogType.tostring turns log type codes into their display text, which it resolves
 * through the application context.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type.LogType;

@RunWith(RobolectricTestRunner.class)
public class LogTypeTest {
    @Test
    public void everyLogCodeHasItsText() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Power on", LogType.tostring(context, LogType.LogType_PowerOn));
        assertEquals("Motion stop", LogType.tostring(context, LogType.LogType_MotionStop));
        assertEquals("Network out", LogType.tostring(context, LogType.LogType_IO));
        // A code one past LogType_PP has no text of its own and falls back to "Undefined".
        assertEquals("Undefined", LogType.tostring(context, LogType.LogType_PP + 1));
    }
}

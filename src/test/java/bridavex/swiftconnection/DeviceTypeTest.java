/*
 * Checks that the DeviceType enum agrees with the app's resources. The device_type array lists DVR
 * then ONVIF, and each label maps back to the type whose id is its index. The connectDVR string
 * names DVR, unknown labels give null, and only the DVR type reports the module string that the
 * connect path checks.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device type a stored method names: the spinner labels, the connectDVR text, and the
 * protocol module that picks the connect path.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest {
    @Test
    public void labelsIdsAndModulesAgreeWithTheResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] labels = res.getStringArray(R.array.device_type);
        assertArrayEquals(new String[]{DeviceType.DVR.toString(), DeviceType.ONVIF.toString()}, labels);
        assertEquals(labels.length, DeviceType.getTotal());
        // The index of each label in the array has to equal the id of the type it names.
        for (int i = 0; i < labels.length; i++)
            assertEquals(i, DeviceType.fromString(labels[i]).getId());
        assertEquals(DeviceType.DVR, DeviceType.fromString(res.getString(R.string.connectDVR)));
        assertNull(DeviceType.fromString("Unknown"));
        assertNull(DeviceType.fromString("VCR"));
        assertEquals("Maya_Mobile", DeviceType.DVR.getModule());
        assertEquals(false, "Maya_Mobile".equals(DeviceType.ONVIF.getModule()));
    }
}

/*
 * Launches the app through Screens as Android would, checks that the top screen is TabsActivity
 * with an adapter on its device list, then clicks the notifications, about and devices tabs in
 * turn and checks that each one's content is found in that same activity.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the start shows the device list page; each tab opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDeviceListAndEachTabOpens() {
        Activity top = Screens.launch();
        assertEquals(TabsActivity.class, top.getClass());
        assertNotNull(((ListView) top.findViewById(R.id.dvrList)).getAdapter());

        top.findViewById(R.id.tab_notifications).performClick();
        assertNotNull(top.findViewById(R.id.notifList));

        top.findViewById(R.id.tab_about).performClick();
        List<String> texts = Screens.texts(top.findViewById(R.id.tab_content));
        // The message is the list of visible texts under the tab content, so a failure shows what
        // the about tab displayed.
        assertTrue(texts.toString(), texts.contains("1.3") && texts.contains("Google push"));

        // Returning to the devices tab must bring the device list back.
        top.findViewById(R.id.tab_devices).performClick();
        assertNotNull(top.findViewById(R.id.dvrList));
    }
}

package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J26: the settings button shows once a first device was picked; its dialog turns hardware
 * decoding on and off and tells when the last try failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsShowAfterTheFirstPickAndSwitchHardwareDecoding() {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("name", "Shop");
        device.put("host", "127.0.0.1");
        device.put("port", "1");
        device.put("user", "admin");
        app.getContentResolver().insert(app.getURI(), device);

        Activity tabs = Screens.launch();
        assertEquals(View.GONE, tabs.findViewById(R.id.button_setting).getVisibility());
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(tabs.isFinishing());

        tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        View settings = tabs.findViewById(R.id.button_setting);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.check_hw_decoding).getRootView();
        CheckBox hardware = (CheckBox) dialog.findViewById(R.id.check_hw_decoding);
        assertFalse(hardware.isChecked());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_hw_decoding_failed).getVisibility());
        hardware.performClick();
        assertTrue(AppUtility.getBooleanForTryOpenHWdecoder(app));
        hardware.performClick();
        assertFalse(AppUtility.getBooleanForTryOpenHWdecoder(app));

        AppUtility.saveBooleanForOpenHWdecoderFailed(app, true);
        settings.performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.text_hw_decoding_failed).getVisibility());
    }
}

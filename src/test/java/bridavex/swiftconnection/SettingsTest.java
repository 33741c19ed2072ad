package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dvr.StandInDvr;

/**
 * J26: the settings button shows once a first device was picked; its dialog turns hardware
 * decoding on and off, and shows that the last try failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        dvr.close();
    }

    /** Home in the connected live view: the device list page it opens. */
    private static Activity home(BridaVexActivity live) {
        assertTrue(Screens.await(() -> live.mApp.m_bConnected));
        return LiveViewTest.home(live);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.check_hw_decoding).getRootView();
    }

    @Test
    public void settingsShowAfterTheFirstPickAndSwitchHardwareDecoding() throws Exception {
        dvr = StandInDvr.start("dvr4");
        LiveViewTest.store("Shop", dvr.port(), "1234", "DVR");
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();

        Activity tabs = Screens.launch();
        assertEquals(View.GONE, tabs.findViewById(R.id.button_setting).getVisibility());
        tabs = home(LiveViewTest.pick(tabs));
        View settings = tabs.findViewById(R.id.button_setting);
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.performClick();
        CheckBox hardware = (CheckBox) dialog().findViewById(R.id.check_hw_decoding);
        assertFalse(hardware.isChecked());
        assertEquals(View.GONE, dialog().findViewById(R.id.text_hw_decoding_failed).getVisibility());
        hardware.performClick();
        assertTrue(AppUtility.getBooleanForTryOpenHWdecoder(app));
        hardware.performClick();
        assertFalse(AppUtility.getBooleanForTryOpenHWdecoder(app));
        hardware.performClick();

        // the next connection asks for hardware decoding; the stand-in has none and says so
        tabs = home(LiveViewTest.pick(tabs));
        tabs.findViewById(R.id.button_setting).performClick();
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.text_hw_decoding_failed).getVisibility());
        assertFalse(((CheckBox) dialog().findViewById(R.id.check_hw_decoding)).isChecked());
    }
}

package bridavex.swiftconnection;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dvr.StandInDvr;

/**
 * The start (README): with a stand-in DVR running (stubs/dvr/dvr4.properties) and stored in the
 * device list, launches the app as Android would, shows its first screen, then picks the device and
 * shows the live view, printing the texts on each screen and writing a PNG of it. Left out of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static void show(Activity screen, String name) throws Exception {
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("texts: " + Screens.texts(screen.getWindow().getDecorView()));
        System.out.println("picture: " + Screens.screenshot(screen, name));
    }

    @Test
    public void start() throws Exception {
        try (StandInDvr dvr = StandInDvr.start("dvr4")) {
            LiveViewTest.store("Shop", dvr.port(), "1234", "DVR");
            Activity top = Screens.launch();
            show(top, "start");
            BridaVexActivity live = LiveViewTest.pick(top);
            Screens.await(() -> live.mApp.m_bConnected && live.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
            show(live, "live");
        }
    }
}

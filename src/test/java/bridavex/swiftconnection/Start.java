package bridavex.swiftconnection;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android would and shows its first screen, printing the
 * texts on it and writing a PNG of it. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity top = Screens.launch();
        System.out.println("screen: " + top.getClass().getSimpleName());
        System.out.println("texts: " + Screens.texts(top.getWindow().getDecorView()));
        File png = Screens.screenshot(top, "start");
        System.out.println("picture: " + png);
    }
}

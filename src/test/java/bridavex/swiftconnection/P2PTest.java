package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dvr.StandInDvr;

/**
 * J24: a device stored by its P2P id connects through a tunnel (O2M for a 12-character id, TUTK
 * otherwise), and leaving the live view closes the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    /**
     * Stays null in unknownIdFailsToConnect, which starts no device, so the cleanup below checks
     * for null before closing.
     */
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        if (dvr != null)
            dvr.close();
    }

    private static void store(String p2pId, String port) {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("name", "Remote");
        // The P2P id goes in the host column; the port column is stored exactly as the caller
        // passes it.
        device.put("host", p2pId);
        device.put("port", port);
        device.put("user", "admin");
        device.put("password", "1234");
        device.put("method", "DVR");
        app.getContentResolver().insert(app.getURI(), device);
    }

    private static boolean listening(int port) {
        // A completed connection means something listens on the port, and try-with-resources
        // closes it at once; a refused connection throws IOException and counts as not listening.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Picks the stored P2P device, watches it live through the tunnel, then leaves. */
    private void watchThroughTunnel() {
        BridaVexActivity live = LiveViewTest.pick();
        assertTrue(Screens.await(() -> live.mApp.m_bConnected && live.mStream != null && live.mStream.firstFrameGot));
        assertEquals("127.0.0.1", live.getHostFromBundle());
        // The port in the bundle is the tunnel's local end, so it must differ from the device's
        // own port and must accept connections.
        int local = Integer.parseInt(live.getPortFromBundle());
        assertNotEquals(dvr.port(), local);
        assertTrue(listening(local));

        LiveViewTest.home(live);
        // Leaving the live view must close the tunnel, so nothing listens on that local port any
        // more.
        assertFalse(listening(local));
    }

    @Test
    public void twelveCharacterIdConnectsThroughO2M() throws Exception {
        dvr = StandInDvr.start("dvr4");
        store("BVX000123456", "80");
        watchThroughTunnel();
    }

    @Test
    public void longerIdConnectsThroughTutk() throws Exception {
        dvr = StandInDvr.start("dvr16");
        store("TUTK0000000000000016", Integer.toString(dvr.port()));
        watchThroughTunnel();
    }

    @Test
    public void unknownIdFailsToConnect() {
        // Sixteen characters, so it is not taken as a 12-character O2M id, and with no device
        // running the connection must fail.
        store("NOSUCHDEVICE0000", "80");
        LiveViewTest.pick();
        assertTrue(Screens.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && "Connection failed".contentEquals(shadowOf(dialog).getTitle());
        }));
    }
}

package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import dvr.StandInDvr;
import sdk.ShadowNativeGLRender;

/**
 * J7 (connect and watch live) and J29 (leave the live view) against stand-in DVRs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        if (dvr != null)
            dvr.close();
    }

    static void store(String name, int port, String password, String method) {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("name", name);
        device.put("host", "127.0.0.1");
        device.put("port", Integer.toString(port));
        device.put("user", "admin");
        device.put("password", password);
        device.put("method", method);
        app.getContentResolver().insert(app.getURI(), device);
    }

    /** From the start, picks the first stored device; the live view it returns to. */
    static BridaVexActivity pick() {
        return pick(Screens.launch());
    }

    /** Picks the first device on the device list page tabs; the live view it returns to. */
    static BridaVexActivity pick(Activity tabs) {
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        BridaVexActivity live = Screens.find(BridaVexActivity.class);
        Screens.finished();
        return live;
    }

    /** Home in the live view: the device list page it opens. */
    static Activity home(BridaVexActivity live) {
        live.findViewById(R.id.button_home).performClick();
        assertTrue(Screens.await(() -> shadowOf(live).peekNextStartedActivityForResult() != null));
        return Screens.follow(live);
    }

    /** Stores the running device, picks it from the start and waits for its first frame. */
    static BridaVexActivity watch(StandInDvr dvr) {
        store("Shop", dvr.port(), "1234", "DVR");
        BridaVexActivity live = pick();
        assertTrue("live", Screens.await(() -> live.mApp.m_bConnected && live.mStream != null
                && live.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE));
        return live;
    }

    private static Cursor stored() {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        Cursor c = app.getContentResolver().query(app.getURI(), null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private static String failure() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void connectsAndShowsTheFirstFrame() throws Exception {
        dvr = StandInDvr.start("dvr4");
        store("Shop", dvr.port(), "1234", "DVR");
        BridaVexActivity live = pick();
        TextView name = (TextView) live.findViewById(R.id.text_channelName);
        assertTrue("live", Screens.await(() -> live.mApp.m_bConnected
                && live.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE && name.getText().length() > 0));
        ShadowNativeGLRender render = Shadow.extract(((GLPanel) live.findViewById(R.id.glpanel)).getRender());
        assertTrue(Screens.await(() -> render.renders > 0));
        assertEquals("CH1-4", name.getText().toString());
        // the panel's layout buttons follow the channel count: 4 channels have no 3x3 or 4x4
        assertTrue(live.findViewById(R.id.button_2x2).isEnabled());
        assertEquals(false, live.findViewById(R.id.button_3x3).isEnabled());
        assertEquals(false, live.findViewById(R.id.button_4x4).isEnabled());

        Cursor row = stored();
        assertEquals("4", row.getString(row.getColumnIndex("channel")));
        assertEquals("DVR-4CH 2.1.0", row.getString(row.getColumnIndex("version")));
        assertEquals(dvr.uuid(), row.getString(row.getColumnIndex("uuid")));

        // J29: home releases the stream and goes back to the device list
        Activity tabs = home(live);
        assertEquals(TabsActivity.class, tabs.getClass());
        assertEquals(null, live.mApp.getStream());
        assertEquals(false, live.mApp.m_bConnected);
        // the next session is left the same way: its peer is disconnected too
        pick(tabs);
        assertTrue("live", Screens.await(() -> live.mApp.m_bConnected && live.mStream != null));
        home(live);
        assertEquals(null, live.mApp.getPeer());
    }

    @Test
    public void wrongPasswordAndNoDeviceFailToConnect() throws Exception {
        dvr = StandInDvr.start("dvr16");
        store("Shop", dvr.port(), "wrong", "DVR");
        pick();
        assertTrue(Screens.await(() -> "Connection failed".equals(failure())));

        dvr.close();
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        ContentValues fix = new ContentValues();
        fix.put("password", "1234");
        app.getContentResolver().update(app.getURI(), fix, null, null);
        // back to the device list (home), then the device again: nothing listens at its port
        BridaVexActivity live = Screens.find(BridaVexActivity.class);
        ShadowDialog.getLatestDialog().dismiss();
        pick(home(live));
        assertTrue(Screens.await(() -> "Connection failed".equals(failure())));
    }

    @Test
    public void aDvrStoredAsCameraConnectsThroughTheFallback() throws Exception {
        dvr = StandInDvr.start("dvr16");
        store("Shop", dvr.port(), "1234", "IP Camera");
        BridaVexActivity live = pick();
        assertTrue(Screens.await(() -> live.mApp.m_bConnected && "DVR".equals(stored().getString(stored().getColumnIndex("method")))));
        assertEquals("16", stored().getString(stored().getColumnIndex("channel")));
        assertTrue(Screens.await(() -> live.findViewById(R.id.button_4x4).isEnabled() && live.findViewById(R.id.button_3x3).isEnabled()));
    }
}

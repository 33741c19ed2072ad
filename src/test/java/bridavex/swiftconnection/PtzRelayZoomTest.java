package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import dvr.StandInDvr;
import sdk.ShadowNativeGLRender;
import sdk.ShadowPeerStream;

/**
 * The PTZ (J13), relay (J14) and digital zoom (J15) pages, opened from the live view's control
 * popup.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzRelayZoomTest {
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        dvr.close();
    }

    private static View popup() {
        // Reads the most recent popup window the application has shown, and asserts it is still
        // showing so that a dismissed popup is never searched.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Single view of channel: the 1x1 page popup. */
    private static void single(BridaVexActivity live, int channel) {
        // Moves the Robolectric clock 850 ms forward before the layout change; the zoom test takes
        // the same step before its 2x2 click.
        ShadowSystemClock.advanceBy(Duration.ofMillis(850));
        live.findViewById(R.id.button_1x1).performLongClick();
        // Channel 0 maps to the first entry and any other channel to the second, so only channels
        // 0 and 1 can be chosen; the label check expects channel + 1, for example "CH2" for
        // channel 1.
        android.widget.TextView entry = popup().findViewById(channel == 0 ? R.id.channel_popup_item1x1 : R.id.channel_popup_item1x1_1);
        assertEquals("CH" + (channel + 1), entry.getText().toString());
        entry.performClick();
        // The change counts as done once the preference holds a divide of 1 and the chosen channel
        // as the visual ID.
        assertTrue(Screens.await(() -> live.getPreference().getDivide() == 1 && live.getPreference().getVisualID() == channel));
    }

    /** Opens a page from the control popup; the page. */
    private static Activity open(BridaVexActivity live, int entry) {
        live.findViewById(R.id.button_control).performClick();
        View button = popup().findViewById(entry);
        assertTrue(button.isEnabled());
        button.performClick();
        // Returns the activity that the entry's click started, which the callers cast to the
        // expected page type.
        return Screens.follow(live);
    }

    /** Frames of the channels the page shows arrive on its panel. */
    static void frames(Activity page) {
        BridaVexApplication app = (BridaVexApplication) page.getApplication();
        ShadowNativeGLRender render = Shadow.extract(((GLPanel) page.findViewById(R.id.glpanel)).getRender());
        ShadowPeerStream stream = Shadow.extract(app.getStream());
        // The render count is taken before waiting, so the wait needs more than three new renders,
        // not frames drawn earlier; the stream's video mask must also be non-zero and equal to the
        // preference's channel bits.
        int before = render.renders;
        assertTrue("mask " + stream.videoMask(), Screens.await(() -> stream.videoMask() != 0
                && stream.videoMask() == app.getPreference().getVideoChbits() && render.renders > before + 3));
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // One pointer at (x, y); all events of one gesture share the down time, and each event is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pick(AlertDialog dialog, String preset) {
        GridView grid = (GridView) dialog.findViewById(R.id.ptz_preset_grid);
        // Populating the grid builds its child views, so getChildAt(i) has a view to click; every
        // item equal to the preset text is clicked.
        shadowOf(grid).populateItems();
        for (int i = 0; i < grid.getCount(); i++)
            if (preset.equals(grid.getItemAtPosition(i)))
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
    }

    @Test
    public void ptzMovesZoomsAndUsesPresets() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        single(live, 1);
        live.findViewById(R.id.button_control).performClick();
        // With CH2 shown, the PTZ entry is disabled, and the popup is dismissed before switching
        // back to CH1, where it is enabled.
        assertFalse(popup().findViewById(R.id.button_control_ptz).isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        single(live, 0);
        PTZActivity ptz = (PTZActivity) open(live, R.id.button_control_ptz);
        assertTrue(Screens.await(() -> ptz.getPTZ() != null));
        frames(ptz);
        List<String> sent = dvr.ptzCommands(0);

        // a drag to the right moves the camera right; the lift stops it
        View panel = ptz.findViewById(R.id.glpanel);
        long t = SystemClock.uptimeMillis();
        // A drag of +120 px in x and 0 in y, which must produce "move 1.0,0.0" as the first
        // command and a "stop" once lifted.
        touch(panel, MotionEvent.ACTION_DOWN, t, t, 100, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 50, 160, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 100, 220, 200);
        touch(panel, MotionEvent.ACTION_UP, t, t + 150, 220, 200);
        assertTrue(Screens.await(() -> sent.contains("stop")));
        assertEquals("move 1.0,0.0", sent.get(0));

        // holding zoom in sends the start on press and the stop on release
        View zoomIn = ptz.findViewById(R.id.button_ptz_zoomIn);
        touch(zoomIn, MotionEvent.ACTION_DOWN, t, t + 200, 5, 5);
        assertTrue(Screens.await(() -> sent.contains("zoom 1")));
        touch(zoomIn, MotionEvent.ACTION_UP, t, t + 400, 5, 5);
        // At least move, stop, zoom 1 and a final stop have arrived by now, hence a size greater
        // than 3.
        assertTrue(Screens.await(() -> sent.get(sent.size() - 1).equals("stop") && sent.size() > 3));
        // a press that the view loses (cancelled) stops it too
        int pressed = sent.size();
        touch(zoomIn, MotionEvent.ACTION_DOWN, t, t + 500, 5, 5);
        touch(zoomIn, MotionEvent.ACTION_CANCEL, t, t + 600, 5, 5);
        assertTrue(Screens.await(() -> sent.size() == pressed + 2 && sent.get(pressed + 1).equals("stop")));
        // so does a drag that the view loses
        touch(panel, MotionEvent.ACTION_DOWN, t, t + 700, 100, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 750, 160, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 800, 220, 200);
        touch(panel, MotionEvent.ACTION_CANCEL, t, t + 850, 220, 200);
        // The cancelled drag's move follows those two entries at pressed + 2, and the list must
        // end with a stop.
        assertTrue(Screens.await(() -> sent.size() > pressed + 3 && sent.get(pressed + 2).startsWith("move")
                && sent.get(sent.size() - 1).equals("stop")));

        // go preset lists the device's presets and goes to the picked one
        ptz.findViewById(R.id.button_ptz_goPreset).performClick();
        // The preset button shows a dialog whose grid lists the presets; picking "5" must send
        // goPreset for it.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "5");
        assertTrue(Screens.await(() -> sent.contains("goPreset 5")));
        ptz.findViewById(R.id.button_ptz_setPreset).performClick();
        pick((AlertDialog) ShadowDialog.getLatestDialog(), "2");
        assertTrue(Screens.await(() -> sent.contains("setPreset 2")));

        // a double tap sends the UTC enter preset
        t = SystemClock.uptimeMillis();
        // Two taps of 20 ms each, 100 ms apart at the same point and each with its own down time,
        // which the panel must take as a double tap.
        touch(panel, MotionEvent.ACTION_DOWN, t, t, 150, 250);
        touch(panel, MotionEvent.ACTION_UP, t, t + 20, 150, 250);
        touch(panel, MotionEvent.ACTION_DOWN, t + 100, t + 100, 150, 250);
        touch(panel, MotionEvent.ACTION_UP, t + 100, t + 120, 150, 250);
        assertTrue(Screens.await(() -> sent.contains("goPreset 127")));

        // J11 on this page: a snapshot file
        ptz.findViewById(R.id.button_snapshot).performClick();
        // Exactly one file is expected in the page's snapshot directory after one snapshot click.
        assertTrue(Screens.await(() -> snapshots(ptz) == 1));

        // Home: back in the live view, its frames come again
        ptz.findViewById(R.id.button_home).performClick();
        frames(live);
        // The live view must be the top screen again, not merely drawing frames.
        assertEquals(live, Screens.top());
    }

    static int snapshots(Activity page) {
        // Counts the files in SwiftConnection under the app's external Pictures directory; list()
        // gives null when the directory does not exist, which counts as 0.
        String[] files = new java.io.File(page.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "SwiftConnection").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void relaysActivateForSecondsAndRefusalsShow() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        RelayActivity relays = (RelayActivity) open(live, R.id.button_control_relay);
        // On this device the second pole button is hidden while the first stays visible.
        assertTrue(Screens.await(() -> relays.findViewById(R.id.button_relay_pole_2).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, relays.findViewById(R.id.button_relay_pole_1).getVisibility());
        frames(relays);

        relays.findViewById(R.id.button_relay_pole_1).performClick();
        popup().findViewById(R.id.button_relay_3sec).performClick();
        // The 3-second choice on the first pole must switch on relay 1 only; relay 0 stays off.
        assertTrue(Screens.await(() -> dvr.isRelayActive(1)));
        assertFalse(dvr.isRelayActive(0));

        // the device reports it busy while active: the failure shows
        relays.findViewById(R.id.button_relay_pole_1).performClick();
        popup().findViewById(R.id.button_relay_1sec).performClick();
        // A second activation while relay 1 is still active is refused by the device, and the page
        // must show that as a toast.
        assertTrue(Screens.await(() -> "Relay activation failed".equals(ShadowToast.getTextOfLatestToast())));

        // J11 on this page: a snapshot file
        relays.findViewById(R.id.button_snapshot).performClick();
        assertTrue(Screens.await(() -> snapshots(relays) == 1));

        relays.findViewById(R.id.button_home).performClick();
        frames(live);
    }

    @Test
    public void poleRelaysSwitchModesAndNoPermissionDisablesTheEntry() throws Exception {
        dvr = StandInDvr.start("dvr16");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        RelayActivity relays = (RelayActivity) open(live, R.id.button_control_relay);
        // On dvr16 the single "pole" button replaces pole 1; NC must set relay 0 to mode 3 and NO
        // to mode 2.
        assertTrue(Screens.await(() -> relays.findViewById(R.id.button_relay_pole_1).getVisibility() == View.GONE));
        relays.findViewById(R.id.button_relay_pole).performClick();
        popup().findViewById(R.id.button_relay_nc).performClick();
        assertTrue(Screens.await(() -> dvr.relayMode(0) == 3));
        relays.findViewById(R.id.button_relay_pole).performClick();
        popup().findViewById(R.id.button_relay_no).performClick();
        assertTrue(Screens.await(() -> dvr.relayMode(0) == 2));
    }

    @Test
    public void withoutRelayPermissionTheEntryIsDisabled() throws Exception {
        dvr = StandInDvr.start("ipcam");
        // The camera is stored and picked from the device list, and the test waits for the
        // connection and the control popup before opening it.
        LiveViewTest.store("Camera", dvr.port(), "1234", "IP Camera");
        BridaVexActivity live = LiveViewTest.pick();
        assertTrue(Screens.await(() -> live.mApp.m_bConnected && live.mControlPopup != null));
        live.findViewById(R.id.button_control).performClick();
        assertFalse(popup().findViewById(R.id.button_control_relay).isEnabled());
    }

    @Test
    public void zoomPinchesAndPansWithinTheFrame() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        ZoomActivity zoom = (ZoomActivity) open(live, R.id.button_control_zoom);
        GLPanel panel = (GLPanel) zoom.findViewById(R.id.glpanel);
        assertTrue(Screens.await(() -> panel.getVisuals() != null && panel.getZoomState() != null));
        frames(zoom);
        // Copied so that later checks compare against the full rectangle as it was before the
        // pinch.
        RectF full = new RectF(panel.zoomView());

        // two fingers spread apart: the zoom rectangle narrows
        long t = SystemClock.uptimeMillis();
        // A spread from a 200 px span to a 340 px span around the centre.
        pinch(panel, t, 200, 340);
        RectF zoomed = new RectF(panel.zoomView());
        assertTrue(zoomed + " in " + full, zoomed.width() < full.width() && zoomed.height() < full.height());

        // a pan moves it, and never past the frame
        t = SystemClock.uptimeMillis();
        touch(panel, MotionEvent.ACTION_DOWN, t, t, 200, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 30, 150, 150);
        // The second move jumps far up and left, so the pan must be clamped: left and top no lower
        // than 0, right and bottom within the full frame (0.5 px tolerance), and left greater than
        // before.
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 60, -2000, -2000);
        touch(panel, MotionEvent.ACTION_UP, t, t + 90, -2000, -2000);
        RectF panned = panel.zoomView();
        assertTrue(panned + " in " + full, panned.right <= full.right + 0.5f && panned.bottom <= full.bottom + 0.5f
                && panned.left >= 0 && panned.top >= 0 && panned.left > zoomed.left);
        assertEquals(zoomed.width(), panned.width(), 0.5f);

        // turned, the page is still the zoom page alone
        Screens.rotate(zoom, "w640dp-h360dp-land");
        assertEquals(null, zoom.findViewById(R.id.button_home));
        assertTrue(zoom.findViewById(R.id.glpanel) instanceof GLPanel);
        Screens.rotate(zoom, "w360dp-h640dp");

        // back in the live view, its frames come again and the layouts still switch
        zoom.onBackPressed();
        frames(live);
        ShadowSystemClock.advanceBy(Duration.ofMillis(850));
        live.findViewById(R.id.button_2x2).performClick();
        assertTrue(Screens.await(() -> live.getPreference().getDivide() == 4));
    }

    /** Two fingers from a span of `from` to a span of `to` pixels around the panel's centre. */
    private static void pinch(View view, long t, float from, float to) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        // Spans for the seven actions are indexed by clamp(i - 2, 0, 2): with 200 and 340, events
        // 0 to 6 get 200, 200, 200, 270, 340, 340, 340.
        float[] spans = {from, (from + to) / 2, to};
        // The second finger goes down and up as pointer index 1, which is shifted into the
        // action's pointer-index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float span = spans[Math.max(0, Math.min(2, i - 2))];
            // Only the first DOWN and the last UP carry one pointer; every event in between
            // carries both.
            int count = (i == 0 || i == actions.length - 1) ? 1 : 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - span / 2;
            at[0].y = cy;
            at[1].x = cx + span / 2;
            at[1].y = cy;
            // Events are 30 ms apart and share down time t; obtain reads only the first count
            // entries of ids and at.
            MotionEvent event = MotionEvent.obtain(t, t + i * 30L, actions[i], count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}

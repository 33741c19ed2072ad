/*
 * Runs the live view against a StandInDvr that each test starts and watches through
 * LiveViewTest.watch. The tests press the view's buttons and popups, then check what the device or
 * the app's stream shadow reports. The video mask from ShadowPeerStream has one bit per channel
 * shown, so each layout or page change is checked by waiting for a mask. Time-gated controls are
 * reached by moving the app's clock with later before the action. Each test sets the dvr field,
 * which stopDvr closes afterwards.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;
import android.widget.PopupWindow;

import bridavex.swiftconnection.HONWatcher.FCMService;
import dvr.StandInDvr;
import sdk.ShadowPeerStream;

/**
 * The live view of a stand-in DVR: layouts (J8), stream and audio (J9), status (J10), snapshot
 * (J11), two-way audio (J12), the device's push notifications (J16), virtual control (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
    /**
     * Set at the start of each test and closed after it by stopDvr.
     */
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        dvr.close();
    }

    private static ShadowPeerStream stream(BridaVexActivity live) {
        // Shadow.extract gives the shadow of the app's stream, which reports the video mask, the
        // active stream and the sound.
        return Shadow.extract(live.mApp.getStream());
    }

    /** Lets the app's clock pass the time. */
    private static void later(long ms) {
        // Moves Robolectric's system clock, not real time, so code that reads SystemClock sees the
        // time pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** A tap on a layout button, past the panel's 800 ms gate between layout changes. */
    private static void tap(View view) {
        // 850 ms clears the 800 ms gate with 50 ms to spare.
        later(850);
        view.performClick();
    }

    private static void awaitMask(BridaVexActivity live, int mask) {
        // Screens.await polls until the mask matches; on failure the message prints both masks in
        // hex.
        assertTrue("mask " + Integer.toHexString(mask) + " is " + Integer.toHexString(stream(live).videoMask()),
                Screens.await(() -> stream(live).videoMask() == mask));
    }

    private static String channelName(BridaVexActivity live) {
        return ((TextView) live.findViewById(R.id.text_channelName)).getText().toString();
    }

    private static View popupView() {
        // The app's most recent popup, which has to still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static void touch(View panel, int action, long down, long at, float x, float y) {
        // One pointer with meta state 0. down is the gesture's start time and at is this event's
        // time, both in uptime milliseconds.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        panel.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void layoutsPagesSwipesAndDoubleTaps() throws Exception {
        dvr = StandInDvr.start("dvr16");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // 0x000F sets four bits, channels 1 to 4, the view's opening layout.
        awaitMask(live, 0x000F);

        tap(live.findViewById(R.id.button_1x1));
        // 0x0001 is channel 1 alone, and the label shows its name.
        awaitMask(live, 0x0001);
        assertEquals("Gate", channelName(live));
        tap(live.findViewById(R.id.button_3x3));
        // 0x01FF sets nine bits, channels 1 to 9 on the first 3x3 page.
        awaitMask(live, 0x01FF);
        // the second 3x3 page: channels 10-16 and two empty cells
        later(850);
        // The long click opens the page popup, and item 3x3_1 is the second page. 0xFE00 sets bits
        // 9 to 15, which are channels 10 to 16.
        live.findViewById(R.id.button_3x3).performLongClick();
        popupView().findViewById(R.id.channel_popup_item3x3_1).performClick();
        awaitMask(live, 0xFE00);
        tap(live.findViewById(R.id.button_4x4));
        // 0xFFFF shows all 16 channels.
        awaitMask(live, 0xFFFF);

        // a long press opens the page popup; a pick goes to that page
        later(850);
        live.findViewById(R.id.button_2x2).performLongClick();
        // Item 2x2_2 is the third 2x2 page. 0x0F00 sets bits 8 to 11, channels 9 to 12, and the
        // label reads that range.
        popupView().findViewById(R.id.channel_popup_item2x2_2).performClick();
        awaitMask(live, 0x0F00);
        assertEquals("CH9-12", channelName(live));

        // a swipe to the left goes to the next page
        GLPanel panel = (GLPanel) live.findViewById(R.id.glpanel);
        later(850);
        // Event times come from the same uptime clock that later advances.
        long t = SystemClock.uptimeMillis();
        touch(panel, MotionEvent.ACTION_DOWN, t, t, 300, 200);
        touch(panel, MotionEvent.ACTION_MOVE, t, t + 10, 200, 200);
        // The finger moves 260 pixels to the left over 20 ms. 0xF000 is channels 13 to 16, the
        // page after 9 to 12.
        touch(panel, MotionEvent.ACTION_UP, t, t + 20, 40, 200);
        awaitMask(live, 0xF000);

        // a double tap on a pane opens it alone
        later(850);
        // Three quarters across the width and three quarters down the viewport is the bottom-right
        // cell of the 2x2 grid, which holds channel 16.
        float x = panel.getWidth() * 3 / 4f, y = panel.getRender().mViewPortY + panel.getRender().mViewPortHeight * 3 / 4f;
        t = SystemClock.uptimeMillis();
        touch(panel, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(panel, MotionEvent.ACTION_UP, t, t + 20, x, y);
        // The second tap starts 100 ms after the first, at the same point.
        touch(panel, MotionEvent.ACTION_DOWN, t + 100, t + 100, x, y);
        touch(panel, MotionEvent.ACTION_UP, t + 100, t + 120, x, y);
        // 1 << 15 is bit 15 alone, which is channel 16.
        awaitMask(live, 1 << 15);

        // a rotation keeps the view and its buttons working
        Screens.rotate(live, "w640dp-h360dp-land");
        tap(live.findViewById(R.id.button_2x2));
        // After the rotation, 2x2 returns to the page that holds channel 16, channels 13 to 16.
        awaitMask(live, 0xF000);
        assertEquals("CH13-16", channelName(live));
    }

    @Test
    public void streamPopupSwitchesStreamAndAudio() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        tap(live.findViewById(R.id.button_1x1));
        awaitMask(live, 0x1);

        // The subStream button opens the stream popup.
        live.findViewById(R.id.button_subStream).performClick();
        View popup = popupView();
        popup.findViewById(R.id.button_stream_mainStream).performClick();
        // Choosing the main stream makes the shadow report 1 as the active stream and swaps the
        // buttons, showing main and hiding sub.
        assertTrue(Screens.await(() -> stream(live).active() == 1
                && live.findViewById(R.id.button_mainStream).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, live.findViewById(R.id.button_subStream).getVisibility());

        AtomicInteger played = new AtomicInteger();
        // Counts the bytes written to any AudioTrack. The listener is registered on the shadow
        // class, so the finally block removes it.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            // the view starts without sound: Unmute shows, one tap plays it
            assertEquals(View.INVISIBLE, popup.findViewById(R.id.button_stream_muteon).getVisibility());
            popup.findViewById(R.id.button_stream_muteoff).performClick();
            // At least 960 bytes, three blocks of 320, have played.
            assertTrue(Screens.await(() -> played.get() >= 320 * 3));
            popup.findViewById(R.id.button_stream_muteon).performClick();
            Screens.await(() -> false == live.isplaymusic);
            // Lets writes already under way finish before the count is taken; the next 500 ms must
            // add nothing.
            Thread.sleep(300);
            int muted = played.get();
            Thread.sleep(500);
            assertEquals(muted, played.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void videoLossAndMotionShowPerChannel() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // The first array sets channels and the second clears them. Indexes start at 0, so 1 and 2
        // become CH2 and CH3, and 3 becomes CH4.
        dvr.videoLoss(new int[]{1, 2}, new int[0]);
        dvr.motion(new int[]{3}, new int[0]);
        assertTrue(Screens.await(() -> live.findViewById(R.id.button_status_event).getVisibility() == View.VISIBLE));
        live.findViewById(R.id.button_status_event).performClick();
        List<String> rows = Screens.texts(popupView());
        // CH1 has no event, so its row shows only its name.
        assertEquals(List.of("CH1", "CH2  Video loss", "CH3  Video loss", "CH4  Motion"), rows);

        dvr.videoLoss(new int[0], new int[]{1, 2});
        dvr.motion(new int[0], new int[]{3});
        // Clearing the same channels brings the rows back to plain names in the popup, which stays
        // open.
        assertTrue(Screens.await(() -> Screens.texts(popupView()).equals(List.of("CH1", "CH2", "CH3", "CH4"))));
    }

    @Test
    public void snapshotWritesTheNextNumberedFile() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // Snapshots go into a SwiftConnection folder under the app's external pictures directory.
        File folder = new File(live.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SwiftConnection");
        live.findViewById(R.id.button_snapshot).performClick();
        // A second press straight after the first adds no file; the count of two below includes
        // only snapshot_0 and snapshot_1.
        live.findViewById(R.id.button_snapshot).performClick();
        assertTrue(java.util.Arrays.toString(folder.list()), Screens.await(() -> new File(folder, "snapshot_0.jpg").length() > 0));
        // the picture is the panel's viewport
        NativeGLRender render = ((GLPanel) live.findViewById(R.id.glpanel)).getRender();
        java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new File(folder, "snapshot_0.jpg"));
        // The JPEG has the panel viewport's width and height.
        assertEquals(render.mViewPortWidth + "x" + render.mViewPortHeight, picture.getWidth() + "x" + picture.getHeight());
        // After 1100 ms on the app's clock, the next press saves snapshot_1.
        later(1100);
        live.findViewById(R.id.button_snapshot).performClick();
        assertTrue(Screens.await(() -> new File(folder, "snapshot_1.jpg").length() > 0));
        assertEquals(2, folder.list().length);
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoWayAudioReachesTheDevice() throws Exception {
        dvr = StandInDvr.start("dvr4");
        // the device's account is "Admin" (dvr4.properties); the app sends it lower-cased for the talk
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // the microphone hears a 500 Hz tone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter runs across reads, so the sine continues from one buffer to the
            // next.
            long n;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples of a 500 Hz sine at 8000 samples per second
                // with amplitude 6000. The i + 1 < size test leaves out an odd last byte.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short s = (short) (6000 * Math.sin(2 * Math.PI * 500 * n / 8000.0));
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // Sleeps size/16 ms, so 320 bytes, which are 160 samples or 20 ms at 8000 per
                    // second, take 20 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        live.findViewById(R.id.button_subStream).performClick();
        View popup = popupView();
        popup.findViewById(R.id.button_stream_twowayon).performClick();
        // Two-way audio first asks for the microphone, and nothing reaches the device before the
        // grant.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(dvr.talkReceived().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant by hand; capture then starts sending to the device.
        live.onRequestPermissionsResult(170, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Screens.await(() -> dvr.talkReceived().size() >= 4));
        // Each block the device receives holds 320 samples; the fourth one is checked.
        short[] block = dvr.talkReceived().get(3);
        assertEquals(320, block.length);
        int peak = 0;
        for (short s : block)
            peak = Math.max(peak, Math.abs(s));
        // The peak has to sit around the tone's amplitude of 6000, between 4000 and 8000.
        assertTrue("peak " + peak, peak > 4000 && peak < 8000);

        popup.findViewById(R.id.button_stream_twowayoff).performClick();
        Screens.await(() -> !live.m_bTwoWayActive);
        // After stopping, blocks in flight settle within 500 ms, and the next 500 ms must add
        // none.
        Thread.sleep(500);
        int sent = dvr.talkReceived().size();
        Thread.sleep(500);
        assertEquals(sent, dvr.talkReceived().size());
    }

    @Test
    public void notificationsSwitchRegistersThePushId() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        live.findViewById(R.id.button_control).performClick();
        popupView().findViewById(R.id.button_control_notification).performClick();
        // Before a push id exists, the switch only shows a toast.
        assertTrue(Screens.await(() -> ShadowToast.getTextOfLatestToast() != null));

        // the push server hands the app its id
        Robolectric.buildService(FCMService.class).create().get().onNewToken("push-id-1");
        // The condition never holds, so this only spends await's waiting time while the token is
        // handled.
        Screens.await(() -> false);
        live.findViewById(R.id.button_control).performClick();
        popupView().findViewById(R.id.button_control_notification).performClick();
        // The device holds the push id and the label reads on; the next press removes the id and
        // the label reads off.
        assertTrue(Screens.await(() -> dvr.isPushRegistered("push-id-1")
                && "Notifications: on".equals(((TextView) popupViewOf(live)).getText().toString())));

        live.findViewById(R.id.button_control).performClick();
        popupView().findViewById(R.id.button_control_notification).performClick();
        assertTrue(Screens.await(() -> !dvr.isPushRegistered("push-id-1")
                && "Notifications: off".equals(((TextView) popupViewOf(live)).getText().toString())));
    }

    private static View popupViewOf(BridaVexActivity live) {
        // Reads the notification button from the control popup that the view keeps, so the label
        // is seen after the popup updates.
        return live.mControlPopup.getContentView().findViewById(R.id.button_control_notification);
    }

    @Test
    public void virtualControlOpensTheCompanionAppOrItsStorePage() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // checkActivities makes Robolectric throw when a started intent has no matching activity,
        // so each start below has to resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // the phone has a store app for market:// links, not the companion app
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.sunmoretek.mobile.zigbee"));
        android.content.pm.ResolveInfo storeApp = new android.content.pm.ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(live.getPackageManager()).addResolveInfoForIntent(market, storeApp);
        live.findViewById(R.id.button_control).performClick();
        View virtual = popupView().findViewById(R.id.button_control_virtual);
        // The virtual control button is shown in the control popup.
        assertEquals(View.VISIBLE, virtual.getVisibility());
        virtual.performClick();
        // With no companion app installed, the press opens the store page.
        Intent store = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));

        // Once the companion app's main activity exists, the same press starts that package.
        shadowOf(live.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.sunmoretek.mobile.zigbee", "com.sunmoretek.mobile.zigbee.MainActivity"));
        live.findViewById(R.id.button_control).performClick();
        popupView().findViewById(R.id.button_control_virtual).performClick();
        assertEquals("com.sunmoretek.mobile.zigbee", shadowOf(live).getNextStartedActivity().getComponent().getPackageName());
    }
}

/*
 * Drives time search, playback controls, log search, backup and stream-error handling end to end.
 * Each test starts a StandInDvr, connects through LiveViewTest.watch, opens the search popup from
 * the live view and follows each started activity with Screens. The static helpers simulate the
 * user with taps at computed coordinates, clicks on dialog rows and seek-bar callbacks. They read
 * private state of the calendar, clock and renderer through ReflectionHelpers to check what the
 * screens hold. Playback positions are compared as epoch seconds built by at, with a few seconds
 * of tolerance because the stream keeps moving after its first frame.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import bridavex.swiftconnection.backup.MapDay;
import bridavex.swiftconnection.widget.Calendar.CalendarView;
import dvr.StandInDvr;
import sdk.ShadowPeerStream;

/**
 * J18 (time search) and J19 (playback controls) against the stand-in DVR's recordings
 * (stubs/dvr/dvr4.properties: 2026-11-20 08:00-08:30 and 14:05-14:20, 2026-11-23 22:10-22:12).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Set by every test before any helper connects; the cleanup after each test closes it without
     * a null check, so each test must start a device.
     */
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        dvr.close();
    }

    /**
     * Returns the content of the most recent popup window the application showed, failing at once
     * if it is not showing; callers then click an entry inside it, such as the time-search entry
     * of the search popup.
     */
    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** A tap on the view at (x, y). */
    static void tap(View view, float x, float y) {
        // Down and up share one downTime, with the up stamped 50 ms later, so the pair reads as a
        // single short tap at the same point.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /**
     * Taps the calendar's "<" until it shows the month (1-based) of the year; with the clock of a
     * time search, waits after each tap for the minutes of the day it picks, as a user would.
     */
    static void showMonth(CalendarView calendar, Clock clock, int year, int month) {
        // Months are compared as year*12 plus a 1-based month, hence the +1 on the 0-based
        // Month(). For example, January of year Y gives Y*12+1 against Y*12 for December of Y-1,
        // so one tap back ends the loop. The loop only moves backwards, so a target later than the
        // shown month is left as it is.
        while (calendar.Year() * 12 + calendar.Month() + 1 > year * 12 + month) {
            // Remembers the clock's current records object so that the wait below can tell when
            // the newly picked day's minutes have replaced it; with no clock, nothing is awaited.
            Object shown = clock == null ? null : ReflectionHelpers.getField(clock, "mRecords");
            tap(calendar, 10, 20);
            assertTrue(clock == null || Screens.await(() -> ReflectionHelpers.getField(clock, "mRecords") != shown));
        }
    }

    /** Taps the day in the calendar's month. */
    static void tapDay(CalendarView calendar, int day) {
        // clear() drops the time fields, so only the year, the month and day 1 decide the date,
        // and with it the weekday the month starts on.
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(calendar.Year(), calendar.Month(), 1);
        // Cell index in a grid whose rows start on Sunday: the weekday offset of day 1 plus day-1.
        // For example, a month starting on a Wednesday (DAY_OF_WEEK 4) puts day 23 in cell 3+22 =
        // 25, which is column 4 of row 3.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        // Seven equal columns, and six rows sharing the height below the top 64 pixels; the tap
        // lands in the centre of the cell.
        float w = calendar.getWidth() / 7f, h = (calendar.getHeight() - 64) / 6f;
        tap(calendar, (cell % 7) * w + w / 2, 64 + (cell / 7) * h + h / 2);
    }

    /** Taps the minute on the clock. */
    static void tapMinute(Clock clock, int hour, int minute) {
        // Treats the clock as 60 minute columns by 24 hour rows below a 48-pixel top band. For
        // example, on a 600-pixel-wide clock, minute 10 is tapped at x = 10.5*10 = 105, the centre
        // of its column.
        tap(clock, (minute + 0.5f) * clock.getWidth() / 60f, 48 + (hour + 0.5f) * (clock.getHeight() - 48) / 24f);
    }

    /** The clock's last hour can be scrolled on screen, as a user would. */
    static void lastHourReachable(Clock clock) {
        // Asks the scrolling parents to bring the clock's bottom 12 pixels into view, then idles
        // the main looper so that any scroll is applied before visibility is measured.
        clock.requestRectangleOnScreen(new Rect(0, clock.getHeight() - 12, clock.getWidth(), clock.getHeight()), true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        // Passes only if part of the clock is on screen and its visible local rectangle reaches
        // the clock's own bottom edge; the measured rectangle goes into the failure message.
        assertTrue(shown.toString(), clock.getGlobalVisibleRect(shown) && shown.height() > 0 && clock.getLocalVisibleRect(shown)
                && shown.bottom == clock.getHeight());
    }

    /** Each view shows whole on the screen. */
    static void onScreen(Activity page, int... ids) {
        // Being VISIBLE is not enough: the global visible rectangle must be exactly the view's
        // size, so a control clipped by the screen edge or by a parent fails, and the message
        // names its resource.
        for (int id : ids) {
            View view = page.findViewById(id);
            Rect shown = new Rect();
            assertTrue(page.getResources().getResourceEntryName(id) + " " + shown, view.getVisibility() == View.VISIBLE
                    && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        }
    }

    /** The Y value of the first pixel of channel 1 that the panel's renderer holds. */
    static byte picture(Activity page) {
        NativeGLRender render = ((GLPanel) page.findViewById(R.id.glpanel)).getRender();
        // Reads the renderer's private handle down to byte 0 of the first bit buffer of the first
        // video entry; comparing it before and after a step shows whether a new frame reached the
        // renderer.
        return ((GLHandle) ReflectionHelpers.getField(render, "mHandle")).video.get(0).videoBits.get(0)[0];
    }

    @SuppressWarnings("unchecked")
    static Set<Integer> marked(CalendarView calendar) {
        // The calendar's private set of marked days for the shown month; the cast is unchecked
        // because the field is read by reflection.
        return (Set<Integer>) ReflectionHelpers.getField(calendar, "mEventDays");
    }

    /** From the live view, time search of the day and minute; the playback it opens. */
    static PlayActivity searchAndPlay(BridaVexActivity live, int y, int m, int d, int hour, int minute) {
        live.findViewById(R.id.button_search).performClick();
        popup().findViewById(R.id.button_search_time_search).performClick();
        // The search button opens a popup, and its time-search entry starts TimeSearchActivity,
        // which Screens.follow returns.
        TimeSearchActivity search = (TimeSearchActivity) Screens.follow(live);
        CalendarView calendar = (CalendarView) search.findViewById(R.id.calendar);
        showMonth(calendar, (Clock) search.findViewById(R.id.clock), y, m);
        // Waits until the month has marked days before tapping one, so that the day tap acts on
        // loaded recordings.
        assertTrue(Screens.await(() -> !marked(calendar).isEmpty()));
        tapDay(calendar, d);
        Clock clock = (Clock) search.findViewById(R.id.clock);
        lastHourReachable(clock);
        // the day's recorded minutes are shown (the clock then shows the current time)
        assertTrue(Screens.await(() -> ((MapDay) ReflectionHelpers.getField(clock, "mRecords")).getHours() != null));
        // Play must already be enabled once a recorded day's minutes are loaded, before any minute
        // is picked.
        assertTrue(search.findViewById(R.id.button_play).isEnabled());
        tapMinute(clock, hour, minute);
        // The clock must report exactly the tapped hour and minute, which also confirms the
        // coordinates tapMinute computes.
        assertEquals(hour, clock.getHour());
        assertEquals(minute, clock.getMin());
        search.findViewById(R.id.button_play).performClick();
        PlayActivity play = (PlayActivity) Screens.follow(search);
        // Returns only after the playback stream has delivered its first frame, so callers can
        // read its position right away.
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        return play;
    }

    static long at(int y, int m, int d, int h, int min, int s) {
        // Epoch seconds of a wall-clock time in one fixed zone, the unit that position() is
        // compared in; the fixed zone keeps the result independent of the machine's default zone.
        return ZonedDateTime.of(y, m, d, h, min, s, 0, ZoneId.of("Europe/Berlin")).toEpochSecond();
    }

    @Test
    public void timeSearchMarksRecordedDaysAndPlaysThePickedMinute() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        live.findViewById(R.id.button_search).performClick();
        popup().findViewById(R.id.button_search_time_search).performClick();
        TimeSearchActivity search = (TimeSearchActivity) Screens.follow(live);
        CalendarView calendar = (CalendarView) search.findViewById(R.id.calendar);
        Clock clock = (Clock) search.findViewById(R.id.clock);
        // a month without recordings: no marks, play disabled
        showMonth(calendar, clock, 2026, 12);
        // The wait is needed because the month's day data arrives asynchronously and play only
        // turns disabled once it has.
        assertTrue(Screens.await(() -> !search.findViewById(R.id.button_play).isEnabled()));
        assertTrue(marked(calendar).isEmpty());

        showMonth(calendar, clock, 2026, 11);
        // One more step back reaches the month with recordings, and exactly its two recorded days
        // must be marked.
        assertTrue(Screens.await(() -> marked(calendar).equals(Set.of(20, 23))));
        tapDay(calendar, 23);
        assertTrue(Screens.await(() -> ((MapDay) ReflectionHelpers.getField(clock, "mRecords")).getHours() != null));
        MapDay minutes = (MapDay) ReflectionHelpers.getField(clock, "mRecords");
        assertTrue(search.findViewById(R.id.button_play).isEnabled());
        assertArrayEquals(new Integer[]{22}, minutes.getHours());
        // Only hour 22 holds recordings; minutes 10 and 12 are in it and 13 is not, so the last
        // recorded minute counts and the one after it does not.
        assertTrue(minutes.get(22).contains(10) && minutes.get(22).contains(12) && !minutes.get(22).contains(13));
        // ">": 1 December is picked and the clock shows its minutes (none)
        tap(calendar, calendar.getWidth() - 10, 20);
        // The wait needs a new records object, not just empty hours, so that the old day's minutes
        // cannot pass the check.
        assertTrue(Screens.await(() -> ReflectionHelpers.getField(clock, "mRecords") != minutes
                && ((MapDay) ReflectionHelpers.getField(clock, "mRecords")).getHours() == null));
        assertFalse(search.findViewById(R.id.button_play).isEnabled());
        // Closes this search page so that searchAndPlay starts again from the live view.
        search.finish();

        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 8, 5);
        ShadowPeerStream stream = Shadow.extract(play.mStream);
        long start = at(2026, 11, 20, 8, 5, 0);
        // The stream must start at the picked minute, allowing up to 5 seconds of playback before
        // the check runs.
        assertTrue(stream.position() >= start && stream.position() < start + 5);
        // Playback must request the same channel mask as the live view's preference.
        assertEquals(live.getPreference().getVideoChbits(), stream.videoMask());
    }

    /**
     * The ten controls of the playback page; each of them must show whole in both orientations.
     */
    private static final int[] PLAY_BUTTONS = {R.id.button_home, R.id.button_snapshot, R.id.button_play_rewind, R.id.button_play_pause,
            R.id.button_play_forward, R.id.button_play_step, R.id.button_play_division, R.id.button_play_backup,
            R.id.button_play_subStream, R.id.button_play_seek};

    @Test
    public void playbackControls() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        // opened in landscape, every button shows; turned to portrait, too
        Screens.rotate(live, "w640dp-h360dp-land");
        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 14, 10);
        onScreen(play, PLAY_BUTTONS);
        ShadowPeerStream stream = Shadow.extract(play.mStream);

        play.findViewById(R.id.button_play_pause).performClick();
        assertTrue(Screens.await(() -> !stream.playing()));
        long paused = stream.position();
        Thread.sleep(400);
        // While paused, the position must not move across 400 ms of real time.
        assertEquals(paused, stream.position());
        // a step moves one frame while paused
        double before = (Double) ReflectionHelpers.getField(stream, "position");
        byte shown = picture(play);
        play.findViewById(R.id.button_play_step).performClick();
        assertTrue(Screens.await(() -> (Double) ReflectionHelpers.getField(stream, "position") > before));
        assertTrue(Screens.await(() -> picture(play) != shown));

        // rewind: -2, -4, ... -32, then -2 again; forward from rewind flips the sign
        double[] rewinds = {-2, -4, -8, -16, -32, -2};
        for (double speed : rewinds) {
            play.findViewById(R.id.button_play_rewind).performClick();
            assertTrue(Screens.await(() -> stream.speed() == speed));
        }
        // Starting from the last rewind speed of -2, the first forward press gives +2 rather than
        // continuing to rewind, followed by the same doubling and wrap-around.
        double[] forwards = {2, 4, 8, 16, 32, 2};
        for (double speed : forwards) {
            play.findViewById(R.id.button_play_forward).performClick();
            assertTrue(Screens.await(() -> stream.speed() == speed));
        }
        play.findViewById(R.id.button_play_play).performClick();
        // Play restores normal speed 1 and must leave the stream playing.
        assertTrue(Screens.await(() -> stream.speed() == 1 && stream.playing()));
        Screens.rotate(play, "w360dp-h640dp");
        onScreen(play, PLAY_BUTTONS);

        // J11 on this page: a snapshot file
        play.findViewById(R.id.button_snapshot).performClick();
        // Counts snapshot files with the helper from PtzRelayZoomTest; exactly one must appear.
        assertTrue(Screens.await(() -> PtzRelayZoomTest.snapshots(play) == 1));

        // the seek bar starts a new stream up to 20 minutes away
        play.findViewById(R.id.button_play_seek).performClick();
        SeekBar seek = (SeekBar) play.findViewById(R.id.seekbar_play_seek);
        // setProgress(int, boolean) is called by reflection with fromUser true, so the jump to the
        // maximum looks like the user's drag; the stop-tracking callback then starts the new
        // stream.
        ReflectionHelpers.callInstanceMethod(seek, "setProgress", ReflectionHelpers.ClassParameter.from(int.class, seek.getMax()),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // The bar's maximum stands for 1200 seconds (20 minutes) after the picked minute, and the
        // new stream must get within 2 seconds of that time.
        long target = at(2026, 11, 20, 14, 10, 0) + 1200;
        assertTrue(Screens.await(() -> play.mStream != null && ((ShadowPeerStream) Shadow.extract(play.mStream)).position() >= target - 2));
        // Seek again: the buttons come back
        onScreen(play, R.id.seekbar_play_seek, R.id.button_play_seek);
        play.findViewById(R.id.button_play_seek).performClick();
        onScreen(play, PLAY_BUTTONS);

        // the division popup changes the layout
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(850));
        play.findViewById(R.id.button_play_division).performClick();
        popup().findViewById(R.id.button_division_1x1).performClick();
        // Choosing 1x1 in the division popup must set the stored layout to 1.
        assertTrue(Screens.await(() -> play.getPreference().getDivide() == 1));

        play.findViewById(R.id.button_home).performClick();
        // Home finishes the playback page.
        assertTrue(Screens.await(play::isFinishing));
    }

    /** In the log search, picks the time of a bound through the time picker (log mode). */
    private static void pickTime(LogSearchActivity logs, int row, int day, int hour, int minute) {
        // Opens the picker for the start or end row, picks the day and minute, and goes back so
        // the picked time lands on the row; showMonth gets no clock here, so it taps back without
        // waiting for records.
        logs.findViewById(row).performClick();
        TimeSearchActivity picker = (TimeSearchActivity) Screens.follow(logs);
        CalendarView calendar = (CalendarView) picker.findViewById(R.id.calendar);
        showMonth(calendar, null, 2026, 11);
        tapDay(calendar, day);
        Clock clock = (Clock) picker.findViewById(R.id.clock);
        tapMinute(clock, hour, minute);
        picker.findViewById(R.id.button_back).performClick();
        Screens.finished();
    }

    /** Checks exactly the rows of a dialog's list (row 0 "all" clears or checks every row). */
    private static void check(LogSearchActivity logs, int row, int... rows) {
        logs.findViewById(row).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        shadowOf(list).populateItems();
        ChannelsAdapter adapter = (ChannelsAdapter) list.getAdapter();
        // Forces a known state first: if "all" is unchecked, one click checks every row, and the
        // following click clears every row, so only the rows listed below end up checked.
        if (!adapter.getChannelsCheckedArray()[0])
            adapter.getView(0, null, list).performClick();
        adapter.getView(0, null, list).performClick();
        for (int r : rows)
            list.getAdapter().getView(r, null, list).performClick();
        // The neutral button applies the selection to the log search page.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /** Searches; the rows listed (type, time, channel label). */
    private static java.util.List<java.util.List<String>> search(LogSearchActivity logs, LogSearchResultActivity[] shown) {
        // The one-element array carries the last results page between calls, so it can be closed
        // with back before a new search starts.
        if (shown[0] != null) {
            // back from the results of the last search
            shown[0].onBackPressed();
            Screens.finished();
        }
        logs.findViewById(R.id.button_logsearch_search).performClick();
        LogSearchResultActivity result = (LogSearchResultActivity) Screens.follow(logs);
        shown[0] = result;
        android.widget.ListView list = (android.widget.ListView) result.findViewById(R.id.logSearchResult_resultList);
        // The result list is filled asynchronously, so this waits for its adapter before
        // populating the rows.
        assertTrue(Screens.await(() -> list.getAdapter() != null));
        shadowOf(list).populateItems();
        java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>();
        // Each row becomes the list of its texts (type, time, channel label), which lets the test
        // compare rows with plain lists.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(Screens.texts(list.getChildAt(i)));
        return rows;
    }

    @Test
    public void logSearchListsTheCheckedTypesAndChannelsAndPlaysAnEntry() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        live.findViewById(R.id.button_search).performClick();
        popup().findViewById(R.id.button_search_log_search).performClick();
        LogSearchActivity logs = (LogSearchActivity) Screens.follow(live);
        pickTime(logs, R.id.logsearch_startTime_row, 20, 8, 0);
        pickTime(logs, R.id.logsearch_endTime_row, 20, 23, 0);

        // motion (row 5 = type 4) on every channel: both motion logs of the day, newest first
        check(logs, R.id.logsearch_logtypes_row, 5);
        LogSearchResultActivity[] result = new LogSearchResultActivity[1];
        assertEquals(java.util.List.of(
                java.util.List.of("Motion", "2026-11-20 14:06:30 (0)", "CH3"),
                java.util.List.of("Motion", "2026-11-20 08:03:00 (1)", "CH1")), search(logs, result));

        // video loss and user login (rows 3, 6) on channel 2 only (row 2): a login row shows no channel
        check(logs, R.id.logsearch_logtypes_row, 3, 6);
        check(logs, R.id.logsearch_channels_row, 2);
        assertEquals(java.util.List.of(
                java.util.List.of("User Login", "2026-11-20 09:00:00 (0)"),
                java.util.List.of("Video loss", "2026-11-20 08:10:00 (1)")), search(logs, result));

        // a playable entry opens playback at its time
        check(logs, R.id.logsearch_logtypes_row, 5);
        check(logs, R.id.logsearch_channels_row, 1);
        search(logs, result);
        // The list of the last search, which asked for motion on channel 1; its first row is the
        // entry to play.
        android.widget.ListView list = (android.widget.ListView) result[0].findViewById(R.id.logSearchResult_resultList);
        list.getChildAt(0).performClick();
        PlayActivity play = (PlayActivity) Screens.follow(result[0]);
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        long entry = at(2026, 11, 20, 8, 3, 0);
        // Playback must start within 5 seconds of the entry's time.
        assertTrue(Math.abs(((ShadowPeerStream) Shadow.extract(play.mStream)).position() - entry) < 5);
    }

    /** From playback, the backup page of the default duration from the play time. */
    private static BackupActivity backupPage(PlayActivity play) {
        // Grants the write permission and reports external storage as mounted before the backup
        // page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone's storage: mounted, 1 GiB free
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // The backup button opens a popup whose open entry starts BackupActivity, which
        // Screens.follow returns.
        play.findViewById(R.id.button_play_backup).performClick();
        popup().findViewById(R.id.button_backup_open).performClick();
        return (BackupActivity) Screens.follow(play);
    }

    @Test
    public void backupEstimatesAndDownloadsTheClip() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 14, 10);
        BackupActivity backup = backupPage(play);
        String startShown = ((android.widget.TextView) backup.findViewById(R.id.backup_startTime)).getText().toString();
        // The start defaults to the play time, written as yyyyMMdd_HHmmss.
        assertEquals("20261120_141000", startShown);

        // the end picker: recorded days marked; the end moves to 14:15
        backup.findViewById(R.id.backup_endTime_row).performClick();
        BackupTimeCalendarActivity picker = (BackupTimeCalendarActivity) Screens.follow(backup);
        CalendarView calendar = (CalendarView) picker.findViewById(R.id.calendar);
        // The end picker must mark the same recorded days as the time search.
        assertTrue(Screens.await(() -> marked(calendar).equals(Set.of(20, 23))));
        Clock clock = (Clock) picker.findViewById(R.id.clock);
        lastHourReachable(clock);
        tapMinute(clock, 14, 15);
        picker.findViewById(R.id.button_back).performClick();
        Screens.finished();
        assertEquals("20261120_141500", ((android.widget.TextView) backup.findViewById(R.id.backup_endTime)).getText().toString());
        // the start picked again, before the end: the end stays
        backup.findViewById(R.id.backup_startTime_row).performClick();
        BackupTimeCalendarActivity startPicker = (BackupTimeCalendarActivity) Screens.follow(backup);
        assertTrue(Screens.await(() -> marked((CalendarView) startPicker.findViewById(R.id.calendar)).equals(Set.of(20, 23))));
        tapMinute((Clock) startPicker.findViewById(R.id.clock), 14, 10);
        startPicker.findViewById(R.id.button_back).performClick();
        Screens.finished();
        // Picking a start that is still before the end must leave the end unchanged.
        assertEquals("20261120_141500", ((android.widget.TextView) backup.findViewById(R.id.backup_endTime)).getText().toString());

        // channels 1 and 2 only
        backup.findViewById(R.id.backup_channels_row).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView rows = dialog.getListView();
        // Clicks the "all" row and then rows 1 and 2; the test relies on this leaving only
        // channels 1 and 2 checked.
        rows.getAdapter().getView(0, null, rows).performClick();
        rows.getAdapter().getView(1, null, rows).performClick();
        rows.getAdapter().getView(2, null, rows).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idles the main looper so that the dialog's choice reaches the page before calculate is
        // pressed.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        backup.findViewById(R.id.backup_calculate).performClick();
        View download = backup.findViewById(R.id.backup_download);
        // Calculate runs asynchronously; the download button becomes visible and enabled only once
        // the estimate is ready.
        assertTrue(Screens.await(() -> download.getVisibility() == View.VISIBLE && download.isEnabled()));
        // Expected size: 5 minutes × 60 seconds × 2 channels × 32 KiB per channel frame each
        // second = 19,660,800 bytes, which shows as 18.75 MB when MB counts 1,048,576 bytes.
        long required = 5 * 60 * 2 * 32 * 1024;
        assertEquals("18.75 MB", ((android.widget.TextView) backup.findViewById(R.id.backup_requiredSpace)).getText().toString());

        download.performClick();
        assertTrue(Screens.await(() -> "Download done".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // A finished download reports "Download done" in a toast and 100 as its progress.
        assertEquals("100", ((android.widget.TextView) backup.findViewById(R.id.downloadProgress)).getText().toString());
        // its stream is gone: the next backup starts with calculate again
        assertEquals(View.INVISIBLE, download.getVisibility());
        assertEquals(View.VISIBLE, backup.findViewById(R.id.backup_calculate).getVisibility());
        // The clip is written to the SwiftConnection folder of external storage, which must then
        // hold exactly one file.
        java.io.File[] clips = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "SwiftConnection").listFiles();
        assertEquals(1, clips.length);
        assertEquals(required, clips[0].length());
        // each second holds a frame of channel 1, then of channel 2 (their own colour), and the next second another picture
        byte[] clip = java.nio.file.Files.readAllBytes(clips[0].toPath());
        // With one 32 KiB chunk per frame, chunk/2 is the middle of the first second's channel 1
        // frame, chunk + chunk/2 is the middle of its channel 2 frame, and 2*chunk is the start of
        // the next second's channel 1 frame.
        int chunk = 32 * 1024;
        assertEquals(64, clip[chunk / 2]);
        assertEquals(72, clip[chunk + chunk / 2]);
        assertTrue(clip[0] != clip[2 * chunk]);
    }

    @Test
    public void backupWithoutPermissionIsRefused() throws Exception {
        dvr = StandInDvr.start("dvr16");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 8, 10);
        BackupActivity backup = backupPage(play);
        backup.findViewById(R.id.backup_calculate).performClick();
        // With a 16-channel device, calculate must be answered by the refusal toast, and the
        // download button must stay invisible.
        assertTrue(Screens.await(() -> "No Backup Permission".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals(View.INVISIBLE, backup.findViewById(R.id.backup_download).getVisibility());
    }

    @Test
    public void aStreamErrorAsksToReconnectThreeTimesThenReportsThePeerError() throws Exception {
        dvr = StandInDvr.start("dvr4");
        int port = dvr.port();
        BridaVexActivity live = LiveViewTest.watch(dvr);
        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 8, 5);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Empties the queue of started activities one intent per call, so the checks below only
        // see intents started after the device goes away.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the app starts from here on
        }
        // Closing the device makes the current stream fail, which produces the first error.
        dvr.close();
        SeekBar seek = (SeekBar) play.findViewById(R.id.seekbar_play_seek);
        // Four errors in a row: for each of the first three, the app restarts the playback page
        // with NReconnect and the device's host, port and user; for the fourth, it restarts it
        // with NPeerError and without NReconnect.
        for (int error = 1; error <= 4; error++) {
            if (error > 1) {
                // the user seeks: a new stream from the device that is still down
                play.findViewById(R.id.button_play_seek).performClick();
                // The stop-tracking callback asks for a new stream at the bar's position, which
                // fails again while the device is down.
                shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            }
            assertTrue(Screens.await(() -> shadowOf(app).peekNextStartedActivity() != null));
            android.content.Intent asked = shadowOf(app).getNextStartedActivity();
            assertEquals(play.getComponentName(), asked.getComponent());
            if (error <= 3) {
                assertTrue(asked.getBooleanExtra("NReconnect", false));
                assertEquals("127.0.0.1", asked.getStringExtra("host"));
                assertEquals(Integer.toString(port), asked.getStringExtra("port"));
                assertEquals("admin", asked.getStringExtra("user"));
            } else {
                assertTrue(asked.getBooleanExtra("NPeerError", false));
                assertFalse(asked.hasExtra("NReconnect"));
            }
        }
    }
}

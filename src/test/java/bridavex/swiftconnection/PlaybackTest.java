package bridavex.swiftconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    private StandInDvr dvr;

    @After
    public void stopDvr() {
        dvr.close();
    }

    static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** A tap on the view at (x, y). */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Taps the calendar's "<" until it shows the month (1-based) of the year. */
    static void showMonth(CalendarView calendar, int year, int month) {
        while (calendar.Year() * 12 + calendar.Month() + 1 > year * 12 + month)
            tap(calendar, 10, 20);
    }

    /** Taps the day in the calendar's month. */
    static void tapDay(CalendarView calendar, int day) {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(calendar.Year(), calendar.Month(), 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        float w = calendar.getWidth() / 7f, h = (calendar.getHeight() - 64) / 6f;
        tap(calendar, (cell % 7) * w + w / 2, 64 + (cell / 7) * h + h / 2);
    }

    @SuppressWarnings("unchecked")
    static Set<Integer> marked(CalendarView calendar) {
        return (Set<Integer>) ReflectionHelpers.getField(calendar, "mEventDays");
    }

    /** From the live view, time search of the day and minute; the playback it opens. */
    static PlayActivity searchAndPlay(BridaVexActivity live, int y, int m, int d, int hour, int minute) {
        live.findViewById(R.id.button_search).performClick();
        popup().findViewById(R.id.button_search_time_search).performClick();
        TimeSearchActivity search = (TimeSearchActivity) Screens.follow(live);
        CalendarView calendar = (CalendarView) search.findViewById(R.id.calendar);
        showMonth(calendar, y, m);
        assertTrue(Screens.await(() -> !marked(calendar).isEmpty()));
        tapDay(calendar, d);
        Clock clock = (Clock) search.findViewById(R.id.clock);
        assertTrue(Screens.await(() -> search.findViewById(R.id.button_play).isEnabled()));
        tap(clock, (minute + 0.5f) * clock.getWidth() / 60f, 48 + (hour + 0.5f) * (clock.getHeight() - 48) / 24f);
        assertEquals(hour, clock.getHour());
        assertEquals(minute, clock.getMin());
        search.findViewById(R.id.button_play).performClick();
        PlayActivity play = (PlayActivity) Screens.follow(search);
        assertTrue(Screens.await(() -> play.mStream != null && play.mStream.firstFrameGot));
        return play;
    }

    static long at(int y, int m, int d, int h, int min, int s) {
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
        // a month without recordings: no marks, play disabled
        showMonth(calendar, 2026, 12);
        assertTrue(Screens.await(() -> !search.findViewById(R.id.button_play).isEnabled()));
        assertTrue(marked(calendar).isEmpty());

        showMonth(calendar, 2026, 11);
        assertTrue(Screens.await(() -> marked(calendar).equals(Set.of(20, 23))));
        tapDay(calendar, 23);
        Clock clock = (Clock) search.findViewById(R.id.clock);
        assertTrue(Screens.await(() -> search.findViewById(R.id.button_play).isEnabled()));
        MapDay minutes = (MapDay) ReflectionHelpers.getField(clock, "mRecords");
        assertArrayEquals(new Integer[]{22}, minutes.getHours());
        assertTrue(minutes.get(22).contains(10) && minutes.get(22).contains(12) && !minutes.get(22).contains(13));
        search.finish();

        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 8, 5);
        ShadowPeerStream stream = Shadow.extract(play.mStream);
        long start = at(2026, 11, 20, 8, 5, 0);
        assertTrue(stream.position() >= start && stream.position() < start + 5);
        assertEquals(live.getPreference().getVideoChbits(), stream.videoMask());
    }

    @Test
    public void playbackControls() throws Exception {
        dvr = StandInDvr.start("dvr4");
        BridaVexActivity live = LiveViewTest.watch(dvr);
        PlayActivity play = searchAndPlay(live, 2026, 11, 20, 14, 10);
        ShadowPeerStream stream = Shadow.extract(play.mStream);

        play.findViewById(R.id.button_play_pause).performClick();
        assertTrue(Screens.await(() -> !stream.playing()));
        long paused = stream.position();
        Thread.sleep(400);
        assertEquals(paused, stream.position());
        // a step moves one frame while paused
        double before = (Double) ReflectionHelpers.getField(stream, "position");
        play.findViewById(R.id.button_play_step).performClick();
        assertTrue(Screens.await(() -> (Double) ReflectionHelpers.getField(stream, "position") > before));

        // rewind: -2, -4, ... -32, then -2 again; forward from rewind flips the sign
        double[] rewinds = {-2, -4, -8, -16, -32, -2};
        for (double speed : rewinds) {
            play.findViewById(R.id.button_play_rewind).performClick();
            assertTrue(Screens.await(() -> stream.speed() == speed));
        }
        double[] forwards = {2, 4, 8, 16, 32, 2};
        for (double speed : forwards) {
            play.findViewById(R.id.button_play_forward).performClick();
            assertTrue(Screens.await(() -> stream.speed() == speed));
        }
        play.findViewById(R.id.button_play_play).performClick();
        assertTrue(Screens.await(() -> stream.speed() == 1 && stream.playing()));

        // the seek bar starts a new stream up to 20 minutes away
        play.findViewById(R.id.button_play_seek).performClick();
        SeekBar seek = (SeekBar) play.findViewById(R.id.seekbar_play_seek);
        ReflectionHelpers.callInstanceMethod(seek, "setProgress", ReflectionHelpers.ClassParameter.from(int.class, seek.getMax()),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        long target = at(2026, 11, 20, 14, 10, 0) + 1200;
        assertTrue(Screens.await(() -> play.mStream != null && ((ShadowPeerStream) Shadow.extract(play.mStream)).position() >= target - 2));

        // the division popup changes the layout
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(850));
        play.findViewById(R.id.button_play_division).performClick();
        popup().findViewById(R.id.button_division_1x1).performClick();
        assertTrue(Screens.await(() -> play.getPreference().getDivide() == 1));

        play.findViewById(R.id.button_home).performClick();
        assertTrue(Screens.await(play::isFinishing));
    }
}

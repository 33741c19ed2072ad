/*
 * Lets the user pick a date and a time for one end of a backup range. The calendar marks which
 * days of the shown month have recordings, and the clock shows the recorded minutes of the
 * selected day. onCreate reads the field id and the starting time, builds the handler, looks up
 * the views, then seeds the calendar and clock and fires both listeners once, so the first month
 * and day are queried. Each query runs on an io thread through an RxJava Maybe and reads the
 * shared record list under the activity's lock. Results go through mHandler messages that update
 * the views on the main thread, and goBack returns the id with the picked time.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;
import bridavex.swiftconnection.backup.ITimeSpan;
import bridavex.swiftconnection.widget.Calendar.CalendarView;

public class BackupTimeCalendarActivity extends BaseNotificationActivity{

    public static final String TAG = "__BTCalendarActivity__";

    protected CalendarView mCalendar;
    protected Clock mClock;

    protected BridaVexApplication mApp;

    protected Peer             mPeer;
    /**
     * Created in onCreate and released and set to null in onDestroy under the activity's lock.
     * Both queries read it under the same lock and check it for null first.
     */
    protected PeerRecordList mRecordList;
    /**
     * The starting time in milliseconds, read from the intent extra; it is used only to seed the
     * calendar and clock.
     */
    protected long mTime;
    protected int mTimeSetId;

    /**
     * Holds one disposable per running query; clearing it in onDestroy stops results from reaching
     * a torn-down activity.
     */
    private CompositeDisposable m_disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_backup_time_calendar);

        mApp = (BridaVexApplication)getApplication();
        mPeer = mApp.getPeer();
        // Returning here skips the views, the handler and the record list, so mCalendar stays
        // null; goBack checks for exactly that case.
        if(mPeer == null){
            Log.e(TAG, "get app peer =_=");
            return;
        }

        // A fresh instance always has a null field here, so the list is always created; the peer
        // fills it in through createRecordList.
        if(mRecordList==null) {
            mRecordList = new PeerRecordList();
            mPeer.createRecordList(mRecordList);
        }

        // The extra holds two values: [0] is the field id (start or end) and [1] is the current time
        // in milliseconds. goBack sends the same id back, so the caller can tell which field to
        // update.
        long[] tmpTimeSet = getIntent().getLongArrayExtra("TimeSet");
        mTimeSetId = (int)tmpTimeSet[0];
        mTime      = tmpTimeSet[1];
        switch(mTimeSetId){
            case BackupActivity.TIMESET_START_ID:
                ((TextView)findViewById(R.id.text_title)).setText(R.string.startTime);
                break;
            case BackupActivity.TIMESET_END_ID:
                ((TextView)findViewById(R.id.text_title)).setText(R.string.endTime);
                break;
            default:
                break;
        }

        // The order matters: InitCalendarClock posts to mHandler and starts queries that use it,
        // so the handler must exist first. It also needs the views that Initialize looks up.
        InitializeAndHandleMessage();
        Initialize();
        InitCalendarClock();

    }

    @Override
    protected void onResume(){
        super.onResume();
        if(mHasNotification)
        {
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    public void onDestroy(){
        m_disposables.clear();                  // 删除订阅关系
        // a query already running on the io thread holds the lock until it is done with the list
        synchronized (this) {
            if(mRecordList!=null)
                mRecordList.release();
            mRecordList=null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        goBack();
    }

    /**
     * These codes, together with the progress codes from PlayActivity, are the what values
     * mHandler's callback switches on; each one names a single view update.
     */
    protected static final int Calendar_SelectedDayChanged = 16;
    protected static final int Calendar_MonthChanged       = 17;
    protected static final int Calendar_SetTodayMark       = 18;

    Handler mHandler;
    protected static final int TimeSearch_NoRecords        = 193;

    /**
     * The result code is always RESULT_OK, even when the user only pressed back, so the caller
     * always gets a time for the field. The caller reads the result as [id, millis], the same
     * layout as the incoming extra.
     */
    protected void goBack(){
        // without a peer onCreate returned before the views were looked up: nothing was picked
        if(mCalendar == null){
            finish();
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // CalendarView months are 0-based, like java.util.Calendar, so Month() goes in unchanged
        // here. The record queries add 1 instead, so January is 0 here and 1 there. Seconds and
        // milliseconds are forced to 0 because the clock only picks hours and minutes.
        calendar.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("TimeSet", new long[]{mTimeSetId, calendar.getTimeInMillis()});
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    /**
     * The on-screen back button uses the same goBack as the system back key, so both paths return
     * a result.
     */
    private void Initialize(){
        mCalendar = (CalendarView) findViewById(R.id.calendar);
        mClock    = (Clock) findViewById(R.id.clock);

        (findViewById(R.id.button_back))
                .setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        goBack();
                    }
                });
    }
    private void InitCalendarClock(){
        Calendar c=Calendar.getInstance();
        // The milliseconds are split into fields in the default time zone; HOUR_OF_DAY gives 0 to
        // 23 for the clock.
        c.setTimeInMillis(mTime);
        Log.d(TAG, "[InitCalendarClock] " + TimeInMillisToString(mTime));
        mCalendar.SetDate(c);
        mClock.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        mCalendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener(){
            @Override
            public void onMonthChanged(CalendarView calendar) {
                Log.d(TAG, "[onMonthChanged] "+mCalendar.Year()+"-"+mCalendar.Month()+"1");
                // The record list takes 1-based months, so a shown month index of 0 is queried as
                // month 1.
                asyncGetRecordsOfMonth(mCalendar.Year(), mCalendar.Month()+1);

            }
        });
        // The month listener is fired by hand here, so the starting month's recorded days are
        // loaded without user action.
        mCalendar.invokeMonthChangedListener();

        // The message is handled after onCreate returns, so it marks the day as it stands then,
        // which is the day seeded from mTime.
        mHandler.sendEmptyMessage(Calendar_SetTodayMark);
        mCalendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener(){
            @Override
            public void onSelectedDayChanged(CalendarView calendar) {
                Log.d(TAG, "[onMonthChanged] "+mCalendar.Year()+"-"+mCalendar.Month()+"1-"+mCalendar.Day());
                asyncGetRecordOfDay(mCalendar.Year(), mCalendar.Month()+1, mCalendar.Day());
            }
        });

        // Loads the recorded minutes of the starting day the same way a user's selection would.
        mCalendar.invokeSelectedDayChangedListener();
    }

    private void InitializeAndHandleMessage(){
        // The handler is built on the main thread with no Looper given, so every case below runs
        // on the main thread and may touch views. Returning true marks each message as handled.
        mHandler=new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                // PROGRESS_SHOW and PROGRESS_DISMISS show and hide the progress bar around each query.
                // When the month query finds nothing, TimeSearch_NoRecords clears both the day marks
                // and the clock.
                switch(msg.what){
                    case PlayActivity.PROGRESS_SHOW:
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        break;
                    case PlayActivity.PROGRESS_DISMISS:
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        break;
                    case TimeSearch_NoRecords:
                        // Empty arrays clear all day marks and the clock's record spans.
                        mCalendar.setDaysEventDrawable(new Integer[0]);
                        mClock.setRecordTime(new TimeSpan[0]);
                        mClock.refresh();
                        break;
                    case Calendar_SelectedDayChanged:
                        // msg.obj carries the array posted by the day query: the found spans, or
                        // an empty array when the day has none.
                        ITimeSpan[] tmpDatesArray = (ITimeSpan[])msg.obj;
                        mClock.setRecordTime(tmpDatesArray);
                        mClock.refresh();
                        break;
                    case Calendar_MonthChanged:
                        Integer[] tmpDaysArray = (Integer[])msg.obj;
                        mCalendar.setDaysEventDrawable(tmpDaysArray);
                        break;
                    case Calendar_SetTodayMark:
                        // The mark goes on whatever date the calendar currently holds.
                        mCalendar.setDayMark(mCalendar.Year(), mCalendar.Month(), mCalendar.Day());
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

    @Override
    public void doNotification(Intent intent)
    {
        Intent notificationIntent = new Intent(this, BridaVexActivity.class);
        // The incoming extras are forwarded as they are, tagged with this activity's short class
        // name under NSender.
        Bundle _notificationBundle = intent.getExtras();
        // Brings an existing BridaVexActivity to the front and clears the activities above it,
        // instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _notificationBundle.putString("NSender", this.getComponentName().getShortClassName());
        notificationIntent.putExtras(_notificationBundle);
        startActivity(notificationIntent);
    }

    /**
     * month is 1-based. A null list (after onDestroy) or an empty result completes without a
     * value, and onComplete then posts TimeSearch_NoRecords.
     */
    private void asyncGetRecordsOfMonth(int year, int month){

        Maybe.create(new MaybeOnSubscribe<Integer[]>() {
            @Override
            public void subscribe(MaybeEmitter<Integer[]> emitter) throws Exception {
                int[] tmpDaysArray;
                synchronized (BackupTimeCalendarActivity.this) {
                    tmpDaysArray = mRecordList == null ? null : mRecordList.getRecordedDaysOfMonth(year, month);
                }
                if(tmpDaysArray == null || tmpDaysArray.length == 0){
                    emitter.onComplete();
                    return;
                }

                // The int values are boxed one by one into an Integer[], the type that
                // setDaysEventDrawable takes.
                Integer[] rtn = new Integer[tmpDaysArray.length];
                for(int i=0; i<tmpDaysArray.length; ++i){
                    rtn[i] = tmpDaysArray[i];
                }

                emitter.onSuccess(rtn);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new MaybeObserver<Integer[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                        // Registering the disposable lets onDestroy cancel a query that is still
                        // running.
                        m_disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Integer[] integers) {
                        // The hide message is queued before the data message, and the handler
                        // processes them in that order.
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);

                        Message msg = Message.obtain();
                        msg.what = Calendar_MonthChanged;
                        msg.obj = integers;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the progress bar is hidden; the calendar keeps its previous marks.
                        Log.e(TAG, "[onError] "+e.getMessage());
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                    }

                    @Override
                    public void onComplete() {
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                        mHandler.sendEmptyMessage(TimeSearch_NoRecords);
                    }
                });
    }

    /**
     * Unlike the month query, a null list here throws. That goes to onError, which only logs and
     * hides the progress bar, so the clock keeps its old spans.
     */
    private void asyncGetRecordOfDay(int year, int month, int day){
        Maybe.create(new MaybeOnSubscribe<TimeSpan[]>() {
            @Override
            public void subscribe(MaybeEmitter<TimeSpan[]> emitter) throws Exception {
                TimeSpan[] tmpRT;
                synchronized (BackupTimeCalendarActivity.this) {
                    if(mRecordList==null)
                        throw new NullPointerException("asyncGetRecordOfDay: mRecordList is NULL");

                    tmpRT = mRecordList.getRecordedMinutesOfDay(year, month, day);
                }
                // A null or empty result completes without a value, and onComplete posts an empty
                // array to clear the clock.
                if( tmpRT == null || tmpRT.length == 0){
                    emitter.onComplete();
                    return;
                }

                emitter.onSuccess(tmpRT);
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new MaybeObserver<TimeSpan[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                        m_disposables.add(d);
                    }

                    @Override
                    public void onSuccess(TimeSpan[] tmpRT) {
                        // The found spans go to the clock through the Calendar_SelectedDayChanged
                        // case.
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                        Message msg = Message.obtain();
                        msg.what = Calendar_SelectedDayChanged;
                        msg.obj = tmpRT;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "[onError] "+e.getMessage());
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                    }

                    @Override
                    public void onComplete() {
                        // the day has no recorded minutes; the month's marks stay
                        mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                        mHandler.obtainMessage(Calendar_SelectedDayChanged, new TimeSpan[0]).sendToTarget();
                    }
                });
    }

    /**
     * Formats the time in the default zone for the log line in InitCalendarClock; for example, a
     * time of 09:05:03 ends in "_090503". java.sql.Date is a java.util.Date, so the formatter
     * accepts it.
     */
    protected String TimeInMillisToString(long time){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_HHmmss", Locale.getDefault());
        Date curDate = new Date(time);
        String str = formatter.format(curDate);

        return str;
    }
}

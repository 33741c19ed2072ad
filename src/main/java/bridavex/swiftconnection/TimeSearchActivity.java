/*
 * Shows a calendar and a clock in one of two modes chosen by the "type" extra. In play mode it
 * asks a peer's record list which days of the shown month and which time spans of the selected day
 * have recordings, and the play button opens PlayActivity at the chosen minute with channel,
 * divide and visual-ID extras. In log-types mode the back button returns the chosen minute as
 * "TimeSet". Record queries run as RxJava Maybes on the io scheduler and report through mHandler
 * message codes, which update the widgets and progress bar on the main thread. The native record
 * list is shared between threads under the activity's monitor and is released on destroy, or on
 * back in play mode.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;
import bridavex.swiftconnection.backup.ITimeSpan;
import bridavex.swiftconnection.widget.Calendar.CalendarView;

public class TimeSearchActivity extends BaseNotificationActivity {
    public static final String TAG = "__TimeSearchActivity__";
    /**
     * Message codes for mHandler; PlayActivity's PROGRESS_SHOW and PROGRESS_DISMISS, used below, show
     * and hide the progress bar.
     */
    protected static final int Calendar_SelectedDayChanged = 16,
            Calendar_MonthChanged = 17,
            Calendar_SetTodayMark = 18,
            TimeSearch_Play = 0xA0,
            TimeSearch_LogTypes = 0xA1,
            TimeSearch_NoRecords     = 0xC1;

    protected BridaVexApplication mApp;
    protected Peer mPeer;
    /**
     * Set to null once released. Every read and release holds the activity's monitor, so the
     * io-thread query and the main thread never overlap on it.
     */
    protected PeerRecordList mRecordList;

    protected CalendarView mCalendar;
    protected Clock mClock;
    protected View mPlay;

    /**
     * Built with Handler(Callback) in onCreate, so it takes the main thread's looper and every
     * message is handled on the UI thread.
     */
    Handler mHandler;

    protected int mType;

    private CompositeDisposable m_disposables = new CompositeDisposable();

    /**
     * Taken from the launching intent, defaulting to 0, and forwarded unchanged to PlayActivity.
     */
    int m_nChannelNum = 0;
    int m_nDivideNum = 0;
    int m_nVisualIDNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_time_search);

        mApp = (BridaVexApplication)getApplication();

        // type: play or select log types for backup?
        Intent intent = getIntent();
        // A missing extra defaults to Play; any value other than TimeSearch_Play selects LogTypes.
        mType = intent.getIntExtra("type", TimeSearch_Play) == TimeSearch_Play ? TimeSearch_Play : TimeSearch_LogTypes;

        m_nChannelNum =  intent.getIntExtra("channel", 0);
        m_nDivideNum =  intent.getIntExtra("divide", 0);
        m_nVisualIDNum =  intent.getIntExtra("visualid", 0);

        mPeer = mApp.getPeer();
        // Without a peer, onCreate returns before the handler, views and listeners are set up, so
        // no queries ever run.
        if(mPeer == null){
            Log.e(TAG, "get app peer =_=");
            return;
        }
        mPeer.resetSystemConfiguration();

        if(mRecordList == null){
            mRecordList = new PeerRecordList();
            mPeer.createRecordList(mRecordList);
        }


        // The handler and both widgets must exist before InitCalendarClock, because it sends a
        // handler message and fires the listeners that start queries.
        InitializeAndHandleMessage();
        Initialize();

        InitCalendarClock();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // A notification flagged while the activity was in the background is handled once here,
        // and the flag is cleared so a later resume does not repeat it.
        if(mHasNotification){
            mHasNotification = false;
            onNotificationConfirm(getIntent(), this);
        }
    }

    @Override
    public void onDestroy(){

        // Disposing pending subscriptions stops their observers from posting to the handler after
        // the activity is gone.
        m_disposables.clear();

        // in either mode; a query still running on the io thread holds the lock until it is done
        synchronized (this) {
            if (mRecordList != null) {
                mRecordList.release();
            }
            mRecordList = null;
        }
        super.onDestroy();
    }

    /**
     * Left empty so the system back key does nothing; leaving goes through button_back, which sets
     * the result and frees the list.
     */
    @Override
    public void onBackPressed(){
        // 鎖按鈕
    }

    private void Initialize(){
        mCalendar = (CalendarView) findViewById(R.id.calendar);
        mClock = (Clock)findViewById(R.id.clock);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mType == TimeSearch_LogTypes){
                    // 選擇時戳
                    Intent intent = new Intent();
                    Calendar Now = Calendar.getInstance();
                    // clear() zeroes the seconds and milliseconds, so "TimeSet" lands on a whole
                    // minute. For example, 14:05 on the clock yields a value with 0 s and 0 ms.
                    Now.clear();
                    Now.set(mCalendar.Year(), mCalendar.Month(), mCalendar.Day(), mClock.getHour(), mClock.getMin());

                    intent.putExtra("TimeSet", Now.getTimeInMillis());
                    // Result delivery ignores this class; setResult returns the intent to
                    // whichever activity started this one for a result.
                    intent.setClass(view.getContext(), LogSearchActivity.class);
                    setResult(Activity.RESULT_OK, intent);
                }
                if(mType == TimeSearch_Play){
                    // The same lock as the queries guards the release. The null afterwards makes
                    // later queries and onDestroy skip the freed list.
                    synchronized (TimeSearchActivity.this) {
                        if(mRecordList!=null)
                            mRecordList.release();
                        mRecordList = null;
                    }
                }

                finish();
            }
        });

        mPlay = findViewById(R.id.button_play);
        // INVISIBLE hides the play button in log-types mode but keeps its layout space.
        mPlay.setVisibility(mType==TimeSearch_Play?View.VISIBLE:View.INVISIBLE);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start play activity
                Intent intent = new Intent();
                intent.setClass(view.getContext(), PlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("Y", mCalendar.Year());
                bundle.putInt("M", mCalendar.Month());
                bundle.putInt("D", mCalendar.Day());
                bundle.putInt("H", mClock.getHour());
                bundle.putInt("m", mClock.getMin());
                // Seconds are always 0, matching the clock's minute resolution.
                bundle.putInt("S", 0);
                bundle.putInt("channel", m_nChannelNum);
                bundle.putInt("divide", m_nDivideNum);
                bundle.putInt("visualID", m_nVisualIDNum);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    private void InitCalendarClock(){
        mCalendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(CalendarView view) {
                // The record queries are given Month()+1, while Calendar.set calls in this class
                // take Month() unchanged.
                asyncGetRecordsOfMonth(mCalendar.Year(), mCalendar.Month() + 1);
            }
        });
        // Fired once at start so the current month's recorded days are fetched without waiting for
        // the user to page.
        mCalendar.invokeMonthChangedListener();

        // 控制今天的圈圈
        mHandler.sendEmptyMessage(Calendar_SetTodayMark);

        mCalendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
            @Override
            public void onSelectedDayChanged(CalendarView view) {
                asyncGetRecordOfDay(mCalendar.Year(), mCalendar.Month()+1, mCalendar.Day());
            }
        });
        // Likewise fetches the selected day's spans at start.
        mCalendar.invokeSelectedDayChangedListener();
    }

    private void InitializeAndHandleMessage(){
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case Calendar_MonthChanged:
                    {
                        Log.i(TAG, "Calendar_MonthChanged");
                        if(mType == TimeSearch_LogTypes)
                            break;
                        Integer mRecordedDaysOfMonth[] = (Integer[])msg.obj;
                        mCalendar.setDaysEventDrawable(mRecordedDaysOfMonth);
                        // Play is enabled only if the month has at least one recorded day. A later
                        // day result can change it again, and whichever message is handled last
                        // decides.
                        mPlay.setEnabled(mRecordedDaysOfMonth.length!=0);
                    }
                    break;
                    case Calendar_SetTodayMark:
                    {
                        Log.i(TAG, "Calendar_SetTodayMark");
                        // Marks whatever date the calendar currently holds, using its own year,
                        // month and day.
                        mCalendar.setDayMark(mCalendar.Year(), mCalendar.Month(), mCalendar.Day());
                    }
                    break;
                    case Calendar_SelectedDayChanged:
                    {
                        Log.i(TAG, "Calendar_SelectedDayChanged");
                        if(mType == TimeSearch_LogTypes)
                            break;
                        ITimeSpan[] records = (ITimeSpan[])msg.obj;
                        mClock.setRecordTime(records);
                        mClock.setNowTime();

                        mPlay.setEnabled(records.length!=0);
                    }
                    break;
                    case TimeSearch_NoRecords:
                    {
                        // 包括沒有月條目和天條目
                        Log.i(TAG, "TimeSearch_NoRecords");
                        // The month query coming back empty clears both the month's day marks and
                        // the day's recorded ranges.
                        mPlay.setEnabled(false);
                        mCalendar.setDaysEventDrawable(new Integer[0]);
                        mClock.setRecordTime(new TimeSpan[0]);
                        mClock.setNowTime();
                    }
                    break;
                    case PlayActivity.PROGRESS_SHOW:
                    {
                        Log.i(TAG, "PROGRESS_SHOW");
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    }
                    break;
                    case PlayActivity.PROGRESS_DISMISS:
                    {
                        Log.i(TAG, "PROGRESS_DISSMISS");
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    }
                    break;
                    default:
                        break;
                }

                // Returning true tells the Handler that the message was consumed.
                return true;
            }
        });
    }

    @Override
    public void doNotification(Intent intent){
        // Forwards the notification's extras to BridaVexActivity and adds this activity's short
        // class name under "NSender".
        Intent intentMain = new Intent(this, BridaVexActivity.class);
        Bundle extras = intent.getExtras();

        // CLEAR_TOP with SINGLE_TOP reuses an existing BridaVexActivity and finishes the
        // activities above it instead of stacking a new one.
        intentMain.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

        extras.putString("NSender", getComponentName().getShortClassName());
        intentMain.putExtras(extras);

        startActivity(intentMain);
    }

    private void asyncGetRecordsOfMonth(final int y, final int m){
        // asynchronously
        Maybe.create(new MaybeOnSubscribe<Integer[]>() {
            @Override
            public void subscribe(MaybeEmitter<Integer[]> e) throws Exception {
                Log.i(TAG, "[asyncGetRecordsOfMonth]");
                // Throwing routes to onError, which only hides the progress bar, so log-types mode
                // never touches the record list.
                if(mType != TimeSearch_Play)
                    throw  new Exception("asyncGetRecordsOfMonth: time search is not for play");

                int recordedDaysOfMonth[];
                synchronized (TimeSearchActivity.this) {
                    // A released list gives null, which is treated the same as a month with no
                    // recordings.
                    recordedDaysOfMonth = mRecordList == null ? null : mRecordList.getRecordedDaysOfMonth(y, m);
                }
                // An empty result completes without a value, and onComplete turns that into
                // TimeSearch_NoRecords.
                if(recordedDaysOfMonth == null || recordedDaysOfMonth.length == 0) {
                    e.onComplete();
                }
                else {
                    // Java 不給轉casting呀ˊ口`
                    Integer[] recordDays = new Integer[recordedDaysOfMonth.length];
                    for(int i =0; i< recordedDaysOfMonth.length; ++i)
                        recordDays[i] = recordedDaysOfMonth[i];

                    e.onSuccess(recordDays);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).
        subscribeOn(Schedulers.io()).
        subscribe(new MaybeObserver<Integer[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Called on the subscribing main thread before the io work starts. Adding the
                // disposable lets onDestroy cancel the query.
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                m_disposables.add(d);
            }

            @Override
            public void onSuccess(Integer[] recordedDays) {
                // Results go through the handler as messages, so they are applied in queue order
                // after the progress message.
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);

                Message msg = Message.obtain();
                msg.what = Calendar_MonthChanged;
                msg.obj = recordedDays;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable e) {
                // Errors, including the log-types exception and native failures, only hide the
                // progress bar; the calendar keeps its previous marks.
                Log.e(TAG, "[onError] " + e.getMessage());

                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
            }

            @Override
            public void onComplete() {
                // 這邊表示該月份沒有任何紀錄，清空!
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                mHandler.sendEmptyMessage(TimeSearch_NoRecords);
            }
        });
    }

    private void asyncGetRecordOfDay(final int y, final int m, final int d){
        // asynchronously
        Maybe.create(new MaybeOnSubscribe<TimeSpan[]>() {
            @Override
            public void subscribe(MaybeEmitter<TimeSpan[]> e) throws Exception {
                if(mType != TimeSearch_Play)
                    throw  new Exception("asyncGetRecordOfDay: time search is not for play");

                TimeSpan[] recordedMinutesOfDay;
                synchronized (TimeSearchActivity.this) {
                    // Unlike the month query, a released list counts as an error here, so the
                    // clock's spans are left as they were.
                    if(mRecordList == null)
                        throw  new NullPointerException("asyncGetRecordOfDay: mRecordList is NULL");

                    recordedMinutesOfDay = mRecordList.getRecordedMinutesOfDay(y, m, d);
                }
                // An empty day completes without a value. onComplete then sends an empty array,
                // which clears the clock's spans and disables play.
                if(recordedMinutesOfDay == null || recordedMinutesOfDay.length==0)
                    e.onComplete();
                else
                    e.onSuccess(recordedMinutesOfDay);
            }
        }).observeOn(AndroidSchedulers.mainThread()).
        subscribeOn(Schedulers.io()).
        subscribe(new MaybeObserver<TimeSpan[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_SHOW);
                m_disposables.add(d);
            }

            @Override
            public void onSuccess(TimeSpan[] recordedMinutesOfDay) {
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);

                Message msg = Message.obtain();
                msg.what = Calendar_SelectedDayChanged;
                msg.obj = recordedMinutesOfDay;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "[onError] " + e.getMessage());

                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
            }

            @Override
            public void onComplete() {
                // the day has no recorded minutes; the month's marks stay
                mHandler.sendEmptyMessage(PlayActivity.PROGRESS_DISMISS);
                // obtainMessage(...).sendToTarget() has the same effect as building and sending
                // the message as in onSuccess.
                mHandler.obtainMessage(Calendar_SelectedDayChanged, new TimeSpan[0]).sendToTarget();
            }
        });
    }
}

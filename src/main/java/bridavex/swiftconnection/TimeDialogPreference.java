/*
 * Lets the user pick a date and time with a calendar widget and a clock, and stores the result as
 * epoch milliseconds under "millis" in a SharedPreferences file named after the preference key.
 * The constructors load the stored value, falling back to the current time. onCreateDialogView
 * inflates the layout and caches the two widgets, and onBindDialogView loads the held time into
 * them. On a confirmed close, onDialogClosed reads the widgets back, writes the value and notifies
 * listeners.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Calendar;

import bridavex.swiftconnection.widget.Calendar.CalendarView;

public class TimeDialogPreference extends DialogPreference {
    public static final String TAG = "__TimeDialogPreference__";


    private CalendarView mCalendar;
    private Clock mClock;
    /**
     * Epoch milliseconds of the chosen moment. It is loaded in the constructors and replaced only
     * when the dialog is confirmed or saveTimeInMillis is called.
     */
    private long mTimeinMillis = 0;

    private SharedPreferences mSharedPref;

    private int mLayoutID = R.layout.dialog_backup_datetime;


    public TimeDialogPreference(Context context, AttributeSet attrs) {
        super(context,attrs);

        Calendar Now = Calendar.getInstance();

        // The file name is getKey(), so preferences with different keys keep separate "millis"
        // entries. With nothing stored yet, the held time starts at the construction instant.
        mSharedPref = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        mTimeinMillis = mSharedPref.getLong("millis", Now.getTimeInMillis());
    }

    public TimeDialogPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        Calendar Now = Calendar.getInstance();

        mSharedPref = context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
        mTimeinMillis = mSharedPref.getLong("millis", Now.getTimeInMillis());
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayoutID, null);

        // Both widgets are cached because the bind and close callbacks read them. The layout must
        // hold views with these ids and types, or the casts fail.
        mClock = (Clock)view.findViewById(R.id.clock);
        mCalendar = (CalendarView)view.findViewById(R.id.calendar);

        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Log.i(TAG, "onBindDialogView");

        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH is zero-based and is passed to setDayMark unchanged. The split uses the
        // device's default time zone.
        calendar.setTimeInMillis(getTimeInMillis());
        mCalendar.setDayMark(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        mClock.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if(restoreValue)
            Log.i(TAG, "restoreValue ^_^");
        else
            Log.i(TAG, "restoreValue -_-");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog, or a preference with persistence turned off, leaves both the field
        // and the stored value unchanged.
        if(!positiveResult)
            return;
        if(!shouldPersist())
            return;

        Log.i(TAG, "onDialogClosed: persist");
        Calendar calendar = Calendar.getInstance();

        // calendar.clear() is not called, so the millisecond field keeps the value it had at
        // getInstance(). Only the seconds are forced to 0.
        calendar.set(mCalendar.Year(),
                mCalendar.Month(),
                mCalendar.Day(),
                mClock.getHour(),
                mClock.getMin(),
                0);

        mTimeinMillis = calendar.getTimeInMillis();

        // persist time
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong("millis", mTimeinMillis);

        // commit() writes synchronously before notifyChanged() lets the preference's summary view
        // refresh.
        editor.commit();
        notifyChanged();

    }

    public long getTimeInMillis(){
        return mTimeinMillis;
    }

    /**
     * Updates only the in-memory field. Nothing is written to the preferences file here.
     */
    public void saveTimeInMillis(long millis){
        Log.i(TAG, "persistTimeInMillis=" + millis);
        mTimeinMillis = millis;

    }
}

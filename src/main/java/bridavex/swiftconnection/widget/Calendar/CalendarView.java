package bridavex.swiftconnection.widget.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Month view: a header with the month and "<" ">" to change it, then the days in weeks. Days that
 * have events (recordings) are drawn in green, the selected day in orange. Months are 0-based, as
 * in java.util.Calendar.
 */
public class CalendarView extends View
{
	public interface OnMonthChangedListener
	{
		void onMonthChanged(CalendarView view);
	}

	public interface OnSelectedDayChangedListener
	{
		void onSelectedDayChanged(CalendarView view);
	}

	private static final int HEADER = 64;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Calendar mSelected = Calendar.getInstance();
	private final Set<Integer> mEventDays = new HashSet<Integer>();
	private OnMonthChangedListener mMonthListener;
	private OnSelectedDayChangedListener mDayListener;

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setTextSize(32);
	}

	public int Year()
	{
		return mSelected.get(Calendar.YEAR);
	}

	public int Month()
	{
		return mSelected.get(Calendar.MONTH);
	}

	public int Day()
	{
		return mSelected.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Shows the month of the given date with that day selected.
	 */
	public void SetDate(Calendar date)
	{
		setDayMark(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Selects the day (month 0-based) and shows its month.
	 */
	public void setDayMark(int year, int month, int day)
	{
		mSelected.clear();
		mSelected.set(year, month, day);
		invalidate();
	}

	/**
	 * Days of the shown month that have events; they replace the ones marked before.
	 */
	public void setDaysEventDrawable(Integer[] days)
	{
		mEventDays.clear();
		for (Integer day : days)
			mEventDays.add(day);
		invalidate();
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener)
	{
		mMonthListener = listener;
	}

	public void setOnSelectedDayChangedListener(OnSelectedDayChangedListener listener)
	{
		mDayListener = listener;
	}

	public void invokeMonthChangedListener()
	{
		if (mMonthListener != null)
			mMonthListener.onMonthChanged(this);
	}

	public void invokeSelectedDayChangedListener()
	{
		if (mDayListener != null)
			mDayListener.onSelectedDayChanged(this);
	}

	/**
	 * Goes delta months forward (or back), selecting the first day of that month: both the month
	 * and the selected day changed.
	 */
	private void changeMonth(int delta)
	{
		mSelected.set(Calendar.DAY_OF_MONTH, 1);
		mSelected.add(Calendar.MONTH, delta);
		mEventDays.clear();
		invalidate();
		invokeMonthChangedListener();
		invokeSelectedDayChangedListener();
	}

	private int firstColumn()
	{
		Calendar first = (Calendar) mSelected.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, HEADER + 6 * 56);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cellW = getWidth() / 7f;
		float cellH = (getHeight() - HEADER) / 6f;
		mPaint.setColor(Color.WHITE);
		canvas.drawText("<", cellW / 2, HEADER - 20, mPaint);
		canvas.drawText(String.format(Locale.US, "%04d-%02d", Year(), Month() + 1), getWidth() / 2f - 60, HEADER - 20, mPaint);
		canvas.drawText(">", getWidth() - cellW / 2, HEADER - 20, mPaint);
		int days = mSelected.getActualMaximum(Calendar.DAY_OF_MONTH);
		int column = firstColumn();
		for (int day = 1; day <= days; day++, column++) {
			float left = (column % 7) * cellW, top = HEADER + (column / 7) * cellH;
			if (day == Day())
				mPaint.setColor(0xFFFF9800);
			else if (mEventDays.contains(day))
				mPaint.setColor(0xFF2E7D32);
			else
				mPaint.setColor(0xFF424242);
			canvas.drawRect(left + 2, top + 2, left + cellW - 2, top + cellH - 2, mPaint);
			mPaint.setColor(Color.WHITE);
			canvas.drawText(Integer.toString(day), left + 8, top + cellH - 12, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		float cellW = getWidth() / 7f;
		if (event.getY() < HEADER) {
			if (event.getX() < cellW)
				changeMonth(-1);
			else if (event.getX() > getWidth() - cellW)
				changeMonth(1);
			return true;
		}
		int cell = (int) (event.getX() / cellW) + 7 * (int) ((event.getY() - HEADER) * 6 / (getHeight() - HEADER));
		int day = cell - firstColumn() + 1;
		if (day >= 1 && day <= mSelected.getActualMaximum(Calendar.DAY_OF_MONTH) && day != Day()) {
			mSelected.set(Calendar.DAY_OF_MONTH, day);
			invalidate();
			invokeSelectedDayChangedListener();
		}
		return true;
	}
}

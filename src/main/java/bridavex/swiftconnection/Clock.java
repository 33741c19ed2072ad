/*
 * Shows one day as 24 hour rows of 60 minute cells and lets a tap pick a minute. setTime stores
 * the pick and redraws; setRecordTime swaps in the recorded minutes that onDraw colors on each
 * pass.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Locale;

import bridavex.swiftconnection.backup.ITimeSpan;
import bridavex.swiftconnection.backup.MapDay;

/**
 * Hour and minute picker of one day: 24 rows (hours) of 60 cells (minutes), recorded minutes
 * drawn in green, the picked minute in orange with its time above. A tap picks a minute.
 */
public class Clock extends android.view.View
{
	private static final int HEADER = 48;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MapDay mRecords = new MapDay();
	private int mHour;
	private int mMin;

	public Clock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setTextSize(36);
		setNowTime();
	}

	public int getHour()
	{
		return mHour;
	}

	public int getMin()
	{
		return mMin;
	}

	public void setTime(int hour, int minute)
	{
		mHour = hour;
		mMin = minute;
		refresh();
	}

	public void setNowTime()
	{
		Calendar now = Calendar.getInstance();
		setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/**
	 * The recorded minutes of the day; they replace the ones shown before.
	 */
	public void setRecordTime(ITimeSpan[] records)
	{
		// A fresh map per call drops the previous day's minutes; nothing is invalidated here, so
		// new cells appear after refresh or the next draw.
		MapDay day = new MapDay();
		for (ITimeSpan record : records) {
			if (!day.contains(record.getHours()))
				day.add(record.getHours());
			day.get(record.getHours()).add(record.getMinutes());
		}
		mRecords = day;
	}

	public void refresh()
	{
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Fixed height 48 + 24 * 12 = 336 px gives 12 px per hour row; width follows the parent.
		setMeasuredDimension(width, HEADER + 24 * 12);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mPaint.setColor(Color.WHITE);
		canvas.drawText(String.format(Locale.US, "%02d:%02d", mHour, mMin), 8, HEADER - 10, mPaint);
		float cellW = getWidth() / 60f;
		float cellH = (getHeight() - HEADER) / 24f;
		for (int h = 0; h < 24; h++) {
			for (int m = 0; m < 60; m++) {
				// The picked minute is checked first, so a picked recorded minute shows orange.
				if (h == mHour && m == mMin)
					mPaint.setColor(0xFFFF9800);
				else if (mRecords.contains(h) && mRecords.get(h).contains(m))
					mPaint.setColor(0xFF2E7D32);
				else
					mPaint.setColor(0xFF424242);
				float left = m * cellW, top = HEADER + h * cellH;
				canvas.drawRect(left, top, left + cellW - 1, top + cellH - 1, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP && event.getY() >= HEADER) {
			// With height 336 and width 600, a tap at y 108, x 305 gives hour 60 * 24 / 288 = 5
			// and minute 30; the min calls keep edge taps at most 23:59.
			int hour = (int) ((event.getY() - HEADER) * 24 / (getHeight() - HEADER));
			int minute = (int) (event.getX() * 60 / getWidth());
			setTime(Math.min(23, hour), Math.min(59, minute));
		}
		return true;
	}
}

/*
 * Turns pinch gestures into a smaller or larger zoom rectangle in the shared ZoomState, anchored
 * at the pinch focus, and tracks whether a pinch is in progress. The ZoomState must come from the
 * two-argument constructor or setZoomState before the first onScale. canChChannel serves GLPanel
 * as a time gate: it reports whether more than 800 ms passed since the previous check or scale
 * end, then restarts the clock.
 */
package bridavex.swiftconnection;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.ScaleGestureDetector;

import java.sql.Timestamp;

import bridavex.swiftconnection.Type.Size;

public class GLScaleGestureListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener{
	public final static String TAG = "__GLScaleGestureListener__";
	DisplayActivity mContext;
	private boolean mZooming;
	private PointF mCenter = new PointF();
	/**
	 * Time of the last scale end or canChChannel call; starting at 0 makes the first check pass.
	 */
	Timestamp m_CurrentTimestamp = new Timestamp(0l);
	private ZoomState mState;

    public GLScaleGestureListener(DisplayActivity context){
    	mContext = context;
    	mZooming = false;
    }
	
	public GLScaleGestureListener(DisplayActivity context, ZoomState state){
		mContext = context;
		mState = state; 
		mZooming = false;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector){
		float spanDelta = detector.getCurrentSpan() - detector.getPreviousSpan();
	    if (spanDelta == 0)
	    	return true;

		float factor;
		float scaleFactor = detector.getScaleFactor();
		
		RectF zoomView = mState.getZoomView();
		Size zoomDemision = mState.getZoomDemision();  
		
		// The step is |1 - sqrt(scaleFactor)|; e.g. a scale factor of 1.21 gives 0.1, so a
		// spreading pinch makes the rectangle 0.9 times as wide and a closing one 1.1 times.
		float fOld = Math.abs(1 - (float)Math.sqrt(scaleFactor));
		if (spanDelta > 0) //往内缩
		{
			factor = 1 - fOld;
		}
		else //往外拉
		{
			factor = 1 + fOld;
		}
		
		float zoomWidth = zoomView.width() * factor;
		// Height follows the zoom dimension's aspect ratio; both sides are then capped at the full
		// dimension.
		float zoomHeight = zoomDemision.height * zoomWidth / zoomDemision.width;
				
		if (zoomWidth > zoomDemision.width){
			zoomWidth = zoomDemision.width;
		}
		if (zoomHeight > zoomDemision.height){
			zoomHeight = zoomDemision.height;
		}
		
		// The focus is mapped into zoom-view coordinates once per pinch and kept as the anchor
		// until onScaleEnd clears mZooming.
		if (!mZooming) {
			Log.d(TAG, "scale start2");
			mCenter.x = zoomView.left + detector.getFocusX() * zoomView.width() / zoomDemision.width;
			mCenter.y = zoomView.top  + detector.getFocusY() * zoomView.height() / zoomDemision.height;
			mZooming = true;
		}
		
		float lambda1 = mCenter.x * zoomWidth / zoomDemision.width;
		float lambda2 = mCenter.y * zoomHeight / zoomDemision.height;
		int left = (int)(mCenter.x - lambda1);
		int top = (int)(mCenter.y - lambda2);
		
		float focusLambda1 = detector.getFocusX() * zoomWidth / zoomDemision.width;
		float focusLambda2 = detector.getFocusY() * zoomHeight / zoomDemision.height;
		left -= (int)(focusLambda1 - lambda1);
		top -= (int)(focusLambda2 - lambda2);
		
		mState.setZoomView(left, top, zoomWidth, zoomHeight);		
		
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector){
		Log.d(TAG, "scale start1");
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector){
		Log.d(TAG, "scale end");
		mZooming = false;
		m_CurrentTimestamp = new Timestamp(System.currentTimeMillis());
	}
	public void setZoomState(ZoomState state){
		mState = state;
	}
	public boolean getZooming(){
		return mZooming;
	}
	public boolean canChChannel(){
		// at least 800 ms since the last scale end or channel change
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
	    boolean canChCh = currentTimestamp.getTime() - m_CurrentTimestamp.getTime() > 800;
		m_CurrentTimestamp = currentTimestamp;
		return canChCh;
	}
}

/*
 * Interprets taps, flings and drags on the video panel by a mode chosen from the activity type.
 * PTZ activities send camera move and stop messages; in plain mode flings step between visuals and
 * double taps enter a channel or return to the previous layout; in both, single taps toggle bars
 * in landscape. Drags outside PTZ pan the shared ZoomState while the panel is zoomable. GLPanel
 * writes the current and previous divide and visual id kept here whenever the layout changes.
 */
package bridavex.swiftconnection;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GLTouchGestureListener extends GestureDetector.SimpleOnGestureListener implements android.view.View.OnTouchListener
{
	public final static String TAG = "__GLGestureListener__";

	enum ControlMode
	{
		NONE,
		ZOOM,
		PTZ
	};

	protected DisplayActivity mContext;
	protected ControlMode mMode;
	protected GLPanel mGLView;
	protected boolean mPTZMoving = false;
	private ZoomState mState;
	/**
	 * Defaults describe a 2x2 layout until initializeVisual overwrites them.
	 */
	public int m_nPrevDivide = 4, m_nNowDivide = 4;
	public int m_nPrevVisualID = 0, m_nNowVisualID = 0;
	
	public boolean mSrolling = false;
	/**
	 * Panel width used for the fling distance threshold; GLPanel updates it through SetWidth.
	 */
	private int m_nWidth = 450;
	/**
	 * The activity's subclass decides the mode; PTZActivity is checked before ZoomActivity.
	 */
	public GLTouchGestureListener(DisplayActivity context, GLPanel view)
	{
		mMode = ControlMode.NONE;
		if (context instanceof PTZActivity)
		{
			mMode = ControlMode.PTZ;
		}else if (context instanceof ZoomActivity)
		{
			mMode = ControlMode.ZOOM;
		}
		mContext = context;
		mGLView = view; 
	}

	public GLTouchGestureListener(DisplayActivity context, ZoomState state)
	{
		mMode = ControlMode.NONE;
		if (context instanceof PTZActivity)
		{
			mMode = ControlMode.PTZ;
		}else if (context instanceof ZoomActivity)
		{
			mMode = ControlMode.ZOOM;
		}
		mContext = context;
		mState = state; 
	}
	
	@Override        
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// In plain mode a horizontal swipe longer than a quarter of the width and faster than 1000
		// px/s moves one visual: left-to-right to the previous id, right-to-left to the next. E.g.
		// a width of 1080 needs more than 270 px.
		if (mMode == ControlMode.NONE)
  	  	{
  		  if (Math.abs(e1.getX() - e2.getX()) > m_nWidth / 4)
  		  {
  			  if (e1.getX() < e2.getX()){
  				  if(velocityX > 1000){
  					  mContext.gotoNextVisual(m_nNowDivide, --m_nNowVisualID);
  					  
  					  // When the previous layout had more views, its visual id is recomputed from
  					  // the new id; e.g. previous divide 4 and new id 5 give 5 / 4 = 1.
  					  if (m_nPrevDivide > m_nNowDivide)
  					  {
  						  m_nPrevVisualID = m_nNowVisualID / m_nPrevDivide;
  					  }
  				  }
  				  
  			  }else if (velocityX < -1000)
  			  {
  				  mContext.gotoNextVisual(m_nNowDivide, ++m_nNowVisualID);
  				if (m_nPrevDivide > m_nNowDivide){	
  					m_nPrevVisualID = m_nNowVisualID / m_nPrevDivide;
  				  }
  			  }
  		  }
  	  	}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (mMode == ControlMode.PTZ)
		{
			// Marks the drag so onTouch sends the stop message when the finger lifts.
			mPTZMoving = true;
			
			Event event = mContext.getEvent();
			if (event == null)
				return true;
			
			// normalized scroll direction
			float h = (float)Math.sqrt(distanceX * distanceX + distanceY * distanceY);
			
			Message msg = Message.obtain();
			// PEERPTZ_MOVE carries the unit direction of the drag, negated from the scroll
			// distances.
			msg.what = Event.PEERPTZ_MOVE;
			msg.obj = new PointF(-distanceX/h, -distanceY/h);
			event.sendMessage(msg);
			
			return true;
		}else{
			try{
				if (mGLView.isZoomable()){
					if (null == mState) return true;
					// Converts the scroll from screen pixels to zoom-view units by the
					// view-to-dimension ratio; e.g. 100 px over a 1080 px wide dimension with a
					// 540 px wide view pans 50 units.
					float lambdaX = distanceX / mState.getZoomDemision().width;
					float lambdaY = distanceY / mState.getZoomDemision().height;
					
					lambdaX *= mState.getZoomView().width();
					lambdaY *= mState.getZoomView().height();
					mState.setZoomViewPanTile(lambdaX, lambdaY);
				}
			}catch(NullPointerException e)
			{
				Log.e(TAG, "[onScroll] " + e.getMessage());
			}
		}

		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e){
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e){
		// Zoom mode ignores double taps and PTZ mode hands them to the activity; in plain mode a
		// tap on a channel shows it alone, and one outside every view returns to the previous
		// layout if it differs.
		if (mMode == ControlMode.ZOOM)
			return true;
		else if (mMode == ControlMode.PTZ)
		{
			mContext.goPTZForUTC();
			return true;
		}
		
		if (mContext != null)
		{
			int nChannel = mContext.getOnTouchChannel((int)e.getX(), (int)e.getY());
			if (nChannel < 0)
			{
				if (m_nPrevDivide != m_nNowDivide)
				{
					mContext.gotoNextVisual(m_nPrevDivide, m_nPrevVisualID);
				}
				return true;
			}
			  
			mContext.gotoNextVisual(1, nChannel);
		}
		return true;
	}

	@Override 
	public boolean onSingleTapConfirmed(MotionEvent event){
		if (mMode == ControlMode.ZOOM)
			return true;
		
		// Only landscape toggles the action bar and bottom panel, each flipping between visible
		// and invisible.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			android.view.View actionBar = mContext.findViewById(R.id.actionbar);
			android.view.View bottomPanel = mContext.findViewById(R.id.panel);
			if (actionBar != null)
			{
				actionBar.setVisibility((actionBar.getVisibility() == android.view.View.VISIBLE) ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
			}
			
			if (bottomPanel != null)
			{
				bottomPanel.setVisibility((bottomPanel.getVisibility() == android.view.View.VISIBLE) ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
			}
		}
		return true;
	}
	
	@Override
	public boolean onTouch(android.view.View v, MotionEvent event) {
		// Returning false lets the view's onTouchEvent feed the detectors. The lift (or cancel) that
		// ends a PTZ drag returns true instead, so the detectors never see that event.
		if(mMode == ControlMode.PTZ && mPTZMoving)
		{
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				mPTZMoving = false;

				Event ptzEvent = mContext.getEvent();
				if (ptzEvent != null)
					ptzEvent.sendEmptyMessage(Event.PEERPTZ_STOP);
				return true;
			}
		}
		else if(mMode == ControlMode.ZOOM)
		{
			event.getAction();
		}
		return false;
	}
	
	
	public void setZoomState(ZoomState state){
		mState = state;
	}
	
	public ZoomState getZoomState(){
		return mState;
	}

	public void SetWidth(int nWidth) {
		m_nWidth = nWidth;
	}
}

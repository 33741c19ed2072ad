/*
 * Hosts the video grid on a SurfaceView. Surface callbacks go to NativeGLRender, and
 * surfaceChanged builds the ZoomState, the scale detector and a Visuals layout sized to the peer's
 * channel count. Layout switches go through the nextVisual overloads: under mLock they pick the
 * next 1x1, 2x2, 3x3 or 4x4 visual, allow pinch zoom only for the single view and record the
 * layout in the touch listener. doRender redraws grid lines only when the divide changed or a
 * redraw is pending, then requests a frame, and as a ZoomState observer the panel also requests
 * one on each zoom change.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Type.Size;

public class GLPanel extends SurfaceView
		implements SurfaceHolder.Callback,
				   Observer
{
	public final static String TAG = "__GLPanel__";

	protected DisplayActivity 				mContext;
	
	protected SimpleVisualDrawing 			mDrawing = new SimpleVisualDrawing();
	

	protected NativeGLRender 				mRender;


	protected GestureDetector 				mTouchDetector; 
	
	protected GLTouchGestureListener		mTouchGestureListener;
	/**
	 * True only after a switch to the single-view layout; while it is true, touch events also
	 * reach the scale detector.
	 */
	protected boolean 						mZoom = false;
	protected ScaleGestureDetector 			mZoomScaleDetector;
	protected GLScaleGestureListener 		mZoomScaleGestureListener;
	protected Visuals 						mVisuals;
	/**
	 * Both nextVisual overloads hold this across the visual change, zoom reset and touch
	 * bookkeeping, so those steps run as one unit.
	 */
	final ReentrantLock 					mLock = new ReentrantLock();

	public boolean 							mIsFirstRender = false;
	/**
	 * Stays true while grid lines still have to be drawn; doRender retries until drawLine reports
	 * success.
	 */
	private boolean 						mNeedDrawLine = true;

	private ZoomState 						mZoomState;	
	/**
	 * Divide the grid lines were last drawn for; reset to 0 when a surface is created.
	 */
	private int m_nDivide = 0;
	/**
	 * Forces one line redraw after the surface is created or an accepted resize; cleared by
	 * doRender and OnAppPaused.
	 */
	private boolean m_bMustDrawLine = false;
	public final static int 				RENDER = 0x60;
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * The context must be a DisplayActivity or the cast throws ClassCastException. The touch
	 * listener serves both as gesture listener and as raw OnTouchListener; its onTouch returns
	 * false for most events, which lets onTouchEvent feed the detectors.
	 */
	public GLPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = (DisplayActivity)context;
		mRender = new NativeGLRender(this, context);

		mTouchGestureListener = new GLTouchGestureListener(mContext, this);
		mTouchDetector = new GestureDetector(mContext, mTouchGestureListener);
		getHolder().addCallback(this);
		setOnTouchListener(mTouchGestureListener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mZoom){
			mZoomScaleDetector.onTouchEvent(event);
		}
		return mTouchDetector != null && mTouchDetector.onTouchEvent(event);
	}
	/**
	 * Resets the line bookkeeping so the first doRender on a new surface redraws the grid.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		m_bMustDrawLine = true;
		m_nDivide = 0;
		System.gc();
		mRender.onSurfaceCreated(holder);
	}

	/**
	 * The size is forwarded only when the view's shape matches the configured orientation; a
	 * callback where they disagree, e.g. a 1080x1920 view while the configuration says landscape,
	 * is logged and ignored, so nothing below runs for it.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && getWidth() > getHeight()) {
			mRender.onSurfaceChanged(holder, w, h);
			
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT && getWidth() < getHeight()) {
			mRender.onSurfaceChanged(holder, w, h);
		} else {
			Log.w(TAG, "[surfaceChanged] call twice, return");

			return;
		}
		m_bMustDrawLine = true;
		// Built once, on the first accepted size change; later changes keep the existing zoom
		// state.
		if (mZoomState == null) {
			// in portrait the zoom area keeps a 4:3 ratio
			Rect zoomView = new Rect(getLeft(), getTop(), getWidth(), getHeight());
			if (zoomView.width() < zoomView.height()){
				// With left and top at 0, a 1080x1920 view gives a 1080x810 zoom area.
				zoomView.bottom = zoomView.width() * 3 / 4;
			}
			
			Size zoomDemision = new Size(getWidth(), zoomView.height());
			setZoomState(new ZoomState(zoomView, zoomDemision));	
			if (mTouchGestureListener != null) {
				mTouchGestureListener.SetWidth(getWidth());
			}
		}
		
		// Created once and given the same ZoomState as the touch listener, so pinches and pans
		// edit one shared rectangle.
		if (mZoomScaleDetector == null) {
			mZoomScaleGestureListener = new GLScaleGestureListener(mContext, mZoomState);
			mZoomScaleDetector = new ScaleGestureDetector(mContext, mZoomScaleGestureListener);
		}
		mTouchGestureListener.setZoomState(mZoomState);
		
		Peer peer = ((BridaVexApplication) mContext.getApplication()).getPeer();
		// Without a peer, or while the activity is still preparing, no layout is built and reset
		// clears the first-render flag.
		if (peer == null || mContext.Preparing()) {
			Log.w(TAG, "[surfaceChanged] , peer is not ready yet");
			reset();
			return;
		}

		PeerChannel[] channels = peer.getChannels();
		if (channels == null || channels.length == 0) {
			return;
		}

		Preference pref = mContext.getPreference();
		
		// A new Visuals replaces the previous layout on every accepted size change.
		initializeVisual(channels.length, pref.getDivide(), pref.getVideoChbits());
		// In zoomable mode with a multi-view preference, the panel asks to go back to the single
		// view with visual id 0.
		if (mZoom && pref.getDivide() > 1) {
			nextVisual(1, 0);
		}

		if (mContext.getMeidaDispatcher() == null) {
			Log.e(TAG, "[surfaceChanged]  MediaDispatcher is not ready....");
		} else {
			mContext.getMeidaDispatcher().setGLView(this);
		}
	}
	/**
	 * Restores the zoom view to the full panel, clipped to 4:3 in portrait as in surfaceChanged,
	 * while keeping the existing zoom dimension.
	 */
	public void DoResetZoomView()
	{
		if (mZoomState == null)
		{
			Log.w(TAG, "[DoResetZoomView] zoomState is NULL");
			return;
		}
		Rect zoomView = new Rect(getLeft(), getTop(), getWidth(), getHeight());
		if (zoomView.width() < zoomView.height()){
			zoomView.bottom = zoomView.width() * 3 / 4;
		}
		mZoomState.setZoomView(getLeft(), getTop(), zoomView.width(), zoomView.height());
	}
	
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mRender.onSurfaceDestroyed(holder);
		if (mContext.getEvent() == null)
			Log.i(TAG, "context get events is null");
	}

	public synchronized void reset()
	{
		mIsFirstRender = false;
	}

	public NativeGLRender getRender()
	{
		return mRender;
	}

	/**
	 * Lines are redrawn when the preferred divide differs from the last drawn one, a redraw is
	 * forced, or an earlier attempt failed. m_nDivide and m_bMustDrawLine update only if drawLine
	 * does not throw; a frame is requested either way.
	 */
	public void doRender()
	{
		boolean bNeedDrawLine = mNeedDrawLine;
		int nNowDivide = mContext.getPreference().getDivide();
		if ((mContext.getPreference() != null && (nNowDivide != m_nDivide)) || m_bMustDrawLine || mNeedDrawLine)
		{
			try {
			mNeedDrawLine = !drawLine();
			m_nDivide = nNowDivide;
			m_bMustDrawLine = false;
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mRender.requestRender();
	}

	/**
	 * Refused while a pinch is active or while canChChannel reports the time gate closed.
	 */
	public void nextVisual(int divide)
	{
		if (mVisuals == null) {
			Log.i(TAG, "[nextVisual]  visuals is null.... -_-");
			return;
		}
		
		if (mZoomScaleGestureListener == null){
			Log.i(TAG, "[nextVisual]  mZoomScaleGestureListener is null.... -_-");
			return;
		}
		if (!mZoomScaleGestureListener.getZooming() && mZoomScaleGestureListener.canChChannel()){
			if (mTouchGestureListener != null) {
				mTouchGestureListener.SetWidth(getWidth());
			}
			mLock.lock();
			DecideDrawLine(divide);
			
			switch(divide) {
				case 1:
					mVisuals.next1x1Visual();
					break;
				case 4:
					mVisuals.next2x2Visual();
					break;
				case 9:
					mVisuals.next3x3Visual();
					break;
				case 16:
					mVisuals.next4x4Visual();
					break;
				// Any other divide leaves the visual as it is, but the steps after the switch
				// still turn zoom off and record the divide in the touch listener.
				default:
					Log.i(TAG, "Upsupported divide: " + divide);
					break;
			}
			// Any switch resets the zoom view to full size; only the single-view layout accepts
			// pinches.
			setZoomable(divide == 1);
			DoResetZoomView();
			SetTouchHandlerDivide(divide);
			mLock.unlock();
		} else {
			Log.w(TAG, "[nextVisual]  is zooming, can NOT go next visual");
		}
	}

	/**
	 * Same switch as nextVisual(int), but to a given visual id. Returns false when the layout or
	 * listeners are not built yet or the switch is refused; otherwise true, including for an
	 * unsupported divide.
	 */
	public boolean nextVisual(int divide, int visualID)
	{
		if (mVisuals == null){
			Log.e(TAG, "surface is not ready, visual is NULL");
			return false;
		}
		
		if (mZoomScaleGestureListener == null){
			Log.e(TAG, "surface is not ready, zoom gesture listener is NULL");
			return false;
		}
		
		if (mTouchGestureListener == null){
			Log.e(TAG, "surface is not ready, touch gesture listener is NULL");
			return false;
		}
		
		if (!mZoomScaleGestureListener.getZooming() && mZoomScaleGestureListener.canChChannel()){
			if (mTouchGestureListener != null) {
				mTouchGestureListener.SetWidth(getWidth());
			}
			
			mLock.lock();
			DecideDrawLine(divide);
			switch(divide) {
				case 1:
					mVisuals.next1x1Visual(visualID);
					break;
				case 4:	
					mVisuals.next2x2Visual(visualID);
					break;
				case 9:	
					mVisuals.next3x3Visual(visualID);
					break;
				case 16:	
					mVisuals.next4x4Visual(visualID);
					break;
				default:
					Log.i(TAG, "Upsupported divide: " + divide);
					break;
			}
			setZoomable(divide == 1);
			DoResetZoomView();
			SetTouchHandlerDivide(divide);
			mLock.unlock();
			
			return true;
		} else {
			Log.d(TAG, "cannot change channel");
			return false;
		}
	}
	/**
	 * A redraw is needed only when the target divide differs from the preferred one; e.g. going to
	 * 4 while the preference holds 1 sets the flag.
	 */
	protected void DecideDrawLine(int nNextDivide)
	{
		if (nNextDivide != mContext.getPreference().getDivide())
		{
			mNeedDrawLine = true;
		}else
		{
			mNeedDrawLine = false;
		}
	}

	/**
	 * Previous and current divide in the touch listener both start at this layout, so a double tap
	 * outside every view does nothing until the layout changes.
	 */
	public synchronized void initializeVisual(int channelsSize, int divide, int videoChBits)
	{		
		Log.i(TAG, "[initializeVisual]  w=" + getWidth() + ", h= " + getHeight());
		mTouchGestureListener.m_nPrevDivide = mTouchGestureListener.m_nNowDivide = divide;
		mVisuals = new Visuals(mContext, this, channelsSize, getResources().getConfiguration().orientation, divide, videoChBits);
		mNeedDrawLine = true;
	}

	public Visuals getVisuals()
	{
		return mVisuals;
	}

	/**
	 * Returns the channel of the first view of the given layout whose interior strictly contains
	 * the touch point after shifting by the viewport origin; a touch on an edge, outside all views
	 * or during an exception gives -1. E.g. viewport at (0,100) and touch (50,160) gives point
	 * (50,60), which hits a 100x100 view at (0,0).
	 */
	public int getTouchChannel(int divide, int visualID, int touchX, int touchY)
	{
		int nDrawX = 0, nDrawY = 0;
		try {
			if (mVisuals == null || mRender == null)
			return -1;
			View[] views = mVisuals.getView(divide, visualID);
			for (int i = 0; i < views.length; i++)
			{
				// touch position relative to the render viewport
				nDrawX = touchX - mRender.getViewPortX();
				nDrawY = touchY - mRender.getViewPortY();
				int x_Lower = views[i].X();
				int x_Upper = x_Lower + views[i].Width();
				int y_Lower = views[i].Y();
				int y_Upper = y_Lower + views[i].Height();
				if (nDrawX > x_Lower && nDrawX < x_Upper &&
					nDrawY > y_Lower && nDrawY < y_Upper)
					return views[i].Channel();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	public void clean()
	{
		mRender.flush();
	}

	/**
	 * Returns whether SimpleVisualDrawing reported the lines drawn; false keeps mNeedDrawLine set
	 * for the next doRender.
	 */
	public boolean drawLine()
	{
		boolean bIsDraw = false;
		if (mDrawing != null)
		bIsDraw = mDrawing.draw(mRender, mVisuals.getVisual());
		return bIsDraw;
	}

	public void setZoomable(boolean isZoomable)	
	{
		mZoom = isZoomable;
	}
	
	public boolean isZoomable(){
		return mZoom;
	}
	
	/**
	 * Moves the observer registration from the old state to the new one, so only the current state
	 * triggers renders; a null state throws at addObserver.
	 */
	public void setZoomState(ZoomState state) {
		if (mZoomState != null)
			mZoomState.deleteObserver(this);
		mZoomState = state;
		mZoomState.addObserver(this);
	}
	
	public ZoomState getZoomState(){
		return mZoomState;
	}

	/**
	 * Called on ZoomState notifications; every zoom view change just schedules a new frame.
	 */
	public void update(Observable observable, Object data) {
		mRender.requestRender();
	}

	/**
	 * Valid only once surfaceChanged has created the zoom state.
	 */
	public Size zoomDimension() {
		return mZoomState.getZoomDemision();
	}
	
	public RectF zoomView() {
		return mZoomState.getZoomView();
	}
	
	public void DoSnapshot(ICatchScreenshotConfig ScreenshotConfig)
	{
		mRender.DoSnapShot(ScreenshotConfig);
	}

	public void SetTouchHandlerDivide(int divide)
	{
		// remember the previous layout so a double tap can go back to it
		if (mTouchGestureListener.m_nNowDivide != divide)
		{
			mTouchGestureListener.m_nPrevDivide = mTouchGestureListener.m_nNowDivide;
			mTouchGestureListener.m_nPrevVisualID = mTouchGestureListener.m_nNowVisualID;
		}
		mTouchGestureListener.m_nNowDivide = divide;
		// The current visual id is read from the preference, not taken from the id passed to
		// nextVisual.
		mTouchGestureListener.m_nNowVisualID = mContext.getPreference().getVisualID();
	}
	/**
	 * Clears both redraw flags; after this doRender redraws lines only if the preferred divide
	 * changes.
	 */
	void OnAppPaused()
	{
		m_bMustDrawLine = false;
		mNeedDrawLine = false;
	}
}

package bridavex.swiftconnection;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Observable;

import bridavex.swiftconnection.Type.Size;

/**
 * The part of the picture shown while zoomed: a rectangle inside the zoom dimension. Observers
 * (the panel) are told of every change.
 */
public class ZoomState extends Observable {
	private final RectF mZoomView;
	private final Size mZoomDemision;

	public ZoomState(Rect zoomView, Size zoomDemision) {
		mZoomView = new RectF(zoomView);
		mZoomDemision = zoomDemision;
	}

	public RectF getZoomView() {
		return mZoomView;
	}

	public Size getZoomDemision() {
		return mZoomDemision;
	}

	/**
	 * Sets the rectangle, at most the dimension in size and moved back inside it.
	 */
	public void setZoomView(float left, float top, float width, float height) {
		width = Math.min(width, mZoomDemision.width);
		height = Math.min(height, mZoomDemision.height);
		left = Math.max(0, Math.min(left, mZoomDemision.width - width));
		top = Math.max(0, Math.min(top, mZoomDemision.height - height));
		mZoomView.set(left, top, left + width, top + height);
		setChanged();
		notifyObservers();
	}

	/**
	 * Moves the rectangle by dx, dy, kept inside the dimension.
	 */
	public void setZoomViewPanTile(float dx, float dy) {
		setZoomView(mZoomView.left + dx, mZoomView.top + dy, mZoomView.width(), mZoomView.height());
	}
}

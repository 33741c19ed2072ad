package bridavex.swiftconnection.widget.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup shown below an anchor view. Its content is the layout whose id the constructor gets, kept
 * in mRootView for the subclasses to look their entries up.
 */
public class QuickAction extends PopupWindow {
	/**
	 * Entries a channel popup holds at most.
	 */
	public static final int MAX_CHANNEL_COUNT = 16;

	protected Context mContext;
	protected View mRootView;

	/**
	 * Tag of a popup entry: the index it stands for.
	 */
	public static class ActionItemExtraHolder {
		private final int mIndex;

		public ActionItemExtraHolder(int index) {
			mIndex = index;
		}

		public int getIndex() {
			return mIndex;
		}
	}

	public QuickAction(Context context, int layoutId) {
		super(context);
		mContext = context;
		mRootView = LayoutInflater.from(context).inflate(layoutId, null);
		setContentView(mRootView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFF303030));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Called before the popup shows; subclasses refresh their entries here.
	 */
	protected void onShow() {
	}

	public void show(View anchor) {
		onShow();
		showAsDropDown(anchor);
	}
}

/*
 * Keeps per-channel video-loss and motion flags and shows them as text rows, one added to
 * status_list per channel. Both update methods take lists of channels turning on and off, and each
 * change rewrites only that channel's row.
 */
package bridavex.swiftconnection;

import android.widget.LinearLayout;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Status popup: one row per channel telling whether its video is lost and whether it sees motion.
 */
public class PopupWindowStatus extends QuickAction {
	public final static String TAG = "__PopupWindowStatus__";

	private final TextView[] mRows;
	private final boolean[] mVideoLoss;
	private final boolean[] mMotion;

	public PopupWindowStatus(DisplayActivity context, int id, int channels) {
		super(context, id);
		LinearLayout list = (LinearLayout) mRootView.findViewById(R.id.status_list);
		mRows = new TextView[channels];
		mVideoLoss = new boolean[channels];
		mMotion = new boolean[channels];
		for (int i = 0; i < channels; i++) {
			mRows[i] = new TextView(context);
			list.addView(mRows[i]);
			updateRow(i);
		}
	}

	public void updateChannelVideoLossStatus(int[] active, int[] deactive) {
		update(mVideoLoss, active, deactive);
	}

	public void updateChannelMotionStatus(int[] active, int[] deactive) {
		update(mMotion, active, deactive);
	}

	/**
	 * Clears come before sets, so a channel listed in both arrays ends up on; a null array is
	 * skipped.
	 */
	private void update(boolean[] state, int[] active, int[] deactive) {
		if (deactive != null)
			for (int ch : deactive)
				set(state, ch, false);
		if (active != null)
			for (int ch : active)
				set(state, ch, true);
	}

	private void set(boolean[] state, int ch, boolean on) {
		// Channels outside 0 to channels - 1 are ignored.
		if (ch < 0 || ch >= state.length)
			return;
		state[ch] = on;
		updateRow(ch);
	}

	private void updateRow(int ch) {
		// The label comes from a string resource named ch plus the index, so each channel index
		// needs a chN string.
		StringBuilder text = new StringBuilder(mContext.getString(mContext.getResources()
				.getIdentifier("ch" + ch, "string", mContext.getPackageName())));
		if (mVideoLoss[ch])
			text.append("  ").append(mContext.getString(R.string.videoLoss));
		if (mMotion[ch])
			text.append("  ").append(mContext.getString(R.string.videoMotion));
		mRows[ch].setText(text);
	}
}

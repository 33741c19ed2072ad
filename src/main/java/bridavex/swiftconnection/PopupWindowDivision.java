package bridavex.swiftconnection;

import android.view.View;
import android.view.View.OnClickListener;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Playback layout popup: 1, 4, 9 or 16 panes. Layouts with more panes than the device needs are
 * disabled as in the live view.
 */
public class PopupWindowDivision extends QuickAction {
	public final static String TAG = "__PopupWindowDivision__";

	private static final int[] DIVIDES = {1, 4, 9, 16};
	private static final int[] BUTTONS = {R.id.button_division_1x1, R.id.button_division_2x2,
			R.id.button_division_3x3, R.id.button_division_4x4};

	public PopupWindowDivision(final DisplayActivity context, int id) {
		super(context, id);
		BridaVexApplication app = (BridaVexApplication) context.getApplication();
		int channels = (app.getPeer() != null && app.getPeer().getChannels() != null) ? app.getPeer().getChannels().length : 1;
		for (int i = 0; i < DIVIDES.length; i++) {
			final int divide = DIVIDES[i];
			View button = mRootView.findViewById(BUTTONS[i]);
			// as InitializePanel: 2x2 from 2 channels, 3x3 from 5, 4x4 from 10
			button.setEnabled(divide == 1 || (divide == 4 && channels >= 2) || (divide == 9 && channels >= 5) || channels >= 10);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					context.gotoNextVisual(divide);
				}
			});
		}
	}
}

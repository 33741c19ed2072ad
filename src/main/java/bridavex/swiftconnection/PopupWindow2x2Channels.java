/*
 * Builds a popup of page items whose count is MAX_CHANNEL_COUNT / 4 rounded up; for example, 16
 * channels give 4 items. It shows the first count items and hides the rest. Clicking item i calls
 * gotoNextVisual(4, i) on the owning activity and closes the popup. Item IDs must be consecutive
 * from channel_popup_item2x2.
 */
package bridavex.swiftconnection;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindow2x2Channels extends QuickAction
{
	public static final String TAG = "__PopupWindowQuadChannels__";
	protected int mCount = 0;

	public PopupWindow2x2Channels(DisplayActivity context, int orientation, int count)
	{
		super(context, orientation);
		mCount = count;

		int length = (int)Math.ceil(MAX_CHANNEL_COUNT / 4.0);

		for(int i = 0; i < length ; i++)
		{
			TextView childTextView = (TextView)mRootView.findViewById(R.id.channel_popup_item2x2 + i);
			boolean isChildTextViewVisible = i < mCount;
			childTextView.setVisibility( isChildTextViewVisible ?
					View.VISIBLE :
						View.GONE );

			if( !isChildTextViewVisible )
			{
				continue;
			}

			childTextView.setTag(new ActionItemExtraHolder(i));

			childTextView.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					int index = ((ActionItemExtraHolder)v.getTag()).getIndex();
					context.gotoNextVisual(4, index);
					dismiss();
				}
			});
		}
	}
}

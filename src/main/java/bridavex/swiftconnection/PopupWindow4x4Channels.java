/*
 * Builds a popup of page items whose count is MAX_CHANNEL_COUNT / 16 rounded up; for example, 17
 * channels give 2 items. It shows the first count items and hides the rest. Clicking item i calls
 * gotoNextVisual(16, i) on the owning activity and closes the popup. Item IDs must be consecutive
 * from channel_popup_item4x4.
 */
package bridavex.swiftconnection;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindow4x4Channels extends QuickAction 
{
	public static final String TAG = "__PopupWindow16Channels__";
	protected int mCount = 0;
	public PopupWindow4x4Channels(DisplayActivity context, int orientation, int count) 
	{
		super(context, orientation);
		mCount = count;
		int length = (int)Math.ceil(MAX_CHANNEL_COUNT / 16.0);

		for(int i = 0; i < length ; i++)
		{
			TextView childTextView = (TextView)mRootView.findViewById(R.id.channel_popup_item4x4 + i);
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
					context.gotoNextVisual(16, index);
					dismiss();
				}
			});
		}
	}	
}

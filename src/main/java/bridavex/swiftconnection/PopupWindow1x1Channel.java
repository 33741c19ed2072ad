/*
 * Builds a popup with one item per channel, up to MAX_CHANNEL_COUNT, showing the first count items
 * and hiding the rest. Clicking item i calls gotoNextVisual(1, i) on the owning activity and
 * closes the popup. setupViews runs once and adds a PTZ icon to each item whose channel has PTZ
 * enabled.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindow1x1Channel extends QuickAction
{
	public static final String TAG = "__PopupWindow1x1Channel__";

	public static final String CHANNEL="channel";
	private Activity mContext;
	protected int mCount = 0;
	protected int mIndex = 0;
	private boolean hasSetupViews = false;

	/**
	 * Item views are found at consecutive IDs from channel_popup_item1x1, so those resource IDs
	 * must be contiguous. If the channel array is shorter than the visible count, the constructor
	 * returns, and later items keep their layout visibility and get no listener.
	 */
	public PopupWindow1x1Channel(DisplayActivity context, int orientation, int count) 
	{
		super(context, orientation);
		mContext = context;
		mCount = count;
		BridaVexApplication app = (BridaVexApplication)context.getApplication();

		if((app != null) && (app.getPeer() != null))
		{
			PeerChannel channels[] = app.getPeer().getChannels();
			for(int i = 0 ; i < MAX_CHANNEL_COUNT; i++)
			{
				TextView childTextView = (TextView)mRootView.findViewById(R.id.channel_popup_item1x1 + i);
				boolean isChildTextViewVisible = i < mCount;
				childTextView.setVisibility(isChildTextViewVisible ?
						View.VISIBLE :
							View.GONE);

				if(!isChildTextViewVisible)
					continue;

				if(channels.length <= i)
					return;

				childTextView.setTag(new ActionItemExtraHolder(i));
				// Labels are 1-based: index 0 shows "CH1".
				childTextView.setText("CH" + (i + 1));
				childTextView.setOnClickListener( new OnClickListener()
				{
					public void onClick(View v)
					{
						int index = ((ActionItemExtraHolder)v.getTag()).getIndex();
						context.gotoNextVisual(1, index);
						dismiss();
					}
				});
			}
		}
	}

	/**
	 * Runs only once and stops at the end of the channel array. It skips null channels and assumes
	 * each non-null channel has a video object and a PTZ object.
	 */
	public void setupViews()
	{
		if(hasSetupViews)
			return;
		BridaVexApplication app = (BridaVexApplication)mContext.getApplication();

		if((app != null) && (app.getPeer() != null))
		{
			PeerChannel channels[] = app.getPeer().getChannels();
			for(int i = 0 ; i < MAX_CHANNEL_COUNT; i++)
			{
				TextView childTextView = (TextView)mRootView.findViewById(R.id.channel_popup_item1x1 + i);

				if(channels.length <= i)
					break;
				if(channels[i] == null)
					continue;
				boolean bPTZEnabled = channels[i].getVideo().getPTZ().getEnabled();
				if(bPTZEnabled)
				{
					childTextView.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.selector_button_1x1_ptz), null, null);
				}
			}
		}

		hasSetupViews = true;
		return;
	}

	public void show(View anchor)
	{
		super.show(anchor);
	}

	@Override
	protected void onShow() 
	{
	}
}

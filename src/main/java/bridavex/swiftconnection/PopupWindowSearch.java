/*
 * Offers two search shortcuts from the live view. One opens TimeSearchActivity in play mode,
 * passing the activity's current channel bits, divide and visual id as extras. The other opens
 * LogSearchActivity with no extras. Neither does anything while the activity reports it is still
 * preparing.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Search popup. The constructor requires the context to be a BridaVexActivity.
 */
public class PopupWindowSearch extends QuickAction {
	public final static String TAG = "__PopoupWindowSearch__";
	
	public PopupWindowSearch(DisplayActivity context, int id) {
		super(context, id);
		
		TextView time = (TextView)mRootView.findViewById(R.id.button_search_time_search);
        TextView log = (TextView)mRootView.findViewById(R.id.button_search_log_search);
        // If the context is not a BridaVexActivity, this cast throws ClassCastException before any
        // listener is attached.
        final BridaVexActivity remoteActivity = (BridaVexActivity)context;
        
        time.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing comes first, so the popup closes even when the Preparing check below
                // cancels the launch.
                dismiss();
                
                if (remoteActivity.Preparing())
                    return;
                
                Intent intent = new Intent();
                intent.putExtra("type", TimeSearchActivity.TimeSearch_Play);
                intent.setClass(remoteActivity, TimeSearchActivity.class);
                // These values are read on each click, so the search opens on the current layout,
                // not the one shown when the popup was built.
                intent.putExtra("channel", remoteActivity.getCurrentChbits());
                intent.putExtra("divide", remoteActivity.getCurrentDivide());
                intent.putExtra("visualid", remoteActivity.getCurrentVisualID());
                mContext.startActivity(intent);
            }
        });
        
        log.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                
                if (remoteActivity.Preparing())
                    return;
                
                Intent intent = new Intent();
                intent.setClass(remoteActivity, LogSearchActivity.class);
                mContext.startActivity(intent);
            }
        });
	}

}

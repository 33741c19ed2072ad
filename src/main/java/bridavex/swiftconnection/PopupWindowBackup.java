package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Playback backup popup: opens the backup page for the default duration from the play time.
 */
public class PopupWindowBackup extends QuickAction {
	public final static String TAG = "__PopupWindowBackup__";

	public PopupWindowBackup(final DisplayActivity context, int id, final DateTime playTime) {
		super(context, id);
		mRootView.findViewById(R.id.button_backup_open).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// DateTime counts seconds, the backup page milliseconds
				long start = playTime.getTime() * 1000L;
				Intent intent = new Intent(context, BackupActivity.class);
				intent.putExtra(BackupActivity.TIMESET, new long[]{start, start + BackupActivity.DEAULT_BACKUP_DURRATION});
				context.startActivity(intent);
			}
		});
	}
}

package bridavex.swiftconnection;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.Calendar;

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
				// the backup page takes the device's wall-clock time as this phone's local time, in ms
				Calendar time = Calendar.getInstance();
				time.clear();
				time.set(playTime.getYear(), playTime.getMonth() - 1, playTime.getDay(), playTime.getHour(), playTime.getMinute(), playTime.getSecond());
				long start = time.getTimeInMillis();
				Intent intent = new Intent(context, BackupActivity.class);
				intent.putExtra(BackupActivity.TIMESET, new long[]{start, start + BackupActivity.DEAULT_BACKUP_DURRATION});
				context.startActivity(intent);
			}
		});
	}
}

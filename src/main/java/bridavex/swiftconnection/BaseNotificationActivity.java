package bridavex.swiftconnection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. A new intent that carries a notification (NId >= 0), one delivered to the
 * open screen, sets mHasNotification; the screen then asks the user through onNotificationConfirm
 * and handles the notification in its doNotification. A screen started to carry out a confirmed or
 * picked notification does not ask again.
 */
public class BaseNotificationActivity extends AppCompatActivity
{
	protected boolean mHasNotification = false;

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		mHasNotification = hasNotification(intent);
	}

	private static boolean hasNotification(Intent intent)
	{
		return intent != null && intent.getIntExtra("NId", -1) >= 0;
	}

	/**
	 * Shows the notification's alert text; yes hands the intent to doNotification.
	 */
	public void onNotificationConfirm(final Intent intent, Context context)
	{
		new AlertDialog.Builder(context)
			.setTitle(R.string.appName)
			.setMessage(intent.getStringExtra("NAlert"))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doNotification(intent);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Handles a confirmed notification; each screen overrides it.
	 */
	public void doNotification(Intent intent)
	{
	}
}

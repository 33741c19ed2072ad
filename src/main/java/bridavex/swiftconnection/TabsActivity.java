package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import bridavex.swiftconnection.notification.NotificationHistoryFragment;

/**
 * The device list page: tabs for the stored devices, the notification history and the about page.
 * A pick in either list ends this activity with the picked device (setResult). A notification
 * delivered here is asked about, and a yes hands it to BridaVexActivity, which carries it out.
 */
public class TabsActivity extends BaseNotificationActivity
{
	public static final String TAG = "__TabsActivity__";

	private static final int[] TABS = {R.id.tab_devices, R.id.tab_notifications, R.id.tab_about};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_tabs);
		for (int i = 0; i < TABS.length; i++) {
			final int tab = i;
			findViewById(TABS[i]).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					showTab(tab);
				}
			});
		}
		if (savedInstanceState == null)
			showTab(0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	@Override
	public void doNotification(Intent notification)
	{
		Intent intent = new Intent(this, BridaVexActivity.class);
		Bundle extras = notification.getExtras();
		// BridaVexActivity below comes back to the top with the notification
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		extras.putString("NSender", getComponentName().getShortClassName());
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void showTab(int tab)
	{
		Fragment page = (tab == 0) ? new LoginPage() : (tab == 1) ? new NotificationHistoryFragment() : new AboutPage();
		getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, page).commitNow();
		for (int i = 0; i < TABS.length; i++)
			((TextView) findViewById(TABS[i])).setSelected(i == tab);
	}
}

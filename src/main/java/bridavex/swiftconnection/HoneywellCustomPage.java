package bridavex.swiftconnection;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fragment that shows the about page with a fixed version label.
 */
public class HoneywellCustomPage extends Fragment {

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.page_about, container, false);

        // Set version number
        TextView version = (TextView) view.findViewById(R.id.text_about_version_number);
        version.setText("1.3");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("__TabsActivity__", "HoneywellCustomPage.onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("__TabsActivity__", "HoneywellCustomPage.onPause");
    }

    /**
     * Opens another app's main activity by explicit class name and falls back to its store listing
     * when it is not installed. If nothing handles the market scheme either, nothing opens.
     */
    public static void invokeCustomFunc(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.sunmoretek.mobile.zigbee", "com.sunmoretek.mobile.zigbee.MainActivity");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // app not installed, open its store page instead
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.sunmoretek.mobile.zigbee"));
            try {
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException noStore) {
                Log.e("__TabsActivity__", "no store app for the market page");
            }
        }
    }
}

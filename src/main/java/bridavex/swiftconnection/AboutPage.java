/*
 * Fragment for the about page, showing which push service the build uses and a version text.
 */
package bridavex.swiftconnection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutPage extends Fragment {
    public AboutPage() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View View = inflater.inflate(R.layout.page_about, container, false);

        TextView push = View.findViewById(R.id.text_about_push);
        // A pushType resource of 0 selects push_google, and any other value selects push_baidu.
        push.setText(getActivity().getResources().getInteger(R.integer.pushType) == 0 ? R.string.push_google : R.string.push_baidu);

        TextView version = View.findViewById(R.id.text_about_version_number);
        version.setText("1.3");

        return View;
    }
}

/*
 * Shows a dialog with one checkbox for trying hardware decoding, plus a note that appears only
 * when the stored flag says the last try failed. Each toggle is written through AppUtility at
 * once, so the dialog needs no save step of its own.
 */
package bridavex.swiftconnection.diglogs;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.R;

/**
 * The app's settings: whether the next connection tries hardware decoding, and whether the last
 * try failed.
 */
public class SettingsDialog {
    private final Activity m_activity;
    private final int m_layout;

    public SettingsDialog(Activity activity, int layout) {
        m_activity = activity;
        m_layout = layout;
    }

    public void show() {
        View view = m_activity.getLayoutInflater().inflate(m_layout, null);
        CheckBox hwDecoding = (CheckBox) view.findViewById(R.id.check_hw_decoding);
        TextView failed = (TextView) view.findViewById(R.id.text_hw_decoding_failed);
        // The box is set before its listener is attached, so showing the stored value does not
        // write it back.
        hwDecoding.setChecked(AppUtility.getBooleanForTryOpenHWdecoder(m_activity));
        failed.setVisibility(AppUtility.getBooleanForOpenHWdecoderFailed(m_activity) ? View.VISIBLE : View.GONE);
        hwDecoding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtility.saveBooleanForTryOpenHWdecoder(m_activity, isChecked);
            }
        });
        // OK has no listener of its own and only dismisses the dialog, because the value is
        // already saved.
        new AlertDialog.Builder(m_activity)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}

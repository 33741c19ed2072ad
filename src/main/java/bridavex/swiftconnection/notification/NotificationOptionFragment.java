/*
 * A dialog fragment with a single delete entry. The caller creates it with a listener, then calls
 * show with the list position and notification id. A tap on delete reports both back to the
 * listener.
 */
package bridavex.swiftconnection.notification;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import bridavex.swiftconnection.R;

/**
 * Options of one stored notification (a long press on it): delete.
 */
public class NotificationOptionFragment extends DialogFragment {
    public interface NotificationOptionListener {
        void onNotificationDelete(int position, int notificationId);
    }

    private NotificationOptionListener mListener;
    private int mPosition;
    private int mNotificationId;

    public static NotificationOptionFragment newInstance(NotificationOptionListener listener) {
        NotificationOptionFragment fragment = new NotificationOptionFragment();
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * The position and id are stored before the dialog is shown, so the click handler reports the
     * item that was long-pressed.
     */
    public void show(FragmentManager manager, int position, int notificationId) {
        mPosition = position;
        mNotificationId = notificationId;
        show(manager, "NotificationOption");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setItems(new CharSequence[]{getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list has one entry, so which is never checked; with no listener, the
                        // tap only closes the dialog.
                        if (mListener != null)
                            mListener.onNotificationDelete(mPosition, mNotificationId);
                    }
                })
                .create();
    }
}

/*
 * Drives the device list page under Robolectric. It launches the tabs activity, opens the device
 * form from the start-for-result request the list page sends, fills in and saves the form, then
 * hands the form's result back to the list page so the page can update its rows. The helpers share
 * the tabs activity and the last form request, so for each form openForm has to run before
 * finishForm. The one test adds two devices, edits the newer one, and deletes the older one after
 * refusing the confirm dialog once, reading the list rows after each step.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J2-J4 on the device list page: add, edit and delete a device through the form.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * The list page under test, set at the start of the test method; every helper reads it.
     */
    private Activity tabs;

    /** Opens the form the list page asked for; the list page gets its result when it ends. */
    private DVRInformationActivity openForm(Runnable ask) {
        ask.run();
        // Robolectric records the start rather than performing it, so the form is built here from
        // the very intent the list page sent.
        ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
        DVRInformationActivity form = Robolectric.buildActivity(DVRInformationActivity.class, request.intent).setup().get();
        // Kept for finishForm, which has to answer the list page with this same intent so the
        // result matches the request.
        formRequest = request.intent;
        return form;
    }

    private Intent formRequest;

    private void finishForm(DVRInformationActivity form) {
        // The looper runs first so the save click's work completes; only then is the form expected
        // to be finishing, with its result code and intent set.
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        // The form's result is forwarded by hand from the form's shadow to the list page.
        shadowOf(tabs).receiveResult(formRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Lets the list page handle the result before the caller reads the list.
        ShadowLooper.idleMainLooper();
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private ListView list() {
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        // Builds the row views from the adapter so getChildAt finds them.
        shadowOf(list).populateItems();
        return list;
    }

    private List<String> row(int position) {
        // The row's visible strings in order: name, user, "@", host, ":" and port.
        return Screens.texts(list().getChildAt(position));
    }

    private DVRInformationActivity longPress(int position) {
        return openForm(() -> {
            ListView list = list();
            // Calls the list's long-click listener directly with the row view and its position;
            // the id argument is 0.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        });
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addEditAndDeleteDevices() {
        tabs = Screens.launch();
        DVRInformationActivity form = openForm(() -> tabs.findViewById(R.id.button_new).performClick());
        Spinner method = (Spinner) form.findViewById(R.id.spinner_connectmethod);
        // The method spinner holds two entries, and the second is labelled IP Camera.
        assertEquals(2, method.getCount());
        assertEquals("IP Camera", method.getItemAtPosition(1).toString());

        // empty host: the error dialog, nothing saved
        fill(form, R.id.text_user, "admin");
        form.findViewById(R.id.button_save).performClick();
        // The form stays open, so finishForm is not called here and the next fills go into the
        // same form.
        assertFalse(form.isFinishing());
        assertTrue(latestDialog().isShowing());

        fill(form, R.id.text_name, "Shop");
        fill(form, R.id.text_host, "10.1.2.3");
        form.findViewById(R.id.button_save).performClick();
        // No port was typed for Shop; row(1) later shows 80 for it.
        finishForm(form);

        form = openForm(() -> tabs.findViewById(R.id.button_new).performClick());
        fill(form, R.id.text_name, "Home");
        fill(form, R.id.text_host, "cam.example");
        fill(form, R.id.text_port, "8080");
        fill(form, R.id.text_user, "guest");
        ((Spinner) form.findViewById(R.id.spinner_connectmethod)).setSelection(1);
        form.findViewById(R.id.button_save).performClick();
        finishForm(form);

        // newest first; an empty port was saved as the default
        assertEquals(List.of("Home", "guest", "@", "cam.example", ":", "8080"), row(0));
        assertEquals(List.of("Shop", "admin", "@", "10.1.2.3", ":", "80"), row(1));

        // J3: the stored device opens in the form with its method; a change shows in the list
        form = longPress(0);
        assertEquals("cam.example", ((EditText) form.findViewById(R.id.text_host)).getText().toString());
        // Position 1 is IP Camera, the method chosen when Home was added.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinner_connectmethod)).getSelectedItemPosition());
        fill(form, R.id.text_name, "Garage");
        form.findViewById(R.id.button_save).performClick();
        finishForm(form);
        // The renamed device keeps the top row.
        assertEquals("Garage", row(0).get(0));

        // J4: delete asks first; no keeps the device, yes removes it
        form = longPress(1);
        form.findViewById(R.id.button_delete).performClick();
        // Negative button first; after the looper runs, the form is still open.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(form.isFinishing());
        form.findViewById(R.id.button_delete).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishForm(form);
        // One row remains, so Shop, which was at position 1, is gone.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Garage", row(0).get(0));
    }
}

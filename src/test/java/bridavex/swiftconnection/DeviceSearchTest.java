/*
 * Checks the two ways the device form can be filled from a lookup. The LAN test points the app at
 * a local DiscoveryResponder through shared preferences and presses a search button. It waits for
 * the answering devices to appear in a dialog, picks the first one and confirms, then reads the
 * host, port, user, password and method fields. It then runs more searches on the same form to
 * show that each search lists its answers again. The QR test goes through the camera permission
 * request and then feeds a scan result back to the form.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import discovery.DiscoveryResponder;

/**
 * J5 (LAN search) and J6 (QR scan) fill the device form.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /** Opens the "new device" form from the device list. */
    private static ActivityController<DVRInformationActivity> newForm(Activity tabs) {
        // The list page starts the form for a result, and the form is built from that recorded
        // intent.
        tabs.findViewById(R.id.button_new).performClick();
        Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // setup takes the form through create, start and resume so its views exist.
        return Robolectric.buildActivity(DVRInformationActivity.class, request).setup();
    }

    private static String text(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** Runs one search by its button and picks the first row listed; the rows listed. */
    private static List<String> searchAndPick(DVRInformationActivity form, String button, int expected) throws Exception {
        // Finds the search button by its label text anywhere in the form's view tree.
        Screens.withText(form.getWindow().getDecorView(), button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        // Polls up to 100 times at 50 ms each, about five seconds, until the expected number of
        // rows has arrived from the responder.
        for (int i = 0; i < 100 && rows.getAdapter().getCount() < expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A further wait lets late replies land, so an extra row shows up in the returned list
        // instead of being missed.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // Builds the row views so their texts can be read and the first row clicked.
        shadowOf(rows).populateItems();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            listed.addAll(Screens.texts(rows.getChildAt(i)));
        // Picks the first row, then confirms with the neutral button, which fills the form.
        rows.getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        return listed;
    }

    @Test
    public void lanSearchListsWhatAnswersAndFillsTheForm() throws Exception {
        // Three answers: a DVR with an explicit port 8000, a DVR URL with no port, and an ONVIF
        // camera. Try-with-resources closes the responder afterwards.
        try (DiscoveryResponder lan = new DiscoveryResponder()
                .device("DVR", "http://10.0.0.5:8000/onvif/device_service")
                .device("DVR", "http://10.0.0.6/onvif/device_service")
                .device("ONVIF", "http://10.0.0.7:80/onvif/device_service")) {
            // The app reads the search host and port from these preferences, so the probe goes to
            // the local responder.
            RuntimeEnvironment.getApplication().getSharedPreferences("bridavex.swiftconnection", 0).edit()
                    .putString("LanSearchHost", "127.0.0.1").putInt("LanSearchPort", lan.port()).commit();

            Activity tabs = Screens.launch();
            ActivityController<DVRInformationActivity> form = newForm(tabs);
            // The DVR URL without a port is listed as 80, and only the two DVR answers appear in
            // the DVR search.
            List<String> dvrs = List.of("10.0.0.5:8000 DVR/NVR", "10.0.0.6:80 DVR/NVR");
            assertEquals(dvrs, searchAndPick(form.get(), "Search DVR", 2));
            // The first probe declares the DVR namespace and also uses it in its type.
            assertTrue(lan.probes.get(0).contains("xmlns:i=\"http://i-dvr.net\"") && lan.probes.get(0).contains("i:http://i-dvr.net"));
            assertEquals("10.0.0.5", text(form.get(), R.id.text_host));
            // The host comes from the picked row, while the port field reads 80 and not the 8000
            // that the row showed.
            assertEquals("80", text(form.get(), R.id.text_port));
            assertEquals("admin", text(form.get(), R.id.text_user));
            // A pick fills user and password with admin and 1234.
            assertEquals("1234", text(form.get(), R.id.text_password));
            // Spinner position 0 is the DVR method.
            assertEquals(0, ((Spinner) form.get().findViewById(R.id.spinner_connectmethod)).getSelectedItemPosition());

            // the same form searches again: DVRs, then cameras twice; each search lists what answers
            assertEquals(dvrs, searchAndPick(form.get(), "Search DVR", 2));
            // The camera search lists only the ONVIF answer.
            assertEquals(List.of("10.0.0.7:80 IP Camera"), searchAndPick(form.get(), "Search IP camera", 1));
            // probes.get(2) is the third probe, because two DVR searches came before this camera
            // search.
            assertTrue(lan.probes.get(2).contains("xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"")
                    && lan.probes.get(2).contains("dn:NetworkVideoTransmitter"));
            assertEquals("10.0.0.7", text(form.get(), R.id.text_host));
            // After the camera pick, the spinner moves to position 1, IP Camera.
            assertEquals(1, ((Spinner) form.get().findViewById(R.id.spinner_connectmethod)).getSelectedItemPosition());
            // A repeated camera search lists the same single row, with nothing carried over from
            // earlier searches.
            assertEquals(List.of("10.0.0.7:80 IP Camera"), searchAndPick(form.get(), "Search IP camera", 1));
            // Ends the form's lifecycle while the responder is still open.
            form.pause().stop().destroy();
        }
    }

    @Test
    public void qrScanAsksForTheCameraAndFillsTheForm() {
        DVRInformationActivity form = newForm(Screens.launch()).get();
        form.findViewById(R.id.button_qrcode).performClick();
        // The scan button first asks for the camera permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        // Nothing else was started, so no scan begins before the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        assertEquals(null, shadowOf(form).getNextStartedActivityForResult());

        // the user grants the camera: the scan goes to the scanner declared in the manifest
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant to the form by hand, with the request code and permissions that were
        // asked for.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        // Resolving the scan intent shows that it names an activity the manifest declares.
        ResolveInfo scanner = form.getPackageManager().resolveActivity(scan.intent, 0);
        assertNotNull(scanner);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.activityInfo.name);

        // the scanner's part: it returns the code it read
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "192.168.7.20"));
        // The scanned text becomes the host, and port and user are filled with 80 and admin.
        assertEquals("192.168.7.20", text(form, R.id.text_host));
        assertEquals("80", text(form, R.id.text_port));
        assertEquals("admin", text(form, R.id.text_user));
    }
}

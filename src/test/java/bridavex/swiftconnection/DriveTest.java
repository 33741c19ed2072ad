/*
 * Stores two devices directly through the app's content provider, then drives the Drive page from
 * the list page. Export writes the list to a picked file, a file of plain text is refused with a
 * toast, and importing the exported text plus one more record replaces the list. The document
 * picker is simulated by answering the page's pending request with a file URI. Back on the list
 * page, all three devices have to show, with no field shown as null.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bridavex.swiftconnection.drive.DriveActivity;

/**
 * J25: the Drive page exports the device list to a document and imports one back.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Holds the export and import files; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Port, user, password, channel and method are the same for every device, so only name, host
     * and version differ.
     */
    private static void store(String name, String host, String version) {
        BridaVexApplication app = (BridaVexApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("name", name);
        device.put("host", host);
        device.put("port", "80");
        device.put("user", "admin");
        device.put("password", "1234");
        device.put("channel", "4");
        device.put("version", version);
        device.put("uuid", "uuid-" + name);
        device.put("method", "DVR");
        // Inserts through the content resolver at the app's URI, the same store that the list page
        // reads.
        app.getContentResolver().insert(app.getURI(), device);
    }

    /** Plays the document picker: the page's request is answered with the file. */
    private static void pick(Activity page, File file) {
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        // Answers the page's most recent request with RESULT_OK and the file's URI, as a picker
        // would.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void exportsAndImportsTheDeviceList() throws Exception {
        store("Shop", "10.0.0.1", "1.0");
        // saved from the form: no version yet
        store("Home", "10.0.0.2", null);
        Activity tabs = Screens.launch();
        tabs.findViewById(R.id.button_gdrive).performClick();
        // Screens.follow returns the activity that the tabs page just started.
        DriveActivity drive = (DriveActivity) Screens.follow(tabs);

        File document = folder.newFile("devices.txt");
        drive.findViewById(R.id.button_drive_export).performClick();
        pick(drive, document);
        assertEquals("Device list exported", ShadowToast.getTextOfLatestToast());
        String exported = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
        // Each record joins name, host, port, user, password, channel, version, uuid and method
        // with "||" and ends with "@@". Home's null version is written as an empty field, which
        // puts four bars in a row.
        assertTrue(exported, exported.contains("Shop||10.0.0.1||80||admin||1234||4||1.0||uuid-Shop||DVR@@")
                && exported.contains("Home||10.0.0.2||80||admin||1234||4||||uuid-Home||DVR@@"));

        // a document in another format imports nothing and keeps the list
        File wrong = folder.newFile("other.txt");
        Files.write(wrong.toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        drive.findViewById(R.id.button_drive_import).performClick();
        pick(drive, wrong);
        // The toast reports the refusal, and the list is left as it was.
        assertEquals("The document holds no device list", ShadowToast.getTextOfLatestToast());

        // the import replaces the list, which the list page shows as it was on return
        Files.write(document.toPath(), (exported + "Office||10.0.0.9||8000||op||pw||16||2.0||uuid-9||IP Camera@@")
                .getBytes(StandardCharsets.UTF_8));
        drive.findViewById(R.id.button_drive_import).performClick();
        // The document now holds the two exported records followed by Office.
        pick(drive, document);
        drive.findViewById(R.id.button_back).performClick();
        Screens.finished();
        // Back finishes the Drive page, and the list page is on top again.
        assertEquals(tabs, Screens.top());
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        // Three rows: the two exported devices and Office.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A missing version must not reach the screen as the text "null".
            assertFalse(Screens.texts(list.getChildAt(i)).toString(), Screens.texts(list.getChildAt(i)).contains("null"));
            names.add(Screens.texts(list.getChildAt(i)).get(0));
        }
        // containsAll makes the check independent of row order.
        assertTrue(names.toString(), names.containsAll(List.of("Shop", "Home", "Office")));
    }
}

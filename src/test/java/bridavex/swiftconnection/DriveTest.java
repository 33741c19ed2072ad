package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import bridavex.swiftconnection.drive.DriveActivity;

/**
 * J25: the Drive page exports the device list to a document and imports one back.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void store(String name, String host) {
        BridaVexApplication app = (BridaVexApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ContentValues device = new ContentValues();
        device.put("name", name);
        device.put("host", host);
        device.put("port", "80");
        device.put("user", "admin");
        device.put("password", "1234");
        device.put("channel", "4");
        device.put("version", "1.0");
        device.put("uuid", "uuid-" + name);
        device.put("method", "DVR");
        app.getContentResolver().insert(app.getURI(), device);
    }

    /** Plays the document picker: the page's request is answered with the file. */
    private static void pick(Activity page, File file) {
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static int listed(Activity tabs) {
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        return list.getAdapter().getCount();
    }

    @Test
    public void exportsAndImportsTheDeviceList() throws Exception {
        store("Shop", "10.0.0.1");
        store("Home", "10.0.0.2");
        Activity tabs = Screens.launch();
        tabs.findViewById(R.id.button_gdrive).performClick();
        ShadowActivity.IntentForResult open = shadowOf(tabs).getNextStartedActivityForResult();
        DriveActivity drive = Robolectric.buildActivity(DriveActivity.class, open.intent).setup().get();

        File document = folder.newFile("devices.txt");
        drive.findViewById(R.id.button_drive_export).performClick();
        pick(drive, document);
        String exported = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("Shop||10.0.0.1||80||admin||1234||4||1.0||uuid-Shop||DVR@@"));

        // a document in another format imports nothing and keeps the list
        File wrong = folder.newFile("other.txt");
        Files.write(wrong.toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        drive.findViewById(R.id.button_drive_import).performClick();
        pick(drive, wrong);
        assertEquals(2, listed(tabs));

        // the import replaces the list, which the list page shows on return
        Files.write(document.toPath(), "Office||10.0.0.9||8000||op||pw||16||2.0||uuid-9||IP Camera@@".getBytes(StandardCharsets.UTF_8));
        drive.findViewById(R.id.button_drive_import).performClick();
        pick(drive, document);
        drive.finish();
        shadowOf(tabs).receiveResult(open.intent, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(1, listed(tabs));
        ListView list = (ListView) tabs.findViewById(R.id.dvrList);
        shadowOf(list).populateItems();
        assertEquals("Office", Screens.texts(list.getChildAt(0)).get(0));
    }
}

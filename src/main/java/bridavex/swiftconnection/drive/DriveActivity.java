/*
 * The three buttons start a document picker or close the page, and onActivityResult then does the
 * work. An export asks DriveMan for the stored devices, turns them into text and writes it as
 * UTF-8 over the chosen document. An import reads the whole document, has DriveMan parse it, and
 * stores the items only when at least one was found. Each outcome ends in a toast.
 */
package bridavex.swiftconnection.drive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import bridavex.swiftconnection.R;

/**
 * Exports the device list to a document the user picks (Android's document picker, where Drive
 * appears) and imports such a document back, replacing the list. After an import the result is 4,
 * which makes the device list reload.
 */
public class DriveActivity extends AppCompatActivity {
    public static final String TAG = "__DriveActivity__";
    /**
     * Request codes passed to startActivityForResult; onActivityResult picks export or import by
     * them.
     */
    static final int REQUEST_EXPORT = 1;
    static final int REQUEST_IMPORT = 2;
    static final int RESULT_IMPORTED = 4;

    private DriveMan m_driveMan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_drive);
        m_driveMan = new DriveMan(this);

        findViewById(R.id.button_drive_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                // The picker offers this as the new document's name, and the user may change it.
                intent.putExtra(Intent.EXTRA_TITLE, "dvr_list.txt");
                startActivityForResult(intent, REQUEST_EXPORT);
            }
        });
        findViewById(R.id.button_drive_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                startActivityForResult(intent, REQUEST_IMPORT);
            }
        });
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a document, returns here without any toast.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        try {
            if (requestCode == REQUEST_EXPORT) {
                String content = m_driveMan.covertToExportedString(m_driveMan.exportDVRItems());
                // Mode wt truncates the document, so an export over a longer file leaves none of
                // its old tail behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this, R.string.exportDone, Toast.LENGTH_LONG).show();
            } else if (requestCode == REQUEST_IMPORT) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] chunk = new byte[4096];
                    // Copies in 4096-byte chunks until read gives -1 at the end of the stream; a
                    // return of zero would also stop the loop.
                    for (int n; (n = in.read(chunk)) > 0; )
                        buffer.write(chunk, 0, n);
                }
                // Decoding waits until the whole document is buffered, so a multi-byte UTF-8
                // character split across two chunks still decodes whole.
                List<DVRItem> items = m_driveMan.parseExportedContent(buffer.toString("UTF-8"));
                // a document with no device in the export format keeps the list
                if (items.isEmpty()) {
                    Toast.makeText(this, R.string.importFailed, Toast.LENGTH_LONG).show();
                    return;
                }
                m_driveMan.importDVRItems(items);
                // Set only after a successful import, so a cancelled or failed import leaves the
                // default result in place.
                setResult(RESULT_IMPORTED);
                Toast.makeText(this, R.string.importDone, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // a malformed number in the document ends the parse; an export that fails says so
            Log.e(TAG, "[onActivityResult] " + e.getMessage());
            // The request code picks which failure message to show.
            Toast.makeText(this, requestCode == REQUEST_EXPORT ? R.string.exportFailed : R.string.importFailed, Toast.LENGTH_LONG).show();
        }
    }
}

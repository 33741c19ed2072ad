/*
 * Moves DVR entries between a text export format and the application's DVR content provider.
 * parseExportedContent turns export text into DVRItem objects, and importDVRItems replaces every
 * stored row with those items. exportDVRItems reads the rows back into DVRItem objects, and
 * covertToExportedString joins the item strings for writing. A round trip therefore runs export,
 * convert, parse, import.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import bridavex.swiftconnection.BridaVexApplication;

class DriveMan {

    private Context m_context;

    DriveMan(Context ctx) {
        m_context = ctx;
    }

    List<DVRItem> parseExportedContent(String exportFileContent) {

        List<DVRItem> items = new ArrayList<DVRItem>();

        // parse exported content

        // DVR item as string format:
        // NAME||IP||PORT||USER||PASS||CH||VERSION||UUID||CON_TYPE@@NAME||IP||PORT||USER||PASS||CH||VERSION||UUID||CON_TYPE@@ ...

        String tok = "@@"; // between each element
        String tok2 = "\\|\\|"; // within each element

        // String.split drops trailing empty strings, so the "@@" that covertToExportedString
        // writes after the last item adds no extra part.
        String[] parts = exportFileContent.split(tok);

        for (String dvrStr : parts) {

            String dvrStr2 = dvrStr.trim();

            if (dvrStr2.equalsIgnoreCase("\n"))
                break;

            String[] cols = dvrStr2.split(tok2);
            // Entries without exactly nine fields are skipped silently. Because split also drops
            // trailing empty fields, an entry whose last field (the type) is empty yields only
            // eight columns and is skipped too.
            if (cols.length != 9)
                continue;

            DVRItem item = new DVRItem();
            item.name = cols[0];
            item.host = cols[1];
            // Integer.valueOf throws NumberFormatException on a non-numeric port or channel, and
            // nothing here catches it, so one bad entry aborts the whole parse.
            item.port = Integer.valueOf(cols[2]);
            item.user = cols[3];
            item.password = cols[4];
            item.channels = Integer.valueOf(cols[5]);
            item.version = cols[6];
            item.uuid = cols[7];
            item.type = cols[8];

            items.add(item);

        }

        return items;
    }

    /**
     * Clears the table row by row, then inserts the given items. These are separate resolver
     * calls, so an exception part-way leaves whatever changes were already made; an empty list
     * simply empties the table.
     */
    void importDVRItems(List<DVRItem> items) {

        BridaVexApplication rdvr_app = (BridaVexApplication) m_context.getApplicationContext();

        ContentResolver cr = m_context.getContentResolver();

        // clear up the DVR table
        Cursor cur =
                cr.query(rdvr_app.getURI(), null, null, null, null);
        // Each row is removed through its own URI, built by appending the row's _id to the base
        // URI.
        while (cur.moveToNext()) {
            int id = cur.getInt(cur.getColumnIndex("_id"));

            Uri uri = ContentUris.withAppendedId(rdvr_app.getURI(), id);
            cr.delete(uri, null, null);
        }

        Uri uri = rdvr_app.getURI();
        for (DVRItem i: items) {
            cr.insert(uri, i.toContentValues());
        }

        cur.close();
    }



    /**
     * Reads every provider row; the columns "channel" and "method" fill channels and type, and the
     * other columns map by the same name.
     */
    List<DVRItem> exportDVRItems() {

        BridaVexApplication rdvr_app = (BridaVexApplication) m_context.getApplicationContext();

        ContentResolver cr = m_context.getContentResolver();

        // get all DVR items
        Cursor cur =
                cr.query(rdvr_app.getURI(), null, null, null, null);

        // convert DVR items to exported content format
        List<DVRItem> dvr_acs = new ArrayList<DVRItem>();

        while (cur.moveToNext()) {
            DVRItem item = new DVRItem();
            item.name = cur.getString(cur
                    .getColumnIndex("name"));
            item.host = cur.getString(cur
                    .getColumnIndex("host"));
            item.port = cur.getInt(cur
                    .getColumnIndex("port"));
            item.user = cur.getString(cur
                    .getColumnIndex("user"));
            item.password = cur.getString(cur
                    .getColumnIndex("password"));
            item.channels = cur.getInt(cur
                    .getColumnIndex("channel"));
            item.version = cur.getString(cur
                    .getColumnIndex("version"));
            item.uuid = cur.getString(cur
                    .getColumnIndex("uuid"));
            item.type = cur.getString(cur
                    .getColumnIndex("method"));

            dvr_acs.add(item);
        }
        cur.close();

        return dvr_acs;
    }

    String covertToExportedString(List<DVRItem> dvr_items) {
        StringBuilder list = new StringBuilder();
        for (DVRItem i : dvr_items) {
            list.append(i.toString());
            list.append("@@");
        }
        return list.toString();
    }
}

/*
 * Holds one device's fields and turns them into either a row for the device provider or one line
 * of the export text.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentValues;

/**
 * One stored DVR as the Drive export holds it.
 */
class DVRItem {
    String name;
    String host;
    int port;
    String user;
    String password;
    int channels;
    String version;
    String uuid;
    String type;

    /**
     * The keys follow the table's columns: channels goes under channel and type under method, and
     * both numbers are stored as decimal strings.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", host);
        values.put("port", Integer.toString(port));
        values.put("user", user);
        values.put("password", password);
        values.put("channel", Integer.toString(channels));
        values.put("version", version);
        values.put("uuid", uuid);
        values.put("method", type);
        return values;
    }

    /**
     * NAME||IP||PORT||USER||PASS||CH||VERSION||UUID||CON_TYPE, as DriveMan parses it; a field
     * without a value is empty.
     */
    @Override
    public String toString() {
        return text(name) + "||" + text(host) + "||" + port + "||" + text(user) + "||" + text(password) + "||" + channels
                + "||" + text(version) + "||" + text(uuid) + "||" + text(type);
    }

    /**
     * Null strings print as empty; port and channels are ints, so they print as 0 when never set.
     */
    private static String text(String field) {
        return field == null ? "" : field;
    }
}

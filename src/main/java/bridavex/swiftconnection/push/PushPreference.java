/*
 * Stores the one id in the private preferences file push. setRegisterId writes in the background
 * through apply, and getRegisterId returns null until an id has been stored.
 */
package bridavex.swiftconnection.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push id the service gave this app.
 */
public class PushPreference {
    private static final String FILE = "push";
    private static final String KEY_REGISTER_ID = "RegisterId";
    private final SharedPreferences m_pref;

    public PushPreference(Context context) {
        m_pref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void setRegisterId(String id) {
        m_pref.edit().putString(KEY_REGISTER_ID, id).apply();
    }

    public String getRegisterId() {
        return m_pref.getString(KEY_REGISTER_ID, null);
    }
}

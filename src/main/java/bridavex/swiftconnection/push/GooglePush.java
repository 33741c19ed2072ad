/*
 * Keeps the latest push id for this app. A receiver registered by register takes each id broadcast
 * under ACTION_GCM_REGISTER, and getRegisterId falls back to PushPreference while none has
 * arrived. register and unregister may be called repeatedly, because m_registered guards each
 * against a second call.
 */
package bridavex.swiftconnection.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Firebase Cloud Messaging client. FCMService stores each new token and broadcasts it under
 * ACTION_GCM_REGISTER; while registered this client takes the broadcast id, else the stored one.
 */
public class GooglePush implements PushMan {
    public static final String ACTION_GCM_REGISTER = "bridavex.swiftconnection.push.GCM_REGISTER";
    public static final String GCM_REGISTER_ID = "registerId";

    private final Context m_context;
    private String m_registerId;
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            m_registerId = intent.getStringExtra(GCM_REGISTER_ID);
        }
    };
    private boolean m_registered = false;

    GooglePush(Context context) {
        m_context = context;
    }

    @Override
    public void register() {
        if (m_registered)
            return;
        IntentFilter filter = new IntentFilter(ACTION_GCM_REGISTER);
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= 33)
            m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            m_context.registerReceiver(m_receiver, filter);
        m_registered = true;
    }

    @Override
    public void unregister() {
        if (!m_registered)
            return;
        m_context.unregisterReceiver(m_receiver);
        m_registered = false;
    }

    @Override
    public String getRegisterId() {
        // Once an id is known it is cached, and the stored value is not read again; a later
        // broadcast still replaces it.
        if (m_registerId == null)
            m_registerId = new PushPreference(m_context).getRegisterId();
        return m_registerId;
    }
}

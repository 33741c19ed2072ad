package bridavex.swiftconnection.notification;

import bridavex.swiftconnection.TableProvider;

/**
 * The received push notifications, under R.string.NotifProviderAuthority: content://authority/notif.
 */
public class NotificationProvider extends TableProvider {
    @Override
    protected String table() {
        return "notif";
    }

    /** Newest first. */
    @Override
    protected String defaultSortOrder() {
        return "datetime DESC";
    }
}

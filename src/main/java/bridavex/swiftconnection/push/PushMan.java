package bridavex.swiftconnection.push;

/**
 * A push service client: the id under which devices push to this app.
 */
public interface PushMan {
    void register();
    void unregister();
    /**
     * The id devices push to, or null while the service has given none.
     */
    String getRegisterId();
}

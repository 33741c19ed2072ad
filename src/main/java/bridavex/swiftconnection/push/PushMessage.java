package bridavex.swiftconnection.push;

import java.util.Map;

/**
 * A device's push message, read from the data of a push: uuid, alert, datetime (seconds),
 * channel and type.
 */
public class PushMessage {
    /**
     * What a tap on the notification opens: 2 live view, 3 playback, else nothing.
     */
    public enum PushNotificationWatchType {
        NONE(0, "Event"),
        LIVE(2, "Live"),
        PLAYBACK(3, "Playback");

        private final int m_type;
        private final String m_label;

        PushNotificationWatchType(int type, String label) {
            m_type = type;
            m_label = label;
        }

        public int getType() {
            return m_type;
        }

        static PushNotificationWatchType fromInteger(int type) {
            for (PushNotificationWatchType t : values())
                if (t.m_type == type)
                    return t;
            return NONE;
        }

        @Override
        public String toString() {
            return m_label;
        }
    }

    public String uuid;
    public String alert;
    public long datetime;
    public int channel;
    public PushNotificationWatchType type;

    /**
     * A missing or malformed number reads as 0.
     */
    public PushMessage(Map<String, String> data) {
        uuid = data.get("uuid");
        alert = data.get("alert");
        datetime = parse(data.get("datetime"));
        channel = (int) parse(data.get("channel"));
        type = PushNotificationWatchType.fromInteger((int) parse(data.get("type")));
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "uuid=" + uuid + ", alert=" + alert + ", datetime=" + datetime + ", channel=" + channel + ", type=" + type.getType();
    }
}

package dvr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a DVR (or an ONVIF camera): a device listening on a TCP port of 127.0.0.1 that
 * holds its accounts, channels and state, read from a settings file beside this class
 * (stubs/dvr/NAME.properties). The SDK shadows in stubs/sdk reach it by host:port and act on it;
 * its state changes only through their calls. Stopping it ends the streams of the peers on it.
 */
public class StandInDvr implements AutoCloseable {
    private static final Map<String, StandInDvr> RUNNING = new ConcurrentHashMap<>();

    private final Properties settings = new Properties();
    private final ServerSocket server;
    private final List<Socket> sessions = new ArrayList<>();
    private volatile boolean running = true;
    private final Set<Integer> lost = new HashSet<>();
    private final Set<Integer> motion = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<String> pushRegistrations = new HashSet<>();
    private final List<short[]> talk = new ArrayList<>();
    private final Map<Integer, List<String>> ptzCommands = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> presets = new ConcurrentHashMap<>();
    private final Map<Integer, Long> relayActiveUntil = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> relayMode = new ConcurrentHashMap<>();

    /** What a connected peer hears from the device. */
    public interface Listener {
        void onVideoLoss(int[] active, int[] deactive);
        void onMotion(int[] active, int[] deactive);
    }

    /** Starts the device of stubs/dvr/NAME.properties on a free port of 127.0.0.1. */
    public static StandInDvr start(String name) throws IOException {
        return new StandInDvr(name);
    }

    private StandInDvr(String name) throws IOException {
        File file = new File(System.getProperty("basedir", "."), "stubs/dvr/" + name + ".properties");
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        RUNNING.put(host() + ":" + port(), this);
        Thread accept = new Thread(this::accept, "stand-in-dvr-" + port());
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (running) {
            try {
                Socket session = server.accept();
                synchronized (sessions) {
                    sessions.add(session);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The running device at host:port (its own, or a local port forwarded to it), or null. */
    public static StandInDvr at(String host, int port) {
        StandInDvr device = RUNNING.get(host + ":" + port);
        return device != null && device.running ? device : null;
    }

    /** Makes 127.0.0.1:port reach the device (a P2P port mapping), or no longer (null). */
    public static void route(int port, StandInDvr device) {
        if (device == null)
            RUNNING.remove("127.0.0.1:" + port);
        else
            RUNNING.put("127.0.0.1:" + port, device);
    }

    /** The running device whose settings carry the P2P id, or null. */
    public static StandInDvr withP2PId(String p2pId) {
        for (StandInDvr device : RUNNING.values())
            if (device.running && p2pId.equals(device.settings.getProperty("p2pId")))
                return device;
        return null;
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * A request's answer time: a device answers a stream request after a network round trip (the
     * app's screen is laid out by then).
     */
    public void answer() {
        try {
            Thread.sleep(ANSWER_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static final long ANSWER_MS = 300;

    public boolean isRunning() {
        return running;
    }

    /** "DVR" or "ONVIF". */
    public String type() {
        return settings.getProperty("type", "DVR");
    }

    public boolean accepts(String user, String password) {
        // account names have no case: the app sends them lower-cased for two-way audio
        return settings.getProperty("user", "").equalsIgnoreCase(user) && settings.getProperty("password", "").equals(password);
    }

    public String version() {
        return settings.getProperty("version", "");
    }

    public String uuid() {
        return settings.getProperty("uuid", "");
    }

    public boolean hasPermission(int permission) {
        for (String p : settings.getProperty("permissions", "").split(","))
            if (p.trim().equals(Integer.toString(permission)))
                return true;
        return false;
    }

    /** A yes/no feature of the device (virtualControl, pushNotification, ...). */
    public boolean supports(String feature) {
        return Boolean.parseBoolean(settings.getProperty(feature, "false"));
    }

    public int channels() {
        return Integer.parseInt(settings.getProperty("channels", "1"));
    }

    public String channelName(int channel) {
        return settings.getProperty("channel." + channel + ".name", "");
    }

    public boolean channelHasPTZ(int channel) {
        return Boolean.parseBoolean(settings.getProperty("channel." + channel + ".ptz", "false"));
    }

    public int frameWidth() {
        return Integer.parseInt(settings.getProperty("frame.width", "320"));
    }

    public int frameHeight() {
        return Integer.parseInt(settings.getProperty("frame.height", "240"));
    }

    /**
     * Frame n of a channel as YUV 4:2:0 planes: a luma ramp that moves with n, chroma by channel.
     */
    public byte[][] frame(int channel, int n) {
        int w = frameWidth(), h = frameHeight();
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                y[row * w + col] = (byte) (col + row + n * 4);
        java.util.Arrays.fill(u, (byte) (64 + channel * 8));
        java.util.Arrays.fill(v, (byte) (192 - channel * 8));
        return new byte[][]{y, u, v};
    }

    /** 20 ms of a channel's sound, 16-bit PCM (little-endian, 8 kHz): a tone of its own pitch. */
    public byte[] audio(int channel, int n) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * (400 + 100 * channel) * (n * 160 + i) / 8000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Two-way audio the device received and played, as blocks of PCM samples. */
    public synchronized void talk(short[] samples) {
        talk.add(samples);
    }

    public synchronized List<short[]> talkReceived() {
        return new ArrayList<>(talk);
    }

    public synchronized void registerPush(String id) {
        pushRegistrations.add(id);
    }

    public synchronized boolean unregisterPush(String id) {
        return pushRegistrations.remove(id);
    }

    public synchronized boolean isPushRegistered(String id) {
        return pushRegistrations.contains(id);
    }

    /** The presets a channel's PTZ holds (settings channel.N.presets, then those set). */
    public synchronized int[] presets(int channel) {
        Set<Integer> set = presets.computeIfAbsent(channel, ch -> {
            Set<Integer> p = new java.util.TreeSet<>();
            for (String n : settings.getProperty("channel." + ch + ".presets", "").split(","))
                if (!n.trim().isEmpty())
                    p.add(Integer.parseInt(n.trim()));
            return p;
        });
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A PTZ command a channel received: "move 1.0,0.0", "zoom 1", "stop", "goPreset 5", ... */
    public boolean ptz(int channel, String command) {
        if (!channelHasPTZ(channel))
            return false;
        if (command.startsWith("setPreset ")) {
            presets(channel);
            presets.get(channel).add(Integer.parseInt(command.substring(10)));
        }
        ptzCommands(channel).add(command);
        return true;
    }

    /** The PTZ commands the channel received, in order (a live list). */
    public List<String> ptzCommands(int channel) {
        return ptzCommands.computeIfAbsent(channel, ch -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    /** Relays the device has (settings relays), each with its pole (relay.N.pole). */
    public int relays() {
        return Integer.parseInt(settings.getProperty("relays", "0"));
    }

    public int relayPole(int relay) {
        return Integer.parseInt(settings.getProperty("relay." + relay + ".pole", "0"));
    }

    /** Activates a relay for some seconds; refused for a relay it lacks or one still active. */
    public boolean activateRelay(int relay, int seconds) {
        if (relay < 0 || relay >= relays() || isRelayActive(relay) || seconds <= 0)
            return false;
        relayActiveUntil.put(relay, System.currentTimeMillis() + seconds * 1000L);
        return true;
    }

    public boolean isRelayActive(int relay) {
        return relayActiveUntil.getOrDefault(relay, 0L) > System.currentTimeMillis();
    }

    /** Switches a pole relay to a mode (1 auto, 2 NO, 3 NC); refused for a relay it lacks. */
    public boolean switchRelay(int relay, int mode) {
        if (relay < 0 || relay >= relays() || relayPole(relay) == 0 || mode < 1 || mode > 3)
            return false;
        relayMode.put(relay, mode);
        return true;
    }

    public int relayMode(int relay) {
        return relayMode.getOrDefault(relay, 1);
    }

    /** The device's time zone (settings timezone, UTC by default). */
    public java.time.ZoneId zone() {
        return java.time.ZoneId.of(settings.getProperty("timezone", "UTC"));
    }

    /**
     * The recorded minutes of a day (month 1-based), as minutes of the day, from the settings
     * record.YYYY-MM-DD=HH:MM-HH:MM,... (both ends included).
     */
    public int[] recordedMinutes(int year, int month, int day) {
        String ranges = settings.getProperty(String.format("record.%04d-%02d-%02d", year, month, day), "");
        java.util.TreeSet<Integer> minutes = new java.util.TreeSet<>();
        for (String range : ranges.split(",")) {
            String[] ends = range.trim().split("-");
            if (ends.length != 2)
                continue;
            for (int m = minuteOf(ends[0]); m <= minuteOf(ends[1]); m++)
                minutes.add(m);
        }
        return minutes.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int minuteOf(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Whether the device holds video of the second (epoch seconds). */
    public boolean isRecorded(long epochSecond) {
        java.time.ZonedDateTime t = java.time.Instant.ofEpochSecond(epochSecond).atZone(zone());
        int minute = t.getHour() * 60 + t.getMinute();
        return java.util.Arrays.binarySearch(recordedMinutes(t.getYear(), t.getMonthValue(), t.getDayOfMonth()), minute) >= 0;
    }

    /** The days of a month (1-based) that hold recordings. */
    public int[] recordedDays(int year, int month) {
        java.util.List<Integer> days = new ArrayList<>();
        for (int d = 1; d <= java.time.YearMonth.of(year, month).lengthOfMonth(); d++)
            if (recordedMinutes(year, month, d).length > 0)
                days.add(d);
        return days.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One log entry of the device: time (epoch seconds), LogType code, channel (-1 none), playable. */
    public static class Log {
        public final long time;
        public final int type;
        public final int channel;
        public final boolean playable;

        Log(long time, int type, int channel, boolean playable) {
            this.time = time;
            this.type = type;
            this.channel = channel;
            this.playable = playable;
        }
    }

    /** The device's logs, oldest first (settings log.N=YYYY-MM-DD HH:MM:SS|type|channel|playable). */
    public List<Log> logs() {
        List<Log> logs = new ArrayList<>();
        for (int i = 0; settings.containsKey("log." + i); i++) {
            String[] f = settings.getProperty("log." + i).split("\\|");
            long time = java.time.LocalDateTime.parse(f[0].trim().replace(' ', 'T')).atZone(zone()).toEpochSecond();
            logs.add(new Log(time, Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()), Boolean.parseBoolean(f[3].trim())));
        }
        return logs;
    }

    public synchronized boolean isLost(int channel) {
        return lost.contains(channel);
    }

    public synchronized boolean isMotion(int channel) {
        return motion.contains(channel);
    }

    public synchronized void listen(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void forget(Listener listener) {
        listeners.remove(listener);
    }

    /** The device reports video loss starting on some channels and ending on others. */
    public void videoLoss(int[] active, int[] deactive) {
        List<Listener> now;
        synchronized (this) {
            for (int ch : active) lost.add(ch);
            for (int ch : deactive) lost.remove(ch);
            now = new ArrayList<>(listeners);
        }
        for (Listener l : now)
            l.onVideoLoss(active, deactive);
    }

    /** The device reports motion starting on some channels and ending on others. */
    public void motion(int[] active, int[] deactive) {
        List<Listener> now;
        synchronized (this) {
            for (int ch : active) motion.add(ch);
            for (int ch : deactive) motion.remove(ch);
            now = new ArrayList<>(listeners);
        }
        for (Listener l : now)
            l.onMotion(active, deactive);
    }

    /** Stops listening and drops every session; the peers' streams end. */
    @Override
    public void close() {
        running = false;
        RUNNING.remove(host() + ":" + port());
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (sessions) {
            for (Socket s : sessions) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

package sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import dvr.StandInDvr;

/**
 * Stand-in for the native side of Peer (libpeersdk-jni): a peer connects over TCP to a stand-in
 * DVR (stubs/dvr) at host:port and answers every query from that device.
 */
@Implements(value = Peer.class, isInAndroidSdk = false)
public class ShadowPeer implements StandInDvr.Listener {
    /** The device permission that allows backups. */
    static final int BACKUP_PERMISSION = 1;
    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(0x1000);
    private static final Map<Long, ShadowPeer> BY_ADDRESS = new ConcurrentHashMap<>();

    @RealObject
    private Peer real;
    private StandInDvr dvr;
    private Socket session;
    private NativeBaseObject.VideoLossChangedListener lossListener;
    private NativeBaseObject.VideoMotionChangedListener motionListener;
    private final ImaAdpcm encoder = new ImaAdpcm();
    private volatile StandInDvr talkTo;
    private volatile boolean talking;

    /** The peer whose native address is given. */
    static ShadowPeer at(long address) {
        return BY_ADDRESS.get(address);
    }

    Peer real() {
        return real;
    }

    /** The device this peer is connected to (null before a connect). */
    public StandInDvr dvr() {
        return dvr;
    }

    @Implementation
    protected void nativeInit(int deviceType) {
        long address = NEXT_ADDRESS.getAndIncrement();
        ReflectionHelpers.setField(real, "mNativeAddress", address);
        BY_ADDRESS.put(address, this);
    }

    @Implementation
    protected void nativeRelease() {
        disconnect();
        BY_ADDRESS.remove(real.getNativeAddress());
    }

    @Implementation
    protected boolean connectDVR(String host, int port, String username, String password, String ptzProtocol, boolean bUseSSL) {
        return connect(host, port, username, password, "DVR");
    }

    @Implementation
    protected boolean connectOnvif(String host, int port, String username, String password, String ptzProtocol, boolean bUseSSL) {
        return connect(host, port, username, password, "ONVIF");
    }

    /**
     * Refused when nothing listens at host:port, when the device is of another kind than the path
     * (DVR or ONVIF), or when the account does not match.
     */
    private boolean connect(String host, int port, String user, String password, String kind) {
        disconnect();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException e) {
            return false;
        }
        StandInDvr device = StandInDvr.at(host, port);
        if (device == null || !device.type().equals(kind) || !device.accepts(user, password)) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        session = socket;
        dvr = device;
        dvr.listen(this);
        return true;
    }

    private void disconnect() {
        if (dvr != null)
            dvr.forget(this);
        dvr = null;
        if (session != null) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
            session = null;
        }
    }

    @Implementation
    protected String getDeviceUUID() {
        return dvr == null ? "" : dvr.uuid();
    }

    @Implementation
    protected String getVersion() {
        return dvr == null ? "" : dvr.version();
    }

    @Implementation
    protected String Type() {
        return dvr == null ? "" : dvr.type();
    }

    @Implementation
    protected boolean hasPermission(int permission) {
        return dvr != null && dvr.hasPermission(permission);
    }

    @Implementation
    protected PeerChannel[] getChannels() {
        if (dvr == null)
            return new PeerChannel[0];
        PeerChannel[] channels = new PeerChannel[dvr.channels()];
        for (int i = 0; i < channels.length; i++)
            channels[i] = new PeerChannel(real, i);
        return channels;
    }

    @Implementation
    protected PeerRelay[] getRelays() {
        PeerRelay[] relays = new PeerRelay[dvr == null ? 0 : dvr.relays()];
        for (int i = 0; i < relays.length; i++)
            relays[i] = new PeerRelay(real, i);
        return relays;
    }

    /** The device's own PTZ (a camera's), that of channel 0. */
    @Implementation
    protected PeerPTZ getPTZ() {
        return dvr == null ? null : new PeerPTZ(real, 0);
    }

    @Implementation
    protected boolean createLiveStream(PeerStream stream) {
        if (dvr == null)
            return false;
        ((ShadowPeerStream) Shadow.extract(stream)).live(this);
        return true;
    }

    @Implementation
    protected void createRecordList(PeerRecordList records) {
        ((ShadowPeerRecordList) Shadow.extract(records)).fill(dvr);
    }

    /** A playback stream from the start time. */
    @Implementation
    protected boolean createRecordedStream(DateTime startTime, PeerStream stream) {
        if (dvr == null)
            return false;
        dvr.answer();
        if (!dvr.isRunning()) {
            ((ShadowPeerStream) Shadow.extract(stream)).lost(this);
            return false;
        }
        ((ShadowPeerStream) Shadow.extract(stream)).recorded(this, ((ShadowDateTime) Shadow.extract(startTime)).time().toEpochSecond(), -1);
        return true;
    }

    /** A stream of the range for a backup; refused for an account without backup permission (1). */
    @Implementation
    protected boolean createRecordedStream(DateTime startTime, DateTime endTime, PeerStream stream) {
        if (dvr == null || !dvr.isRunning() || !dvr.hasPermission(BACKUP_PERMISSION))
            return false;
        dvr.answer();
        ((ShadowPeerStream) Shadow.extract(stream)).recorded(this, ((ShadowDateTime) Shadow.extract(startTime)).time().toEpochSecond(),
                ((ShadowDateTime) Shadow.extract(endTime)).time().toEpochSecond());
        return true;
    }

    @Implementation
    protected PeerLog[] getLogList() {
        if (dvr == null)
            return new PeerLog[0];
        java.util.List<StandInDvr.Log> logs = dvr.logs();
        PeerLog[] list = new PeerLog[logs.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = ShadowPeerLog.of(dvr, logs.get(i));
        return list;
    }

    @Implementation
    protected boolean isSupportedVirtualControl() {
        return dvr != null && dvr.supports("virtualControl");
    }

    @Implementation
    protected boolean isSupportedAdvancedRelayControl() {
        return dvr != null && dvr.supports("advancedRelayControl");
    }

    @Implementation
    protected boolean isSupportedPushNotification() {
        return dvr != null && dvr.supports("pushNotification");
    }

    @Implementation
    protected boolean isSupportedNotificationScheduling() {
        return dvr != null && dvr.supports("notificationScheduling");
    }

    @Implementation
    protected void addVideoLossChangedListener(int channel, NativeBaseObject.VideoLossChangedListener listener) {
        lossListener = listener;
    }

    @Implementation
    protected void addVideoMotionChangedListener(int channel, NativeBaseObject.VideoMotionChangedListener listener) {
        motionListener = listener;
    }

    @Implementation
    protected boolean isPushNotificationRegistered(String registrationID) {
        return dvr != null && dvr.isPushRegistered(registrationID);
    }

    @Implementation
    protected boolean registerPushNotification(String registrationID, String templateBodyName) {
        if (dvr == null || !dvr.supports("pushNotification"))
            return false;
        dvr.registerPush(registrationID);
        return true;
    }

    @Implementation
    protected boolean unregisterPushNotification(String registrationID) {
        return dvr != null && dvr.unregisterPush(registrationID);
    }

    @Implementation
    protected void ADPCMEncoderInit(int channels, int samplingRate, int bits) {
        encoder.reset();
    }

    /** Encodes as many samples as the output holds (320 into 164 bytes). */
    @Implementation
    protected void ADPCMEncoderProcess(short[] pcm, int nSize, byte[] adpcm, int outSize) {
        encoder.encode(pcm, Math.min(nSize, (outSize - 4) * 2), adpcm);
    }

    /** Two-way audio opens its own session, with its own account, to the device at host:port. */
    @Implementation
    protected void twowayInit(String host, int port, String username, String password) {
        StandInDvr device = StandInDvr.at(host, port);
        talkTo = (device != null && device.accepts(username, password)) ? device : null;
    }

    @Implementation
    protected boolean twowayBegin() {
        talking = talkTo != null;
        return talking;
    }

    @Implementation
    protected boolean twowaySendbuffer(byte[] buffer, int nSize) {
        if (!talking || !talkTo.isRunning())
            return false;
        talkTo.talk(ImaAdpcm.decode(buffer, nSize));
        return true;
    }

    @Implementation
    protected boolean twowayIsstop() {
        return !talking;
    }

    @Implementation
    protected void twowayEnd() {
        talking = false;
    }

    @Override
    public void onVideoLoss(int[] active, int[] deactive) {
        if (lossListener != null)
            lossListener.onVideoLossChanged(real, -1, new VideoLossChangedEventArgs(active, deactive));
    }

    @Override
    public void onMotion(int[] active, int[] deactive) {
        if (motionListener != null)
            motionListener.onVideoMotionChanged(real, -1, new VideoMotionChangedEventArgs(active, deactive));
    }
}

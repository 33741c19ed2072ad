package sdk;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

/**
 * Stand-in for the SDK's native date-time: an instant (whole seconds) in the device's time zone
 * (that of the peer's stand-in DVR; UTC without one). Months are 1-based.
 */
@Implements(value = DateTime.class, isInAndroidSdk = false)
public class ShadowDateTime {
    private ZonedDateTime time = ZonedDateTime.now(ZoneId.of("UTC")).withNano(0);

    static ZoneId zoneOf(Peer peer) {
        ShadowPeer p = peer == null ? null : Shadow.extract(peer);
        return p == null || p.dvr() == null ? ZoneId.of("UTC") : p.dvr().zone();
    }

    /** A DateTime at the instant (epoch seconds) in the zone. */
    static DateTime of(long epochSecond, ZoneId zone) {
        DateTime t = new DateTime();
        ((ShadowDateTime) Shadow.extract(t)).time = Instant.ofEpochSecond(epochSecond).atZone(zone);
        return t;
    }

    ZonedDateTime time() {
        return time;
    }

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected void nativeInit(DateTime other) {
        time = ((ShadowDateTime) Shadow.extract(other)).time;
    }

    /**
     * The offset is taken in seconds: the name says minutes, but the one caller (playback's seek)
     * passes a difference of getTime values, which are seconds.
     */
    @Implementation
    protected void nativeInit(DateTime other, int minutesToAdd) {
        time = ((ShadowDateTime) Shadow.extract(other)).time.plusSeconds(minutesToAdd);
    }

    @Implementation
    protected void nativeInit(int year, int month, int day, Peer peer) {
        time = ZonedDateTime.of(year, month, day, 0, 0, 0, 0, zoneOf(peer));
    }

    @Implementation
    protected void nativeInit(int year, int month, int day, int hour, int minute, int second, Peer peer) {
        time = ZonedDateTime.of(year, month, day, hour, minute, second, 0, zoneOf(peer));
    }

    @Implementation
    protected void nativeInit(int year, int month, int day, int hour, int minute, int second, boolean daylightSavingTime, Peer peer) {
        time = ZonedDateTime.of(year, month, day, hour, minute, second, 0, zoneOf(peer));
    }

    /** Seconds since the epoch. */
    @Implementation
    protected long getTime() {
        return time.toEpochSecond();
    }

    @Implementation
    protected int getYear() {
        return time.getYear();
    }

    @Implementation
    protected int getMonth() {
        return time.getMonthValue();
    }

    @Implementation
    protected int getDay() {
        return time.getDayOfMonth();
    }

    @Implementation
    protected int getHour() {
        return time.getHour();
    }

    @Implementation
    protected int getMinute() {
        return time.getMinute();
    }

    @Implementation
    protected int getSecond() {
        return time.getSecond();
    }
}

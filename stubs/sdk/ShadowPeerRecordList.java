package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;
import dvr.StandInDvr;

/**
 * Stand-in for the native record list: the recordings of the stand-in DVR a peer filled it from.
 */
@Implements(value = PeerRecordList.class, isInAndroidSdk = false)
public class ShadowPeerRecordList {
    /** The device that answers the queries, while it runs. */
    private volatile StandInDvr dvr;

    void fill(StandInDvr device) {
        dvr = device;
    }

    @Implementation
    protected int[] getRecordedDaysOfMonth(int year, int month) {
        return dvr == null || !dvr.isRunning() ? new int[0] : dvr.recordedDays(year, month);
    }

    @Implementation
    protected TimeSpan[] getRecordedMinutesOfDay(int year, int month, int day) {
        int[] minutes = dvr == null || !dvr.isRunning() ? new int[0] : dvr.recordedMinutes(year, month, day);
        TimeSpan[] spans = new TimeSpan[minutes.length];
        for (int i = 0; i < minutes.length; i++)
            spans[i] = ShadowTimeSpan.of(minutes[i]);
        return spans;
    }
}

package bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * Recordings of a peer, filled by Peer.createRecordList: the days of a month and the minutes of
 * a day that hold recorded video.
 */
public class PeerRecordList extends NativeBaseObject {
    public final static String TAG = "__PeerRecordList__";

    public PeerRecordList()
    {
        nativeInit();
    }

    public void release()
    {
        nativeRelease();
    }

    protected native void nativeInit();
    @Override
    protected native void nativeRelease();

    public native int[] getRecordedDaysOfMonth(int year, int month);
    public native TimeSpan[] getRecordedMinutesOfDay(int year, int month, int day);
}

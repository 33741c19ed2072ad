/*
 * Represents a date-time whose data lives in native code: every constructor only forwards its
 * arguments to the matching native nativeInit overload, every getter is a native call, and
 * finalize frees the native side through nativeRelease. The calendar-field constructors also pass
 * a Peer to native initialization, and add derives a second instance from an existing one.
 */
package bridavex.swiftconnection.Native.PeerSDK.Type;

import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class DateTime extends NativeObject
{
    public static final String TAG = "__DateTime__";

    public DateTime()
    {
        nativeInit();
    }

    public DateTime(DateTime dateTime)
    {
        nativeInit(dateTime);
    }

    private DateTime(long timeInMiliiSeconds)
    {
        nativeInit(timeInMiliiSeconds);
    }

    private DateTime(long timeZone, boolean daylightSavingTime)
    {
        nativeInit(timeZone, true);
    }

    /**
     * The Peer goes to native initialization together with the date fields; what it contributes
     * there is decided natively, not in Java.
     */
    public DateTime(int year, int month, int day, Peer peer)
    {
        nativeInit(year, month, day, peer);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second, Peer peer)
    {
        nativeInit(year, month, day, hour, minute, second, peer);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second, boolean daylightSavingTime, Peer peer)
    {
        nativeInit(year, month, day, hour, minute, second, daylightSavingTime, peer);
    }



    protected DateTime(DateTime dateTime, int minutesToAdd)
    {
        nativeInit(dateTime, minutesToAdd);
    }

    /**
     * Returns a separate DateTime built by the protected constructor, which hands this object and
     * the minute count to nativeInit; the Java side does not modify this instance.
     */
    public DateTime add(int minutesToAdd)
    {
        return new DateTime(this, minutesToAdd);
    }

    /**
     * super.finalize runs before nativeRelease, so the native memory is freed only when the
     * garbage collector finalizes this object, not as soon as callers stop using it.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        nativeRelease();
    }


    private native void nativeInit(long timeInMiliiSeconds);
    private native void nativeInit(long timeZone, boolean daylightSavingTime);
    protected native void nativeInit();
    protected native void nativeInit(int year, int month, int day, Peer peer);
    protected native void nativeInit(int year, int month, int day, int hour, int minute, int second, Peer peer);
    protected native void nativeInit(int year, int month, int day, int hour, int minute, int second, boolean daylightSavingTime, Peer peer);

    protected native void nativeInit(DateTime dateTime);
    protected native void nativeInit(DateTime dateTime, int minutesToAdd);

    public native long getTime();

    public native int getYear();
    public native int getMonth();
    public native int getDay();

    public native int getHour();
    public native int getMinute();
    public native int getSecond();

    public native int getWeekday();

    public native long getTZ();
    public native long getDST();

    @Override
    protected native void nativeRelease();
}

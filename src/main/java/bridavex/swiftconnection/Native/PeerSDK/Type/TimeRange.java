/*
 * Wraps a time range held in native code: the constructors forward to native nativeInit (default,
 * copy of another range, or a private time-zone form), nativeRelease is the native cleanup hook,
 * and getBegin and getEnd return the bounds as java.util.Date objects created natively.
 */
package bridavex.swiftconnection.Native.PeerSDK.Type;

import java.util.Date;

import bridavex.swiftconnection.Native.NativeObject;

public class TimeRange extends NativeObject
{
    public static final String TAG = "__TimeRange__";

    public TimeRange()
    {
        nativeInit();
    }

    public TimeRange(TimeRange timeRange)
    {
        nativeInit(timeRange);
    }

    private TimeRange(long timeZone)
    {
        nativeInit(timeZone);
    }

    private native void nativeInit(long timeZone);
    protected native void nativeInit();
    protected native void nativeInit(TimeRange timeRange);


    @Override
    protected native void nativeRelease();

    public native Date getBegin();
    public native Date getEnd();
}

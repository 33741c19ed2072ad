/*
 * Wraps a native time span and exposes it through ITimeSpan: the constructors forward to native
 * nativeInit overloads (default, copy, or a private time-zone form), and the interface methods
 * getHours and getMinutes are answered entirely by native code.
 */
package bridavex.swiftconnection.Native.PeerSDK.Type;

import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.backup.ITimeSpan;

public class TimeSpan extends NativeObject implements ITimeSpan
{
    public static final String TAG = "__TimeSpane__";

    public TimeSpan()
    {
        nativeInit();
    }

    public TimeSpan(TimeSpan timeSpan)
    {
        nativeInit(timeSpan);
    }

    private TimeSpan(long timeZone)
    {
        nativeInit(timeZone);
    }

    private native void nativeInit(long timeZone);

    protected native void nativeInit();
    protected native void nativeInit(TimeSpan timeSpan);


    @Override
    protected native void nativeRelease();




    @Override
    public native int getHours();
    @Override
    public native int getMinutes();
}

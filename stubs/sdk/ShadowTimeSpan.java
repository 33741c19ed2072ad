/*
 * Holds a minute of the day: 605 gives 10 hours, 5 minutes.
 */
package sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * Stand-in for the SDK's native time span: a time of day in hours and minutes (a recorded minute).
 */
@Implements(value = TimeSpan.class, isInAndroidSdk = false)
public class ShadowTimeSpan {
    private int minuteOfDay;

    static TimeSpan of(int minuteOfDay) {
        TimeSpan span = new TimeSpan();
        ((ShadowTimeSpan) Shadow.extract(span)).minuteOfDay = minuteOfDay;
        return span;
    }

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected void nativeInit(TimeSpan other) {
        minuteOfDay = ((ShadowTimeSpan) Shadow.extract(other)).minuteOfDay;
    }

    @Implementation
    protected int getHours() {
        return minuteOfDay / 60;
    }

    @Implementation
    protected int getMinutes() {
        return minuteOfDay % 60;
    }
}

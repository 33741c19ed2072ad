/*
 * Static helpers that pick which activity to bring up based on the app's foreground or background
 * process, and read or write flags and the LAN search target in a private SharedPreferences file
 * named after the package. Each call creates its own ActivityUtil or looks the preferences up
 * again, so no state is kept between calls.
 */
package bridavex.swiftconnection;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.InetSocketAddress;

public class AppUtility {

    // The last two arguments are also outputs
    public static ComponentName getApplicationStatus(Context context, boolean[] foreground, int[] flags) {
        ComponentName component = null;
        ActivityUtil util = new ActivityUtil(context);

        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = util.isForegroundApp();
        // foreground[0] is set only here and never cleared, so callers must initialize it.
        if (runningAppProcessInfo != null) {
            component = util.getTopActivityForApp(runningAppProcessInfo);
            foreground[0] = true;
        }
        else {
            runningAppProcessInfo = util.isBackgroundApp();
            if (runningAppProcessInfo != null) {
                component = util.getTopActivityForApp(runningAppProcessInfo);
                // When only a background process is found, this flag is ORed into the caller's
                // flags.
                flags[0] |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            }
        }
        // Without a top activity, the fallback is BridaVexActivity under the rootPackName string,
        // in this package.
        if (component == null) {
            component = new ComponentName(context.getPackageName(), context.getString(R.string.rootPackName) + ".BridaVexActivity");
        }
        return component;
    }

    // The second argument is also an output
    public static boolean getTopActivity(Context context, ComponentName[] component) {
        ActivityUtil util = new ActivityUtil(context);

        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = util.isForegroundApp();
        // When no foreground process is found, component[0] is left untouched.
        if (runningAppProcessInfo != null) {
            component[0] = util.getTopActivityForApp(runningAppProcessInfo);
            return true;
        }
        return false;
    }

    public static void saveBooleanForFirstConnection(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // apply commits in memory at once and writes to disk asynchronously.
        sharedPreferences.edit().putBoolean("FirstConnection", value).apply();
    }

    public static boolean getBooleanForFirstConnection(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to true, so until a value is saved every connection counts as the first.
        return sharedPreferences.getBoolean("FirstConnection", true);
    }

    public static void saveBooleanForTryOpenHWdecoder(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("TryOpenHWdecoder", value).apply();
    }

    public static boolean getBooleanForTryOpenHWdecoder(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false until saved.
        return sharedPreferences.getBoolean("TryOpenHWdecoder", false);
    }

    public static void saveBooleanForOpenHWdecoderFailed(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("OpenHWdecoderFailed", value).apply();
    }

    public static boolean getBooleanForOpenHWdecoderFailed(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false until saved.
        return sharedPreferences.getBoolean("OpenHWdecoderFailed", false);
    }

    /**
     * Where the LAN search sends its WS-Discovery probe: the settings LanSearchHost and
     * LanSearchPort, by default the WS-Discovery multicast group 239.255.255.250:3702.
     */
    public static InetSocketAddress getLanSearchTarget(Context context) {
        // getString and getInt throw ClassCastException if these keys were stored with another
        // type, and a host name is resolved when the InetSocketAddress is built.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return new InetSocketAddress(sharedPreferences.getString("LanSearchHost", "239.255.255.250"),
                sharedPreferences.getInt("LanSearchPort", 3702));
    }
}

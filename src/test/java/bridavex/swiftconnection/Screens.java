package bridavex.swiftconnection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part in a run: starts the launcher activity and each activity an activity starts, as
 * Android would, and reads what a screen shows.
 */
public final class Screens {
    /** The activities started so far in this run, the launcher first. */
    public static final List<Activity> started = new ArrayList<>();

    private Screens() {
    }

    /** Builds an activity as Android would start it, with the host's part (its GL surfaces). */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        controllers.put(activity, controller);
        started.add(activity);
        surfaces(activity);
        return activity;
    }

    /**
     * The host's part Robolectric leaves out: a shown GLPanel gets its surface, of the panel's size.
     */
    public static void surfaces(Activity activity) {
        View panel = activity.findViewById(R.id.glpanel);
        if (panel == null)
            return;
        GLPanel gl = (GLPanel) panel;
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        gl.surfaceCreated(holder);
        gl.surfaceChanged(holder, PixelFormat.RGBA_8888, gl.getWidth(), gl.getHeight());
    }

    /** The started activity of the class, the latest one. */
    public static <T extends Activity> T find(Class<T> cls) {
        for (int i = started.size() - 1; i >= 0; i--)
            if (cls.isInstance(started.get(i)))
                return cls.cast(started.get(i));
        return null;
    }

    /**
     * Lets the app's threads and main looper run until done holds, for at most ten seconds.
     */
    public static boolean await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Ends the activity with its result, which goes to the activity that started it for one.
     */
    public static void finishWithResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Hands a running activity a new intent, as Android does for a singleTop activity on top. */
    public static void newIntent(Activity activity, Intent intent) {
        ActivityController<?> controller = controllers.get(activity);
        controller.pause().newIntent(intent).resume();
        ShadowLooper.idleMainLooper();
    }

    /** Rotates the screen to the qualifiers given (e.g. "w640dp-h360dp-land"), as Android would. */
    public static void rotate(Activity activity, String qualifiers) {
        org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
        controllers.get(activity).configurationChange(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        surfaces(activity);
    }

    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    /** The intent each started activity was started with. */
    private static final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();

    /**
     * Starts FakeRootActivity and follows the activities started after it; returns the top one.
     */
    public static Activity launch() {
        started.clear();
        requests.clear();
        controllers.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(start(FakeRootActivity.class, launcher));
    }

    /**
     * Starts the activities that from (and each started one) asked for; the last started.
     */
    public static Activity follow(Activity from) {
        Activity top = from;
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
            Intent next = forResult != null ? forResult.intent : null;
            if (next == null)
                return top;
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = start(cls, next);
                requests.put(top, next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return top;
    }

    /**
     * The texts of the visible text views under view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * The first visible view under view whose text is text, or null.
     */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Draws the activity's window into target/screenshots/name.png.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("basedir", "."), "target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}

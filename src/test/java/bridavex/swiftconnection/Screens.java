package bridavex.swiftconnection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part in a run: starts the launcher activity and each activity an activity starts, as
 * Android would (its lifecycle, the task's back stack and what the ActivityManager tells of them),
 * and reads what a screen shows.
 */
public final class Screens {
    /** The activities started so far in this run, the launcher first. */
    public static final List<Activity> started = new ArrayList<>();

    private Screens() {
    }

    /** The task's activities, bottom first: Android's back stack. */
    private static final List<Activity> stack = new ArrayList<>();

    /**
     * Builds an activity as Android would start it, with the host's part (its GL surfaces): the
     * covered one pauses, the new one is created and resumed, then the covered one stops.
     */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        Activity covered = top();
        if (covered != null) {
            controllers.get(covered).pause();
            paused();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        controllers.put(activity, controller);
        started.add(activity);
        stack.add(activity);
        if (covered != null) {
            controllers.get(covered).stop();
            surfaceGone(covered);
        }
        surfaces(activity);
        task();
        return activity;
    }

    /**
     * The system's round trip after a pause: Android resumes the next activity only once the
     * paused one has told the system it paused, a while in which the app's threads go on.
     */
    private static void paused() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The activity on top of the task, or null. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Android's part once activities finished: a finished top one pauses, the one below it gets
     * its result (when it asked for one), restarts and resumes, and then the finished one stops and
     * is destroyed; a finished one below the top is destroyed. With an intent (CLEAR_TOP and
     * singleTop) the one that comes back to the top gets it before it restarts.
     */
    public static void finished() {
        finished(null);
    }

    private static void finished(Intent newIntent) {
        List<Activity> gone = new ArrayList<>();
        for (Activity activity : stack)
            if (activity.isFinishing())
                gone.add(activity);
        if (gone.isEmpty())
            return;
        Activity oldTop = top();
        boolean topGone = oldTop.isFinishing();
        stack.removeAll(gone);
        if (topGone) {
            controllers.get(oldTop).pause();
            paused();
            Activity back = top();
            if (back != null) {
                if (newIntent != null)
                    controllers.get(back).newIntent(newIntent);
                controllers.get(back).restart();
                if (callers.get(oldTop) == back)
                    shadowOf(back).receiveResult(requests.get(oldTop), shadowOf(oldTop).getResultCode(), shadowOf(oldTop).getResultIntent());
                controllers.get(back).resume();
                surfaces(back);
            }
            controllers.get(oldTop).stop();
            surfaceGone(oldTop);
        }
        for (Activity activity : gone)
            controllers.get(activity).destroy();
        ShadowLooper.idleMainLooper();
        task();
    }

    /**
     * The system's answers about this app: its process in the foreground while it shows a screen,
     * its task with the activity on top.
     */
    private static void task() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Activity top = top();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        process.importance = top != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(process));
        List<ActivityManager.AppTask> appTasks = new ArrayList<>();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (top != null) {
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.topActivity = top.getComponentName();
            info.baseActivity = stack.get(0).getComponentName();
            ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
            ((ShadowAppTask) Shadow.extract(appTask)).setTaskInfo(info);
            appTasks.add(appTask);
            ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
            running.topActivity = info.topActivity;
            running.baseActivity = info.baseActivity;
            tasks.add(running);
        }
        shadowOf(am).setAppTasks(appTasks);
        shadowOf(am).setTasks(tasks);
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
        holders.put(activity, holder);
        gl.surfaceCreated(holder);
        gl.surfaceChanged(holder, PixelFormat.RGBA_8888, gl.getWidth(), gl.getHeight());
    }

    /** A stopped activity's window is hidden: its GLPanel's surface is destroyed. */
    private static void surfaceGone(Activity activity) {
        SurfaceHolder holder = holders.remove(activity);
        if (holder != null) {
            ((GLPanel) activity.findViewById(R.id.glpanel)).surfaceDestroyed(holder);
            holder.getSurface().release();
        }
    }

    private static final java.util.Map<Activity, SurfaceHolder> holders = new java.util.HashMap<>();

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
            finished();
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

    /** Hands a running activity a new intent, as Android does for a singleTop activity on top. */
    public static void newIntent(Activity activity, Intent intent) {
        ActivityController<?> controller = controllers.get(activity);
        controller.pause().newIntent(intent).resume();
        ShadowLooper.idleMainLooper();
        task();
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

    /** The activity that started each one for a result. */
    private static final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();

    /**
     * Starts FakeRootActivity and follows the activities started after it; returns the top one.
     */
    public static Activity launch() {
        started.clear();
        stack.clear();
        requests.clear();
        callers.clear();
        controllers.clear();
        holders.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(start(FakeRootActivity.class, launcher));
    }

    /**
     * Carries out what the screens did, as Android would: finished ones go, and each activity
     * asked for starts on top, or, for a singleTop one (CLEAR_TOP: the task's instance, with the
     * ones above it finished) gets the intent; returns the top one.
     */
    public static Activity follow(Activity from) {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            finished();
            ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
            if (forResult == null)
                return top();
            Intent next = forResult.intent;
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Activity existing = null;
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (Activity activity : stack)
                    if (activity.getClass() == cls)
                        existing = activity;
            Activity top = top();
            if (existing != null && existing != top && singleTop(cls, next)) {
                for (Activity above : stack.subList(stack.indexOf(existing) + 1, stack.size()))
                    above.finish();
                finished(next);
            } else if (top != null && top.getClass() == cls && singleTop(cls, next)) {
                newIntent(top, next);
            } else {
                Activity caller = top;
                top = start(cls, next);
                requests.put(top, next);
                if (forResult.requestCode >= 0)
                    callers.put(top, caller);
            }
        }
        return top();
    }

    private static boolean singleTop(Class<?> cls, Intent intent) {
        try {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || app.getPackageManager()
                    .getActivityInfo(new android.content.ComponentName(app, cls), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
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

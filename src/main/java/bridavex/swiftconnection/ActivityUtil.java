package bridavex.swiftconnection;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Reads this app's process state and top activity from the ActivityManager.
 */
public class ActivityUtil {
    private final Context mContext;
    private final ActivityManager mActivityManager;

    public ActivityUtil(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * This app's process when it runs in the foreground, else null.
     */
    public ActivityManager.RunningAppProcessInfo isForegroundApp() {
        return findAppProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * This app's process when it runs in the background, else null.
     */
    public ActivityManager.RunningAppProcessInfo isBackgroundApp() {
        ActivityManager.RunningAppProcessInfo info = findAppProcess(-1);
        if (info == null || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            return null;
        return info;
    }

    /**
     * The activity on top of this app's task, or null when it has none.
     */
    public ComponentName getTopActivityForApp(ActivityManager.RunningAppProcessInfo info) {
        // RecentTaskInfo.topActivity exists from API 23; before it, the app's own tasks are listed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<ActivityManager.RunningTaskInfo> running = mActivityManager.getRunningTasks(1);
            return running == null || running.isEmpty() ? null : running.get(0).topActivity;
        }
        List<ActivityManager.AppTask> tasks = mActivityManager.getAppTasks();
        if (tasks == null)
            return null;
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
            if (taskInfo != null && taskInfo.topActivity != null
                    && taskInfo.topActivity.getPackageName().equals(mContext.getPackageName()))
                return taskInfo.topActivity;
        }
        return null;
    }

    // importance -1 takes the app's process whatever its importance
    private ActivityManager.RunningAppProcessInfo findAppProcess(int importance) {
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        if (processes == null)
            return null;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(mContext.getPackageName())
                    && (importance < 0 || info.importance == importance))
                return info;
        }
        return null;
    }
}

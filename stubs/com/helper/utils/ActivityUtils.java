/*
 * Stand-in for the helper library's ActivityUtils (outside code, not served): the process's live
 * activities, read from the ActivityThread's records, so an activity being created counts too.
 */
package com.helper.utils;

import android.app.Activity;
import android.app.ActivityThread;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static List<Activity> getActivityList() {
        return activities(false);
    }

    /** A live activity that is not paused, else any live one; null when there is none. */
    public static Activity getTopActivity() {
        List<Activity> running = activities(true);
        if (!running.isEmpty()) return running.get(running.size() - 1);
        List<Activity> all = activities(false);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static List<Activity> activities(boolean runningOnly) {
        List<Activity> list = new ArrayList<>();
        try {
            Field field = ActivityThread.class.getDeclaredField("mActivities");
            field.setAccessible(true);
            for (Object record : ((Map<?, ?>) field.get(ActivityThread.currentActivityThread())).values()) {
                Activity activity = (Activity) read(record, "activity");
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) continue;
                if (runningOnly && (Boolean) read(record, "paused")) continue;
                list.add(activity);
            }
        } catch (ReflectiveOperationException e) {
            return list;
        }
        return list;
    }

    private static Object read(Object record, String name) throws ReflectiveOperationException {
        Field field = record.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(record);
    }
}

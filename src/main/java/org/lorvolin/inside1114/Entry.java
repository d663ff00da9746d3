/*
 * Registers one lifecycle listener per process. When an activity whose class name is
 * com.dorvato.port.MainActivity resumes, it keeps a weak reference to it, calls s.g on it and
 * schedules a long toast. The delayed task checks that reference and a static shown flag, so the
 * toast appears at most once per process. Pausing, stopping or destroying that activity clears the
 * reference, which cancels any pending attempt.
 */
package org.lorvolin.inside1114;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {

    private static WeakReference<Activity> current = new WeakReference<Activity>(null);
    private static boolean registered;
    private static boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    /**
     * The static registered flag turns repeat calls into no-ops, so onCreate and any direct caller
     * share a single listener.
     */
    public static void install(Application application) {
        if (registered) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Entry());
        registered = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.dorvato.port.MainActivity")) {
            return;
        }

        current = new WeakReference<Activity>(activity);

        try {
            // A RuntimeException from s.g is logged and swallowed so the toast is still scheduled.
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-INSIDE", "Update check unavailable", error);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int retries;

            @Override
            public void run() {
                // A later resume replaces current and a pause, stop or destroy clears it, so a
                // stale task from an earlier resume stops here.
                if (shown
                    || current.get() != activity
                    || activity.isFinishing()
                    || activity.isDestroyed()
                ) {
                    return;
                }

                // Wait for window focus; give up silently after the retries run out.
                if (!activity.hasWindowFocus()) {
                    // The first run is at 700 ms, then up to 20 reposts at 250 ms each, so the
                    // last attempt comes about 5700 ms after resume.
                    if (retries++ < 20) {
                        handler.postDelayed(this, 250);
                    }
                    return;
                }

                Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-INSIDE", "ready");
            }
        }, 700);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }

    /**
     * Compares by identity, so events from other activities leave the stored reference alone.
     */
    private void forget(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }
}

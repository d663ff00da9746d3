/*
 * Checks Entry's toast after launch; one test uses FailingCheck to make s.g throw. The idle helper
 * steps the main looper through each scheduled task, so timed retries fire at their own moments.
 * The toast shows once per process, only on a focused MainActivity, and gives up once its retries
 * are spent.
 */
package com.dorvato.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dorvato.standin.Start;

import io.avm.r7.s;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Application's toast, once per process, on MainActivity with the window focused. */
public class EntryTest extends AppCase {

    /**
     * Replaces the static s.g with a throw, leaving only the failure path for the test.
     */
    @Implements(s.class)
    public static class FailingCheck {
        @Implementation
        protected static void g(Activity activity) {
            throw new IllegalStateException("offline");
        }
    }

    /** Time passes task by task, so that each retry runs at its own time. */
    private static void idle(int ms) {
        long end = SystemClock.uptimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // getNextScheduledTaskTime is zero when nothing is queued, which ends the loop; whatever
        // is left of the span is then idled in one step.
        for (long next; (next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; ) main.runToNextTask();
        main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    @Test
    public void theUpdateCheckRunsThenOneToastShowsAfterFocus() throws Exception {
        Start.vulkan();
        ActivityController<? extends Activity> app = Start.launch();
        assertEquals("update-check", ShadowLog.getLogsForTag("update-check").get(0).tag);
        assertEquals(0, ShadowToast.shownToastCount());
        // No toast appears at launch; it shows within 700 ms of looper time.
        idle(700);
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        // A pause and resume, followed by six more seconds, bring no second toast.
        app.pause().resume();
        idle(6000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(shadows = FailingCheck.class)
    public void aFailingUpdateCheckIsOnlyLogged() throws Exception {
        Start.vulkan();
        Start.launch();
        idle(700);
        // The throw is only logged as a warning, and the toast still shows once.
        assertEquals("Update check unavailable", ShadowLog.getLogsForTag("AV-INSIDE").get(0).msg);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AV-INSIDE").get(0).type);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theToastWaitsForFocusOnMainActivityAndGivesUpAfterItsRetries() throws Exception {
        // A plain Activity holding focus gets no toast, because it is not MainActivity.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        idle(1000);
        Start.vulkan();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After five unfocused seconds, the toast follows MainActivity's focus within 250 ms.
        idle(5000);
        main.windowFocusChanged(true);
        idle(250);
        assertEquals(1, ShadowToast.shownToastCount());

        set(org.lorvolin.inside1114.Entry.class, "shown", false);
        main.pause().resume();
        main.windowFocusChanged(false);
        // The last of the 20 retries checks about 5.7 s after the resume.
        idle(6000);
        // Focus that arrives after the retries have run out brings no toast, so the count stays at
        // 1.
        main.windowFocusChanged(true);
        idle(1000);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

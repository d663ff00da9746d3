/*
 * Drives a test build of the app under Robolectric and checks what Report leaves behind: the run's
 * folder under INSIDE-test in external files, crash handling, where endings of earlier processes
 * are filed, how folders are zipped into Downloads and pruned, and the volume-key gestures.
 * testBuild sets the game.test property before launching, so each test calls it before reading the
 * folder. drain idles the report's handler so queued file work has run before the assertions.
 */
package com.dorvato.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The testers' report of a test build. */
public class ReportTest extends AppCase {

    /**
     * Kept so that tests can later pause and stop the activity, which triggers the zipping.
     */
    private ActivityController<? extends Activity> app;

    private File testBuild() throws Exception {
        // Must be set before launch; the test build is chosen at start.
        System.setProperty("game.test", "true");
        Start.vulkan();
        app = Start.launch();
        drain();
        // The third argument of the first nativeStart call is the log path, and its parent is this
        // run's folder.
        return new File((String) Game.calls("nativeStart").get(0)[2]).getParentFile();
    }

    /** Waits for the report's own thread to finish what it was given. */
    private static void drain() throws Exception {
        // Reads Report's private sHandler field and runs every task queued on its looper.
        shadowOf(((Handler) get(Report.class, "sHandler")).getLooper()).idle();
    }

    private static File root() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "INSIDE-test");
    }

    private static File zipOf(String folder) {
        // Characters of Build.MODEL outside letters, digits, dot, underscore and dash become
        // underscores, keeping the zip name a plain file name.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "INSIDE Test"), "INSIDE-report-" + Build.MODEL.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + folder + ".zip");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static List<String> notes() {
        List<String> notes = new ArrayList<>();
        // Collects the first argument of each nativeNote call.
        for (Object[] call : Game.calls("nativeNote")) notes.add((String) call[0]);
        return notes;
    }

    @Test
    public void aTestBuildLeavesAReportATesterCanSend() throws Exception {
        // Noted before any report exists; the assertion below shows it never reaches nativeNote.
        Report.note("before the report");
        List<Throwable> handedOn = new ArrayList<>();
        // Records what the report's handler passes on, so the test can check it chains to the
        // handler set before it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        File folder = testBuild();
        assertEquals(root(), folder.getParentFile());
        assertEquals("log.txt", new File((String) Game.calls("nativeStart").get(0)[2]).getName());
        // pid.txt holds the pid and the folder name; the earlier-ends test relies on it to find
        // the folder of a past process.
        assertEquals(android.os.Process.myPid() + " " + folder.getName(), read(new File(folder, "pid.txt")).trim());
        assertTrue(read(new File(folder, "log.txt")).startsWith("INSIDE (Android port) - the testers' build"));
        assertTrue(read(new File(folder, "android-earlier.txt")).contains("no new ends of earlier starts"));
        assertTrue(read(new File(folder, "logcat-before.txt")).startsWith("(logcat -d"));
        assertTrue(read(new File(folder, "logcat-crash-before.txt")).startsWith("(logcat -d"));
        assertFalse(notes().contains("before the report"));
        assertTrue(notes().contains("onStart"));

        RuntimeException crash = new IllegalStateException("nothing caught this");
        // Calls the handler directly instead of throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(read(new File(folder, "java-crash.txt")).contains("nothing caught this"));
        assertTrue(read(new File(folder, "log.txt")).contains("===== Java: an exception nothing caught"));
        assertSame(crash, handedOn.get(0));

        // Stopping the activity queues the zipping, and drain waits for it; log.txt must be the
        // first entry.
        app.pause().stop();
        drain();
        try (ZipFile zip = new ZipFile(zipOf(folder.getName()))) {
            assertEquals(folder.getName() + "/log.txt", zip.entries().nextElement().getName());
        }
    }

    @Test
    public void earlierEndsGoOnceIntoTheFolderOfTheirStart() throws Exception {
        // Both earlier folders claim pid 4242, so the ending must pick one of them.
        for (String name : new String[]{"2025-01-01_00-00-00", "2025-06-01_00-00-00"}) {
            new File(root(), name).mkdirs();
            Files.write(new File(root(), name + "/pid.txt").toPath(), ("4242 " + name + "\n").getBytes());
        }
        ShadowActivityManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class));
        // Three exit records. With exit_seen set to 1000, the record at 1000 counts as already
        // handled.
        for (int[] end : new int[][]{{4242, 1000}, {4242, 3000}, {999, 2000}})
            manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(end[0])
                    .setTimestamp(end[1]).setReason(ApplicationExitInfo.REASON_CRASH).build());
        RuntimeEnvironment.getApplication().getSharedPreferences("report", 0).edit().putLong("exit_seen", 1000).commit();

        File folder = testBuild();
        File newest = new File(root(), "2025-06-01_00-00-00");
        // The 3000 ending of pid 4242 goes only to the newest folder with that pid. The 1000
        // ending is not past exit_seen, so it is skipped. Pid 999 has no folder, so its ending
        // lands in the current run's folder, and exit_seen moves to the latest timestamp, 3000.
        assertTrue(read(new File(newest, "android-exit-4242-3000.txt")).contains("ended: crash (Java)"));
        assertFalse(new File(newest, "android-exit-4242-1000.txt").exists());
        assertFalse(new File(root(), "2025-01-01_00-00-00/android-exit-4242-3000.txt").exists());
        assertTrue(new File(folder, "android-exit-999-2000.txt").isFile());
        assertTrue(zipOf(newest.getName()).isFile());
        assertEquals(3000, RuntimeEnvironment.getApplication().getSharedPreferences("report", 0).getLong("exit_seen", 0));
    }

    @Test
    public void foldersPackLogFirstAndFilesBeforeFoldersAndOnlyZippedOldFoldersGo() throws Exception {
        // Makes the Downloads subfolder, then ten dated folders, only the first two of which
        // already have a zip.
        zipOf("x").getParentFile().mkdirs();
        for (int i = 1; i <= 10; i++) {
            String name = "2025-01-" + (i < 10 ? "0" : "") + i + "_00-00-00";
            new File(root(), name).mkdirs();
            if (i <= 2) Files.write(zipOf(name).toPath(), new byte[0]);
        }
        File folder = testBuild();
        // Only old folders that already have a zip are deleted; folder 03, with no zip, stays.
        assertFalse(new File(root(), "2025-01-01_00-00-00").exists());
        assertFalse(new File(root(), "2025-01-02_00-00-00").exists());
        assertTrue(new File(root(), "2025-01-03_00-00-00").exists());

        // A nested file and a top-level file whose name sorts last: the zip must still put the
        // loose file before the folder's contents.
        new File(folder, "a/b").mkdirs();
        Files.write(new File(folder, "a/b/deep.txt").toPath(), new byte[1]);
        Files.write(new File(folder, "zz.txt").toPath(), new byte[1]);
        app.pause().stop();
        drain();
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipOf(folder.getName()))) {
            // Strips the folder name and its slash so entries compare as relative paths.
            zip.stream().forEach(entry -> names.add(entry.getName().substring(folder.getName().length() + 1)));
        }
        assertEquals("log.txt", names.get(0));
        assertEquals(List.of("zz.txt", "a/b/deep.txt"), names.subList(names.size() - 2, names.size()));
    }

    private void press(int keyCode, int repeat, int afterMs) {
        // Advances the main looper clock first, so the gap between presses is exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        app.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    @Test
    public void volumePairsSwitchTheSyncModeOrCopyTheFrame() throws Exception {
        testBuild();
        // The timings bracket the pairing window. The repeat event and the 700 ms gap leave the
        // sync mode alone, while presses 699 and then 300 ms apart lead to exactly one
        // nativeSyncMode call.
        press(KeyEvent.KEYCODE_VOLUME_UP, 0, 1000);
        press(KeyEvent.KEYCODE_VOLUME_UP, 1, 100);
        press(KeyEvent.KEYCODE_VOLUME_UP, 0, 700);
        assertEquals(0, Game.calls("nativeSyncMode").size());
        press(KeyEvent.KEYCODE_VOLUME_UP, 0, 699);
        press(KeyEvent.KEYCODE_VOLUME_UP, 0, 300);
        assertEquals(1, Game.calls("nativeSyncMode").size());
        assertEquals("Режим 1", ShadowToast.getTextOfLatestToast());

        // Two volume-down presses 200 ms apart ask for a frame copy. No surface exists in this
        // test, so a note records that, and the toast still shows.
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 0, 1000);
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 0, 200);
        assertEquals(1, Game.calls("nativeCapture").size());
        assertTrue(notes().contains("screen copy: no surface"));
        assertEquals("Снимок кадра записан в отчёт", ShadowToast.getTextOfLatestToast());
    }
}

// Stand-in for the native game library "inside", an engine that is not rebuilt here. Under Robolectric
// it takes the place of MainActivity's loadLibrary and of every native method of MainActivity, Pads and
// Report: it keeps each call the game receives with its arguments, for a test to read, and prints it for
// a run. nativeClean and nativeTest answer the system properties game.clean and game.test (false by
// default), nativeFpsText the text a run set (game.fps; null until then), and nativeSyncMode steps
// through three modes, 0 being the mode as it was.
package com.dorvato.standin;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Game {

    /** Every call received, in order: its name, then its arguments. */
    public static final List<Object[]> calls = new ArrayList<>();
    public static String fpsText = System.getProperty("game.fps");
    private static int syncMode;

    private Game() {}

    private static void got(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        System.out.println("game: " + name + " " + Arrays.deepToString(args));
    }

    /** The arguments of each call of that name, in order. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls)
            if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        return found;
    }

    @Implements(className = "com.dorvato.port.MainActivity")
    public static final class OfMainActivity extends ShadowActivity {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static void nativeStart(String apkPath, String filesDir, String crumbPath, String assetsDir,
                int screenW, int screenH, float uiScale, int displayRateHz) {
            got("nativeStart", apkPath, filesDir, crumbPath, assetsDir, screenW, screenH, uiScale, displayRateHz);
        }

        @Implementation
        protected static void nativeSurface(Surface surface) { got("nativeSurface", surface); }

        @Implementation
        protected static void nativeTouch(int action, int pointerId, float x, float y, float pressure) {
            got("nativeTouch", action, pointerId, x, y, pressure);
        }

        @Implementation
        protected static void nativeCall(boolean ringing) { got("nativeCall", ringing); }

        @Implementation
        protected static void nativeLifecycle(boolean paused) { got("nativeLifecycle", paused); }

        @Implementation
        protected static void nativeScreen(int screenW, int screenH, float uiScale, int displayRateHz) {
            got("nativeScreen", screenW, screenH, uiScale, displayRateHz);
        }

        @Implementation
        protected static boolean nativeClean() { return Boolean.getBoolean("game.clean"); }

        @Implementation
        protected static void nativeBack() { got("nativeBack"); }

        @Implementation
        protected static boolean nativeTest() { return Boolean.getBoolean("game.test"); }

        @Implementation
        protected static void nativeMemoryWarning() { got("nativeMemoryWarning"); }

        @Implementation
        protected static String nativeFpsText() { return fpsText; }

        @Implementation
        protected static void nativeLanguage(String tag) { got("nativeLanguage", tag); }
    }

    @Implements(className = "com.dorvato.port.Pads")
    public static final class OfPads {
        @Implementation
        protected static void nativePadState(int slot, boolean active, int buttons, float[] axes) {
            got("nativePadState", slot, active, buttons, axes.clone());
        }

        @Implementation
        protected static void nativePadName(int slot, String name, int family) {
            got("nativePadName", slot, name, family);
        }
    }

    @Implements(className = "com.dorvato.port.Report")
    public static final class OfReport {
        @Implementation
        protected static void nativeNote(String message) { got("nativeNote", message); }

        @Implementation
        protected static void nativeCapture() { got("nativeCapture"); }

        @Implementation
        protected static int nativeSyncMode() {
            syncMode = (syncMode + 1) % 3;
            got("nativeSyncMode", syncMode);
            return syncMode;
        }
    }
}

/*
 * Launches the app with Start and clears the calls made during launch. It then drives
 * MainActivity's surface, views, keys, focus, lifecycle and memory callbacks and checks the calls
 * the game receives. A last test checks MainActivity.scaleFor and the refresh rate handed to
 * nativeStart.
 */
package com.dorvato.port;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What MainActivity forwards to the game, and the screen numbers it hands over. */
public class ForwardingTest extends AppCase {

    private ActivityController<? extends Activity> app;

    private Activity start() throws Exception {
        Start.vulkan();
        app = Start.launch();
        // Launch calls are cleared so that each test counts only the calls it triggers.
        Game.calls.clear();
        return app.get();
    }

    private static View layer(Activity activity, int index) {
        // In the layer, index 0 is the SurfaceView and index 1 is the fps label.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] call : Game.calls) names.add((String) call[0]);
        return names;
    }

    @Test
    public void theSurfaceReachesTheGameOnlyWhenCreatedAndDestroyed() throws Exception {
        SurfaceView view = (SurfaceView) layer(start(), 0);
        Surface surface = new Surface();
        // A holder with a fixed surface and a 470 by 320 frame, so the game's argument can be
        // compared by identity.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 470, 320); }
        };
        // Every registered callback sees create, change and destroy. Only create and destroy reach
        // the game, as nativeSurface with the surface and then with null.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 470, 320);
            callback.surfaceDestroyed(holder);
        }
        assertEquals(2, Game.calls("nativeSurface").size());
        assertEquals(surface, Game.calls("nativeSurface").get(0)[0]);
        assertEquals(null, Game.calls("nativeSurface").get(1)[0]);
    }

    private static MotionEvent touch(int action, float... idXY) {
        // Takes triples of pointer id, x and y; every pointer gets pressure 0.5.
        int n = idXY.length / 3;
        PointerProperties[] pointers = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pointers[i] = new PointerProperties();
            pointers[i].id = (int) idXY[3 * i];
            coords[i] = new PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
            coords[i].pressure = 0.5f;
        }
        return MotionEvent.obtain(0, 0, action, n, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheGameWithTheirCodes() throws Exception {
        View view = layer(start(), 0);
        view.dispatchTouchEvent(touch(ACTION_DOWN, 3, 10, 20));
        // Pointer index 1 in the action bits marks the second pointer, id 7, as the one going
        // down.
        view.dispatchTouchEvent(touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 3, 10, 20, 7, 30, 40));
        view.dispatchTouchEvent(touch(ACTION_MOVE, 3, 11, 21, 7, 31, 41));
        view.dispatchTouchEvent(touch(ACTION_POINTER_UP, 3, 11, 21, 7, 31, 41));
        view.dispatchTouchEvent(touch(ACTION_CANCEL, 7, 32, 42));
        view.dispatchTouchEvent(touch(ACTION_HOVER_MOVE, 7, 32, 42));
        List<List<Object>> got = new ArrayList<>();
        for (Object[] call : Game.calls("nativeTouch")) got.add(List.of(call));
        // Each call is action code, id, x, y, pressure. A down gives 0 only for the pointer that
        // went down, and a move gives 1 for every pointer. The pointer-up with index 0 gives 2 for
        // id 3, a cancel gives 3, and the hover move gives nothing.
        assertEquals(List.of(List.of(0, 3, 10f, 20f, 0.5f), List.of(0, 7, 30f, 40f, 0.5f),
                List.of(1, 3, 11f, 21f, 0.5f), List.of(1, 7, 31f, 41f, 0.5f),
                List.of(2, 3, 11f, 21f, 0.5f), List.of(3, 7, 32f, 42f, 0.5f)), got);
    }

    @Test
    public void aBackPressIsOneBackForTheGameAndAPadsBackIsAButton() throws Exception {
        // A pad on device 5 is plugged in before launch, so it holds slot 0.
        PadInputTest.dualSense(5, true);
        Activity activity = start();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The down, a repeat and the up are all consumed, yet the game gets only one nativeBack.
        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, Game.calls("nativeBack").size());
        // Back from the pad, with scan code 158, becomes slot 0's BTN_OPTIONS bit rather than a
        // nativeBack.
        activity.dispatchKeyEvent(key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158));
        assertEquals(1, Game.calls("nativeBack").size());
        assertEquals(1 << PadDb.BTN_OPTIONS, state(0)[1]);
    }

    @Test
    public void focusLossReleasesThePadsAndPauseNestsWithThem() throws Exception {
        PadInputTest.dualSense(5, true);
        Activity activity = start();
        activity.dispatchKeyEvent(key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304));
        // Losing focus sends slot 0 a state with no buttons held, although A was never released.
        app.windowFocusChanged(false);
        assertEquals(0, state(0)[1]);
        Game.calls.clear();
        app.pause();
        app.resume();
        // The lifecycle calls nest inside the pad updates: true comes before false, and a pad
        // state comes before and after both.
        assertEquals(List.of("nativePadState", "nativeLifecycle", "nativeLifecycle", "nativePadState"), names());
        assertEquals(List.of(true, false), List.of(Game.calls.get(1)[1], Game.calls.get(2)[1]));
    }

    @Test
    public void onlyRealMemoryPressureWarnsTheGame() throws Exception {
        Activity activity = start();
        for (int level : new int[]{5, 10, 15, 20, 40, 60, 80}) activity.onTrimMemory(level);
        // Four of these seven trim levels warn the game, and onLowMemory adds a fifth.
        assertEquals(4, Game.calls("nativeMemoryWarning").size());
        activity.onLowMemory();
        assertEquals(5, Game.calls("nativeMemoryWarning").size());
    }

    @Test
    public void theFpsLabelShowsTheGamesTextEvery500MsUntilDestroyed() throws Exception {
        // The label takes Game.fpsText every 500 ms and shows null as empty text; after destroy
        // the updates stop, so later text never appears.
        TextView label = (TextView) layer(start(), 1);
        Game.fpsText = "59 fps";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("59 fps", label.getText().toString());
        Game.fpsText = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", label.getText().toString());
        app.pause().stop().destroy();
        Game.fpsText = "30 fps";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", label.getText().toString());
    }

    @Test
    public void theScaleIsTheHeightIn414PixelStepsAndTheRateTheBestAtThisSize() throws Exception {
        // Even the smallest height checked, 300, gets scale 2.
        assertArrayEquals(new float[]{2, 2, 3, 3, 4}, new float[]{MainActivity.scaleFor(300), MainActivity.scaleFor(720),
            MainActivity.scaleFor(1080), MainActivity.scaleFor(1440), MainActivity.scaleFor(2160)}, 0);
        // Two modes share a 320 by 470 size at 60 and 120 Hz, and a third is 640 by 940 at 144 Hz.
        // The rate handed over as nativeStart argument 7 is 120, so the 144 of the other size is
        // passed over.
        ShadowDisplayManager.setSupportedModes(0,
                ShadowDisplayManager.ModeBuilder.modeBuilder(0).setWidth(320).setHeight(470).setRefreshRate(60).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(320).setHeight(470).setRefreshRate(120).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(640).setHeight(940).setRefreshRate(144).build());
        Start.vulkan();
        Start.launch();
        assertEquals(120, Game.calls("nativeStart").get(0)[7]);
    }
}

/*
 * Base for Robolectric tests that launch the app: each test starts with an empty Game call record
 * and ends with the default crash handler restored, the game.test and game.clean properties
 * cleared, and the static fields of MainActivity, Entry, Pads, Haptics and Report reset by
 * reflection. Its static helpers plug fake pads into the shadow InputManager and build pad key and
 * joystick motion events. They also read back what Pads and the game hold.
 */
package com.dorvato.port;

import com.dorvato.standin.Game;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * A test of the app as Android starts it. Robolectric keeps one process for many tests, so after
 * each test the static state the app keeps is put back as a new process has it, before the next
 * test's Application is made.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void newGame() {
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Game.calls and Game.fpsText are static, so they are emptied here for each test's counts
        // and lookups to see only its own calls.
        Game.calls.clear();
        Game.fpsText = null;
    }

    @After
    public void endProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // System properties last for the whole JVM, so a game.clean set by one test would
        // otherwise reach every later launch.
        System.clearProperty("game.test");
        System.clearProperty("game.clean");
        set(MainActivity.class, "sStarted", false);
        set(org.lorvolin.inside1114.Entry.class, "registered", false);
        set(org.lorvolin.inside1114.Entry.class, "shown", false);
        set(org.lorvolin.inside1114.Entry.class, "current", new WeakReference<>(null));
        ((android.util.SparseArray<?>) get(Pads.class, "pads")).clear();
        // Emptied in place, leaving no slot taken, no descriptor remembered and no listener, as at
        // a fresh start.
        Arrays.fill((boolean[]) get(Pads.class, "slotUsed"), false);
        ((Map<?, ?>) get(Pads.class, "slotOfDescriptor")).clear();
        ((Collection<?>) get(Pads.class, "changedIds")).clear();
        set(Pads.class, "slotDevices", new int[Pads.PAD_SLOTS][0]);
        set(Pads.class, "listener", null);
        set(Pads.class, "listenerOwner", null);
        set(Pads.class, "changePosted", false);
        set(Haptics.class, "context", null);
        set(Haptics.class, "paused", false);
        set(Haptics.class, "phoneLooked", false);
        set(Haptics.class, "phone", null);
        // Each element of sides is itself an array; its entries are nulled one by one, so both the
        // outer and inner lengths stay as they were.
        for (Object[] place : (Object[][]) get(Haptics.class, "sides")) Arrays.fill(place, null);
        Arrays.fill((Object[]) get(Haptics.class, "cachedDevices"), null);
        Arrays.fill((Object[]) get(Haptics.class, "cachedTargets"), null);
        Arrays.fill((boolean[]) get(Haptics.class, "busy"), false);
        set(Report.class, "sOn", false);
        set(Report.class, "sHandler", null);
        set(Report.class, "sLastVolumeUp", 0L);
        set(Report.class, "sLastVolumeDown", 0L);
        set(Report.class, "sScreens", 0);
    }

    /** Plugs a pad in: gamepad and joystick, with its axes as {axis, min, max, flat} and its keys. */
    static InputDevice plug(int id, String name, int vendor, int product, boolean external, int[] keys, float[]... ranges) {
        // Both gamepad and joystick sources, so InputBook files the device as a gamepad, and the
        // descriptor differs per id. Each range row gives the axis code, min, max and flat, with
        // fuzz and resolution left at 0.
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setVendorId(vendor)
                .setProductId(product).setDescriptor("pad " + id).setExternal(external)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (float[] r : ranges) builder.addMotionRange((int) r[0], InputDevice.SOURCE_JOYSTICK, r[1], r[2], r[3], 0, 0);
        InputDevice device = builder.build();
        // Through the shadow InputManager, InputDevice.getDevice and getDeviceIds find the device,
        // and keys are the key codes it is reported to have.
        ShadowInputManager input = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        input.addInputDevice(device);
        input.addInputDeviceKeys(id, keys);
        return device;
    }

    static KeyEvent key(int device, int action, int keyCode, int scanCode) {
        // Gamepad plus keyboard source, as a pad's button event carries; the scan code matters
        // because JoyCons.Half.key falls back on it when the key code maps to no button.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, device, scanCode, 0,
                InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD);
    }

    /** A joystick move of the device, with {axis, value} pairs. */
    static MotionEvent move(int device, float... axisValues) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Values come as axis, value pairs, so an odd count throws. The joystick source set below
        // is what InputBook.padEvent requires of a pad's motion.
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** The listener that Pads registered, as Android calls it. */
    static InputManager.InputDeviceListener devices() throws Exception {
        return (InputManager.InputDeviceListener) get(Pads.class, "listener");
    }

    /** The last state the game received for the slot: active, buttons, axes. */
    static Object[] state(int slot) {
        Object[] last = null;
        // The last matching call wins. Each call is slot, active, buttons, axes, so elements 1 to
        // 3 of {0, true, 5, axes} give {true, 5, axes}; the result is null when the slot never got
        // a state.
        for (Object[] call : Game.calls("nativePadState")) if ((int) call[0] == slot) last = call;
        return last == null ? null : Arrays.copyOfRange(last, 1, 4);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields work here, since the instance passed is null; setAccessible opens
        // private ones.
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

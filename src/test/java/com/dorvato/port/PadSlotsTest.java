package com.dorvato.port;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** The rules Pads rests on: slots, mappings and axis roles, through the app as it runs. */
public class PadSlotsTest extends AppCase {

    static final int[] FACE_KEYS = {KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y};

    private Activity start() throws Exception {
        Start.vulkan();
        return Start.launch().get();
    }

    private static void unplug(Activity activity, int id) throws Exception {
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(id);
        devices().onInputDeviceRemoved(id);
    }

    @Test
    public void slotsAreRememberedBuiltInPadsWaitAndRemovedSlotsGoInactive() throws Exception {
        PadInputTest.dualSense(1, true);
        PadInputTest.dualSense(2, false);
        Activity activity = start();
        assertEquals(List.of(true, 0), List.of(state(0)).subList(0, 2));
        // The built-in pad has no slot until real input: a drift below 0.3 claims none.
        activity.dispatchGenericMotionEvent(move(2, AXIS_X, 0.25f));
        assertNull(state(1));
        activity.dispatchKeyEvent(key(2, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_B, 305));
        assertEquals(List.of(true, 1 << PadDb.BTN_B), List.of(state(1)).subList(0, 2));

        unplug(activity, 1);
        assertEquals(List.of(false, 0), List.of(state(0)).subList(0, 2));
        // Slot 0 is remembered for the pad that left, so a new pad takes slot 2.
        plug(3, "Gamepad", 0x0f0d, 0x00c1, true, FACE_KEYS, PadInputTest.STICK_X, PadInputTest.STICK_Y);
        devices().onInputDeviceAdded(3);
        assertEquals(List.of(2, "Controller", PadIcons.XBOX), List.of(Game.calls("nativePadName").get(2)));
        PadInputTest.dualSense(1, true);
        devices().onInputDeviceAdded(1);
        assertEquals(List.of(0, "DualSense Wireless Controller", PadIcons.PS),
                List.of(Game.calls("nativePadName").get(3)));
        assertArrayEquals(new int[]{1}, Pads.devicesOfSlot(0));
        assertEquals(-1, Pads.deviceOfSlot(Pads.PAD_SLOTS));

        // Changes come in one batch 250 ms after the first: the pad that changed to a keyboard goes.
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(3);
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new android.view.InputDevice.Builder()
                .setId(3).setName("Gamepad").setSources(android.view.InputDevice.SOURCE_KEYBOARD).build());
        devices().onInputDeviceChanged(3);
        devices().onInputDeviceChanged(3);
        assertEquals(List.of(true), List.of(state(2)).subList(0, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(List.of(false), List.of(state(2)).subList(0, 1));
    }

    @Test
    public void aDatabasePadIsReadThroughItsLayout() throws Exception {
        // Its buttons are placed as Nintendo places them: the key A is the button B.
        plug(4, "Pro Controller", PadIcons.NINTENDO, 0x2009, true, PadDbTest.fullKeyCodes(),
                PadInputTest.STICK_X, PadInputTest.STICK_Y, PadInputTest.STICK_Z, PadInputTest.STICK_RZ,
                PadInputTest.HAT_X, PadInputTest.HAT_Y);
        Activity activity = start();
        assertEquals(List.of(0, "Pro Controller", PadIcons.SWITCH), List.of(Game.calls("nativePadName").get(0)));
        activity.dispatchKeyEvent(key(4, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_A, 304));
        activity.dispatchKeyEvent(key(4, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_L2, 312));
        activity.dispatchGenericMotionEvent(move(4, AXIS_HAT_X, 1));
        assertEquals(List.of(true, 1 << PadDb.BTN_B | 1 << PadDb.BTN_RIGHT), List.of(state(0)).subList(0, 2));
        assertArrayEquals(new float[]{0, 0, 0, 0, 1, 0, 1, 0}, (float[]) state(0)[2], 0.001f);
    }

    @Test
    public void withoutAMappingTheAxesAreJudgedByHowTheyRest() throws Exception {
        // Z and RZ with no trigger elsewhere fit no mapping: Pads judges them itself.
        plug(6, "Gamepad", 0x0f0d, 0x00c1, true, FACE_KEYS, PadInputTest.STICK_X, PadInputTest.STICK_Y,
                PadInputTest.STICK_Z, PadInputTest.STICK_RZ, PadInputTest.HAT_X, PadInputTest.HAT_Y);
        Activity activity = start();
        // Resting at their minimum, Z and RZ are triggers; RZ half pulled reads 0.5 on R2.
        activity.dispatchGenericMotionEvent(move(6, AXIS_Z, -1, AXIS_RZ, -1));
        activity.dispatchGenericMotionEvent(move(6, AXIS_Z, -1, AXIS_RZ, 0));
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 0, 0.5f}, (float[]) state(0)[2], 0.001f);
        // Resting at the centre for a second, they become the right stick.
        activity.dispatchGenericMotionEvent(move(6, AXIS_Z, 0, AXIS_RZ, 0));
        SystemClock.sleep(1000);
        activity.dispatchGenericMotionEvent(move(6, AXIS_Z, 0, AXIS_RZ, 0));
        activity.dispatchGenericMotionEvent(move(6, AXIS_Z, 1, AXIS_RZ, 0, AXIS_HAT_Y, -1));
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0}, (float[]) state(0)[2], 0.001f);
        assertEquals(1 << PadDb.BTN_UP, state(0)[1]);
        // A digital trigger key is a full pull on top of the axis.
        activity.dispatchKeyEvent(key(6, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_L2, 312));
        assertEquals(1f, ((float[]) state(0)[2])[6], 0);
        assertEquals(true, activity.dispatchKeyEvent(key(6, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_C, 0)));
    }
}

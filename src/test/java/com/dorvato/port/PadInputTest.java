/*
 * Runs the app under Robolectric with a DualSense plugged in and checks that its key and stick
 * events reach slot 0 of the game's pad state. plug, key, move and state are inherited helpers,
 * and Game records the native calls, such as nativePadName.
 */
package com.dorvato.port;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;

import java.util.List;

/** Pads reach the game on their slots. */
public class PadInputTest extends AppCase {

    static final int[] PAD_KEYS = {KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y,
        KEYCODE_BUTTON_L1, KEYCODE_BUTTON_R1, KEYCODE_BUTTON_L2, KEYCODE_BUTTON_R2, KEYCODE_BUTTON_THUMBL,
        KEYCODE_BUTTON_THUMBR, KEYCODE_BUTTON_SELECT, KEYCODE_BUTTON_START, KEYCODE_BUTTON_MODE};
    /**
     * Each row holds the axis, its minimum, its maximum and its flat. Sticks have a flat of 0.1,
     * while triggers rest at 0 and range up to 1.
     */
    static final float[] STICK_X = {AXIS_X, -1, 1, 0.1f}, STICK_Y = {AXIS_Y, -1, 1, 0.1f},
        STICK_Z = {AXIS_Z, -1, 1, 0.1f}, STICK_RZ = {AXIS_RZ, -1, 1, 0.1f},
        TRIGGER_L = {AXIS_LTRIGGER, 0, 1, 0}, TRIGGER_R = {AXIS_RTRIGGER, 0, 1, 0},
        HAT_X = {AXIS_HAT_X, -1, 1, 0}, HAT_Y = {AXIS_HAT_Y, -1, 1, 0};

    /** A DualSense: not in paddb.txt, read through the Android standard mapping. */
    static void dualSense(int id, boolean external) {
        // Vendor 1356 and product 3302 are given in decimal here.
        plug(id, "DualSense Wireless Controller", 1356, 3302, external, PAD_KEYS,
                STICK_X, STICK_Y, STICK_Z, STICK_RZ, TRIGGER_L, TRIGGER_R, HAT_X, HAT_Y);
    }

    @Test
    public void aPadsKeysAndSticksReachItsSlot() throws Exception {
        dualSense(5, true);
        Start.vulkan();
        Activity activity = Start.launch().get();
        // The pad's device id is 5, yet it lands on slot 0: slots are handed out separately from
        // device ids.
        assertEquals(List.of(0, "DualSense Wireless Controller", PadIcons.PS), List.of(Game.calls("nativePadName").get(0)));

        activity.dispatchKeyEvent(key(5, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_A, 304));
        // The first two entries of a slot's state are its connected flag and its button bits.
        assertEquals(List.of(true, 1 << PadDb.BTN_A), List.of(state(0)).subList(0, 2));
        activity.dispatchGenericMotionEvent(move(5, AXIS_X, 0.55f, AXIS_Y, -0.55f));
        // Up is positive; the length 0.778 past the radial dead zone of 0.1 becomes 0.753.
        assertArrayEquals(new float[]{0.5325f, 0.5325f, 0, 0, 0, 0, 0, 0}, (float[]) state(0)[2], 0.001f);
        activity.dispatchGenericMotionEvent(move(5, AXIS_X, 0.05f, AXIS_Y, -0.05f));
        // The length 0.0707 is inside the 0.1 dead zone, so every axis reads 0.
        assertArrayEquals(new float[8], (float[]) state(0)[2], 0);
        // Only one pad is plugged in, so slot 1 has no state.
        assertNull(state(1));
    }
}

/*
 * Tests a left and a right side that Pads joins into one slot. It also covers side detection by
 * ids or name in JoyCons.side, how JoyCons.Half scales and dead-zones a stick or reads the hat,
 * and what JoyCons.merge produces.
 */
package com.dorvato.port;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.view.KeyEvent;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;

import java.util.List;

/** Joy-Con pairs, and the rules of JoyCons. */
public class JoyConTest extends AppCase {

    /**
     * Full -1 to 1 ranges with flat 0.1; the right side's stick sits on Z and RZ, the second pair
     * that JoyCons looks for.
     */
    static final float[] LEFT_X = {AXIS_X, -1, 1, 0.1f}, LEFT_Y = {AXIS_Y, -1, 1, 0.1f},
        RIGHT_X = {AXIS_Z, -1, 1, 0.1f}, RIGHT_Y = {AXIS_RZ, -1, 1, 0.1f};

    @Test
    public void aLeftAndARightSideJoinOnOneSlot() throws Exception {
        plug(11, "Joy-Con (L)", PadIcons.NINTENDO, 0x2006, true,
                new int[]{KEYCODE_BUTTON_L1, KEYCODE_BUTTON_L2, KEYCODE_BUTTON_SELECT}, LEFT_X, LEFT_Y);
        plug(12, "Joy-Con (R)", PadIcons.NINTENDO, 0x2007, true,
                new int[]{KEYCODE_BUTTON_A, KEYCODE_BUTTON_R1, KEYCODE_BUTTON_R2}, RIGHT_X, RIGHT_Y);
        Start.vulkan();
        Activity activity = Start.launch().get();
        List<Object[]> names = Game.calls("nativePadName");
        assertEquals(List.of(0, "Joy-Con (L/R)", PadIcons.SWITCH), List.of(names.get(names.size() - 1)));
        // Both devices share slot 0 under the joined name and one icon.
        assertArrayEquals(new int[]{11, 12}, Pads.devicesOfSlot(0));

        activity.dispatchKeyEvent(key(12, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_A, 305));
        // The unknown key with scan code 544 counts as the d-pad's up on the left side.
        activity.dispatchKeyEvent(key(11, KeyEvent.ACTION_DOWN, KEYCODE_UNKNOWN, 544));
        activity.dispatchKeyEvent(key(11, KeyEvent.ACTION_DOWN, KEYCODE_BUTTON_L2, 312));
        activity.dispatchGenericMotionEvent(move(11, AXIS_X, 1, AXIS_Y, 0));
        activity.dispatchGenericMotionEvent(move(12, AXIS_Z, 0, AXIS_RZ, -1));
        assertEquals(List.of(true, 1 << PadDb.BTN_A | 1 << PadDb.BTN_UP), List.of(state(0)).subList(0, 2));
        // Left X is 1 and Y is 0; right Y is 1, up positive, from RZ -1. Hat Y is 1 from the up
        // bit, L2 is full from ZL, and R2 is 0.
        assertArrayEquals(new float[]{1, 0, 0, 1, 0, 1, 1, 0}, (float[]) state(0)[2], 0.001f);

        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(12);
        // The listener is called by hand, as Android would call it once the device is gone.
        devices().onInputDeviceRemoved(12);
        names = Game.calls("nativePadName");
        assertEquals(List.of(0, "Joy-Con (L)", PadIcons.SWITCH), List.of(names.get(names.size() - 1)));
        assertArrayEquals(new int[]{11}, Pads.devicesOfSlot(0));
        // The left side keeps the slot alone, and its state reports no buttons, its held up
        // included.
        assertEquals(List.of(true, 0), List.of(state(0)).subList(0, 2));
    }

    @Test
    public void aSideIsKnownByItsIdsOrItsName() {
        assertEquals(JoyCons.LEFT, JoyCons.side(PadIcons.NINTENDO, 0x2006, "Wireless Gamepad"));
        // The vendor is masked to 16 bits, so 0x1057e still matches on its ids with no name at
        // all.
        assertEquals(JoyCons.RIGHT, JoyCons.side(0x1057e, 0x2007, null));
        assertEquals(JoyCons.RIGHT, JoyCons.side(0, 0, "Joy-Con (R)"));
        assertEquals(0, JoyCons.side(PadIcons.NINTENDO, 0x2009, "Pro Controller"));
    }

    @Test
    public void aSidesStickIsCutPastItsFlatOrComesFromTheHat() {
        // X and Y are found at indices 1 and 2 over 0 to 255; flat 12.75 is a tenth of the 127.5
        // half range, so the dead zone is 0.1. Raw 140 centres to about 0.098, inside it, so the
        // stick stays at 0.
        JoyCons.Half stick = new JoyCons.Half(JoyCons.LEFT, new int[]{AXIS_HAT_X, AXIS_X, AXIS_Y},
                new float[]{-1, 0, 0}, new float[]{1, 255, 255}, new float[]{0, 12.75f, 0});
        assertFalse(stick.hatStick());
        assertEquals(AXIS_Y, stick.axisY);
        stick.motion(140, 127.5f, 0, 0);
        assertArrayEquals(new float[]{0, 0}, new float[]{stick.x, stick.y}, 0);
        // Raw Y 0 centres to -1 and flips to 1 up; the hat values are ignored because a stick pair
        // exists.
        stick.motion(127.5f, 0, 1, 1);
        assertArrayEquals(new float[]{0, 1}, new float[]{stick.x, stick.y}, 0.001f);
        // With no stick pair the hat is the stick, so hat Y 1 (down positive) gives y -1.
        JoyCons.Half hat = new JoyCons.Half(JoyCons.RIGHT, new int[]{AXIS_HAT_X, AXIS_HAT_Y},
                new float[]{-1, -1}, new float[]{1, 1}, new float[]{0, 0});
        assertTrue(hat.hatStick());
        hat.motion(0, 0, -1, 1);
        assertArrayEquals(new float[]{-1, -1}, new float[]{hat.x, hat.y}, 0);
    }

    @Test
    public void mergeJoinsBothSidesButtonsWithZlAndZrAsFullPulls() {
        // Both halves have no axes, so both read the hat.
        JoyCons.Half left = new JoyCons.Half(JoyCons.LEFT, new int[0], new float[0], new float[0], new float[0]);
        JoyCons.Half right = new JoyCons.Half(JoyCons.RIGHT, new int[0], new float[0], new float[0], new float[0]);
        // A second press of the held ZL reports no change, and scan code 547 is the d-pad right.
        assertTrue(left.key(KEYCODE_BUTTON_L2, 312, true));
        assertFalse(left.key(KEYCODE_BUTTON_L2, 312, true));
        assertTrue(left.key(KEYCODE_UNKNOWN, 547, true));
        assertTrue(right.key(KEYCODE_BUTTON_X, 307, true));
        // BUTTON_C has no bit, and 306 lies outside the d-pad scan codes, so nothing changes.
        assertFalse(right.key(KEYCODE_BUTTON_C, 306, true));
        right.motion(0, 0, 1, 0);
        float[] out = new float[8];
        assertEquals(1 << PadDb.BTN_X | 1 << PadDb.BTN_RIGHT, JoyCons.merge(left, right, out));
        // The right stick's x is 1 from the hat, hat X is 1 from the right bit, and L2 is full
        // from the left ZL.
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 0, 1, 0}, out, 0);
        left.release();
        right.release();
        assertEquals(0, JoyCons.merge(left, right, out));
        assertArrayEquals(new float[8], out, 0);
    }
}

/*
 * Plays rumble through Haptics on the phone as slot -1 and on a pad slot. It then reads back the
 * pattern, amplitudes and state of Robolectric's shadow vibrator.
 */
package com.dorvato.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;

import com.dorvato.standin.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Rumble on the phone and on a pad slot, and how the two sides mix. */
public class HapticsTest extends AppCase {

    private Vibrator phone;

    private void start() throws Exception {
        Start.vulkan();
        Activity activity = Start.launch().get();
        phone = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    private static List<Float> amplitudes() {
        // Collects the amplitude of each step segment the shadow recorded in its static list.
        List<Float> found = new ArrayList<>();
        for (Object segment : (List<?>) ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"))
            found.add(((StepSegment) segment).getAmplitude());
        return found;
    }

    @Test
    public void thePhonePlaysTheWaveCappedAndAWaveThatNeverBuzzesCancels() throws Exception {
        start();
        shadowOf(phone).setHasAmplitudeControl(true);
        assertTrue(Haptics.phoneHasVibrator());
        // Timings {0, 100, 50, 200} with amplitudes {0, 300, 0, -5} play as {100, 50, 200}. The
        // zero-length first step is dropped, and both 300 and -5 come out at full amplitude 1.
        Haptics.play(-1, 0, new long[]{0, 100, 50, 200}, new int[]{0, 300, 0, -5});
        assertTrue(shadowOf(phone).isVibrating());
        assertArrayEquals(new long[]{100, 50, 200}, shadowOf(phone).getPattern());
        assertEquals(List.of(1f, 0f, 1f), amplitudes());
        // A wave whose only amplitude is zero cancels the phone instead of playing.
        Haptics.play(-1, 0, new long[]{100}, new int[]{0});
        assertTrue(shadowOf(phone).isCancelled());
        shadowOf(phone).setHasVibrator(false);
        assertFalse(Haptics.phoneHasVibrator());
    }

    @Test
    public void aPadSlotWithoutMotorsLeavesNothingRunning() throws Exception {
        PadInputTest.dualSense(5, true);
        start();
        // Slot 0 holds a pad without motors, and PAD_SLOTS is one past the last slot; neither play
        // leaves the phone vibrating.
        Haptics.play(0, 0, new long[]{0, 100}, null);
        Haptics.stop(0, 0);
        Haptics.play(Pads.PAD_SLOTS, 0, new long[]{0, 100}, null);
        assertFalse(shadowOf(phone).isVibrating());
    }

    @Test
    public void twoSidesMixOntoOneMotorAndStopOneByOne() throws Exception {
        start();
        // Without amplitude control a motor runs off and on, starting off.
        Haptics.play(-1, 1, new long[]{100, 100}, null);
        Haptics.play(-1, 2, new long[]{0, 50, 100, 100}, new int[]{0, 80, 0, 0});
        // Side 1 is off for 100 ms and then on for 100 ms, while side 2 is on at 80 for 50 ms and
        // then off. Their union is on from 0 to 50 and from 100 to 200, which gives {0, 50, 50,
        // 100} when the pattern starts off.
        assertArrayEquals(new long[]{0, 50, 50, 100}, shadowOf(phone).getPattern());
        Haptics.stop(-1, 2);
        assertArrayEquals(new long[]{100, 100}, shadowOf(phone).getPattern());
        // With side 2 stopped, side 1 plays alone; stopping with side 0 then cancels the phone.
        Haptics.stop(-1, 0);
        assertTrue(shadowOf(phone).isCancelled());
    }
}

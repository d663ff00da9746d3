package com.dorvato.port;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Haptic rendering. Each place (the phone or a pad slot) holds up to two
 * waves, one per side, which are mixed onto every motor the place's
 * devices expose.
 */
final class Haptics {
    /** The phone plus four pad slots. */
    private static final int PLACES = 5;

    /**
     * Index 0 is the first side and 1 the second; place 0 is the phone.
     */
    private static final Wave[][] sides = new Wave[PLACES][2];
    /**
     * True when the last render left a wave unfinished.
     */
    private static final boolean[] busy = new boolean[PLACES];

    private static final Object lock = new Object();
    private static Context context;
    private static boolean paused;

    private static boolean phoneLooked;
    private static Vibrator phone;

    private static final int[][] cachedDevices = new int[PLACES][];
    private static final Target[][] cachedTargets = new Target[PLACES][];

    private Haptics() {}

    static void init(Context context) {
        synchronized (lock) {
            // The first non-null context wins, and its application context is kept.
            if (Haptics.context == null && context != null)
                Haptics.context = context.getApplicationContext();
        }
    }

    /** While paused, running waves are dropped and new ones ignored. */
    static void pause(boolean value) {
        synchronized (lock) {
            paused = value;
            if (!value) return;
            for (int p = 0; p < PLACES; p++) {
                sides[p][0] = sides[p][1] = null;
                // Only places still playing need a render. With both sides cleared, render reaches
                // cancel on their motors.
                if (busy[p]) render(p);
            }
        }
    }

    /**
     * Play on the pad for slot (-1 = phone), on the given side(s):
     * 1 = first side only, 2 = second side only, anything else both.
     * A waveform that never buzzes cancels instead.
     */
    static void play(int slot, int side, long[] durations, int[] amplitudes) {
        try {
            int place = place(slot);
            if (place < 0) return;
            synchronized (lock) {
                if (paused) return;
                Wave wave = wave(durations, amplitudes);
                if (wave == null) {
                    if (clear(place, side)) render(place);
                    return;
                }
                // Side 1 sets only index 0, side 2 only index 1, and any other value both.
                if (side != 2) sides[place][0] = wave;
                if (side != 1) sides[place][1] = wave;
                render(place);
            }
        } catch (RuntimeException e) {
            // Force feedback is decoration: a pad that vanished or a driver
            // that refuses a waveform must never reach the game.
        }
    }

    /** Cancel what this slot played on the given side(s). */
    static void stop(int slot, int side) {
        try {
            int place = place(slot);
            if (place < 0) return;
            synchronized (lock) {
                // Re-render when something was cleared or the place is
                // still playing.
                if (clear(place, side) || busy[place]) render(place);
            }
        } catch (RuntimeException e) {
        }
    }

    /** Whether the phone itself has a vibrator. */
    static boolean phoneHasVibrator() {
        try {
            synchronized (lock) {
                Vibrator v = phoneVibrator();
                return v != null && v.hasVibrator();
            }
        } catch (RuntimeException e) {
            // A lookup that throws reports no vibrator.
            return false;
        }
    }

    /**
     * Uses the same side rule as play. Returns whether a wave was actually dropped.
     */
    private static boolean clear(int place, int side) {
        boolean any = false;
        if (side != 2) {
            any |= sides[place][0] != null;
            sides[place][0] = null;
        }
        if (side != 1) {
            any |= sides[place][1] != null;
            sides[place][1] = null;
        }
        return any;
    }

    /** Cap every amplitude at 255 (negative ones become 255); without
     * amplitudes, steps alternate between off and full strength. */
    private static Wave wave(long[] source, int[] amplitude) {
        if (source == null || source.length == 0) return null;
        int length = source.length;
        // Steps beyond the shorter of the two arrays are ignored.
        if (amplitude != null) length = Math.min(length, amplitude.length);
        long[] durations = new long[length];
        int[] capped = new int[length];
        boolean buzzes = false;
        for (int i = 0; i < length; ++i) {
            // Negative durations count as zero-length steps.
            durations[i] = Math.max(0, source[i]);
            // Without amplitudes, even steps are off and odd steps are full. For example,
            // {100,200} means 100 ms off, then 200 ms at 255.
            int strength = amplitude == null ? (i % 2 == 1 ? 255 : 0)
                    : amplitude[i];
            // For example, 300 becomes 255 and -5 becomes 255.
            capped[i] = strength < 0 ? 255 : Math.min(255, strength);
            buzzes |= durations[i] > 0 && capped[i] > 0;
        }
        // A waveform that never drives a motor above zero counts as a
        // cancellation.
        return buzzes ? new Wave(SystemClock.uptimeMillis(), durations, capped)
                : null;
    }

    private static Vibrator phoneVibrator() {
        // Once looked up, the result is kept even when it is null. A null context leaves
        // phoneLooked false, so a later init can retry.
        if (phoneLooked) return phone;
        if (context == null) return null;
        phoneLooked = true;
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = (VibratorManager)
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            phone = manager != null ? manager.getDefaultVibrator() : null;
        } else
            phone = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return phone;
    }

    /** The motors a place drives: the phone, or — cached by the routed
     * device ids — every actuator an attached pad's driver exposes. */
    private static Target[] targets(int place) {
        if (place == 0) {
            // The phone's targets are cached only once a vibrator service was found.
            if (cachedTargets[0] != null) return cachedTargets[0];
            Vibrator motor = phoneVibrator();
            if (motor == null) return new Target[0];
            Target[] found = motor.hasVibrator() ? new Target[]{
                new Target(motor, new int[0],
                        new boolean[]{motor.hasAmplitudeControl()}, true)}
                    : new Target[0];
            return cachedTargets[0] = found;
        }
        // Pad targets are rebuilt whenever the routed device ids change by content.
        int[] devices = Pads.devicesOfSlot(place - 1);
        if (cachedTargets[place] != null
                && Arrays.equals(devices, cachedDevices[place]))
            return cachedTargets[place];
        // Entries may be null for a device that is gone or has no motor, and render skips them.
        Target[] found = new Target[devices.length];
        for (int i = 0; i < devices.length; ++i) found[i] = padTarget(devices[i]);
        cachedDevices[place] = devices;
        return cachedTargets[place] = found;
    }

    private static Target padTarget(int device) {
        try {
            InputDevice input = InputDevice.getDevice(device);
            if (input == null) return null;
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager manager = input.getVibratorManager();
                int[] ids = manager.getVibratorIds();
                // A pad exposing no vibrator ids gets no target.
                if (ids.length == 0) return null;
                boolean[] amplitude = new boolean[ids.length];
                for (int i = 0; i < ids.length; ++i)
                    amplitude[i] = manager.getVibrator(ids[i]).hasAmplitudeControl();
                return new Target(manager, ids, amplitude, false);
            }
            Vibrator motor = input.getVibrator();
            if (motor == null || !motor.hasVibrator()) return null;
            return new Target(motor, new int[0],
                    new boolean[]{motor.hasAmplitudeControl()}, false);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Callers hold lock. Each call re-sends the remaining mix from now. Busy stays true until a
     * later render sees that the waves have ended.
     */
    private static void render(int place) {
        long now = SystemClock.uptimeMillis();
        Wave left = sides[place][0], right = sides[place][1];
        // Drop waves that have already finished.
        if (left != null && left.end <= now) left = sides[place][0] = null;
        if (right != null && right.end <= now) right = sides[place][1] = null;
        busy[place] = left != null || right != null;

        Target[] targets = targets(place);
        // Two pads on one slot take a side each; otherwise a pad's motors
        // take a side each, and a single motor plays both sides mixed.
        boolean split = place > 0 && targets.length == 2;
        for (int i = 0; i < targets.length; ++i) {
            Target target = targets[i];
            if (target == null) continue;
            int motors = target.vibrators();
            // One entry per motor. For a manager, its length equals ids.length, which drive
            // indexes by.
            Wave[][] layout = new Wave[motors][];
            for (int m = 0; m < motors; ++m) {
                if (split) layout[m] = new Wave[]{i == 0 ? left : right};
                else if (motors >= 2) layout[m] = new Wave[]{m == 0 ? left : right};
                else layout[m] = new Wave[]{left, right};
            }
            drive(target, layout, now);
        }
    }

    private static void drive(Target target, Wave[][] channels, long now) {
        try {
            if (Build.VERSION.SDK_INT >= 31 && target.motor instanceof VibratorManager) {
                VibratorManager manager = (VibratorManager) target.motor;
                CombinedVibration.ParallelCombination combination =
                        CombinedVibration.startParallel();
                boolean any = false;
                for (int i = 0; i < target.ids.length; ++i) {
                    VibrationEffect effect = effect(channels[i], now, target.amplitudeControl[i]);
                    if (effect == null) continue;
                    combination.addVibrator(target.ids[i], effect);
                    any = true;
                }
                // Nothing remains on any motor, so the whole manager is stopped rather than sent
                // an empty combination.
                if (!any) {
                    manager.cancel();
                    return;
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    manager.vibrate(combination.combine(),
                            VibrationAttributes.createForUsage(
                                    VibrationAttributes.USAGE_MEDIA));
                    return;
                }
                manager.vibrate(combination.combine());
                return;
            }
            if (target.motor instanceof Vibrator) {
                Vibrator motor = (Vibrator) target.motor;
                VibrationEffect effect = effect(channels[0], now, target.amplitudeControl[0]);
                if (effect == null) {
                    motor.cancel();
                    return;
                }
                // Pad vibrators get no attributes. The phone gets media usage from API 33 and game
                // audio usage before that.
                if (!target.phone) {
                    motor.vibrate(effect);
                    return;
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    motor.vibrate(effect, VibrationAttributes.createForUsage(
                            VibrationAttributes.USAGE_MEDIA));
                    return;
                }
                motor.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build());
            }
        } catch (RuntimeException e) {
            // The device may have just gone away.
        }
    }

    /** One motor's playable effect for the rest of a player's waves,
     * sampled from `now`. */
    private static VibrationEffect effect(Wave[] channels, long now, boolean amplitudes) {
        TreeSet<Long> edges = new TreeSet<>();
        // Edges start at now, so a wave that began earlier is played from its middle. For example,
        // a wave started at 1000 with durations {100,200} and amplitudes {0,255}, sampled at
        // now=1050, gives edges {1050,1100,1300} and samples {50,0},{200,255}.
        edges.add(now);
        for (Wave wave : channels) {
            if (wave == null || wave.end <= now) continue;
            long time = wave.start;
            for (long duration : wave.durations) {
                time += duration;
                if (time > now) edges.add(time);
            }
        }
        // With only the now edge there is no time left on any wave.
        if (edges.size() < 2) return null;

        ArrayList<long[]> samples = new ArrayList<>();
        Long last = null;
        for (long edge : edges) {
            if (last != null) {
                int hum = 0;
                for (Wave wave : channels)
                    if (wave != null) hum = Math.max(hum, wave.at(last));
                long duration = edge - last;
                if (!samples.isEmpty() && samples.get(samples.size() - 1)[1] == hum)
                    samples.get(samples.size() - 1)[0] += duration;
                else samples.add(new long[]{duration, hum});
            }
            last = edge;
        }
        // Trailing silence is trimmed, so an all-zero remainder returns null and the caller
        // cancels the motor.
        while (!samples.isEmpty() && samples.get(samples.size() - 1)[1] == 0)
            samples.remove(samples.size() - 1);
        if (samples.isEmpty()) return null;

        if (amplitudes) {
            long[] durations = new long[samples.size()];
            int[] levels = new int[samples.size()];
            for (int i = 0; i < durations.length; ++i) {
                durations[i] = samples.get(i)[0];
                levels[i] = (int) samples.get(i)[1];
            }
            return VibrationEffect.createWaveform(durations, levels, -1);
        }
        // A motor that buzzes at full strength or not at all gets
        // alternating off/on runs, starting with off.
        ArrayList<Long> plan = new ArrayList<>();
        // The run starts off, so a mix that buzzes at once yields a leading 0. For example,
        // samples {50,0},{200,128},{100,255} become {50,300}, and samples {200,128},{50,0} become
        // {0,200}.
        boolean on = false;
        long run = 0;
        for (long[] sample : samples) {
            boolean hum = sample[1] > 0;
            if (hum == on) run += sample[0];
            else {
                plan.add(run);
                run = sample[0];
                on = hum;
            }
        }
        plan.add(run);
        long[] durations = new long[plan.size()];
        for (int i = 0; i < durations.length; ++i) durations[i] = plan.get(i);
        return VibrationEffect.createWaveform(durations, -1);
    }

    /** A waveform started at a given uptime; `at` gives its amplitude at
     * a time. */
    private static final class Wave {
        final long start;
        final long[] durations;
        final int[] amplitudes;
        final long end;

        Wave(long start, long[] durations, int[] amplitudes) {
            this.start = start;
            this.durations = durations;
            this.amplitudes = amplitudes;
            long time = start;
            // end is start plus the sum of the durations. For example, start 1000 with {100,200}
            // gives 1300.
            for (long duration : durations) time += duration;
            end = time;
        }

        /**
         * Returns 0 before start and from end on. A boundary time belongs to the following step.
         */
        int at(long timeMs) {
            if (timeMs < start) return 0;
            long time = start;
            for (int i = 0; i < durations.length; ++i) {
                if (timeMs < time + durations[i]) return amplitudes[i];
                time += durations[i];
            }
            return 0;
        }
    }

    private static final class Target {
        final Object motor;
        final int[] ids;
        final boolean[] amplitudeControl;
        final boolean phone;

        Target(Object motor, int[] ids, boolean[] amplitudeControl, boolean phone) {
            this.motor = motor;
            this.ids = ids;
            this.amplitudeControl = amplitudeControl;
            this.phone = phone;
        }

        /** A single Vibrator has no ids but still counts as one motor. */
        int vibrators() {
            // A lone Vibrator has no ids but still drives one layout entry.
            return Math.max(1, ids.length);
        }
    }

    /** Slots 0-3 map to places 1-4 and -1 (the phone) to place 0;
     * anything else gives -1. */
    private static int place(int slot) {
        // For example, -1 gives 0, 3 gives 4, and 4 or -2 give -1.
        return slot >= -1 && slot < Pads.PAD_SLOTS ? slot + 1 : -1;
    }
}

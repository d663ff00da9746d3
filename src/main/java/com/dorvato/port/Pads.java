package com.dorvato.port;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Single point of judgment for the physical pad inputs.
 *
 *   - **Axes**. Axis roles are judged from the reported range and the observed
 *     state rather than channel numbers: an axis that rests at its minimum is a
 *     trigger, one that rests at its centre is a stick. Stick drift is cut with a
 *     radial dead zone, rescaled so full deflection still reaches 1.
 *   - **Buttons**. If the community mapping database has a layout for the pad, it
 *     decides buttons and axes; otherwise the standard key codes and axes are used.
 *     Digital L2/R2 keys count as a full trigger pull on top of the analog value.
 *   - **Joy-Cons**. A left and a right side are joined into one entity on one slot.
 *   - **Slots** (PAD_SLOTS). A built-in device waits for real input before it takes
 *     a slot. A pad prefers the slot remembered for its descriptor, then the lowest
 *     free slot not remembered for another pad, then any free slot.
 */
final class Pads {

    static final int PAD_SLOTS = 4;

    // ---- output slots ----
    private static final boolean[] slotUsed = new boolean[PAD_SLOTS];

    // ---- entities ----
    private static final class PadDev {
        int id;
        int slot = -1;
        /** The pad's unique, persistent handle. Empty if unknown. */
        String descriptor = "";
        /**
         * axes holds dead-zoned values sent to native; rawAxes holds the same positions before the
         * dead zone.
         */
        final float[] axes = new float[PadDb.AX_COUNT];
        final float[] rawAxes = new float[PadDb.AX_COUNT];
        int buttons;
        boolean l2Key, r2Key;

        PadAxis x, y, z, rz, rx, ry, lt, rt, brake, gas;
        boolean standardChecked;

        // Community-mapping database layout (null if none)
        PadDb.Layout layout;
        float[] layoutRaw;
        int layoutSource = PadDb.SOURCE_GUESSED;

        // Joy-Con pairing
        int joy = 0;
        JoyCons.Half half;
        PadDev mate;
        boolean hatByAxis;

        /** true: no slot yet; the slot is taken on the first real input. */
        boolean waiting;

        /** Drawing family of the button icons. */
        int iconFamily;
        /** Product id, used for the display name. */
        int product;
        /** true: the pad's family was identified. */
        boolean familyKnown;
    }

    /** One physical axis's role judgment. */
    private static final class PadAxis {
        final int axis;
        final boolean present;
        final float min, max, flat;
        /** 0 = absent / 1 = unknown / 2 = stick (centre at zero) / 3 = trigger (rises from min). */
        int role;
        long centreSince;

        PadAxis(InputDevice d, int axis) {
            this.axis = axis;
            MotionRange r = d == null ? null : d.getMotionRange(axis);
            present = r != null && r.getMax() > r.getMin();
            min = present ? r.getMin() : -1f;
            max = present ? r.getMax() : 1f;
            float half = (max - min) * 0.5f;
            // The pad-reported flat is absolute; scale it to the half range.
            flat = (present && half > 0) ? Math.max(0f, Math.min(0.9f, r.getFlat() / half))
                    : 0;
            role = present ? ROLE_UNKNOWN : ROLE_NONE;
        }

        /** Normalized position to -1..+1 (where centre is zero). */
        float centred(float v) {
            return present ? Math.max(-1f, Math.min(1f, (v - min) * 2 / (max - min) - 1)) : 0;
        }

        /** Normalized throw 0..1. */
        float travel(float v) {
            return present ? Math.max(0, Math.min(1, (v - min) / (max - min))) : 0;
        }

        /** Evidence-based role decisions. */
        void judge(float v, long now) {
            if (!present) return;
            float trg = travel(v);
            float off = Math.abs(centred(v));
            // Example: flat 0.125 gives trigLimit 0.0625 and stickLimit 0.15. A first value
            // between both limits leaves the role UNKNOWN until a later event decides it.
            float trigLimit = Math.max(0.05f, flat * 0.5f);
            float stickLimit = Math.max(0.15f, flat);

            // Roles only move forward. Here UNKNOWN becomes TRIGGER or STICK; TRIGGER becomes
            // STICK only through the one-second rule in readAxes, and STICK never changes back.
            // The trigger test runs first: a value at the minimum has off = 1, so it can only
            // match as a trigger.
            if (role == ROLE_UNKNOWN) {
                if (trg <= trigLimit) { role = ROLE_TRIGGER; return; }
                if (off <= stickLimit) { role = ROLE_STICK; return; }
            } else if (role == ROLE_TRIGGER) {
                if (off <= stickLimit) {
                    // Start timing how long the trigger candidate rests at the centre
                    if (centreSince == 0) centreSince = now;
                } else centreSince = 0;
            }
        }
    }

    // Axis roles.
    private static final int ROLE_NONE = 0;
    private static final int ROLE_UNKNOWN = 1;
    private static final int ROLE_STICK = 2;
    private static final int ROLE_TRIGGER = 3;

    // Axis indices of the output array. Triggers go to slots 6/7.
    private static final int AX_LEFT_X = 0, AX_RIGHT_X = 2, AX_RIGHT_Y = 3;
    private static final int AX_HAT_X = 4, AX_HAT_Y = 5, AX_L2 = 6, AX_R2 = 7;

    // Button bits of the output mask.
    private static final int BTN_A = 0, BTN_B = 1, BTN_X = 2, BTN_Y = 3;
    private static final int BTN_L1 = 4, BTN_R1 = 5, BTN_MENU = 6, BTN_OPTIONS = 7;
    private static final int BTN_L3 = 8, BTN_R3 = 9;
    private static final int BTN_UP = 10, BTN_DOWN = 11, BTN_LEFT = 12, BTN_RIGHT = 13;
    private static final int BTN_HOME = 14;
    /** The D-pad's button bits. */
    private static final int DPAD_BITS = (1 << BTN_UP) | (1 << BTN_DOWN) | (1 << BTN_LEFT) | (1 << BTN_RIGHT);

    private static final SparseArray<PadDev> pads = new SparseArray<>();
    /**
     * Slot last taken by each descriptor, so a re-plugged pad returns to its
     * **previous slot**.
     */
    private static final HashMap<String, Integer> slotOfDescriptor = new HashMap<>();

    private static final InputBook book = new InputBook(null);

    /**
     * Shared zero state; it is only ever read.
     */
    private static final float[] NO_AXES = new float[PadDb.AX_COUNT];

    /** Published device ids per slot; two for a joined Joy-Con slot, left side first. Replaced as a whole. */
    private static volatile int[][] slotDevices = new int[PAD_SLOTS][0];

    private static PadDev padOf(InputEvent e) {
        return padById(e.getDeviceId());
    }

    private static PadDev padById(int id) {
        PadDev pd = pads.get(id);
        if (pd != null) return pd;
        pd = new PadDev();
        pd.id = id;
        InputDevice d = InputDevice.getDevice(id);
        if (d != null && d.getDescriptor() != null) pd.descriptor = d.getDescriptor();
        pd.x = new PadAxis(d, MotionEvent.AXIS_X);
        pd.y = new PadAxis(d, MotionEvent.AXIS_Y);
        pd.z = new PadAxis(d, MotionEvent.AXIS_Z);
        pd.rz = new PadAxis(d, MotionEvent.AXIS_RZ);
        pd.rx = new PadAxis(d, MotionEvent.AXIS_RX);
        pd.ry = new PadAxis(d, MotionEvent.AXIS_RY);
        pd.lt = new PadAxis(d, MotionEvent.AXIS_LTRIGGER);
        pd.rt = new PadAxis(d, MotionEvent.AXIS_RTRIGGER);
        pd.brake = new PadAxis(d, MotionEvent.AXIS_BRAKE);
        pd.gas = new PadAxis(d, MotionEvent.AXIS_GAS);
        // X/Y are always sticks and the dedicated trigger axes always triggers; only Z, RZ, RX and
        // RY are judged from input.
        pd.x.role = pd.x.present ? ROLE_STICK : ROLE_NONE;
        pd.y.role = pd.y.present ? ROLE_STICK : ROLE_NONE;
        for (PadAxis t : new PadAxis[]{pd.lt, pd.rt, pd.brake, pd.gas}) if (t.present) t.role = ROLE_TRIGGER;

        // 1. Community mapping layout. Its database name also helps identify the model.
        String dbName = "";
        if (d != null) try {
            PadDb.Pick pick = PadDb.shared().choose(PadDb.describe(d));
            dbName = PadIcons.dbNameOf(pick.line);
            pd.layout = pick.layout;
            pd.layoutSource = pick.source;
            if (pd.layout != null) pd.layoutRaw = new float[pd.layout.dev.axes.length];
        } catch (RuntimeException e) {
            // Fall through with no layout.
            pd.layout = null;
            // SOURCE_GUESSED is the field default and the value used whenever no layout applies.
            pd.layoutSource = PadDb.SOURCE_GUESSED;
        }

        // 2. Joy-Con side, product and icon family.
        if (d != null) {
            pd.joy = JoyCons.side(d.getVendorId(), d.getProductId(), d.getName());
            if (pd.joy != 0) pd.half = joyHalf(pd.joy, d);
            pd.product = d.getProductId();
            // Joy-Cons always get the Switch family, whatever the lookup would give.
            pd.iconFamily = pd.joy != 0
                    ? PadIcons.SWITCH
                    : PadIcons.family(d.getVendorId(), d.getProductId(), d.getName(), dbName, false);
            pd.familyKnown = pd.joy != 0
                    || PadIcons.knownFamily(d.getVendorId(), d.getName(), dbName) != PadIcons.NONE;
        }

        pads.put(id, pd);

        // 3. A Joy-Con side first tries to join a seated other side.
        //    A built-in device waits for real input before it takes a slot.
        pd.waiting = book.builtIn(id);
        // Joining comes first: a joined side shares its mate's slot and never takes its own. A
        // waiting built-in device gets its slot later in pushPad.
        if (!joinJoyCon(pd) && !pd.waiting) takeSlot(pd);
        return pd;
    }

    /** Whether another descriptor remembers this slot. */
    private static boolean slotRemembered(int slot, String me) {
        for (Map.Entry<String, Integer> e : slotOfDescriptor.entrySet())
            if (e.getValue() == slot && !e.getKey().equals(me)) return true;
        return false;
    }

    /** Takes a slot: the remembered one first, then one no other pad remembers, then any free one. */
    private static void takeSlot(PadDev pd) {
        pd.waiting = false;
        Integer remembered = slotOfDescriptor.get(pd.descriptor);
        // 1. The same pad as before gets the same slot if it is free.
        if (remembered != null && !slotUsed[remembered]) pd.slot = remembered;
        // 2. Otherwise the lowest free slot that no other pad remembers, then any free slot.
        //    On the second pass, pads whose devices are gone are dropped first.
        for (int pass = 0; pass < 2 && pd.slot < 0; pass++) {
            if (pass == 1) {
                // Drop pads whose devices no longer exist.
                for (int i = pads.size() - 1; i >= 0; i--)
                    if (InputDevice.getDevice(pads.keyAt(i)) == null) dropPad(pads.keyAt(i));
                if (remembered != null && !slotUsed[remembered]) {
                    pd.slot = remembered;
                    break;
                }
            }
            for (int s = 0; s < PAD_SLOTS && pd.slot < 0; s++)
                if (!slotUsed[s] && !slotRemembered(s, pd.descriptor)) pd.slot = s;
            for (int s = 0; s < PAD_SLOTS && pd.slot < 0; s++) if (!slotUsed[s]) pd.slot = s;
        }
        if (pd.slot >= 0) {
            slotUsed[pd.slot] = true;
            // An empty descriptor is never remembered, so such a pad gets no preferred slot next
            // time.
            if (pd.descriptor.length() > 0) slotOfDescriptor.put(pd.descriptor, pd.slot);
            publishSlots();
            tellName(pd);
            // Announces the slot as active with no buttons and all axes at rest.
            nativePadState(pd.slot, true, 0, NO_AXES);
        }
        // slot=-1: all slots are taken; the pad stays without a slot.
    }

    // ---- joy-con pairing ----

    /** Collects the joystick motion ranges of one Joy-Con side. */
    private static JoyCons.Half joyHalf(int side, InputDevice d) {
        java.util.ArrayList<MotionRange> motion = new java.util.ArrayList<>();
        for (MotionRange r : d.getMotionRanges())
            if ((r.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) motion.add(r);
        int n = motion.size();
        int[] axes = new int[n];
        float[] min = new float[n], max = new float[n], flat = new float[n];
        for (int i = 0; i < n; i++) {
            axes[i] = motion.get(i).getAxis();
            min[i] = motion.get(i).getMin();
            max[i] = motion.get(i).getMax();
            flat[i] = motion.get(i).getFlat();
        }
        return new JoyCons.Half(side, axes, min, max, flat);
    }

    /** Tells native the display name and icon family of the pad's slot. */
    private static void tellName(PadDev pd) {
        if (pd.slot < 0) return;
        nativePadName(pd.slot, PadIcons.iosName(pd.iconFamily, pd.familyKnown,
                pd.product, pd.joy, pd.mate != null), pd.iconFamily);
    }

    /**
     * Joins a Joy-Con side with a seated, unjoined other side. Returns true on success.
     * The joined pair takes the slot of the other side.
     */
    private static boolean joinJoyCon(PadDev pd) {
        if (pd.joy == 0 || pd.half == null) return false;
        int wantSide = pd.joy == JoyCons.LEFT ? JoyCons.RIGHT : JoyCons.LEFT;
        PadDev other = null;
        for (int i = 0; i < pads.size() && other == null; i++) {
            PadDev o = pads.valueAt(i);
            // The other side must hold a slot and its device must still exist; a side that is
            // itself waiting or already joined cannot be used.
            if (o != pd && o.joy == wantSide && o.half != null && o.mate == null && o.slot >= 0
                    && InputDevice.getDevice(o.id) != null) other = o;
        }
        if (other == null) return false;

        pd.mate = other;
        other.mate = pd;
        // slotUsed is not touched; the slot is already marked used by the other side.
        pd.waiting = false;                  // joined = already on the other side's slot
        pd.slot = other.slot;
        // Clear the input state of both sides.
        for (PadDev r : new PadDev[]{pd, other}) {
            r.buttons = 0;
            r.l2Key = false;
            r.r2Key = false;
            java.util.Arrays.fill(r.axes, 0);
            java.util.Arrays.fill(r.rawAxes, 0);
            // Held state in the layout and half is released too, so no key stays pressed across
            // the join.
            if (r.layout != null) r.layout.release();
            r.half.release();
        }
        // The name is told for the left side.
        PadDev left = pd.joy == JoyCons.LEFT ? pd : other;
        if (pd.descriptor.length() > 0) slotOfDescriptor.put(pd.descriptor, pd.slot);
        publishSlots();
        tellName(left);
        pushJoined(pd);
        return true;
    }

    /** Merges both sides into one state and sends it. */
    private static void pushJoined(PadDev dev) {
        // This normalizes to the left side (JoyCons.LEFT), so merge always gets the left half first.
        // Both sides then hold the same state, and one push covers the shared slot.
        if (dev.joy != JoyCons.LEFT) dev = dev.mate;
        PadDev other = dev.mate;
        int merged = JoyCons.merge(dev.half, other.half, JOINED);
        for (PadDev r : new PadDev[]{dev, other}) {
            r.buttons = merged;
            r.r2Key = false;
            r.l2Key = false;
            System.arraycopy(JOINED, 0, r.axes, 0, PadDb.AX_COUNT);
            System.arraycopy(JOINED, 0, r.rawAxes, 0, PadDb.AX_COUNT);
        }
        pushPad(dev);
    }

    /** Scratch buffer for the merged Joy-Con axes. */
    private static final float[] JOINED = new float[PadDb.AX_COUNT];

    /** Remove the device. */
    private static void dropPad(int deviceId) {
        PadDev pd = pads.get(deviceId);
        if (pd == null) return;
        pads.remove(deviceId);
        // A joined side returns before the slot is freed, because the remaining side still uses
        // it.
        if (pd.mate != null) {
            // One side of a joined Joy-Con is gone; the other keeps the slot alone.
            PadDev other = pd.mate;
            other.mate = null;
            pd.mate = null;
            other.buttons = 0;
            other.r2Key = false;
            other.l2Key = false;
            java.util.Arrays.fill(other.axes, 0f);
            java.util.Arrays.fill(other.rawAxes, 0f);
            if (other.layout != null) other.layout.release();
            if (other.half != null) other.half.release();
            publishSlots();
            tellName(other);
            pushPad(other);
            return;
        }
        if (pd.slot >= 0) {
            slotUsed[pd.slot] = false;
            publishSlots();
            nativePadState(pd.slot, false, 0, NO_AXES);
        }
    }

    /** Centres a stick pair into rawAxes and applies a radial dead zone for axes. */
    private static void stick(PadAxis ax, PadAxis ay, float x, float y, boolean invertY, float[] axes,
            float[] rawAxes, int outAt) {
        x = ax.centred(x);
        y = ay.centred(y);
        if (invertY) y = -y;
        rawAxes[outAt] = x;
        rawAxes[outAt + 1] = y;

        // Radial dead zone from the larger flat, rescaled so full deflection still reaches 1.
        float dead = Math.max(ax.flat, ay.flat);
        float mag = (float) Math.hypot(x, y);
        // The mag <= 0 test also keeps the rescale below from dividing by zero.
        if (mag <= dead || mag <= 0) {
            axes[outAt] = 0;
            axes[outAt + 1] = 0;
            return;
        }
        // Rescales the part beyond the dead zone back to 0..1 and keeps the direction. Example:
        // dead 0.1, mag 0.55 gives (0.45 / 0.9) / 0.55, so the output length is 0.5; mag 1 still
        // gives 1. A diagonal like (1, 1) keeps its components, so the output length can reach
        // about 1.41.
        float s = ((mag - dead) / (1f - dead)) / mag;
        axes[outAt] = x * s;
        axes[outAt + 1] = y * s;
    }

    /** Take the right stick axes from either Z/RZ or RX/RY. */
    private static PadAxis[] rightStick(PadDev dev) {
        // Z/RZ wins over RX/RY when both pairs are sticks; with neither pair, the right stick
        // reads as zero.
        if (dev.z.role == ROLE_STICK && dev.rz.role == ROLE_STICK) return new PadAxis[]{dev.z, dev.rz};
        if (dev.rx.role == ROLE_STICK && dev.ry.role == ROLE_STICK) return new PadAxis[]{dev.rx, dev.ry};
        return null;
    }

    /** Normalized throw of trigger candidate axes, 0..1. */
    private static float trigger(MotionEvent ev, PadAxis... axes) {
        float v = 0;
        for (PadAxis a : axes) if (a.role == ROLE_TRIGGER) v = Math.max(v, a.travel(ev.getAxisValue(a.axis)));
        return v;
    }

    /** Read the positions / throws normalized from the MotionEvent. */
    private static void readAxes(PadDev dev, MotionEvent ev) {
        long now = SystemClock.uptimeMillis();
        // The roles are judged before reading, so this event is already read with any role that
        // changed.
        for (PadAxis a : new PadAxis[]{dev.z, dev.rz, dev.rx, dev.ry}) a.judge(ev.getAxisValue(a.axis), now);
        // A trigger candidate that stays centred for a second becomes a stick,
        // when its partner is a stick or also stays centred.
        for (PadAxis[] pair : new PadAxis[][]{{dev.z, dev.rz}, {dev.rx, dev.ry}})
            for (int i = 0; i < 2; i++) {
                PadAxis ax = pair[i], other = pair[1 - i];
                // A trigger candidate turns into a stick only after 1000 ms resting at the centre.
                // Its partner must already be a stick or have rested as long, so one centred
                // trigger alone never turns into a stick.
                if (ax.role == ROLE_TRIGGER && ax.centreSince != 0
                        && now - ax.centreSince >= 1000
                        && (other.role == ROLE_STICK || (other.centreSince != 0 && now - other.centreSince >= 1000))) {
                    ax.role = ROLE_STICK;
                    ax.centreSince = 0;
                }
            }
        // Y is inverted so up is positive, the same as the hat output.
        stick(dev.x, dev.y, ev.getAxisValue(MotionEvent.AXIS_X), ev.getAxisValue(MotionEvent.AXIS_Y), true,
                dev.axes, dev.rawAxes, AX_LEFT_X);
        PadAxis[] rs = rightStick(dev);
        if (rs != null)
            stick(rs[0], rs[1], ev.getAxisValue(rs[0].axis), ev.getAxisValue(rs[1].axis), true, dev.axes,
                    dev.rawAxes, AX_RIGHT_X);
        else
            dev.rawAxes[AX_RIGHT_X] = dev.rawAxes[AX_RIGHT_Y] = dev.axes[AX_RIGHT_X] = dev.axes[AX_RIGHT_Y] = 0;
        // Each trigger is the largest throw among its candidates. Z/RX and RZ/RY count only while
        // judged triggers; once they are sticks, rightStick takes them instead.
        dev.rawAxes[AX_L2] = dev.axes[AX_L2] = trigger(ev, dev.lt, dev.brake, dev.z, dev.rx);
        dev.rawAxes[AX_R2] = dev.axes[AX_R2] = trigger(ev, dev.rt, dev.gas, dev.rz, dev.ry);
    }

    /** Reads buttons and axes from the layout and sends them. */
    private static void layoutPush(PadDev dev) {
        dev.buttons = dev.layout.read(dev.axes, dev.rawAxes);
        pushPad(dev);
    }

    /**
     * For a layout of source 2, drops the layout if Z or RZ behaves as a trigger;
     * once both are judged otherwise, the check is done.
     */
    private static void standardCheck(PadDev dev, MotionEvent ev) {
        if (dev.layoutSource != PadDb.SOURCE_STANDARD || dev.standardChecked) return;
        long now = SystemClock.uptimeMillis();
        dev.z.judge(ev.getAxisValue(dev.z.axis), now);
        dev.rz.judge(ev.getAxisValue(dev.rz.axis), now);
        if (dev.z.role == ROLE_TRIGGER || dev.rz.role == ROLE_TRIGGER) {
            dev.layout = null;
            dev.layoutRaw = null;
            dev.layoutSource = PadDb.SOURCE_GUESSED;
        } else if (dev.z.role != ROLE_UNKNOWN && dev.rz.role != ROLE_UNKNOWN) dev.standardChecked = true;
    }

    /** Whether the pad shows real input (button, trigger key or an axis at 0.3 or beyond). */
    private static boolean realInput(PadDev dev) {
        if (dev.buttons != 0 || dev.l2Key || dev.r2Key) return true;
        for (float v : dev.axes) if (Math.abs(v) >= 0.30f) return true;
        return false;
    }

    /** Send it to native. Digital L2/R2 count as a full trigger pull. */
    private static void pushPad(PadDev dev) {
        if (dev.waiting) {
            // Below 0.3 on every axis and with no key held, a waiting pad stays without a slot, so
            // stick drift alone never claims one.
            if (!realInput(dev)) return;     // no real input yet
            takeSlot(dev);
        }
        if (dev.slot < 0) return;
        float[] a = dev.axes;
        if (dev.l2Key || dev.r2Key) {
            // A copy, so the forced full pull never overwrites the stored analog trigger values.
            a = dev.axes.clone();
            if (dev.l2Key) a[AX_L2] = Math.max(a[AX_L2], 1f);
            if (dev.r2Key) a[AX_R2] = Math.max(a[AX_R2], 1f);
        }
        nativePadState(dev.slot, true, dev.buttons, a);
    }

    /** Releases all buttons and axes, keeping slots and Joy-Con pairs. */
    private static void releasePads() {
        for (int i = 0; i < pads.size(); i++) {
            PadDev dev = pads.valueAt(i);
            dev.buttons = 0;
            dev.r2Key = false;
            dev.l2Key = false;
            java.util.Arrays.fill(dev.axes, 0f);
            java.util.Arrays.fill(dev.rawAxes, 0f);
            if (dev.layout != null) dev.layout.release();
            if (dev.half != null) dev.half.release();
            pushPad(dev);
        }
    }

    // ---- input filter ----

    /** Pad key. Returns whether the event is consumed. */
    static boolean key(KeyEvent e) {
        int kind = book.kindOfEvent(e);
        if (kind != InputBook.GAMEPAD) return false;
        // Fallback key events are consumed without effect.
        if ((e.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) return true;
        int action = e.getAction();
        // Only down/up; other actions are consumed.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
        boolean down = action == KeyEvent.ACTION_DOWN;
        int keyCode = e.getKeyCode();
        PadDev dev = padOf(e);

        // Joined Joy-Con: the side maps the key itself.
        if (dev.mate != null) {
            if (dev.half.key(keyCode, e.getScanCode(), down)) pushJoined(dev);
            return true;
        }
        // Community mapping database layout.
        if (dev.layout != null) {
            if (dev.layout.key(keyCode, e.getScanCode(), down)) {
                layoutPush(dev);
                return true;
            }
            // A key the layout does not map is still consumed when it is a gamepad button.
            return KeyEvent.isGamepadButton(keyCode);
        }
        // Digital L2/R2 are kept apart from the analog trigger value.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) dev.l2Key = down;
            else dev.r2Key = down;
            pushPad(dev);
            return true;
        }

        int bit = bitOf(keyCode);
        if (bit < 0) return KeyEvent.isGamepadButton(keyCode);  // Unknown key: consume only gamepad buttons.
        // Sets the bit on down and clears it on up; a repeated down leaves it set.
        dev.buttons = down ? (dev.buttons | (1 << bit)) : (dev.buttons & ~(1 << bit));
        // Without a hat axis, the hat follows the D-pad keys.
        hatFromButtons(dev);
        pushPad(dev);
        return true;
    }

    private static void hatFromButtons(PadDev dev) {
        if (dev.hatByAxis) return;      // the hat axis wins
        // Right minus left gives -1, 0 or +1; both pressed gives 0.
        dev.axes[AX_HAT_X] = ((dev.buttons >> BTN_RIGHT) & 1) - ((dev.buttons >> BTN_LEFT) & 1);
        dev.axes[AX_HAT_Y] = ((dev.buttons >> BTN_UP) & 1) - ((dev.buttons >> BTN_DOWN) & 1);
    }

    /** Pad motion. */
    static boolean motion(MotionEvent ev) {
        if (!book.padEvent(ev)) return false;
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_CANCEL) {
            // Cancelled: return all axes to rest.
            PadDev dev = pads.get(ev.getDeviceId());
            if (dev != null && dev.mate != null) {
                dev.half.x = dev.half.y = 0;
                pushJoined(dev);
            } else if (dev != null && dev.layout != null) {
                dev.layout.rest();
                layoutPush(dev);
            } else if (dev != null) {
                java.util.Arrays.fill(dev.axes, 0f);
                java.util.Arrays.fill(dev.rawAxes, 0f);
                // Only the D-pad bits are cleared, because the hat drives them here; other buttons
                // keep their state.
                dev.buttons &= ~DPAD_BITS;
                pushPad(dev);
            }
            return true;
        }
        if (action != MotionEvent.ACTION_MOVE) return true;  // Only moves carry axis values

        PadDev dev = padOf(ev);
        if (dev.mate != null) {
            dev.half.motion(dev.half.hatStick() ? 0 : ev.getAxisValue(dev.half.axisX),
                    dev.half.hatStick() ? 0 : ev.getAxisValue(dev.half.axisY),
                    ev.getAxisValue(MotionEvent.AXIS_HAT_X), ev.getAxisValue(MotionEvent.AXIS_HAT_Y));
            pushJoined(dev);
            return true;
        }

        // Community mapping database layout.
        standardCheck(dev, ev);
        if (dev.layout != null) {
            // layoutRaw was sized to this axis list when the layout was picked, so both have the
            // same length.
            int[] axes = dev.layout.dev.axes;
            for (int i = 0; i < axes.length; i++) dev.layoutRaw[i] = ev.getAxisValue(axes[i]);
            dev.layout.motion(dev.layoutRaw, ev.getAxisValue(MotionEvent.AXIS_HAT_X), ev.getAxisValue(MotionEvent.AXIS_HAT_Y));
            layoutPush(dev);
            return true;
        }

        readAxes(dev, ev);
        float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Once any nonzero hat value is seen, hatByAxis stays set. From then on a hat back at zero
        // still clears the D-pad bits, and hatFromButtons no longer writes the hat.
        if (hx != 0 || hy != 0 || dev.hatByAxis) {
            dev.hatByAxis = true;
            dev.axes[AX_HAT_X] = dev.rawAxes[AX_HAT_X] = hx;
            dev.axes[AX_HAT_Y] = dev.rawAxes[AX_HAT_Y] = -hy;   // HAT Y is down-positive; the output is up-positive
            dev.buttons &= ~DPAD_BITS;
            if (hx > 0.5f) dev.buttons |= 1 << BTN_RIGHT;
            if (hx < -0.5f) dev.buttons |= 1 << BTN_LEFT;
            // HAT Y is down-positive, so a negative value beyond 0.5 means up.
            if (hy < -0.5f) dev.buttons |= 1 << BTN_UP;
            if (hy > 0.5f) dev.buttons |= 1 << BTN_DOWN;
        }
        pushPad(dev);
        return true;
    }

    // ---- scanning ----

    private static void syncPads() {
        Set<Integer> present = new HashSet<>();
        for (int id : InputDevice.getDeviceIds()) {
            int kind = book.kindOfId(id);
            if (kind != InputBook.GAMEPAD && kind != InputBook.JOYSTICK) continue;
            present.add(id);
            padById(id);
        }
        // Backwards, because dropPad removes entries from pads.
        for (int i = pads.size() - 1; i >= 0; i--) if (!present.contains(pads.keyAt(i))) dropPad(pads.keyAt(i));
        // Every pad is pushed again, so native gets current state after a rescan.
        for (int i = 0; i < pads.size(); i++) pushPad(pads.valueAt(i));
    }

    private static InputManager.InputDeviceListener listener;
    private static InputManager listenerOwner;

    private static final HashSet<Integer> changedIds = new HashSet<>();
    private static final Handler changeHandler = new Handler(Looper.getMainLooper());
    private static boolean changePosted;
    /**
     * onInputDeviceChanged can fire in bursts; each full rescan is costly on the
     * main thread, so changes are batched into one rescan per 250 ms.
     */
    private static final Runnable changeRun = () -> {
        // Cleared first, so a change arriving during this rescan posts a new batch.
        changePosted = false;
        if (changedIds.isEmpty()) return;
        // Ids are copied and cleared before the book is told, so changes come in one batch.
        Integer[] ids = changedIds.toArray(new Integer[0]);
        changedIds.clear();
        for (int id : ids) book.changed(id);
        syncPads();
    };

    private static void watch(Activity a, boolean on) {
        if (on) {
            // Registering twice is skipped, so repeated resumes add one listener only.
            if (listener != null) return;
            InputManager im = (InputManager) a.getSystemService(Context.INPUT_SERVICE);
            if (im == null) return;
            listener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int id) {
                    book.added(id);
                    syncPads();
                }

                @Override
                public void onInputDeviceRemoved(int id) {
                    // A removed id is taken out of the pending batch so it is not reported as
                    // changed afterwards.
                    changedIds.remove(id);
                    book.removed(id, null);
                    syncPads();
                }

                @Override
                public void onInputDeviceChanged(int id) {
                    changedIds.add(id);
                    if (!changePosted) {
                        changePosted = true;
                        // The first change in a burst posts the rescan; later ones only join the
                        // set until it runs.
                        changeHandler.postDelayed(changeRun, 250);
                    }
                }
            };
            // A null handler delivers callbacks on the calling thread's looper.
            im.registerInputDeviceListener(listener, null);
            listenerOwner = im;
        } else if (listener != null) {
            if (listenerOwner != null) listenerOwner.unregisterInputDeviceListener(listener);
            listener = null;
            listenerOwner = null;
            // Flush a pending change batch.
            if (changePosted) {
                changeHandler.removeCallbacks(changeRun);
                changeRun.run();
            }
        }
    }

    // ---- key mapping ----

    static int bitOf(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return BTN_A;
            case KeyEvent.KEYCODE_BUTTON_B:
                return BTN_B;
            case KeyEvent.KEYCODE_BUTTON_X:
                return BTN_X;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return BTN_Y;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return BTN_L1;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return BTN_R1;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_MENU:
                return BTN_MENU;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BACK:
                return BTN_OPTIONS;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return BTN_L3;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return BTN_R3;
            case KeyEvent.KEYCODE_BUTTON_MODE:
            case KeyEvent.KEYCODE_HOME:
                return BTN_HOME;
            case KeyEvent.KEYCODE_DPAD_UP:
                return BTN_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return BTN_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return BTN_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return BTN_RIGHT;
            default:
                return -1;
        }
    }

    private static void publishSlots() {
        int[][] snap = new int[PAD_SLOTS][];
        for (int s = 0; s < PAD_SLOTS; s++) {
            PadDev left = null, right = null, single = null;
            for (int p = 0; p < pads.size(); p++) {
                PadDev d = pads.valueAt(p);
                if (d.slot != s) continue;
                if (d.mate != null && d.joy == JoyCons.LEFT) left = d;        // left side of a joined pair
                else if (d.mate != null) right = d;
                else single = d;
            }
            // A pair is published only while both sides sit on the slot.
            if (left != null && right != null) snap[s] = new int[]{left.id, right.id};   // left side first
            else if (single != null) snap[s] = new int[]{single.id};
            else snap[s] = new int[0];
        }
        // Replaced as a whole, so readers see either the old or the new table, never a mix.
        slotDevices = snap;
    }

    /** Device id at position 0 of the slot, or -1 if none. */
    static int deviceOfSlot(int slot) {
        // One local read of the volatile field, so the check and the read use the same snapshot.
        int[][] s = slotDevices;
        // Out-of-range slots and empty slots give -1.
        return slot >= 0 && slot < PAD_SLOTS && s[slot].length != 0 ? s[slot][0] : -1;
    }

    /** Device ids of the slot; two for a joined Joy-Con slot (left side first). Empty if none. */
    static int[] devicesOfSlot(int slot) {
        int[][] s = slotDevices;
        // A copy, so callers cannot alter the published snapshot.
        return slot >= 0 && slot < PAD_SLOTS ? s[slot].clone() : new int[0];
    }

    // ---- lifecycle ----

    static void init(Activity host) {
        // Load the mapping database once.
        if (PadDb.shared() == PadDb.EMPTY) PadDb.load(host.getAssets(), Build.VERSION.SDK_INT);
        Haptics.init(host);
        book.scanAll();
        syncPads();
    }

    static void resume(Activity host) {
        Haptics.pause(false);
        book.scanAll();         // devices may have changed while paused
        watch(host, true);
        syncPads();
    }

    static void pause(Activity host) {
        watch(host, false);
        // Do not leave buttons pressed while in the background.
        releasePads();
        Haptics.pause(true);
    }

    /** Releases all buttons and axes of the pads. */
    static void release() {
        releasePads();
    }

    static native void nativePadState(int slot, boolean active, int buttons, float[] axes);

    static native void nativePadName(int slot, String name, int family);

}

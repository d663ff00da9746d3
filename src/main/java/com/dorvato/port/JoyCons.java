package com.dorvato.port;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Joy-Con sides: which side a device is, the state of one side, and a left and a right side merged
 * into one pad in Pads' own terms.
 */
final class JoyCons {

    static final int LEFT = 1, RIGHT = 2;

    private static final int PRODUCT_LEFT = 0x2006, PRODUCT_RIGHT = 0x2007;

    /** Axis pairs that can carry a side's stick, in the order they are looked for. */
    private static final int[][] STICKS = {
        {MotionEvent.AXIS_X, MotionEvent.AXIS_Y},
        {MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ},
        {MotionEvent.AXIS_RX, MotionEvent.AXIS_RY},
    };

    private JoyCons() {}

    /** 1 for a left side, 2 for a right one, 0 otherwise; the names decide where the ids don't. */
    static int side(int vendor, int product, String name) {
        if ((vendor & 0xffff) == PadIcons.NINTENDO) {
            if ((product & 0xffff) == PRODUCT_LEFT) return LEFT;
            if ((product & 0xffff) == PRODUCT_RIGHT) return RIGHT;
        }
        if (name == null) return 0;
        if (name.contains("Joy-Con (L)")) return LEFT;
        if (name.contains("Joy-Con (R)")) return RIGHT;
        return 0;
    }

    /** One side's buttons and stick. */
    static final class Half {
        final int side;
        /** Axis codes of the stick; -1 when the stick arrives as the hat. */
        final int axisX, axisY;
        private final float minX, maxX, minY, maxY, dead;
        /** The stick, right and up positive, past the dead zone. */
        float x, y;
        /** Button bits as Pads maps a pad's keys; ZL and ZR apart. */
        private int buttons;
        private boolean zl, zr;
        private final float[] cut = new float[2];

        Half(int side, int[] axes, float[] min, float[] max, float[] flat) {
            this.side = side;
            int ix = -1, iy = -1;
            for (int p = 0; p < STICKS.length && (ix < 0 || iy < 0); p++) {
                ix = indexOf(axes, STICKS[p][0]);
                iy = indexOf(axes, STICKS[p][1]);
            }
            boolean stick = ix >= 0 && iy >= 0;
            axisX = stick ? axes[ix] : -1;
            axisY = stick ? axes[iy] : -1;
            minX = stick ? min[ix] : -1;
            maxX = stick ? max[ix] : 1;
            minY = stick ? min[iy] : -1;
            maxY = stick ? max[iy] : 1;
            // The flat is absolute; as a share of the half range it is the radial dead zone.
            dead = stick ? Math.max(share(flat[ix], minX, maxX), share(flat[iy], minY, maxY)) : 0;
        }

        boolean hatStick() {
            return axisX < 0;
        }

        /** Records a button; whether its state changed. The scan code tells the d-pad where the key code doesn't. */
        boolean key(int keyCode, int scanCode, boolean down) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
                boolean was = keyCode == KeyEvent.KEYCODE_BUTTON_L2 ? zl : zr;
                if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) zl = down;
                else zr = down;
                return was != down;
            }
            int bit = Pads.bitOf(keyCode);
            // Scan codes 544 to 547 are the d-pad's up, down, left and right, as bits 10 to 13 are.
            if (bit < 0 && scanCode >= 544 && scanCode <= 547) bit = PadDb.BTN_UP + scanCode - 544;
            if (bit < 0) return false;
            int was = buttons;
            buttons = down ? buttons | (1 << bit) : buttons & ~(1 << bit);
            return was != buttons;
        }

        /** The stick from its raw values, or from the hat (down positive) where hatStick(). */
        void motion(float rawX, float rawY, float hatX, float hatY) {
            if (hatStick()) {
                x = hatX;
                y = -hatY;
                return;
            }
            PadDb.cut(centred(rawX, minX, maxX), -centred(rawY, minY, maxY), dead, cut, 0);
            x = cut[0];
            y = cut[1];
        }

        void release() {
            buttons = 0;
            zl = zr = false;
            x = y = 0;
        }
    }

    /** The joined pad: out gets the left stick, the right stick, the hat, L2 and R2; returns the buttons. */
    static int merge(Half left, Half right, float[] out) {
        int buttons = left.buttons | right.buttons;
        out[PadDb.AX_LEFT_X] = left.x;
        out[PadDb.AX_LEFT_Y] = left.y;
        out[PadDb.AX_RIGHT_X] = right.x;
        out[PadDb.AX_RIGHT_Y] = right.y;
        out[PadDb.AX_HAT_X] = ((buttons >> PadDb.BTN_RIGHT) & 1) - ((buttons >> PadDb.BTN_LEFT) & 1);
        out[PadDb.AX_HAT_Y] = ((buttons >> PadDb.BTN_UP) & 1) - ((buttons >> PadDb.BTN_DOWN) & 1);
        out[PadDb.AX_L2] = left.zl || right.zl ? 1f : 0f;
        out[PadDb.AX_R2] = left.zr || right.zr ? 1f : 0f;
        return buttons;
    }

    private static int indexOf(int[] axes, int axis) {
        for (int i = 0; i < axes.length; i++) if (axes[i] == axis) return i;
        return -1;
    }

    private static float centred(float v, float min, float max) {
        return max > min ? Math.max(-1f, Math.min(1f, (v - min) * 2 / (max - min) - 1)) : 0;
    }

    private static float share(float flat, float min, float max) {
        float half = (max - min) * 0.5f;
        return half > 0 ? Math.max(0f, Math.min(0.9f, flat / half)) : 0;
    }
}

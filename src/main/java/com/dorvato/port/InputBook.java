package com.dorvato.port;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

/**
 * The record of the input devices and their kinds: 4 a gamepad, 7 a joystick without gamepad
 * buttons, 0 anything else.
 */
final class InputBook {

    static final int OTHER = 0, GAMEPAD = 4, JOYSTICK = 7;

    /** Kind of every device recorded, by id. */
    private final SparseIntArray kinds = new SparseIntArray();

    InputBook(Object owner) {
    }

    /** Records every device there is, forgetting the ones that are gone. */
    void scanAll() {
        kinds.clear();
        for (int id : InputDevice.getDeviceIds()) added(id);
    }

    void added(int id) {
        InputDevice d = InputDevice.getDevice(id);
        kinds.put(id, d == null ? OTHER : kind(d.getSources()));
    }

    void changed(int id) {
        added(id);
    }

    void removed(int id, Object device) {
        kinds.delete(id);
    }

    /** From the record; a device not recorded yet is looked up. */
    int kindOfId(int id) {
        if (kinds.indexOfKey(id) < 0) added(id);
        return kinds.get(id);
    }

    int kindOfEvent(InputEvent e) {
        return kind(e.getSource());
    }

    /** A joystick-class motion event of a pad. */
    boolean padEvent(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return false;
        int kind = kindOfId(e.getDeviceId());
        return kind == GAMEPAD || kind == JOYSTICK;
    }

    /** Part of the phone, as a handheld's own controls are, rather than plugged in or paired. */
    boolean builtIn(int id) {
        InputDevice d = InputDevice.getDevice(id);
        return d != null && !d.isExternal();
    }

    // Whole masks: the gamepad source shares its class bit with keyboards.
    private static int kind(int sources) {
        if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return GAMEPAD;
        if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return JOYSTICK;
        return OTHER;
    }
}

/*
 * Unit tests for PadDb that need no running app. Helper methods build PadDb.Device values from a
 * name, descriptor, vendor, product, key flags and axes, and parse database text from a string or
 * the bundled asset at a chosen SDK level. The tests check the guid and crc a device derives and
 * which database lines survive the section and sdk rules. They also check the order in which find
 * tries exact and relaxed matches, when the Android standard mapping is offered or refused, and
 * how a Layout turns keys and axes into button bits and axis values.
 */
package com.dorvato.port;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

/** The rules PadDb rests on: the guid, the database's fields and sections, matching, the standard mapping. */
public class PadDbTest {

    /** The keys of a full pad: A B X Y, shoulders, L2 R2, sticks, select, start, mode. */
    static final boolean[] FULL_KEYS = keys(0, 1, 2, 3, 10, 11, 18, 19, 8, 9, 16, 7, 6);

    /** The key codes of FULL_KEYS. */
    static int[] fullKeyCodes() {
        // The array is sized for every SDL key, but only flagged keys are copied, so n counts them
        // and copyOf trims the unused tail.
        int[] codes = new int[PadDb.SDL_KEYS.length];
        int n = 0;
        for (int k = 0; k < codes.length; k++) if (FULL_KEYS[k]) codes[n++] = PadDb.SDL_KEYS[k];
        return Arrays.copyOf(codes, n);
    }

    /**
     * Builds key flags indexed like PadDb.SDL_KEYS, true at each given position. A repeated
     * position changes nothing, and a position past the array throws
     * ArrayIndexOutOfBoundsException.
     */
    static boolean[] keys(int... positions) {
        boolean[] keys = new boolean[PadDb.SDL_KEYS.length];
        for (int p : positions) keys[p] = true;
        return keys;
    }

    /**
     * Every axis is declared as a joystick source. Triggers get the range 0 to 1 with no flat, and
     * all other axes get -1 to 1 with a flat of 0.2, which the Layout test's dead-zone numbers
     * depend on.
     */
    static PadDb.Device device(String name, String desc, int vendor, int product, boolean[] keys, int... axes) {
        int n = axes.length;
        int[] sources = new int[n];
        float[] min = new float[n], max = new float[n], flat = new float[n];
        Arrays.fill(sources, InputDevice.SOURCE_JOYSTICK);
        for (int i = 0; i < n; i++) {
            boolean trigger = axes[i] == AXIS_LTRIGGER || axes[i] == AXIS_RTRIGGER;
            min[i] = trigger ? 0 : -1;
            max[i] = 1;
            flat[i] = trigger ? 0 : 0.2f;
        }
        return new PadDb.Device(name, desc, vendor, product, 35, axes, sources, min, max, flat, keys);
    }

    /**
     * Wraps inline text in a BufferedReader so a test can state its database in place; sdk is the
     * Android level that the lines' sdk fields are judged against.
     */
    static PadDb db(String text, int sdk) throws IOException {
        return PadDb.parse(new BufferedReader(new StringReader(text)), sdk);
    }

    @Test
    public void theGuidIsBuiltAsSdlBuildsIt() {
        // Vendor 0x057e and product 0x2009 appear in the expected guid little-endian, as 7e05 and
        // 0920.
        PadDb.Device pro = device("Pro Controller", "d", 0x057e, 0x2009, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y);
        assertEquals("050000007e05000009200000ffff0f00", pro.guidHex());
        assertEquals(17, pro.nbuttons);
        // RX and RY sort before Z; hats get no index; Z beside RX sets 0x8000.
        PadDb.Device odd = device("", "abc", 0, 0, keys(), AXIS_Z, AXIS_RX, AXIS_X, AXIS_Y, AXIS_RY, AXIS_RZ);
        // The axes come out in a fixed sorted order, whatever order the device listed them in.
        assertArrayEquals(new int[]{AXIS_X, AXIS_Y, AXIS_RX, AXIS_RY, AXIS_Z, AXIS_RZ}, odd.axes);
        // Without a vendor the descriptor's bytes stand in bytes 4 on, and its crc is kept apart.
        assertEquals("0500000061626300000000000000" + "3f80", odd.guidHex());
        // 0x9738 pins the crc16 variant, so a changed polynomial or start value fails here, not in
        // matching.
        assertEquals(PadDb.crc16("abc".getBytes()), odd.crc);
        assertEquals(0x9738, PadDb.crc16("abc".getBytes()));
    }

    @Test
    public void sectionsSdkAndCrcFieldsDecideWhichLinesStand() throws IOException {
        PadDb db = db("# comment\n"
                + "@sdl\n"
                + "050000007e05000009200000ffff0f00,Pro,a:b1,sdk>=:30,\n"
                + "050000004c050000cc090000ffff3f00,Old,a:b0,sdk<=:28,\n"
                + "not a line\n"
                + "@db\n"
                + "050000007e05000009200000ffff0f00,Pro again,a:b0,\n"
                + "0500abcd6162630000000000000000,short guid\n"
                + "0500cdab616263000000000000003f80,Crc in guid,a:b2,\n"
                + "05000000616263000000000000003f80,Crc field,a:b3,crc:abcd,\n", 29);
        // At sdk 29 both @sdl lines fail their sdk field, giving skippedSdk 2. lines counts the
        // five well-formed entries, so the comment, "not a line" and the short-guid line are left
        // out.
        assertEquals(5, db.lines);
        assertEquals(2, db.skippedSdk);
        // The two crc lines share a key, so the later one replaces the first.
        assertEquals(2, db.size());
        PadDb.Device pro = device("Pro", "d", 0x057e, 0x2009, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y);
        // A one-element array that find fills with the kind of match it made.
        String[] how = {""};
        // The sdk skipped the SDL line, yet the SDL section names the pad: no community line.
        assertTrue(db.sdlKnows(pro));
        assertNull(db.find(pro, how));
        // At sdk 30 the sdk>=:30 field passes, so the same SDL line is kept and now matches
        // exactly.
        assertEquals("Pro", db("@sdl\n050000007e05000009200000ffff0f00,Pro,a:b1,sdk>=:30,\n", 30).find(pro, how).name);
        assertEquals("SDL, exact", how[0]);
    }

    @Test
    public void matchingWeighsTheCrcAndThenLeavesTheButtonMaskAside() throws IOException {
        // Without a vendor, bytes 4 to 11 hold the descriptor's first bytes, so only the crc tells these apart.
        PadDb db = db("05000000616263646566676800000300,Crc,a:b3,crc:33c3,\n"
                + "05000000616263646566676800000300,No crc,a:b4,\n"
                + "050000007e050000092000000000" + "0f00,Pro mask,a:b5,\n", 35);
        // The first two lines share a guid; only their crc field tells them apart.
        String[] how = {""};
        // The test expects the crc of "abcdefgh-1" to equal the line's crc:33c3, so the crc line
        // wins over the line without a crc field.
        assertEquals("Crc", db.find(device("", "abcdefgh-1", 0, 0, keys(), AXIS_X, AXIS_Y), how).name);
        PadDb.Device other = device("", "abcdefgh-2", 0, 0, keys(), AXIS_X, AXIS_Y);
        // Here the descriptor's crc differs, so the crc line is passed over and the line without a
        // crc field is taken.
        assertEquals("No crc", db.find(other, how).name);
        assertEquals("community, exact", how[0]);
        PadDb.Device pro = device("Pro", "d", 0x057e, 0x2009, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ);
        // The line differs from the device's guid only in the button-mask bytes, so the exact
        // match fails and find retries with the mask set aside.
        assertEquals("Pro mask", db.find(pro, how).name);
        assertEquals("community, button mask aside", how[0]);
        // Without a vendor the mask is never left aside.
        assertNull(db.find(device("", "abcdefgh-2", 0, 0, keys(0), AXIS_X, AXIS_Y), how));
    }

    @Test
    public void theStandardMappingFitsOnlyPadsWithAndroidsStandardAxes() throws IOException {
        PadDb.Device full = device("Pad", "p", 1, 2, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER);
        // A null refusal means the standard mapping applies to this device.
        assertNull(PadDb.standardRefusal(full));
        // Each trigger is mapped both as an axis and as a button, so an analog or a digital
        // trigger reads the same.
        assertTrue(PadDb.standardMapping(full).endsWith("leftx:a0,lefty:a1,rightx:a2,righty:a3,"
                + "lefttrigger:a4,lefttrigger:b15,righttrigger:a5,righttrigger:b16,"));
        // Each refusal string names the first axis rule the device breaks.
        assertEquals("one of X/Y", PadDb.standardRefusal(device("", "p", 1, 2, FULL_KEYS, AXIS_X)));
        assertEquals("RX/RY declared (a stick or the triggers)",
                PadDb.standardRefusal(device("", "p", 1, 2, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_RX)));
        assertEquals("one of Z/RZ", PadDb.standardRefusal(device("", "p", 1, 2, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z)));
        PadDb.Device noTriggers = device("", "p", 1, 2, keys(0, 1), AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ);
        assertEquals("Z/RZ and no trigger elsewhere (a stick or the triggers)", PadDb.standardRefusal(noTriggers));

        // With an empty database, choose falls back to the standard mapping when there is no
        // refusal; otherwise it returns a guessed pick with no layout.
        PadDb empty = db("", 35);
        assertEquals(PadDb.SOURCE_STANDARD, empty.choose(full).source);
        PadDb.Pick guessed = empty.choose(noTriggers);
        assertEquals(PadDb.SOURCE_GUESSED, guessed.source);
        assertNull(guessed.layout);
    }

    @Test
    public void aLayoutReadsButtonsTriggersHatAndSticks() {
        PadDb.Device pad = device("Pad", "p", 1, 2, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER,
                AXIS_HAT_X, AXIS_HAT_Y);
        PadDb.Layout layout = new PadDb.Layout(pad, "a:b1,b:b0,leftx:a0,lefty:a1,lefttrigger:a4,righttrigger:b16,"
                + "dpup:b11,dpleft:b13,", -1);
        float[] out = new float[PadDb.AX_COUNT], raw = new float[PadDb.AX_COUNT];
        // The key for B sits at SDL position 1, which the mapping "a:b1" turns into BTN_A.
        // Volume-up is not a pad key, so key returns false.
        assertTrue(layout.key(android.view.KeyEvent.KEYCODE_BUTTON_B, 0, true));
        assertTrue(layout.key(android.view.KeyEvent.KEYCODE_BUTTON_R2, 0, true));
        assertFalse(layout.key(android.view.KeyEvent.KEYCODE_VOLUME_UP, 0, true));
        // Values follow the device's axis order X, Y, Z, RZ, LTRIGGER, RTRIGGER. The two -1
        // arguments are what lead to dpup and dpleft in the button bits below.
        layout.motion(new float[]{0.6f, 0, 0, 0, 0.5f, 0}, -1, -1);
        int buttons = layout.read(out, raw);
        assertEquals(1 << PadDb.BTN_A | 1 << PadDb.BTN_UP | 1 << PadDb.BTN_LEFT, buttons);
        // The stick is cut past its flat of 0.2 and rescaled; the analog trigger is half pulled, the
        // digital one full.
        assertArrayEquals(new float[]{0.6f, 0, 0, 0, -1, 1, 0.5f, 1}, raw, 0.001f);
        // Worked number: (0.6 - 0.2) / (1 - 0.2) = 0.5 on the left stick's x.
        assertArrayEquals(new float[]{0.5f, 0, 0, 0, -1, 1, 0.5f, 1}, out, 0.001f);
        // After release nothing stays held, so read returns no buttons.
        layout.release();
        assertEquals(0, layout.read(out, raw));
    }

    @Test
    public void theBundledDatabaseHasBothSections() throws IOException {
        // The asset path is relative, so this test must run with the module folder as its working
        // directory.
        PadDb db = PadDb.parse(new BufferedReader(new FileReader("src/main/assets/paddb.txt")), 35);
        String[] how = {""};
        PadDb.Device pro = device("Pro", "d", 0x057e, 0x2009, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y);
        assertEquals("Nintendo Switch Pro Controller", db.find(pro, how).name);
        assertEquals("SDL, exact", how[0]);
        // These flags mark positions 22 to 33 only, and the expected match comes from the
        // community section.
        PadDb.Device generic = device("USB", "u", 0x0079, 0x0006, keys(22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33),
                AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y);
        assertEquals("Generic USB Gamepad", db.find(generic, how).name);
        assertEquals("community, exact", how[0]);
        // The PS4 line asks for SDK 29 or newer.
        PadDb.Device ds4 = device("", "s", 0x054c, 0x09cc, FULL_KEYS, AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER,
                AXIS_RTRIGGER, AXIS_HAT_X, AXIS_HAT_Y);
        assertEquals("PS4 Controller", db.find(ds4, how).name);
        // At sdk 28 the PS4 line is dropped by its sdk field, and no other line matches the
        // device, so find returns null.
        assertNull(PadDb.parse(new BufferedReader(new FileReader("src/main/assets/paddb.txt")), 28).find(ds4, how));
    }
}

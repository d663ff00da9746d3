/*
 * Checks the pure helpers of PadIcons. family picks a button-prompt family from the vendor id
 * first, then the device name, then the database name, and knownFamily reports NONE when none of
 * these identifies the pad. dbNameOf pulls the quoted database name out of a pick description, and
 * iosName chooses a display name per family, product and side.
 */
package com.dorvato.port;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The prompt family and the display name of a pad. */
public class PadIconsTest {

    @Test
    public void theVendorDecidesFirstThenTheNameThenTheDatabaseName() {
        // A vendor that PadIcons recognises outranks a name that says Xbox.
        assertEquals(PadIcons.PS, PadIcons.family(0x1054c, 0, "Xbox pad", "", false));
        assertEquals(PadIcons.SWITCH, PadIcons.family(0x0f0d, 0, "HORIPAD for Nintendo Switch", "", false));
        assertEquals(PadIcons.PS, PadIcons.family(0x0f0d, 0, "Gamepad", "PS4 Controller", false));
        // With nothing recognised, family falls back to XBOX, while knownFamily below reports NONE
        // for the same inputs.
        assertEquals(PadIcons.XBOX, PadIcons.family(0x0f0d, 0, "Gamepad", "", false));
        assertEquals(PadIcons.NONE, PadIcons.knownFamily(0x0f0d, "Gamepad", ""));
        // With the last argument true, family gives NONE even for the Sony vendor.
        assertEquals(PadIcons.NONE, PadIcons.family(PadIcons.SONY, 0, "", "", true));
        assertEquals("PS4 Controller", PadIcons.dbNameOf("db \"PS4 Controller\" (SDL, exact)"));
        // A description with no quoted name gives an empty string.
        assertEquals("", PadIcons.dbNameOf("android standard, guid 0500"));
    }

    @Test
    public void namesFollowTheFamilyAndAreGenericForAnUnknownPad() {
        assertEquals("DualSense Wireless Controller", PadIcons.iosName(PadIcons.PS, true, 3302, 0, false));
        assertEquals("DUALSHOCK 4 Wireless Controller", PadIcons.iosName(PadIcons.PS, true, 0x09cc, 0, false));
        assertEquals("Joy-Con (L/R)", PadIcons.iosName(PadIcons.SWITCH, true, 0x2006, 1, true));
        assertEquals("Joy-Con (R)", PadIcons.iosName(PadIcons.SWITCH, false, 0x2007, 2, false));
        assertEquals("Pro Controller", PadIcons.iosName(PadIcons.SWITCH, true, 0x2009, 0, false));
        assertEquals("Controller", PadIcons.iosName(PadIcons.XBOX, false, 1, 0, false));
    }
}

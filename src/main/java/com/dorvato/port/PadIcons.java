package com.dorvato.port;

import java.util.Locale;

// Choosing which button prompt family a pad gets, and the name an iOS pad of that
// family would have.
final class PadIcons {
  private PadIcons() {}

  static final String GENERIC = "Controller";

  static final int NONE  = -1;
  static final int XBOX = 0, PS = 1, SWITCH = 2;

  // Prompt family names, indexed by family.
  static final String[] NAMES = { "xbox", "ps", "switch" };

  // USB vendor ids.
  static final int SONY = 1356, NINTENDO = 1406, MICROSOFT = 1118;

  // The prompt family for a pad: none when it is skipped, otherwise the known family,
  // falling back to Xbox.
  static int family(int vendor, int product, String name, String dbName, boolean skip) {
    // skip overrides the vendor id and both names.
    if (skip) return NONE;
    int known = knownFamily(vendor, name, dbName);
    if (known != NONE) return known;
    return XBOX;
  }

  // The vendor id decides first, then the device name, then the database name.
  static int knownFamily(int vendor, String name, String dbName) {
    // Only the low 16 bits are compared.
    int id = vendor & 0xffff;
    if (id == SONY) return PS;
    if (id == NINTENDO) return SWITCH;
    if (id == MICROSOFT) return XBOX;
    int byName = byName(name);
    if (byName != NONE) return byName;
    return byName(dbName);
  }

  static int byName(String name) {
    if (name == null || name.isEmpty()) return NONE;
    String lower = name.toLowerCase(Locale.ROOT);
    // The first family that matches wins, so a name with both "xbox" and "switch" gives XBOX.
    // Locale.ROOT keeps the lowercasing independent of the device language.
    if (lower.contains("xbox") || lower.contains("x-box") || lower.contains("xinput")) return XBOX;
    if (lower.contains("dualshock") || lower.contains("dualsense") || lower.contains("playstation")
        || lower.contains("ps3") || lower.contains("ps4") || lower.contains("ps5")) return PS;
    if (lower.contains("nintendo") || lower.contains("switch") || lower.contains("joy-con")
        || lower.contains("joycon") || lower.contains("pro controller")) return SWITCH;
    return NONE;
  }

  // The quoted name out of a description of the form: db "name"...
  static String dbNameOf(String description) {
    if (description != null && description.startsWith("db \"")) {
      // The search starts just past the opening quote; end > 4 rejects an empty name. db "Pad"
      // gives "Pad"; db "" or a missing closing quote gives "".
      int end = description.indexOf('"', 4);
      if (end > 4) return description.substring(4, end);
    }
    return "";
  }

  // The name iOS gives a controller of this family.
  static String iosName(int family, int product, int side, boolean couple) {
    switch (family) {
      case SWITCH:
        if (couple) return "Joy-Con (L/R)";
        if (side == JoyCons.LEFT) return "Joy-Con (L)";
        if (side == JoyCons.RIGHT) return "Joy-Con (R)";
        return "Pro Controller";
      case PS:
        // Every PS product other than the two DualSense ids is named DUALSHOCK 4.
        int id = product & 0xffff;
        return (id == DUALSENSE || id == DUALSENSE_EDGE) ? "DualSense Wireless Controller" : "DUALSHOCK 4 Wireless Controller";
      case XBOX:
      default:
        return "Xbox Wireless Controller";
    }
  }

  // Falls back to the generic name unless the pad is known or is a single Joy-Con side.
  static String iosName(int family, boolean known, int product, int side, boolean couple) {
    // side is 1 for left, 2 for right and 0 otherwise, as the other overload reads it.
    if (known || side != 0) return iosName(family, product, side, couple);
    else   return GENERIC;
  }

  private static final int DUALSENSE = 3302, DUALSENSE_EDGE = 3570;
}

/*
 * Reads a text database of SDL-style gamepad mapping lines and computes, for an Android input
 * device, the 16-byte guid and descriptor CRC that those lines are keyed by. It then turns the
 * chosen mapping into live button and axis output. load or parse builds a PadDb, and install
 * publishes it as the shared instance. describe turns an InputDevice into a Device. choose looks
 * in the SDL section, then the community one, and otherwise falls back to a mapping built from
 * Android's standard axes. The resulting Layout is fed through key and motion, and read turns its
 * stored state into output button bits and normalized axes through the parsed bindings.
 */
package com.dorvato.port;

import android.content.res.AssetManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Gamepad mappings in the SDL_GameControllerDB format, matched to a device
 * by the guid SDL would give it.
 */
final class PadDb {

	/* Output button bits of a mapping. */

	static final int BTN_A = 0;
	static final int BTN_B = 1;
	static final int BTN_X = 2;
	static final int BTN_Y = 3;
	static final int BTN_L1 = 4;
	static final int BTN_R1 = 5;
	static final int BTN_MENU = 6;
	static final int BTN_OPTIONS = 7;
	static final int BTN_L3 = 8;
	static final int BTN_R3 = 9;
	static final int BTN_UP = 10;
	static final int BTN_DOWN = 11;
	static final int BTN_LEFT = 12;
	static final int BTN_RIGHT = 13;
	static final int BTN_HOME = 14; /* guide */
	static final int BTN_TOUCHPAD = 15;
	/**
	 * Sizes the Layout button array. sdlButton yields indexes up to 20 + 15 = 35 for BUTTON_16, so
	 * 36 slots hold every one of them.
	 */
	static final int MAX_BUTTONS = 36;

	/**
	 * Slots of the gp_out and gp_raw arrays filled by Layout.read. HAT_X and HAT_Y carry the d-pad
	 * as -1, 0 or 1, and L2 and R2 carry triggers as 0..1.
	 */
	static final int AX_LEFT_X = 0;
	static final int AX_LEFT_Y = 1;
	static final int AX_RIGHT_X = 2;
	static final int AX_RIGHT_Y = 3;
	static final int AX_HAT_X = 4;
	static final int AX_HAT_Y = 5;
	static final int AX_L2 = 6;
	static final int AX_R2 = 7;

	/**
	 * Values of Pick.source. SOURCE_GUESSED comes with a null layout.
	 */
	static final int SOURCE_DB = 1;
	static final int SOURCE_STANDARD = 2;
	static final int SOURCE_GUESSED = 3;

	/**
	 * Has no entries, so every lookup misses. shared starts at it, and install and load fall back
	 * to it.
	 */
	static final PadDb EMPTY = new PadDb();

	/**
	 * volatile so that a database that parse has fully built and install publishes on one thread
	 * is seen by readers on another.
	 */
	private static volatile PadDb shared = EMPTY;

	private final ArrayList<Entry> entries = new ArrayList<>();
	/** Vendor << 16 | product of every pad the SDL section names. */
	private final HashSet<Integer> sdlPads = new HashSet<>();
	/**
	 * Filled by parse: lines with a valid guid, lines dropped by their sdk bounds, and community
	 * lines dropped because an SDL line holds the same guid and crc.
	 */
	int lines;
	int skippedSdk;
	int skippedKnown;

	static PadDb shared() {
		return shared;
	}

	static void install(PadDb db) {
		// null becomes EMPTY, so shared() never returns null.
		shared = db != null ? db : EMPTY;
	}

	/** Reads the bundled database for the given SDK level; an unreadable one leaves the empty database. */
	static void load(AssetManager gp_assets, int gc_sdk) {
		// The asset is decoded as UTF-8, and try-with-resources closes the reader whether parse
		// succeeds or throws.
		try (var lc_in = new BufferedReader(new InputStreamReader(gp_assets.open("paddb.txt"),
			StandardCharsets.UTF_8))) {
			install(parse(lc_in, gc_sdk));
		} catch (IOException gc_e) {
			// An IOException from opening or reading replaces whatever database was installed
			// before with the empty one.
			shared = EMPTY;
		}
	}

	/** A line of the database, kept in RAM with the name it carries. */
	static final class Entry {
		/**
		 * Copied from the parser's array; bytes 2..3 are already cleared when they carried the
		 * crc.
		 */
		final byte[] guid = new byte[16];
		final String name;
		final String mapping;
		/** CRC of the line, from guid bytes 2..3 or its crc: field, or -1 when it has none. */
		final int crc;
		final boolean sdl;

		Entry(byte[] gp_guid, String gp_name, String gp_mapping, int gc_crc, boolean gp_sdl) {
			System.arraycopy(gp_guid, 0, guid, 0, 16);
			name = gp_name;
			mapping = gp_mapping;
			crc = gc_crc;
			sdl = gp_sdl;
		}
	}

	/* --------------------------- descriptor -> guid ------------------------ */

	static int crc16(byte[] gp_data) {
		// CRC-16 with the reflected polynomial 0xa001 and initial value 0. For each byte, the
		// inner loop computes the 8-bit table value of (crc ^ byte) bit by bit, and it is then
		// xored into crc shifted right by 8. An empty array gives 0.
		var lc_crc = 0;

		for (var lc_byte : gp_data) {
			var lc_data = (lc_byte ^ lc_crc) & 0xff;
			var lc = 0;

			for (var lc_bit = 0; lc_bit < 8; ++lc_bit) {
				// Shifts one bit out; when that bit differs from the data bit, the polynomial is
				// xored in.
				lc = (lc >>> 1) ^ (((lc ^ lc_data) & 1) != 0 ? 0xa001 : 0);
				lc_data >>>= 1;
			}

			lc_crc = (lc_crc >>> 8) ^ lc;
		}

		return lc_crc & 0xffff;
	}

	/**
	 * Little-endian: 0x1234 stores 0x34 at gc_at and 0x12 at gc_at + 1. Bits above 16 are dropped.
	 */
	private static void put16(byte[] gp_dst, int gc_at, int gc_v) {
		gp_dst[gc_at] = (byte)gc_v;
		gp_dst[gc_at + 1] = (byte)(gc_v >> 8);
	}

	/**
	 * Two lowercase hex digits per byte, high nibble first, so a 16-byte guid gives the 32
	 * characters parse reads from a line start. The masking keeps negative bytes in 0..15.
	 */
	static String hex(byte[] gp_guid) {
		var lc_sb = new StringBuilder(32);

		for (var lc_byte : gp_guid) {
			lc_sb.append(Character.forDigit((lc_byte >> 4) & 0xf, 16));
			lc_sb.append(Character.forDigit(lc_byte & 0xf, 16));
		}

		return lc_sb.toString();
	}

	/** The Device of an InputDevice: its joystick axes and the keys of SDL_KEYS it has. */
	static Device describe(InputDevice gp_device) {
		// The same axis code may appear under several sources. Device keeps only joystick-class
		// ranges and the first of each code after sorting.
		List<InputDevice.MotionRange> lc_ranges = gp_device.getMotionRanges();
		var lc_n = lc_ranges.size();
		var lc_codes = new int[lc_n];
		var lc_sources = new int[lc_n];
		var lc_min = new float[lc_n];
		var lc_max = new float[lc_n];
		var lc_flat = new float[lc_n];

		for (var lc_i = 0; lc_i < lc_n; ++lc_i) {
			var lc_range = lc_ranges.get(lc_i);
			lc_codes[lc_i] = lc_range.getAxis();
			lc_sources[lc_i] = lc_range.getSource();
			lc_min[lc_i] = lc_range.getMin();
			lc_max[lc_i] = lc_range.getMax();
			lc_flat[lc_i] = lc_range.getFlat();
		}

		boolean[] lc_keys;
		try {
			// A RuntimeException leaves every key false, so the guid gets no button bits from
			// keys.
			lc_keys = gp_device.hasKeys(SDL_KEYS);
		} catch (RuntimeException gc_e) {
			lc_keys = new boolean[SDL_KEYS.length];
		}

		return new Device(gp_device.getName(), gp_device.getDescriptor(), gp_device.getVendorId(),
			gp_device.getProductId(), Build.VERSION.SDK_INT, lc_codes, lc_sources, lc_min, lc_max, lc_flat,
			lc_keys);
	}

	/* The keys asked of hasKeys; SDL_MASKS holds the guid's button bit of each. */

	static final int[] SDL_KEYS = {
		KeyEvent.KEYCODE_BUTTON_A,
		KeyEvent.KEYCODE_BUTTON_B,
		KeyEvent.KEYCODE_BUTTON_X,
		KeyEvent.KEYCODE_BUTTON_Y,
		KeyEvent.KEYCODE_BACK,
		KeyEvent.KEYCODE_MENU,
		KeyEvent.KEYCODE_BUTTON_MODE,
		KeyEvent.KEYCODE_BUTTON_START,
		KeyEvent.KEYCODE_BUTTON_THUMBL,
		KeyEvent.KEYCODE_BUTTON_THUMBR,
		KeyEvent.KEYCODE_BUTTON_L1,
		KeyEvent.KEYCODE_BUTTON_R1,
		KeyEvent.KEYCODE_DPAD_UP,
		KeyEvent.KEYCODE_DPAD_DOWN,
		KeyEvent.KEYCODE_DPAD_LEFT,
		KeyEvent.KEYCODE_DPAD_RIGHT,
		KeyEvent.KEYCODE_BUTTON_SELECT,
		KeyEvent.KEYCODE_DPAD_CENTER,
		KeyEvent.KEYCODE_BUTTON_L2,
		KeyEvent.KEYCODE_BUTTON_R2,
		KeyEvent.KEYCODE_BUTTON_C,
		KeyEvent.KEYCODE_BUTTON_Z,
		KeyEvent.KEYCODE_BUTTON_1,
		KeyEvent.KEYCODE_BUTTON_2,
		KeyEvent.KEYCODE_BUTTON_3,
		KeyEvent.KEYCODE_BUTTON_4,
		KeyEvent.KEYCODE_BUTTON_5,
		KeyEvent.KEYCODE_BUTTON_6,
		KeyEvent.KEYCODE_BUTTON_7,
		KeyEvent.KEYCODE_BUTTON_8,
		KeyEvent.KEYCODE_BUTTON_9,
		KeyEvent.KEYCODE_BUTTON_10,
		KeyEvent.KEYCODE_BUTTON_11,
		KeyEvent.KEYCODE_BUTTON_12,
		KeyEvent.KEYCODE_BUTTON_13,
		KeyEvent.KEYCODE_BUTTON_14,
		KeyEvent.KEYCODE_BUTTON_15,
		KeyEvent.KEYCODE_BUTTON_16,
	};

	/* Positions of L2 and R2 in SDL_KEYS. */

	private static final int KEY_L2 = 18;
	private static final int KEY_R2 = 19;

	/**
	 * Joystick button indexes of the d-pad, the same numbers as dpup:b11..dpright:b14 in
	 * standardMapping and bits 11..14 (0x7800) of the guid's button mask.
	 */
	private static final int SDL_DPAD_UP = 11;
	private static final int SDL_DPAD_DOWN = 12;
	private static final int SDL_DPAD_LEFT = 13;
	private static final int SDL_DPAD_RIGHT = 14;

	/**
	 * There is one mask per SDL_KEYS entry, in the same order, and some keys share a bit: A and
	 * DPAD_CENTER share bit 0, BACK and SELECT bit 4, MENU and START bit 6. Bit 19 is never set.
	 * The last four entries are -1, so having BUTTON_13..16 sets every bit, and Device then counts
	 * MAX_BUTTONS buttons.
	 */
	private static final int[] SDL_MASKS = {
		1 << 0, 1 << 1, 1 << 2, 1 << 3,
		1 << 4, 1 << 6, 1 << 5, 1 << 6, 1 << 7, 1 << 8,
		1 << 9, 1 << 10, 1 << 11, 1 << 12, 1 << 13, 1 << 14,
		1 << 4, 1 << 0, 1 << 15, 1 << 16,
		1 << 17, 1 << 18,
		1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24, 1 << 25, 1 << 26, 1 << 27,
		1 << 28, 1 << 29, 1 << 30, 1 << 31, -1, -1, -1, -1,
	};

	/**
	 * Built from plain arrays, so describe is its only tie to InputDevice. Construction derives
	 * the report order of axes, the guid masks and the crc that match compares against database
	 * entries.
	 */
	static final class Device {
		final String name;
		final String desc;
		final int vendor;
		final int product;
		final int sdk;
		/** MotionEvent axis codes of the reported axes, in report order. */
		final int[] axes;
		final float[] min;
		final float[] max;
		final float[] flat;
		final boolean hats;
		/** Axis bits of the guid. */
		final int axisMask;
		/** Button bits of the guid; nbuttons is derived from it. */
		final int buttonMask;
		final int nbuttons;
		/** Whether hasKeys found the L2 and R2 keys. */
		final boolean keyL2;
		final boolean keyR2;
		final byte[] guid = new byte[16];
		final int crc;

		Device(String gp_name, String gp_desc, int gc_vendor, int gc_product, int gc_sdk,
		       int[] gp_codes, int[] gp_sources, float[] gp_min, float[] gp_max, float[] gp_flat,
		       boolean[] gp_keys) {
			name = gp_name != null ? gp_name : "";
			// A missing or empty descriptor falls back to the name, which then also feeds the crc
			// and, without a vendor, the guid bytes.
			desc = gp_desc != null && !gp_desc.isEmpty() ? gp_desc : name;
			// Masked to 16 bits because the guid stores each in two bytes.
			vendor = gc_vendor & 0xffff;
			product = gc_product & 0xffff;
			sdk = gc_sdk;

			/* Index order, for the mapping to address its inputs. */

			var lc_n = gp_codes.length;
			// Sorts report indices rather than codes, so min, max and flat stay paired with their
			// code. The subtraction comparator is safe because sortKey values are small axis
			// codes.
			var lc_ord = new Integer[lc_n];
			for (var lc_i = 0; lc_i < lc_n; ++lc_i) {
				lc_ord[lc_i] = lc_i;
			}
			Arrays.sort(lc_ord, (x, y) -> sortKey(gp_codes[x]) - sortKey(gp_codes[y]));

			var lc_axes = new ArrayList<Integer>();
			var lc_seen = new HashSet<Integer>();
			var lc_hats = 0;

			for (var lc_i : lc_ord) {
				// lc_seen.add is false for a code already taken, so a later duplicate from another
				// source is dropped. Hat axes are counted but never become report indices.
				if ((gp_sources[lc_i] & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				    && lc_seen.add(gp_codes[lc_i])) {
					if (gp_codes[lc_i] == MotionEvent.AXIS_HAT_X
					    || gp_codes[lc_i] == MotionEvent.AXIS_HAT_Y) {
						++lc_hats;
					} else {
						lc_axes.add(lc_i);
					}
				}
			}

			var lc_na = lc_axes.size();
			axes = new int[lc_na];
			min = new float[lc_na];
			max = new float[lc_na];
			flat = new float[lc_na];

			var lc_z = false;
			var lc_rxry = false;

			for (var lc_a = 0; lc_a < lc_na; ++lc_a) {
				var lc_i = lc_axes.get(lc_a);
				axes[lc_a] = gp_codes[lc_i];
				min[lc_a] = gp_min[lc_i];
				max[lc_a] = gp_max[lc_i];
				// Flat becomes a fraction of the half-span, clamped to 0..0.9. For example, min
				// -1, max 1 and flat 0.1 give span 1 and deadzone 0.1. A range with max <= min
				// gives 0.
				var lc_span = (gp_max[lc_i] - gp_min[lc_i]) * 0.5f;
				flat[lc_a] = lc_span > 0 ? Math.max(0f, Math.min(0.9f, gp_flat[lc_i] / lc_span)) : 0f;

				if (axes[lc_a] == MotionEvent.AXIS_Z) {
					lc_z = true;
				} else if (axes[lc_a] > MotionEvent.AXIS_Z && axes[lc_a] < MotionEvent.AXIS_RZ) {
					lc_rxry = true;
				}
			}

			/* A hat is a pair of HAT_X and HAT_Y axes. */

			hats = lc_hats / 2 > 0;

			// The mask counts axes and does not look at which ones they are: 2 or 3 axes give
			// 0x03, 4 or 5 give 0x0f, and 6 or more give 0x3f.
			var lc_axmask = 0;
			if (lc_na >= 2) {
				lc_axmask |= 0x03; /* LEFTX, LEFTY */
			}
			if (lc_na >= 4) {
				lc_axmask |= 0x0c; /* RIGHTX, RIGHTY */
			}
			if (lc_na >= 6) {
				lc_axmask |= 0x30; /* TRIGGERLEFT, TRIGGERRIGHT */
			}
			if (lc_z && lc_rxry) {
				lc_axmask |= 0x8000; /* Z beside RX or RY */
			}
			axisMask = lc_axmask;

			var lc_btns = 0;
			for (var lc_k = 0; lc_k < SDL_KEYS.length; ++lc_k) {
				if (gp_keys != null && lc_k < gp_keys.length && gp_keys[lc_k]) {
					lc_btns |= SDL_MASKS[lc_k];
				}
			}

			// A hat sets the d-pad bits even when hasKeys reported no DPAD keys.
			if (hats) {
				lc_btns |= 0x7800; /* the d-pad buttons, 11 to 14 */
			}
			buttonMask = lc_btns;

			// nbuttons is the highest set bit plus one; for example, mask 0x7fff gives 15. A mask
			// of -1 from SDL_MASKS gives MAX_BUTTONS.
			var lc_nb = 0;
			if (buttonMask == -1) {
				lc_nb = MAX_BUTTONS;
			} else {
				for (var lc_b = 0; lc_b < 32; ++lc_b) {
					if ((buttonMask & (1 << lc_b)) != 0) {
						lc_nb = lc_b + 1;
					}
				}
			}
			nbuttons = lc_nb;

			// Read by standardRefusal, where L2 or R2 keys count as triggers.
			keyL2 = gp_keys != null && gp_keys.length > KEY_L2 && gp_keys[KEY_L2];
			keyR2 = gp_keys != null && gp_keys.length > KEY_R2 && gp_keys[KEY_R2];

			// The crc covers the UTF-8 bytes of desc, which is the name when there is no
			// descriptor.
			var lc_descBytes = desc.getBytes(StandardCharsets.UTF_8);
			crc = crc16(lc_descBytes);

			/* The guid SDL builds: bus 5, vendor and product, button and axis masks. */

			put16(guid, 0, 0x0005);
			// Without a vendor, up to 11 descriptor bytes fill 4..14. The two put16 calls below
			// then overwrite 12..15, so only bytes 4..11 survive from the descriptor.
			if (vendor != 0) {
				put16(guid, 4, vendor);
				put16(guid, 8, product);
			} else {
				/* the descriptor's first bytes where no vendor is known */
				System.arraycopy(lc_descBytes, 0, guid, 4, Math.min(lc_descBytes.length, 11));
			}

			put16(guid, 12, buttonMask);
			put16(guid, 14, axisMask);
		}

		/** Report index of an axis code, or -1 when we do not report it. */
		int index(int gc_code) {
			// Linear scan. Codes in axes are unique, so the first match is the only one.
			for (var lc_a = 0; lc_a < axes.length; ++lc_a) {
				if (axes[lc_a] == gc_code) {
					return lc_a;
				}
			}

			return -1;
		}

		String guidHex() {
			return hex(guid);
		}
	}

	/**
	 * Why the standard mapping does not fit the pad.
	 *
	 * @return null if the standard mapping would be chosen, or the reason why not.
	 */
	static String standardRefusal(Device gp_dev) {
		// Each flag says whether the axis is among the reported joystick axes, by report index.
		var lc_x = gp_dev.index(MotionEvent.AXIS_X) >= 0;
		var lc_y = gp_dev.index(MotionEvent.AXIS_Y) >= 0;
		var lc_z = gp_dev.index(MotionEvent.AXIS_Z) >= 0;
		var lc_rz = gp_dev.index(MotionEvent.AXIS_RZ) >= 0;
		var lc_rx = gp_dev.index(MotionEvent.AXIS_RX) >= 0;
		var lc_ry = gp_dev.index(MotionEvent.AXIS_RY) >= 0;
		var lc_trig = gp_dev.index(MotionEvent.AXIS_LTRIGGER) >= 0
			|| gp_dev.index(MotionEvent.AXIS_RTRIGGER) >= 0
			|| gp_dev.index(MotionEvent.AXIS_BRAKE) >= 0
			|| gp_dev.index(MotionEvent.AXIS_GAS) >= 0
			|| gp_dev.keyL2
			|| gp_dev.keyR2;

		// X and Y must both be present or both absent.
		if (lc_x != lc_y) {
			return "one of X/Y";
		}
		// Any RX or RY refuses, since standardMapping has no place for them.
		if (lc_rx || lc_ry) {
			return "RX/RY declared (a stick or the triggers)";
		}
		if (lc_z != lc_rz) {
			return "one of Z/RZ";
		}
		// Z and RZ are paired here. They are taken as the right stick only when triggers exist
		// elsewhere, as LTRIGGER, RTRIGGER, BRAKE or GAS axes or as L2/R2 keys. For example, X, Y,
		// Z, RZ and LTRIGGER give null, while X, Y, Z and RZ alone refuse.
		if (lc_z && !lc_trig) {
			return "Z/RZ and no trigger elsewhere (a stick or the triggers)";
		}

		return null;
	}

	/* The mapping of a pad that follows Android's standard axes. */

	static String standardMapping(Device gp_dev) {
		// The b indexes are those sdlButton returns: A 0, B 1, X 2, Y 3, BACK/SELECT 4, MODE 5,
		// START/MENU 6, THUMBL 7, THUMBR 8, L1 9, R1 10, d-pad 11..14. Absent axes are left out by
		// bindAxis.
		var lc_m = new StringBuilder();

		lc_m.append("a:b0,b:b1,x:b2,y:b3,back:b4,guide:b5,start:b6,"
			+ "leftstick:b7,rightstick:b8,leftshoulder:b9,rightshoulder:b10,"
			+ "dpup:b11,dpdown:b12,dpleft:b13,dpright:b14,");

		bindAxis(lc_m, "leftx", gp_dev, MotionEvent.AXIS_X);
		bindAxis(lc_m, "lefty", gp_dev, MotionEvent.AXIS_Y);
		bindAxis(lc_m, "rightx", gp_dev, MotionEvent.AXIS_Z);
		bindAxis(lc_m, "righty", gp_dev, MotionEvent.AXIS_RZ);
		bindAxis(lc_m, "lefttrigger", gp_dev, MotionEvent.AXIS_LTRIGGER);
		// Both LTRIGGER and BRAKE may bind lefttrigger. sdlAxis takes the first bind giving a
		// non-zero value, so the axis is read before the button.
		bindAxis(lc_m, "lefttrigger", gp_dev, MotionEvent.AXIS_BRAKE);
		// Button 15, from the L2 key or MEDIA_RECORD in sdlButton, drives lefttrigger to full
		// through the IN_BUTTON case of sdlAxis.
		lc_m.append("lefttrigger:b15,");
		bindAxis(lc_m, "righttrigger", gp_dev, MotionEvent.AXIS_RTRIGGER);
		bindAxis(lc_m, "righttrigger", gp_dev, MotionEvent.AXIS_GAS);
		lc_m.append("righttrigger:b16,");

		return lc_m.toString();
	}

	/**
	 * Appends, for example, "leftx:a0," with the report index from Device.index, or nothing when
	 * the axis is not reported.
	 */
	private static void bindAxis(StringBuilder gp_m, String gp_axis, Device gp_dev, int gc_code) {
		var lc_i = gp_dev.index(gc_code);

		if (lc_i >= 0) {
			gp_m.append(gp_axis).append(":a").append(lc_i).append(',');
		}
	}

	/**
	 * The returned keys order the axes for Device's report indices. BRAKE sorts before GAS.
	 */
	static int sortKey(int gc_code) {
		/* GAS and BRAKE trade places, and RX and RY come before Z. */

		if (gc_code == MotionEvent.AXIS_GAS) {
			gc_code = MotionEvent.AXIS_BRAKE;
		} else if (gc_code == MotionEvent.AXIS_BRAKE) {
			gc_code = MotionEvent.AXIS_GAS;
		}
		// Z takes RY's code, and RX and RY each drop by one below, so the order becomes RX, RY, Z,
		// RZ. For example, X, Y, Z, RZ, BRAKE and GAS report as a0..a5 in exactly that order.
		if (gc_code == MotionEvent.AXIS_Z) {
			return MotionEvent.AXIS_RY;
		}

		return gc_code > MotionEvent.AXIS_Z && gc_code < MotionEvent.AXIS_RZ ? gc_code - 1 : gc_code;
	}

	/* --------------------- the database -> guid -> line -------------------- */

	private static int parseIntSafe(String gp_s, int gc_radix) {
		// Text that does not parse gives 0. parse treats a crc of 0 as none; an sdk bound of 0 is
		// still applied.
		try {
			return Integer.parseInt(gp_s.trim(), gc_radix);
		} catch (NumberFormatException gc_e) {
			return 0;
		}
	}

	/**
	 * Finds the first occurrence of the key anywhere in the line, name included, and reads up to
	 * the next comma. crc: is parsed as hex and others as decimal, so "crc:1a2b," gives 6699. An
	 * absent key gives Integer.MIN_VALUE.
	 */
	private static int field(String gp_line, String gp_key) {
		var lc_at = gp_line.indexOf(gp_key);
		if (lc_at < 0) {
			return Integer.MIN_VALUE;
		}

		var lc_from = lc_at + gp_key.length();
		var lc_to = lc_from;
		while (lc_to < gp_line.length() && gp_line.charAt(lc_to) != ',') {
			++lc_to;
		}

		return parseIntSafe(gp_line.substring(lc_from, lc_to), gp_key.equals("crc:") ? 16 : 10);
	}

	/** Vendor << 16 | product of a guid of the VID/PID form, 0 if it has none. */
	private static int padOf(byte[] gp_guid) {
		// The bus, bytes 0..1 little-endian, must be below 32, and bytes 6, 7, 10 and 11 must be
		// zero. For example, bus bytes 05 00, vendor bytes 34 12 and product bytes 78 56 give
		// 0x12345678.
		var lc_legacy = (gp_guid[0] & 0xff | (gp_guid[1] & 0xff) << 8) < 32
			&& gp_guid[6] == 0 && gp_guid[7] == 0 && gp_guid[10] == 0 && gp_guid[11] == 0;
		var lc_vendor = gp_guid[4] & 0xff | (gp_guid[5] & 0xff) << 8;
		var lc_product = gp_guid[8] & 0xff | (gp_guid[9] & 0xff) << 8;

		// A zero vendor or product yields 0, which callers treat as no pad.
		return (lc_legacy && lc_vendor != 0 && lc_product != 0) ? (lc_vendor << 16) | lc_product : 0;
	}

	/**
	 * Reads the database. Lines after "@sdl" are SDL's own, "@db" returns to
	 * the community's. A line is skipped when its "sdk>=:"/"sdk<=:" does not
	 * hold for gc_sdk, and a community line whose guid and crc an SDL line
	 * already holds.
	 */
	static PadDb parse(BufferedReader gp_in, int gc_sdk) throws IOException {
		var lc_db = new PadDb();
		var lc_seen = new HashMap<String, Integer>();
		var lc_sdl = false;
		String lc_raw;

		while ((lc_raw = gp_in.readLine()) != null) {
			var lc_line = lc_raw.trim();
			if (lc_line.isEmpty() || lc_line.startsWith("#")) {
				continue;
			}

			if (lc_line.equals("@sdl")) {
				lc_sdl = true;
				continue;
			}
			if (lc_line.equals("@db")) {
				lc_sdl = false;
				continue;
			}

			// The guid must be exactly the 32 characters before the first comma, and a second
			// comma must follow to separate the name from the mapping.
			var lc_c1 = lc_line.indexOf(',');
			var lc_c2 = lc_c1 < 0 ? -1 : lc_line.indexOf(',', lc_c1 + 1);
			if (lc_c1 != 32 || lc_c2 < 0) {
				continue;
			}

			var lc_guid = new byte[16];
			var lc_ok = true;
			for (var lc_i = 0; lc_i < 16 && lc_ok; ++lc_i) {
				// Character.digit accepts either letter case and gives -1 for a non-hex character,
				// which stops the loop and drops the line.
				var lc_hi = Character.digit(lc_line.charAt(2 * lc_i), 16);
				var lc_lo = Character.digit(lc_line.charAt(2 * lc_i + 1), 16);
				lc_ok = lc_hi >= 0 && lc_lo >= 0;
				lc_guid[lc_i] = (byte)((lc_hi << 4) | lc_lo);
			}
			if (!lc_ok) {
				continue;
			}
			// Counts guid-valid lines before the sdk filter.
			++lc_db.lines;

			// Recorded before the sdk check, so an SDL line skipped for this SDK still keeps the
			// pad out of the community lookup in find.
			if (lc_sdl && padOf(lc_guid) != 0) {
				lc_db.sdlPads.add(padOf(lc_guid));
			}

			var lc_need = field(lc_line, "sdk>=:");
			var lc_cap = field(lc_line, "sdk<=:");
			// Both bounds are inclusive: sdk>=:28 drops the line for SDK 27 and keeps it for 28.
			if ((lc_need != Integer.MIN_VALUE && gc_sdk < lc_need)
			    || (lc_cap != Integer.MIN_VALUE && gc_sdk > lc_cap)) {
				++lc_db.skippedSdk;
				continue;
			}

			/* A crc in guid bytes 2..3 wins over the crc: field and is
			   cleared from the guid. */

			var lc_field = field(lc_line, "crc:");
			// Little-endian, like the rest of the guid. Clearing the bytes makes the stored guid
			// comparable with Device.guid, which leaves them zero.
			var lc_tail = lc_guid[2] & 0xff | (lc_guid[3] & 0xff) << 8;
			if (lc_tail != 0) {
				lc_field = lc_tail;
				lc_guid[2] = lc_guid[3] = 0;
			}

			/* A line without a crc is keyed as -1. */

			if (lc_field == Integer.MIN_VALUE || lc_field == 0) {
				lc_field = -1;
			}

			// The name runs between the first two commas. The mapping is everything after it,
			// including fields such as platform that parseBindings ignores.
			var lc_body = lc_line.substring(lc_c1 + 1);
			var lc_cut = lc_body.indexOf(',');

			var lc_entry = new Entry(lc_guid, lc_body.substring(0, lc_cut), lc_body.substring(lc_cut + 1),
				lc_field, lc_sdl);
			// The same guid with different crcs makes separate entries.
			var lc_key = hex(lc_guid) + "/" + lc_field;
			var lc_prev = lc_seen.get(lc_key);

			// A community line never replaces an SDL one. Any other repeat of a key replaces the
			// earlier entry in its position, so the later line wins but the file order stays.
			if (lc_prev != null && lc_db.entries.get(lc_prev).sdl && !lc_sdl) {
				++lc_db.skippedKnown;
				continue;
			}

			if (lc_prev != null) {
				lc_db.entries.set(lc_prev, lc_entry);
			} else {
				lc_seen.put(lc_key, lc_db.entries.size());
				lc_db.entries.add(lc_entry);
			}
		}

		return lc_db;
	}

	int size() {
		return entries.size();
	}

	/**
	 * An entry of the given section whose guid is the pad's, bytes 12..13
	 * (the button mask) compared only when gc_mask. An entry with a crc must
	 * match the pad's crc and wins at once; otherwise the first entry without
	 * one, which gc_crc refuses for a pad that has a crc.
	 */
	private Entry match(Device gp_dev, boolean gp_sdl, boolean gc_mask, boolean gc_crc) {
		// Entries are scanned in file order. An entry with a crc can only match through an equal
		// Device.crc and returns at once. Parse never stores a crc of 0, so x_e.crc >= 0 means a
		// real crc.
		Entry x_first = null;

		for (var x_e : entries) {
			if (x_e.sdl != gp_sdl) {
				continue;
			}

			var x_same = true;
			for (var x_i = 0; x_i < 16 && x_same; ++x_i) {
				// Without gc_mask, bytes 12..13 (button mask) are skipped. The axis mask in 14..15
				// is always compared.
				if (!gc_mask && (x_i == 12 || x_i == 13)) {
					continue;
				}
				x_same = x_e.guid[x_i] == gp_dev.guid[x_i];
			}

			if (!x_same) {
				continue;
			}

			if (x_e.crc >= 0) {
				if (x_e.crc == gp_dev.crc) {
					return x_e;
				}
				continue;
			}

			// With gc_crc, a crc-less line is refused for a pad whose crc is non-zero. This makes
			// the first pass in find look only for crc matches, so one is preferred over a
			// crc-less line anywhere in the file.
			if (gp_dev.crc != 0 && gc_crc) {
				continue;
			}

			if (x_first == null) {
				x_first = x_e;
			}
		}

		return x_first;
	}

	private Entry find(Device gp_dev, boolean gp_sdl, String[] gp_how) {
		/* First with the button mask of the guid, then without it. */

		var lc_e = match(gp_dev, gp_sdl, true, true);
		if (lc_e == null) {
			lc_e = match(gp_dev, gp_sdl, true, false);
		}
		if (lc_e != null) {
			gp_how[0] = "exact";
			return lc_e;
		}

		// Ignoring the button mask is only tried when the guid carries a real vendor and product,
		// not descriptor bytes.
		if (gp_dev.vendor == 0 || gp_dev.product == 0) {
			return null;
		}

		lc_e = match(gp_dev, gp_sdl, false, true);
		if (lc_e == null) {
			lc_e = match(gp_dev, gp_sdl, false, false);
		}
		if (lc_e != null) {
			gp_how[0] = "button mask aside";
			return lc_e;
		}

		return null;
	}

	boolean sdlKnows(Device gp_dev) {
		return sdlKnows(gp_dev.vendor, gp_dev.product);
	}

	boolean sdlKnows(int gc_vendor, int gc_product) {
		// Masked like Device's fields. A zero vendor or product is never known.
		gc_vendor &= 0xffff;
		gc_product &= 0xffff;

		return gc_vendor != 0 && gc_product != 0 && sdlPads.contains((gc_vendor << 16) | gc_product);
	}

	/** The database line of the pad, community database included. */
	Entry find(Device gp_dev, String[] gp_how) {
		// gp_how[0] receives how the line matched, for example "SDL, exact".
		var lc_e = find(gp_dev, true, gp_how);
		if (lc_e != null) {
			gp_how[0] = "SDL, " + gp_how[0];
			return lc_e;
		}

		/* A pad the SDL section names gets no community line. */

		if (sdlKnows(gp_dev)) {
			return null;
		}

		lc_e = find(gp_dev, false, gp_how);
		if (lc_e != null) {
			gp_how[0] = "community, " + gp_how[0];
		}

		return lc_e;
	}

	/**
	 * layout is null when source is SOURCE_GUESSED. line is a readable account of the choice.
	 */
	static final class Pick {
		final Layout layout;
		final int source;
		final String line;

		Pick(Layout gp_layout, int gc_source, String gp_line) {
			layout = gp_layout;
			source = gc_source;
			line = gp_line;
		}
	}

	Pick choose(Device gp_dev) {
		String[] lc_how = { "" };
		var lc_entry = find(gp_dev, lc_how);

		if (lc_entry != null) {
			// A visible count of -1 makes the Layout accept presses only below the guid's
			// nbuttons.
			return new Pick(new Layout(gp_dev, lc_entry.mapping, -1), SOURCE_DB,
				"db \"" + lc_entry.name + "\" (" + lc_how[0] + ") guid " + gp_dev.guidHex());
		}

		var lc_bad = standardRefusal(gp_dev);
		// Distinguishes a pad SDL lists under other guids from one missing entirely.
		var lc_what = sdlKnows(gp_dev) ? " (SDL has lines for this pad, none for its axes)" : " not in the database";

		if (lc_bad == null) {
			// MAX_BUTTONS as the visible count lets all 36 button slots take presses, whatever the
			// guid's button mask.
			return new Pick(new Layout(gp_dev, standardMapping(gp_dev), MAX_BUTTONS), SOURCE_STANDARD,
				"android standard, guid " + gp_dev.guidHex() + lc_what
				+ " (" + size() + " entries)");
		}

		// No layout, so the caller gets no mapped input for this pad.
		return new Pick(null, SOURCE_GUESSED, "guessed: " + lc_bad + ", guid " + gp_dev.guidHex() + lc_what);
	}

	/* --------------------------- the mapping -------------------------------- */

	private static final int AXIS_MIN = -32768;
	private static final int AXIS_MAX = 32767;

	private static final String[] AXIS_NAMES = {
		"leftx", "lefty", "rightx", "righty", "lefttrigger", "righttrigger"
	};

	/**
	 * Matched case-insensitively in parseBindings. Through BUTTON_BITS, "back" maps to BTN_OPTIONS
	 * and "start" to BTN_MENU.
	 */
	private static final String[] BUTTON_NAMES = {
		"a", "b", "x", "y", "back", "start", "leftstick", "rightstick",
		"leftshoulder", "rightshoulder", "dpup", "dpdown", "dpleft", "dpright",
		"guide", "touchpad"
	};

	/** Output bit of each name of the table above. */
	private static final int[] BUTTON_BITS = {
		BTN_A, BTN_B, BTN_X, BTN_Y, BTN_OPTIONS, BTN_MENU, BTN_L3, BTN_R3,
		BTN_L1, BTN_R1, BTN_UP, BTN_DOWN, BTN_LEFT, BTN_RIGHT, BTN_HOME, BTN_TOUCHPAD
	};

	private static final int OUT_BUTTON = 0;
	private static final int OUT_AXIS = 1;

	private static final int IN_AXIS = 0;
	private static final int IN_BUTTON = 1;
	private static final int IN_HAT = 2;

	/** Output axes of a mapping. */
	private static final int LEFTX = 0;
	private static final int LEFTY = 1;
	private static final int RIGHTX = 2;
	private static final int RIGHTY = 3;
	private static final int LTRIG = 4;
	private static final int RTRIG = 5;
	/**
	 * Length that read needs in gp_out and gp_raw, one slot per AX_ constant.
	 */
	static final int AX_COUNT = 8;

	/**
	 * One mapping segment. outMin..outMax is the output range, reversed for a '-' half (0 to
	 * -32768). inMin..inMax is the input range, swapped by a trailing '~'. hatMask is the digit
	 * after '.' in hN.M.
	 */
	private static final class Binding {
		int outKind;
		int out;
		int outMin;
		int outMax;
		int inKind;
		int in;
		int inMin;
		int inMax;
		int hatMask;

		/**
		 * Field-by-field equality, used to keep an identical segment only once.
		 */
		boolean same(Binding gp_b) {
			return outKind == gp_b.outKind && out == gp_b.out
			    && outMin == gp_b.outMin && outMax == gp_b.outMax
			    && inKind == gp_b.inKind && in == gp_b.in
			    && inMin == gp_b.inMin && inMax == gp_b.inMax
			    && hatMask == gp_b.hatMask;
		}
	}

	/**
	 * One mapping string, resolved against one device: the input slot of each
	 * output, fed from the KeyEvents and the joystick axes.
	 */
	static final class Layout {
		final Device dev;
		final String mapping;
		final float leftFlat;
		final float rightFlat;
		private final Binding[] binds;

		/** Joystick axes as SDL would see them, in report order. */
		private final short[] axis;
		private final boolean[] button = new boolean[PadDb.MAX_BUTTONS];
		/** The DPad arrives as hat axes; SDL sees it as buttons 11 through 14. */
		private int dpadState;
		private final int nbuttons;

		/**
		 * gc_visible >= 0 sets how many button slots accept presses; -1 uses the device's
		 * nbuttons.
		 */
		Layout(Device gp_dev, String gp_mapping, int gc_visible) {
			dev = gp_dev;
			mapping = gp_mapping;
			nbuttons = gc_visible >= 0 ? gc_visible : gp_dev.nbuttons;
			axis = new short[gp_dev.axes.length];
			binds = parseBindings(gp_mapping);

			/* Each stick's deadzone is the widest flat of the axes bound to it. */

			var lc_left = 0f;
			var lc_right = 0f;
			for (var lc_b : binds) {
				// Only axis-to-axis binds whose index exists on the device count. For example,
				// leftx:a0 with flat 0.1 and lefty:a1 with flat 0.15 give leftFlat 0.15.
				if (lc_b.outKind != OUT_AXIS || lc_b.inKind != IN_AXIS
				    || lc_b.in >= gp_dev.axes.length) {
					continue;
				}

				if (lc_b.out == LEFTX || lc_b.out == LEFTY) {
					lc_left = Math.max(lc_left, gp_dev.flat[lc_b.in]);
				}
				if (lc_b.out == RIGHTX || lc_b.out == RIGHTY) {
					lc_right = Math.max(lc_right, gp_dev.flat[lc_b.in]);
				}
			}
			leftFlat = lc_left;
			rightFlat = lc_right;

			// Without this, axes would start at 0 instead of each axis's rest value and triggers
			// would not read as released.
			rest();
		}

		private static Binding[] parseBindings(String gp_mapping) {
			var lc_all = new ArrayList<Binding>();

			// Spaces are removed and segments split on commas. A segment needs text on both sides
			// of its colon, and a name in neither table, such as platform, is skipped.
			for (var lc_seg : gp_mapping.replace(" ", "").split(",")) {
				var lc_colon = lc_seg.indexOf(':');
				if (lc_colon <= 0 || lc_colon == lc_seg.length() - 1) {
					continue;
				}

				var lc_outName = lc_seg.substring(0, lc_colon);
				var lc_inName = lc_seg.substring(lc_colon + 1);

				var lc_b = new Binding();
				// A leading '+' or '-' on the output picks a half axis.
				var lc_outSign = (lc_outName.charAt(0) == '+' || lc_outName.charAt(0) == '-') ?
					lc_outName.charAt(0) : 0;
				if (lc_outName.charAt(0) == '+' || lc_outName.charAt(0) == '-') {
					lc_outName = lc_outName.substring(1);
				}

				var lc_axisOut = -1;
				var lc_buttonOut = -1;
				for (var lc_i = 0; lc_i < AXIS_NAMES.length; ++lc_i) {
					if (AXIS_NAMES[lc_i].equalsIgnoreCase(lc_outName)) {
						lc_axisOut = lc_i;
					}
				}
				for (var lc_i = 0; lc_i < BUTTON_NAMES.length; ++lc_i) {
					if (BUTTON_NAMES[lc_i].equalsIgnoreCase(lc_outName)) {
						lc_buttonOut = lc_i;
					}
				}
				if (lc_axisOut >= 0) {
					lc_b.outKind = OUT_AXIS;
					lc_b.out = lc_axisOut;

					// Triggers always get 0..32767, whatever the sign.
					if (lc_axisOut == LTRIG || lc_axisOut == RTRIG) {
						lc_b.outMin = 0;
						lc_b.outMax = AXIS_MAX;
					} else if (lc_outSign == '+') {
						lc_b.outMin = 0;
						lc_b.outMax = AXIS_MAX;
					} else if (lc_outSign == '-') {
						lc_b.outMin = 0;
						// For '-leftx:a0', the output runs from 0 to -32768, so a full input
						// becomes full negative.
						lc_b.outMax = AXIS_MIN;
					} else {
						lc_b.outMin = AXIS_MIN;
						lc_b.outMax = AXIS_MAX;
					}
				} else if (lc_buttonOut >= 0) {
					lc_b.outKind = OUT_BUTTON;
					lc_b.out = BUTTON_BITS[lc_buttonOut];
				} else {
					continue;
				}

				var lc_inSign = (lc_inName.charAt(0) == '+' || lc_inName.charAt(0) == '-') ?
					lc_inName.charAt(0) : 0;
				if (lc_inName.charAt(0) == '+' || lc_inName.charAt(0) == '-') {
					lc_inName = lc_inName.substring(1);
				}
				// A bare "+" or "-" input leaves nothing and is skipped.
				if (lc_inName.isEmpty()) {
					continue;
				}

				var lc_inv = lc_inName.charAt(lc_inName.length() - 1) == '~';

				if (lc_inName.length() >= 2 && lc_inName.charAt(0) == 'a'
				    && Character.isDigit(lc_inName.charAt(1))) {
					lc_b.inKind = IN_AXIS;
					// leadingInt reads digits only, so "a12" gives 12 and "a2~" gives 2.
					lc_b.in = leadingInt(lc_inName, 1);
					if (lc_inSign == '+') {
						lc_b.inMin = 0;
						lc_b.inMax = AXIS_MAX;
					} else if (lc_inSign == '-') {
						lc_b.inMin = 0;
						lc_b.inMax = AXIS_MIN;
					} else {
						lc_b.inMin = AXIS_MIN;
						lc_b.inMax = AXIS_MAX;
					}
					// '~' swaps the ends, so "a2~" gets inMin 32767 and inMax -32768 and maps
					// inverted.
					if (lc_inv) {
						var lc_t = lc_b.inMin;
						lc_b.inMin = lc_b.inMax;
						lc_b.inMax = lc_t;
					}
				} else if (lc_inName.length() >= 2 && lc_inName.charAt(0) == 'b'
				    && Character.isDigit(lc_inName.charAt(1))) {
					lc_b.inKind = IN_BUTTON;
					lc_b.in = leadingInt(lc_inName, 1);
				} else if (lc_inName.length() >= 4 && lc_inName.charAt(0) == 'h'
				    && Character.isDigit(lc_inName.charAt(1))
				    && lc_inName.charAt(2) == '.' && Character.isDigit(lc_inName.charAt(3))) {
					lc_b.inKind = IN_HAT;
					lc_b.in = leadingInt(lc_inName, 1);
					// "h0.4" gives hat 0 and mask 4.
					lc_b.hatMask = leadingInt(lc_inName, 3);
				} else {
					continue;
				}

				/* An identical bind is kept once. */

				var lc_dup = false;
				for (var lc_seen : lc_all) {
					if (lc_seen.same(lc_b)) {
						lc_dup = true;
					}
				}

				if (!lc_dup) {
					lc_all.add(lc_b);
				}
			}

			return lc_all.toArray(new Binding[0]);
		}

		/**
		 * Reads decimal digits from gc_at up to the first non-digit. With no digits, it gives 0.
		 */
		private static int leadingInt(String gp_s, int gc_at) {
			var lc_v = 0;

			while (gc_at < gp_s.length() && Character.isDigit(gp_s.charAt(gc_at))) {
				lc_v = lc_v * 10 + (gp_s.charAt(gc_at) - '0');
				++gc_at;
			}

			return lc_v;
		}

		/**
		 * Returns true for any key or scan code that is a joystick button, even when its index is
		 * at or above nbuttons and the press is therefore not stored. For example, BUTTON_16 is 35
		 * and is ignored with 15 visible buttons.
		 */
		boolean key(int gc_code, int gc_scanCode, boolean gp_down) {
			var lc_b = sdlButton(gc_code, gc_scanCode);

			if (lc_b < 0) {
				return false;
			}

			if (lc_b < nbuttons) {
				button[lc_b] = gp_down;
			}
			return true;
		}

		/**
		 * gp_all is indexed by report index and needs at least axis.length values. Each value maps
		 * from min..max to -1..1 and then to ±32767. With min 0 and max 255, 255 gives 32767 and 0
		 * gives -32767.
		 */
		void motion(float[] gp_all, float gc_hatX, float gc_hatY) {
			for (var lc_i = 0; lc_i < axis.length; ++lc_i) {
				var lc_range = dev.max[lc_i] - dev.min[lc_i];
				var lc_rel = lc_range > 0 ? (gp_all[lc_i] - dev.min[lc_i]) / lc_range * 2f - 1f : 0f;

				axis[lc_i] = toShort(lc_rel * (double)AXIS_MAX);
			}

			if (dev.hats) {
				// The hat values are rounded, so 0.7 counts as 1, and only pads with a hat pair
				// pass them on.
				hat(Math.round(gc_hatX), Math.round(gc_hatY));
			}
		}

		/**
		 * Negative y is up. x -1 with y 1 sets the left and down bits, 13 and 12. Values outside
		 * -1..1 leave the state as it was.
		 */
		private void hat(int gc_x, int gc_y) {
			if (gc_x < -1 || gc_x > 1 || gc_y < -1 || gc_y > 1) {
				return;
			}

			var lc_state = 0;
			if (gc_x < 0) {
				lc_state |= 1 << SDL_DPAD_LEFT;
			}
			if (gc_x > 0) {
				lc_state |= 1 << SDL_DPAD_RIGHT;
			}
			if (gc_y < 0) {
				lc_state |= 1 << SDL_DPAD_UP;
			}
			if (gc_y > 0) {
				lc_state |= 1 << SDL_DPAD_DOWN;
			}

			// Only bits that changed are rewritten, so a d-pad button pressed by key event stays
			// until the hat moves across it.
			var lc_changed = dpadState ^ lc_state;
			for (var lc_b = SDL_DPAD_UP; lc_b <= SDL_DPAD_RIGHT; ++lc_b) {
				if ((lc_changed & (1 << lc_b)) != 0 && lc_b < nbuttons) {
					button[lc_b] = (lc_state & (1 << lc_b)) != 0;
				}
			}
			dpadState = lc_state;
		}

		void rest() {
			for (var lc_i = 0; lc_i < axis.length; ++lc_i) {
				// Triggers rest at -1, which is -32767. Other axes rest where a raw 0 falls: min
				// -1 and max 1 give 0, while min 0 and max 255 give -32767.
				var lc_trigger = dev.axes[lc_i] == MotionEvent.AXIS_LTRIGGER
				    || dev.axes[lc_i] == MotionEvent.AXIS_RTRIGGER
				    || dev.axes[lc_i] == MotionEvent.AXIS_BRAKE
				    || dev.axes[lc_i] == MotionEvent.AXIS_GAS;
				var lc_range = dev.max[lc_i] - dev.min[lc_i];
				var lc_rel = lc_trigger ? -1f : (lc_range > 0 ? (0 - dev.min[lc_i]) / lc_range * 2f - 1f : 0f);

				axis[lc_i] = toShort(Math.max(-1f, Math.min(1f, lc_rel)) * (double)AXIS_MAX);
			}

			// Clears any d-pad bits the hat had set and zeroes dpadState. The loop below also
			// clears d-pad presses that came from key events.
			hat(0, 0);

			for (var lc_b = SDL_DPAD_UP; lc_b <= SDL_DPAD_RIGHT; ++lc_b) {
				button[lc_b] = false;
			}
		}

		/**
		 * Clears every button, including those from key events, then returns the axes and the hat
		 * to rest.
		 */
		void release() {
			Arrays.fill(button, false);
			dpadState = 0;
			rest();
		}

		/** The value of a reported axis, 0 when there is none. */
		private int joyAxis(int gc_i) {
			return gc_i >= 0 && gc_i < axis.length ? axis[gc_i] : 0;
		}

		/**
		 * An axis input counts as pressed at or past its midpoint toward inMax. For "+a3", inMin 0
		 * and inMax 32767 give midpoint 16383; for "-a3", inMax -32768 gives -16384, and values at
		 * or below it press. Hat inputs never press.
		 */
		private boolean pressed(Binding gp_b) {
			switch (gp_b.inKind) {
			default:
				return false;

			case IN_AXIS: {
				var lc_a = joyAxis(gp_b.in);
				var lc_mid = gp_b.inMin + (gp_b.inMax - gp_b.inMin) / 2;

				if (gp_b.inMin < gp_b.inMax) {
					return lc_a >= gp_b.inMin && lc_a <= gp_b.inMax && lc_a >= lc_mid;
				}
				return lc_a >= gp_b.inMax && lc_a <= gp_b.inMin && lc_a <= lc_mid;
			}

			case IN_BUTTON:
				return gp_b.in >= 0 && gp_b.in < nbuttons && button[gp_b.in];

			case IN_HAT:
				return false;
			}
		}

		/** The first bind of the output axis with a non-zero value in range gives it. */
		private int sdlAxis(int gc_out) {
			for (var lc_b : binds) {
				if (lc_b.outKind != OUT_AXIS || lc_b.out != gc_out) {
					continue;
				}

				var lc_v = 0;
				var lc_has = true;

				switch (lc_b.inKind) {
				case IN_AXIS:
					if (lc_b.in < 0 || lc_b.in >= axis.length) {
						lc_has = false;
						break;
					}
					lc_v = axis[lc_b.in];
					lc_has = lc_b.inMin < lc_b.inMax ? (lc_v >= lc_b.inMin && lc_v <= lc_b.inMax)
					                                 : (lc_v >= lc_b.inMax && lc_v <= lc_b.inMin);
					// Rescaling is skipped only when the input and output ranges are identical.
					if (lc_has && (lc_b.inMin != lc_b.outMin || lc_b.inMax != lc_b.outMax)) {
						var lc_ratio = (float)(lc_v - lc_b.inMin) / (lc_b.inMax - lc_b.inMin);
						lc_v = lc_b.outMin + (int)(lc_ratio * (lc_b.outMax - lc_b.outMin));
					}
					break;

				case IN_BUTTON:
					lc_has = lc_b.in >= 0 && lc_b.in < nbuttons && button[lc_b.in];
					// A held button gives the far end of the output, -32768 for a '-' half.
					lc_v = lc_b.outMax;
					break;

				case IN_HAT:
					lc_has = false;
					break;
				}

				if (lc_has) {
					var lc_inRange = lc_b.outMin < lc_b.outMax ?
						(lc_v >= lc_b.outMin && lc_v <= lc_b.outMax) :
						(lc_v >= lc_b.outMax && lc_v <= lc_b.outMin);
					if (!lc_inRange) {
						lc_has = false;
					}
				}

				// A zero value falls through to the next bind, so an idle axis does not hide a
				// pressed button bound to the same output.
				if (lc_has && lc_v != 0) {
					return lc_v;
				}
			}

			return 0;
		}

		/**
		 * Reads the outputs: gp_out gets the sticks past their deadzone,
		 * gp_raw the sticks as they are; both get the triggers and the d-pad.
		 *
		 * @return the pressed output buttons, one bit each.
		 */
		int read(float[] gp_out, float[] gp_raw) {
			var lc_btn = 0;

			for (var lc_b : binds) {
				if (lc_b.outKind == OUT_BUTTON && pressed(lc_b)) {
					lc_btn |= 1 << lc_b.out;
				}
			}

			stick(sdlAxis(LEFTX), sdlAxis(LEFTY), leftFlat, gp_out, gp_raw, AX_LEFT_X);
			stick(sdlAxis(RIGHTX), sdlAxis(RIGHTY), rightFlat, gp_out, gp_raw, AX_RIGHT_X);

			// Trigger output is scaled to 0..1 with no deadzone and written alike into both
			// arrays.
			gp_out[AX_L2] = gp_raw[AX_L2] = clamp01(sdlAxis(LTRIG) / (float)AXIS_MAX);
			gp_out[AX_R2] = gp_raw[AX_R2] = clamp01(sdlAxis(RTRIG) / (float)AXIS_MAX);

			// The hat axes come from the output d-pad bits: right minus left and up minus down, so
			// up gives +1, like stick y.
			var lc_dx = ((lc_btn >> BTN_RIGHT) & 1) - ((lc_btn >> BTN_LEFT) & 1);
			var lc_dy = ((lc_btn >> BTN_UP) & 1) - ((lc_btn >> BTN_DOWN) & 1);
			gp_out[AX_HAT_X] = gp_raw[AX_HAT_X] = lc_dx;
			gp_out[AX_HAT_Y] = gp_raw[AX_HAT_Y] = lc_dy;

			return lc_btn;
		}

		private static float clamp01(float gc_v) {
			return Math.max(0f, Math.min(1f, gc_v));
		}

		/** A stick scaled to -1..1, y pointing up, as it is into gp_raw and past the deadzone into gp_out. */
		private static void stick(int gc_x, int gc_y, float gc_flat, float[] gp_out, float[] gp_raw, int gc_at) {
			// Dividing by 32767 makes 16384 about 0.5. Clamping keeps -32768 at -1.
			var lc_x = Math.max(-1f, Math.min(1f, gc_x / (float)AXIS_MAX));
			// y is negated so that up is positive.
			var lc_y = Math.max(-1f, Math.min(1f, -gc_y / (float)AXIS_MAX));
			gp_raw[gc_at + 0] = lc_x;
			gp_raw[gc_at + 1] = lc_y;

			cut(lc_x, lc_y, gc_flat, gp_out, gc_at);
		}

		/**
		 * Saturates at the short limits; inside them, the cast truncates toward zero.
		 */
		private static short toShort(double gc_v) {
			if (gc_v >= 32767.0) {
				return 32767;
			}
			if (gc_v <= -32768.0) {
				return -32768;
			}

			return (short)gc_v;
		}
	}

	/** Radial deadzone: zero inside gc_threshold, rescaled from there to the rim. */
	static void cut(float gc_x, float gc_y, float gc_threshold, float[] gp_raw, int gc_at) {
		// Example with threshold 0.2: x 0.3 and y 0.4 have length 0.5, so f = (0.5 - 0.2) / 0.8 /
		// 0.5 = 0.75, giving (0.225, 0.3) at length 0.375. Length 1 stays 1. Layout thresholds
		// stay at or below 0.9.
		var lc_len = (float)Math.hypot(gc_x, gc_y);

		if (lc_len <= gc_threshold || lc_len <= 0f) {
			gp_raw[gc_at + 0] = 0f;
			gp_raw[gc_at + 1] = 0f;
		} else {
			var lc_f = (lc_len - gc_threshold) / (1f - gc_threshold) / lc_len;
			gp_raw[gc_at + 0] = gc_x * lc_f;
			gp_raw[gc_at + 1] = gc_y * lc_f;
		}
	}

	/**
	 * The SDL joystick button of a key code, then of the d-pad codes of
	 * gc_scanCode; -1 if it is neither.
	 */
	static int sdlButton(int gc_keyCode, int gc_scanCode) {
		// Several codes share a button: DPAD_CENTER and A share 0, BACK and SELECT 4, MENU and
		// START 6, and MEDIA_RECORD and L2 15. The indexes match the b numbers in standardMapping.
		switch (gc_keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return 4;

		case KeyEvent.KEYCODE_MENU:
			return 6;

		case KeyEvent.KEYCODE_MEDIA_RECORD:
			return 15;

		case KeyEvent.KEYCODE_DPAD_UP:
			return SDL_DPAD_UP;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return SDL_DPAD_DOWN;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return SDL_DPAD_LEFT;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return SDL_DPAD_RIGHT;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			return 0;

		case KeyEvent.KEYCODE_BUTTON_B:
			return 1;

		case KeyEvent.KEYCODE_BUTTON_C:
			return 17;

		case KeyEvent.KEYCODE_BUTTON_X:
			return 2;

		case KeyEvent.KEYCODE_BUTTON_Y:
			return 3;

		case KeyEvent.KEYCODE_BUTTON_Z:
			return 18;

		case KeyEvent.KEYCODE_BUTTON_L1:
			return 9;

		case KeyEvent.KEYCODE_BUTTON_R1:
			return 10;

		case KeyEvent.KEYCODE_BUTTON_L2:
			return 15;

		case KeyEvent.KEYCODE_BUTTON_R2:
			return 16;

		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			return 7;

		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			return 8;

		case KeyEvent.KEYCODE_BUTTON_START:
			return 6;

		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return 4;

		case KeyEvent.KEYCODE_BUTTON_MODE:
			return 5;

		default:
			/* BUTTON_1..BUTTON_16 follow on from button 20. */

			if (gc_keyCode >= KeyEvent.KEYCODE_BUTTON_1 && gc_keyCode <= KeyEvent.KEYCODE_BUTTON_16) {
				// BUTTON_1 gives 20 and BUTTON_16 gives 35, the last slot below MAX_BUTTONS.
				return 20 + (gc_keyCode - KeyEvent.KEYCODE_BUTTON_1);
			}

			break;
		}

		// The scan codes are looked at only when the key code has no button.
		switch (gc_scanCode) {
		case 544:
			return SDL_DPAD_UP;

		case 545:
			return SDL_DPAD_DOWN;

		case 546:
			return SDL_DPAD_LEFT;

		case 547:
			return SDL_DPAD_RIGHT;
		}

		return -1;
	}
}

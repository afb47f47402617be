/*
 * Builds the device settings once, in the constructor. It reads a platform string from application
 * properties, or from a system property, and upper-cases it. It then matches that string in order
 * against prefixes and sub-prefixes from the strings table, and the first match sets the public
 * flags, target and key source. A marker record store is created if absent, and that result feeds
 * the secure flag in two branches. Last, a key comes from a system property or from a record
 * store, where a random 15-digit key is generated and saved if none exists, and the key is turned
 * into a short display code.
 */
package app.barcode;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Device config.
 */
public class DeviceConfig {
	/** The platform string, converted to upper case while parsing. */
	public String platform;
	public String locale;
	public String defaultValue;
	/** The display code built from the key. */
	public String code;
	public String target;
	public double scaleX;
	public double scaleY;
	public boolean propertyMissing;
	public boolean secure;
	public boolean debugMode;
	public boolean forced;
	public boolean preview;
	public boolean needsSetup;
	public boolean ready;
	public int level;
	public boolean legacy;
	/** Name of the record store holding the key. */
	private final String storeName;

	/** The key, read from a system property or from the record store. */
	public String key;

	public boolean active;
	public boolean first;
	public boolean skipPrompt;
	public boolean simulated;
	public boolean autoStart;
	public boolean visible;
	public boolean defaultOn;
	/** True when the marker record store had to be created. */
	public boolean hasRecordStore;

	//-------------------------------------

	public DeviceConfig() {
		this.platform = "";
		this.locale = "";
		this.defaultValue = strings[37];
		this.target = null;
		this.scaleX = 1.0;
		this.scaleY = 1.0;

		this.autoStart = true;
		this.visible = true;
		this.secure = false;
		this.debugMode = false;
		this.key = null;
		this.code = null;
		this.forced = false;
		this.level = 0;
		// This store holds the key as record 1 and is read and written by loadOrCreateKey. It is
		// separate from the marker store in ensureRecordStore, whose name is built from
		// strings[55] plus an application property.
		this.storeName = strings[5];

		this.active = true;
		this.needsSetup = false;
		this.skipPrompt = false;
		this.simulated = false;

		this.first = true;
		this.legacy = false;

		this.preview = false;
		this.defaultOn = true;

		this.hasRecordStore = false;
		// Starts true and is only ever cleared, in the fallback branches, when the probe property
		// is absent and no known sub-prefix matched.
		this.propertyMissing = true;
		this.ready = false;

		try {
			// Only whether this property is null matters; it is tested in the fallback branches
			// below.
			String probeProperty = System.getProperty(strings[10]);

			this.platform = BarCodeDecoder.readAppProperty(strings[25]) + BarCodeDecoder.readAppProperty(strings[32]);
			if (this.platform.length() <= 0) {
				this.platform = System.getProperty(strings[44]);
				if (this.platform != null) {
					this.platform = this.platform.trim();
				}
				// A missing or blank value, or one equal to strings[50] ignoring case, becomes
				// empty, so every prefix test below fails and the final else branch runs.
				if ((this.platform == null)
						|| (this.platform.length() <= 0)
						|| this.platform.equalsIgnoreCase(strings[50])) {
					this.platform = "";
				}

			}
			this.locale = System.getProperty(strings[26]);
			if (this.locale == null) {
				this.locale = "";
			} else {
				this.locale = this.locale.trim();
			}

			// Must run before the prefix tests, because two of the branches copy hasRecordStore
			// into secure.
			this.hasRecordStore = ensureRecordStore();

			// Reset here; it stays true only in the sub-prefix branches that set it again.
			this.first = false;
			// Parse platform
			this.platform = this.platform.toUpperCase();
			// Upper-casing above makes each startsWith test case-insensitive. Within each chain
			// the first matching entry wins, so an earlier entry shadows any longer entry that it
			// is a prefix of.
			if (this.platform.startsWith(strings[22])) {
				String platformStart = this.platform.substring(strings[22].length(), this.platform.length()).toUpperCase();
				this.key = System.getProperty(strings[16]);
				this.secure = this.hasRecordStore;
				this.target = strings[24];
				// Branches with empty bodies keep the family defaults set just above them.
				if (platformStart.startsWith(strings[42])) {
				} else if (platformStart.startsWith(strings[35])) {
					this.first = true;
				} else if (platformStart.startsWith(strings[8])) {
					this.target = null;
					this.first = true;
				} else if (platformStart.startsWith(strings[27])) {
					this.first = true;
				} else if (platformStart.startsWith(strings[41])) {
					this.first = true;
				} else if (platformStart.startsWith(strings[28])) {
					this.skipPrompt = true;
					this.first = true;
				} else if (platformStart.startsWith(strings[31])) {
					this.simulated = true;
					this.ready = true;
				} else if (platformStart.startsWith(strings[40])) {
					this.target = null;
					this.first = true;
				} else if (platformStart.startsWith(strings[39])) {
					this.first = true;
				} else if (platformStart.startsWith(strings[17])) {
					this.target = null;
					this.skipPrompt = true;
					this.first = true;
				} else if (platformStart.startsWith(strings[34])) {
					this.target = null;
					this.first = true;
				} else if (platformStart.startsWith(strings[18])) {
				} else if (platformStart.startsWith(strings[15])) {
				} else if (platformStart.startsWith(strings[13])) {
				} else if (platformStart.startsWith(strings[14])) {
					this.target = strings[38];
					this.first = true;
				} else {
					// An unrecognised remainder keeps the family defaults and is only logged.
					logFallback(strings[22]);
				}
			} else if (this.platform.startsWith(strings[36])) {
				String platformStart = this.platform.substring(strings[36].length(), this.platform.length()).toUpperCase();
				// This family turns on secure, debugMode, forced, needsSetup and preview whatever
				// the marker store result.
				this.secure = true;
				this.debugMode = true;
				this.forced = true;
				this.key = System.getProperty(strings[23]);
				this.defaultValue = strings[46];
				this.needsSetup = true;
				this.preview = true;

				this.target = strings[21];
				if (platformStart.startsWith(strings[33])) {
				} else if (platformStart.startsWith(strings[45])) {
				} else if (platformStart.startsWith(strings[9])) {
				} else if (platformStart.startsWith(strings[51])) {
				} else if (platformStart.startsWith(strings[49])) {
				} else if (platformStart.startsWith(strings[12])) {
				} else if (platformStart.startsWith(strings[9])) {
					this.defaultOn = false;
				} else {
					logFallback(strings[36]);
				}
			} else if (this.platform.startsWith(strings[20])) {
				String platformStart = this.platform.substring(strings[20].length(), this.platform.length()).toUpperCase();
				this.key = System.getProperty(strings[43]);
				if (platformStart.startsWith(strings[30])) {
					this.target = strings[48];
				}
				// This test is independent of the one above it. A remainder that matches
				// strings[30] but not strings[19] keeps the new target yet also takes the else
				// branch.
				if (platformStart.startsWith(strings[19])) {
					this.target = strings[48];
				} else {
					if (probeProperty == null) {
						this.propertyMissing = false;
					}
					logFallback(strings[20]);
				}
			} else if (this.platform.startsWith(strings[11])) {
				String platformStart = this.platform.substring(strings[11].length(), this.platform.length()).toUpperCase();
				// Only the remainder strings[29] raises level to 1; legacy is set for the whole
				// family.
				this.secure = this.hasRecordStore;
				this.legacy = true;
				if (platformStart.startsWith(strings[29])) {
					this.level = 1;
				} else {
					if (probeProperty == null) {
						this.propertyMissing = false;
					}
					logFallback(strings[11]);
				}
			} else {
				if (probeProperty == null) {
					this.propertyMissing = false;
				}
				logFallback("");
			}
		} catch (Throwable t) {
			// Any failure while parsing leaves the fields as they were set up to that point and is
			// logged as a fallback.
			System.out.println(strings[47] + t);
			logFallback("");
		}
		// Runs after the try in every case, so key and code are always attempted.
		buildDisplayCode();
	}

	/**
	 * Creates a marker record store when none exists yet.
	 * 
	 * @return true when the record store had to be created
	 */
	private boolean ensureRecordStore() {
		String fullName = strings[55] + BarCodeDecoder.readAppProperty(strings[53]);
		try {
			// Try to find an existing record store
			RecordStore.openRecordStore(fullName, false);
			return false;
		} catch (Throwable t) {
			// Any failure of the first open counts as a first run: the method returns true even
			// when creating the store also fails.
			try {
				// Create the record store
				RecordStore.openRecordStore(fullName, true).closeRecordStore();
			} catch (Throwable t2) {
				System.out.println(strings[52] + t2);
			}

			System.out.println(strings[54]);
			// Had to create the record store now
			return true;
		}
	}

	/**
	 * For better debugging.
	 * 
	 * @param platform
	 */
	private void logFallback(String platform) {
		// Called with the matched family prefix, or with an empty string when no family matched or
		// parsing failed.
		System.out.println(strings[0] + platform + strings[1]);
	}

	/**
	 * Builds the display code from the key, two characters for each group of up to three digits.
	 */
	private void buildDisplayCode() {
		System.out.println(strings[2] + key);
		if ((key == null) || (key.length() == 0)) {
			loadOrCreateKey();
		}
		code = "";
		int i = 0;
		// Characters are consumed until three digits have been collected, while non-digits are
		// skipped. A group can therefore span more than three characters, and a key with no digits
		// yields an empty code.
		while (i < key.length()) {
			String digits = "";
			while ((i < key.length()) && (digits.length() < 3)) {
				char c = key.charAt(i++);
				if ((c >= '0') && (c <= '9')) {
					digits += c;
				}
			}
			if (digits.length() > 0) {
				// A group holds one to three digits, so its value is 0 to 999 and fits in ten
				// bits. The high five bits and the low five bits each index into the first 32
				// characters of strings[57]. For example, "123": 123 & 0x3e0 = 96, shifted right
				// by 5 gives 3, and 123 & 0x1f = 27, so the characters at 3 and 27 are used. A
				// 15-digit key gives five groups and ten characters.
				int in = Integer.valueOf(digits).intValue();
				code += strings[57].charAt(((in & 0x3e0) >> 5));
				code += strings[57].charAt((in & 0x001f));
			}
		}
		System.out.println(strings[56] + code);
	}

	/**
	 * Reads the key from the record store or creates and stores a new random one.
	 */
	private void loadOrCreateKey() {
		System.out.println(strings[7]);
		// Cleared so that the null test below shows whether the read succeeded.
		key = null;
		try {
			RecordStore rs = null;
			try {
				// Try to find an existing record store
				rs = RecordStore.openRecordStore(storeName, false);
				// Found, use the existing record
				key = new String(rs.getRecord(1));
				rs.closeRecordStore();
			} catch (Throwable t) {
				System.out.println(strings[3] + t);
			}

			// No stored key found
			if (key == null) {
				try {
					// Create a random number
					long num = (new Random(System.currentTimeMillis())).nextLong();
					key = String.valueOf(Math.abs(num));
					// The absolute value of a long usually has more than 15 digits, so it is cut
					// to its first 15. A short value such as 42 is padded on the left to
					// "000000000000042".
					if (key.length() > 15) {
						// Only use 15 characters
						key = key.substring(0, 15);
					}
					while (key.length() < 15) {
						// Pad to 15 characters
						key = "0" + key;
					}
					// Create a new record with the key
					rs = RecordStore.openRecordStore(storeName, true);
					rs.addRecord(key.getBytes(), 0, key.length());
					rs.closeRecordStore();
				} catch (Throwable t2) {
					System.out.println(strings[6] + t2);
				}
			}
		} catch (Throwable t3) {
			System.out.println(strings[4] + t3);
		}
		System.out.println(strings[2] + key);
	}

	/**
	 * The string decoder.
	 * 
	 * @param s
	 * @return the character array for decoding
	 */
	private static char[] toChars(String s) {
		char[] source = s.toCharArray();
		// Only a one-character input is changed, by XORing its character with 0x12. Empty and
		// longer inputs pass through unchanged, and the break limits the loop to one pass.
		while (source.length < 2 && source.length != 0) {
			if (source.length == 0) {
				continue;
			}
			source[0] ^= 0x12;
			break;
		}
		return source;
	}

	/**
	 * The string decoder.
	 * 
	 * @param source
	 * @return the plain string
	 */
	private static String toText(char[] source) {
		// Each character is XORed in place with one of five values picked by its index mod 5. For
		// example, index 7 gives 7 % 5 = 2, so it uses 0x4D. The result is interned.
		for (int i = 0; i < source.length; i++) {
			char c = source[i];
			int magic;
			switch (i % 5) {
				case 0: magic = 0x2F;
					break;
				case 1: magic = 0x03;
					break;
				case 2: magic = 0x4D;
					break;
				case 3: magic = 0x19;
					break;
				default: magic = 0x12;
					break;
			}
			source[i] = (char)(c ^ magic);
		}
		return new String(source).intern();
	}

	// string decoder

	private static String[] strings ={
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars("")), toText(toChars("")), toText(toChars("")),
		toText(toChars("")), toText(toChars(""))
	};
}

/*
 * Holds six scan options. The constructor seeds them from application properties read through
 * BarCodeDecoder. loadSettings and saveSettings persist them in a record store, one decimal-string
 * record per field in a fixed order. Both the constructor and loadSettings end with sanitize,
 * which forces options that the current configuration cannot support back to their fallbacks.
 * Record IDs 1 to 6 in loadSettings match the order in which saveSettings adds records.
 */
package app.barcode;

import javax.microedition.rms.RecordStore;

/**
 * Persistent scan configuration backed by RecordStore.
 * Initial values are read through BarCodeDecoder.readAppProperty.
 */
public class ScanSettings {

    /**
     * A default of -1 stays in place when the property read fails before this line or when it is
     * the first to throw.
     */
    public int scanLimit = -1;
    public int scanMode = 1;
    public int retryCount = 1;
    public boolean beepOnScan = true;
    public boolean vibrateOnScan = true;
    public int cameraIndex = 0;

    /**
     * Set to the same table entry that loadSettings and saveSettings pass to RecordStore directly.
     */
    private final String storeName;

    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };

    /**
     * Reads happen in sequence inside one try, so the first failed parse or null property stops
     * the rest: fields already read keep their new values and the others keep their defaults.
     */
    public ScanSettings() {
        this.storeName = strings[3];
        try {
            scanLimit = Integer.valueOf(BarCodeDecoder.readAppProperty(strings[8]));
            scanMode = Integer.valueOf(BarCodeDecoder.readAppProperty(strings[2]));
            retryCount = Integer.valueOf(BarCodeDecoder.readAppProperty(strings[5]));
            beepOnScan = BarCodeDecoder.readAppProperty(strings[7]).equalsIgnoreCase(strings[9]);
            // Which property controls vibration depends on library availability; in the else
            // branch a nonzero loopGuard overrides the first read with the same property the if
            // branch uses.
            if (CommandRouter.hasLibraryOne() && BarCodeDecoder.config.libraryAllowed) {
                vibrateOnScan = BarCodeDecoder.readAppProperty(strings[0]).equalsIgnoreCase(strings[9]);
            } else {
                vibrateOnScan = BarCodeDecoder.readAppProperty(strings[1]).equalsIgnoreCase(strings[9]);
                if (BarCodeDecoder.loopGuard != 0) {
                    vibrateOnScan = BarCodeDecoder.readAppProperty(strings[0]).equalsIgnoreCase(strings[9]);
                }
            }
            cameraIndex = Integer.valueOf(BarCodeDecoder.readAppProperty(strings[6]));
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[4]).append(e).toString());
        }
        // Runs even after a read failure, so defaults are filtered too.
        sanitize();
    }

    /**
     * Returns false if the store cannot be opened or any record is missing or unparsable; fields
     * read before the failure keep their loaded values, and the store is still closed.
     */
    boolean loadSettings() {
        boolean ok = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(strings[3], true);
            try {
                scanLimit = Integer.valueOf(new String(rs.getRecord(1)));
                scanMode = Integer.valueOf(new String(rs.getRecord(2)));
                retryCount = Integer.valueOf(new String(rs.getRecord(3)));
                // Booleans are stored as "1" or "0", so any nonzero number reads as true.
                beepOnScan = Integer.valueOf(new String(rs.getRecord(4))).intValue() != 0;
                vibrateOnScan = Integer.valueOf(new String(rs.getRecord(5))).intValue() != 0;
                cameraIndex = Integer.valueOf(new String(rs.getRecord(6)));
            } catch (Throwable e) {
                ok = false;
            }
            rs.closeRecordStore();
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[10]).append(e).toString());
            ok = false;
        }
        sanitize();
        return ok;
    }

    /**
     * Deletes and recreates the store so the six records get IDs 1 to 6 in the order added,
     * matching loadSettings.
     */
    boolean saveSettings() {
        boolean ok = true;
        try {
            try {
                RecordStore.deleteRecordStore(strings[3]);
            } catch (Throwable t) {
                // store may not exist yet
            }
            RecordStore rs = RecordStore.openRecordStore(strings[3], true);
            try {
                String s = String.valueOf(scanLimit);
                // The length of the String is used as the byte count; this holds for digits and a
                // minus sign, so scanLimit -1 is stored as the two bytes of "-1".
                rs.addRecord(s.getBytes(), 0, s.length());
                s = String.valueOf(scanMode);
                rs.addRecord(s.getBytes(), 0, s.length());
                s = String.valueOf(retryCount);
                rs.addRecord(s.getBytes(), 0, s.length());
                s = String.valueOf(beepOnScan ? 1 : 0);
                rs.addRecord(s.getBytes(), 0, s.length());
                s = String.valueOf(vibrateOnScan ? 1 : 0);
                rs.addRecord(s.getBytes(), 0, s.length());
                s = String.valueOf(cameraIndex);
                rs.addRecord(s.getBytes(), 0, s.length());
            } catch (Throwable e) {
                System.out.println(new StringBuffer()
                    .append(strings[13]).append(e).toString());
                ok = false;
            }
            // Closed even when an add fails, so a partly written store can remain, and
            // loadSettings will then report false.
            rs.closeRecordStore();
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[14]).append(e).toString());
            ok = false;
        }
        return ok;
    }

    /**
     * Reset unsupported settings to defaults.
     */
    private void sanitize() {
        // Scan mode stays nonzero only when the mode is available, the library is allowed and
        // library one is present.
        if (!BarCodeDecoder.config.scanModeAvailable || !BarCodeDecoder.config.libraryAllowed
                || !CommandRouter.hasLibraryOne()) {
            scanMode = 0;
        }
        if (BarCodeDecoder.config.snapshotEncoding == null) {
            beepOnScan = false;
        }
        // Camera 2 falls back to 0 unless its flag is true and cameraTwoAllowed is set; for
        // example index 2 with cameraTwoAllowed false becomes 0. Indexes other than 1 and 2 are
        // not touched.
        if ((!BarCodeDecoder.isTrue(strings[11]) || !BarCodeDecoder.config.cameraTwoAllowed)
                && cameraIndex == 2) {
            cameraIndex = 0;
        }
        if (!BarCodeDecoder.isTrue(strings[12]) && cameraIndex == 1) {
            cameraIndex = 0;
        }
    }

    /**
     * Internal string decoder.
     */
    private static char[] decodeChars(String s) {
        // Changes only a one-character input, by a fixed XOR; every other length comes back as
        // given.
        char[] chars = s.toCharArray();
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 101);
        return chars;
    }

    /**
     * XOR key repeats every five positions (i % 5); the decoded text is interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}

/*
 * Wraps an AngleSearch so that recognition never throws. The constructor creates the search, and
 * recognize passes it a PngFilter frame and returns its decodedText. Any Throwable in either step
 * is printed with a message from Err.
 */
package app.vision;

import png.PngFilter;

public class OcrReader {
    private AngleSearch hdw_search;
    private static String[] Err = {
        /* 0 */  unscramble(charsOf("")),
        /* 1 */  unscramble(charsOf(""))
    };

    public OcrReader() {
        try {
            hdw_search = new AngleSearch();
        } catch (Throwable e) {
            System.out.println(Err[0] + e);
        }
    }

    public String recognize(PngFilter in) {
        String str = null;
        try {
            hdw_search.setupFrame(in);
            str = hdw_search.decodedText;
        } catch (Throwable e) {
            System.out.println(Err[1] + e);
        }
        return str;
    }

    // Single-character strings get an extra XOR on their only character
    private static final char[] charsOf(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2 && c.length != 0) {
            c[0] ^= 0x31;
        }
        return c;
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, and the resulting string
     * is interned.
     */
    private static final String unscramble(char[] s) {
        char c;
        for (int i = 0, n = s.length; i < n; i++) {
            c = s[i];
            s[i] = (char) (c ^ (
                (i % 5 == 4) ? 0x31 :
                (i % 5 == 3) ? 0x12 :
                (i % 5 == 2) ? 0x63 :
                (i % 5 == 1) ? 0x3e :
                (i % 5 == 0) ? 0x2a :
                0
            ));
        }
        return new String(s).intern();
    }
}

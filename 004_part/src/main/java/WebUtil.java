/*
 * Static helpers for a small Java ME (MIDP) web client, grouped by task: measuring and wrapping
 * text with a FontSpec, encoding and parsing query strings, URLs, sizes, colours and HTTP dates,
 * mapping key codes, and reading and writing strings and bytes on streams. The methods keep no
 * state; the only shared data are the day, month and base64 lookup tables. Several methods build
 * on others: both wrapping methods call findWrapIndex to choose line breaks, buildQueryString
 * calls urlEncode, parseQueryString calls urlDecode, and parseHttpDate tokenizes with
 * splitByAnyChar and reads numbers with parseDimension.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WebUtil {
    /**
     * Starts at Saturday so that formatHttpDate can use Calendar.DAY_OF_WEEK modulo 7: SATURDAY
     * (7) maps to index 0 and SUNDAY (1) to index 1.
     */
    private static String[] dayNames = {"Sat", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri"};
    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January.
     */
    private static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * The 64-symbol base64 alphabet, indexed by a 6-bit group value from 0 to 63.
     */
    private static char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    // Returns the index to break the line at, -1 if no break fits, or -2 if the whole text fits
    public static final int findWrapIndex(String text, FontSpec font, int width, boolean force, boolean preserveSpaces) {
        // Scans left to right and adds up character widths, remembering the last place a line may
        // break: a space or tab, or the position just after a hyphen.
        int length = text.length();
        int lastSpace = -1;
        int measured = 0;
        int pos = 0;
        while (pos < length) {
            char c;
            if ((c = text.charAt(pos)) == ' ' || c == '\t') {
                lastSpace = pos;
            } else {
                // With preserveSpaces, a newline ends the line at its own index even if the text
                // still fits.
                if (preserveSpaces && c == '\n') return pos;
                // The break goes after the hyphen so the hyphen stays on the first line; a hyphen
                // that is the last character is not a break point.
                if (c == '-' && pos + 1 < length) lastSpace = pos + 1;
            }
            // The width includes the current character, so the character at pos is the first one
            // that overflows.
            if ((measured += font.charWidth(c)) > width) {
                if (pos == 0) return -1;
                // A break point at index 0 is not used. Example with 5-pixel characters and width
                // 12: "ab cd" overflows at the space (5+5+5=15), so 2 is returned.
                if (lastSpace > 0) return lastSpace;
                if (force) {
                    // A forced break cuts inside the word: with 5-pixel characters and width 12,
                    // "abcdef" overflows at pos 2, so 1 is returned and the first line is "a".
                    if (pos - 1 > 0) return pos - 1;
                    return -1;
                }
                return -1;
            }
            pos++;
        }
        return -2;
    }

    public static Vector wrapText(String text, int width, FontSpec font) {
        int lastWrap = width;
        int lastWidth = width;
        String remaining = text;
        Vector lines = new Vector();
        int measured = 0;
        int height = font.getHeight();
        while (true) {
            int w = lastWidth;
            if (measured + height > 0 && measured < 0 ) w = lastWrap;
            // Forced breaking is on and preserveSpaces is off, so a newline is measured like any
            // other character and does not end a line.
            int wrapAt = findWrapIndex(remaining, font, w, true, false);
            // Both -1 (no break fits) and -2 (all fits) put the rest of the text on one last line.
            if (wrapAt < 0) {
                lines.addElement(remaining);
            } else {
                lines.addElement(remaining.substring(0, wrapAt));
                // Skips the character at the break index only when it is the space or tab the line broke on.
                char br = remaining.charAt(wrapAt);
                remaining = remaining.substring((br == ' ' || br == '\t') ? wrapAt + 1 : wrapAt);
            }
            measured += height;
            // With preserveSpaces off, findWrapIndex never returns 0, so the loop ends only after
            // a negative result has added the rest of the text.
            if (wrapAt <= 0) break;
        }
        return lines;
    }

    public static final String truncateToWidth(String text, FontSpec font, int width) {
        StringBuffer sb = new StringBuffer();
        int measured = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            int w = font.charWidth(c);
            // The test is strict, so the total stays below width. Characters that do not fit are
            // skipped but the scan goes on, so a later, narrower character can still be kept.
            if (measured + w < width) {
                sb.append(c);
                measured += w;
            }
        }
        return sb.toString();
    }

    public static final void drawWrappedText(Graphics g, String text, FontSpec font, int x, int y, int width) {
        int height = font.getHeight();
        StringBuffer sb = new StringBuffer(text);
        // Non-breaking spaces are drawn as normal spaces
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == 0xA0) {
                sb.setCharAt(i, ' ');
            }
        }
        String remaining = sb.toString();
        int wrapAt;
        // Newlines force breaks here. A result of 0, from a newline at index 0, also ends the
        // loop, and the rest is drawn on one line.
        while ((wrapAt = findWrapIndex(remaining, font, width, true, true)) > 0) {
            font.drawString(g, remaining.substring(0, wrapAt), x, y);
            // trim drops the space or newline at the break and any trailing whitespace, so the
            // next search starts on a visible character.
            remaining = remaining.substring(wrapAt).trim();
            y += height;
        }
        font.drawString(g, remaining, x, y);
    }

    public static final String urlDecode(String s) {
        char c;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            switch ((c = s.charAt(i))) {
                case '+':
                    sb.append(' ');
                    break;
                // "%" takes the next two characters as hex digits; for example "%4a" gives
                // (4<<4)|10 = 74, which is 'J'. Each escape becomes one char from 0 to 255, so
                // multi-byte UTF-8 sequences are not joined.
                case '%':
                    int b = 0;
                    i++;
                    char c0;
                    // A character that is not a hex digit adds 0. Two characters must follow the
                    // '%', or charAt throws StringIndexOutOfBoundsException.
                    if ((c0 = s.charAt(i)) >= '0' && c0 <= '9') b = (c0 - '0') << 4;
                    else if (c0 >= 'A' && c0 <= 'F') b = (c0 - 'A' + 10) << 4;
                    else if (c0 >= 'a' && c0 <= 'f') b = (c0 - 'a' + 10) << 4;
                    i++;
                    if ((c0 = s.charAt(i)) >= '0' && c0 <= '9') b |= c0 - '0';
                    else if (c0 >= 'A' && c0 <= 'F') b |= c0 - 'A' + 10;
                    else if (c0 >= 'a' && c0 <= 'f') b |= c0 - 'a' + 10;
                    sb.append((char) b);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static final String urlEncode(String s) {
        int i, l;
        char c;
        StringBuffer sb = new StringBuffer(s.length());
        for (i = 0; i < s.length(); i++) {
            // Letters, digits and "-_.*" pass through unchanged.
            if (((c = s.charAt(i)) >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append(c);
            }
            else if (c == ' ') {
                sb.append('+');
            }
            else {
                // Only the low 8 bits of the char are encoded, so chars above 0xFF lose their high
                // byte; '/' (0x2F) becomes "%2F". The & 0x0F masks undo sign extension when the
                // byte is negative.
                byte b = (byte) c;
                sb.append('%');
                if ((l = (b >> 4) & 0x0F) >= 0 && l <= 9) sb.append((char) (l + '0'));
                else sb.append((char) (l + 'A' - 10));
                if ((l = b & 0x0F) >= 0 && l <= 9) sb.append((char) (l + '0'));
                else sb.append((char) (l + 'A' - 10));
            }
        }
        return sb.toString();
    }

    public static final String buildQueryString(Hashtable formElements) {
        StringBuffer sb = new StringBuffer();
        // Hashtable enumeration order is not defined, so the order of the pairs in the output can
        // vary.
        Enumeration names = formElements.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // The entry named " URL " is left out of the query.
            if (!" URL ".equals(name)) {
                String nameEnc = urlEncode(name);
                Object value;
                if ((value = formElements.get(name)) instanceof Vector) {
                    // A Vector value gives one name=value pair per element, written from the last
                    // element to the first. Elements must be Strings.
                    for (int i = ((Vector) value).size() - 1; i >= 0; i--) {
                        Object o = ((Vector) value).elementAt(i);
                        if (sb.length() > 0) sb.append('&');
                        sb.append(nameEnc).append('=');
                        // A null or empty value still writes "name=".
                        if (o != null && ((String) o).length() > 0) sb.append(urlEncode((String) o));
                    }
                }
                else {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(nameEnc).append('=');
                    if (value != null && ((String) value).length() > 0) sb.append(urlEncode((String) value));
                }
            }
        }
        return sb.toString();
    }

    // Repeated names are collected into a Vector
    public static final Hashtable parseQueryString(String s, Hashtable formElements) {
        if (formElements == null) {
            formElements = new Hashtable();
        }
        // The extra '&' makes the final pair go through the same flush as the others. As a result,
        // an input that already ends in '&' also stores an empty name with an empty value.
        String qs = s + "&";
        StringBuffer name = new StringBuffer(), value = new StringBuffer();
        StringBuffer current = name;
        for (int i = 0; i < qs.length(); i++) {
            char c;
            // Each '=' switches to the value buffer and is not kept, so "a=b=c" stores "bc" under
            // "a".
            if ((c = qs.charAt(i)) == '=') {
                current = value;
            }
            else if (c == '&') {
                // Names are trimmed, but values keep their spaces.
                String decodedName = urlDecode(name.toString()).trim();
                String decodedValue = urlDecode(value.toString());
                current = name;
                Object oValue;
                // The first value of a name is stored as a String; a second turns it into a Vector
                // of both, and later ones are appended. For example, "a=1&a=2" gives a ->
                // ["1","2"]. A supplied table is merged into and returned.
                if ((oValue = formElements.get(decodedName)) == null) {
                    formElements.put(decodedName, decodedValue);
                }
                else if (oValue instanceof String) {
                    Vector vector = new Vector();
                    vector.addElement(oValue);
                    vector.addElement(decodedValue);
                    formElements.put(decodedName, vector);
                }
                else if (oValue instanceof Vector) {
                    ((Vector) oValue).addElement(decodedValue);
                }
                // Clears both buffers for the next pair.
                name.delete(0, name.length());
                value.delete(0, value.length());
            }
            else {
                current.append(c);
            }
        }
        return formElements;
    }

    // Percentages are returned as negative values
    public static final int parseDimension(String s, int percentDelta) {
        // percentDelta is returned unchanged when s is null.
        int value = percentDelta;
        if (s != null) {
            boolean percent = false;
            if (s.endsWith("%")) {
                s = s.substring(0, s.length() - 1);
                percent = true;
            }
            else if (s.endsWith("px") || s.endsWith("pt")) {
                s = s.substring(0, s.length() - 2);
            }
            // Strips leading zeros but keeps at least one character; "007px" becomes "7".
            while (s.length() > 1 && s.charAt(0) == '0') {
                s = s.substring(1);
            }
            try {
                value = Integer.parseInt(s);
            }
            catch (Exception e) {
                // Text that does not parse gives percentDelta, and with a '%' suffix that value is
                // then negated.
                value = percentDelta;
            }
            // "50%" returns -50, while "50px" and "50" return 50. "0%" returns 0, the same as an
            // absolute 0.
            if (percent) value = -value;
        }
        return value;
    }

    public static final int parseHex(String hex) {
        int value = 0;
        int length = hex.length();
        for (int i = 0; i < length; i++) {
            char c;
            int n;
            // Parsing stops at the first non-hex character, so "1aZ3" gives 0x1a = 26. Only the
            // last 8 digits fit in the int.
            if ((c = hex.charAt(i)) >= '0' && c <= '9') n = c - '0';
            else if (c >= 'a' && c <= 'f') n = (c - 'a') + 10;
            else if (c >= 'A' && c <= 'F') n = (c - 'A') + 10;
            else break;
            value = (value << 4) | (n & 0x0F);
        }
        return value;
    }

    public static final int parseColor(String s, int defaultColor) {
        int value = 0;
        if (s != null) {
            if (s.startsWith("#")) {
                int l;
                // Short form "#rgb": each digit is doubled
                if ((l = s.length()) == 4) {
                    for (int i = 1; i < l; i++) {
                        int n, c;
                        // n starts as the raw char, so for a character that is not a hex digit
                        // only its low 4 bits are used.
                        n = c = s.charAt(i);
                        if (c >= '0' && c <= '9') n = c - '0';
                        else if (c >= 'a' && c <= 'f') n = c - 'a' + 10;
                        else if (c >= 'A' && c <= 'F') n = c - 'A' + 10;
                        value = (value << 8) | ((n & 0x0F) << 4) | (n & 0x0F);
                    }
                    return value;
                }
                
                // Any other length after '#' shifts in every digit, so "#ff8800" gives 0xff8800
                // and "#" alone gives 0.
                for (int i = 1; i < l; i++) {
                    int n, c;
                    n = c = s.charAt(i);
                    if (c >= '0' && c <= '9') n = c - '0';
                    else if (c >= 'a' && c <= 'f') n = c - 'a' + 10;
                    else if (c >= 'A' && c <= 'F') n = c - 'A' + 10;
                    value = (value << 4) | (n & 0x0F);
                }
                return value;
            }
            // Without '#', the text is read as a decimal number, so "255" gives 0x0000ff.
            // defaultColor is returned only when s is null or not a number.
            try {
                return Integer.parseInt(s);
            }
            catch (Exception e) {
            }
        }
        return defaultColor;
    }

    // Components: 0 scheme, 1 host, 2 path, 3 file, 4 query, 5 fragment
    public static final String[] parseUrl(String url) {
        String[] components = {null, null, null, null, null, null};
        if (url != null && url.length() > 0) {
            int comp;
            // The fragment is split off only when it is non-empty; a trailing '#' stays in the
            // string.
            if ((comp = url.indexOf('#')) >= 0 && (comp + 1) < url.length()) {
                components[5] = url.substring(comp + 1);
                url = url.substring(0, comp);
            }
            if ((comp = url.indexOf('?')) >= 0) {
                components[4] = url.substring(comp + 1);
                url = url.substring(0, comp);
            }
            // A ':' at index 0 is not a scheme separator.
            if ((comp = url.indexOf(':')) > 0) {
                components[0] = url.substring(0, comp);
                url = url.substring(comp + 1);
            }
            // The host runs up to the next '/'. With no such '/', the whole rest is the host and
            // the path becomes "/".
            if (url.startsWith("//")) {
                if ((comp = url.indexOf('/', 2)) >= 2) {
                    components[1] = url.substring(2, comp);
                    url = url.substring(comp);
                }
                else {
                    components[1] = url.substring(2);
                    url = "/";
                }
            }
            // A url ending in '/', such as "/" or "/a/", fails this test and goes whole into the
            // file slot with a null path.
            if ((comp = url.lastIndexOf('/')) >= 0 && (comp + 1) < url.length()) {
                // A relative url such as "a/b.html" is kept whole as the file, with no path.
                if (url.startsWith("/") == false) {
                    components[2] = null;
                    components[3] = url;
                }
                else {
                    components[3] = url.substring(comp + 1);
                    if (comp == 0) components[2] = "/";
                    else components[2] = url.substring(0, comp);
                }
            }
            else if (url.length() > 0) {
                components[3] = url;
            }
            // Strips leading "./" and "../" from the file. Each "../" also drops the last segment
            // of the path when the path has a '/' past index 0: path "/a/b" with "../c.html"
            // becomes path "/a" and file "c.html".
            String extraPath = components[2], extraFile = components[3];
            int index1 = 0;
            while (extraFile != null) {
                if (extraFile.startsWith("./")) {
                    extraFile = extraFile.substring(2);
                }
                else if (extraFile.startsWith("../")) {
                    extraFile = extraFile.substring(3);
                    if (extraPath != null && (index1 = extraPath.lastIndexOf('/')) > 0 && index1 < extraPath.length()) {
                        extraPath = extraPath.substring(0, index1);
                    }
                }
                else {
                    break;
                }
            }
            components[2] = extraPath;
            components[3] = extraFile;
        }
        return components;
    }

    public static final String[] splitByChar(String input, char ch) {
        String[] array = null;
        int index = 0, prevIndex = 0;
        Vector list = new Vector();
        do {
            // Collects each piece that comes before a separator; empty pieces are kept.
            if ((index = input.indexOf(ch, prevIndex)) >= 0) {
                list.addElement(input.substring(prevIndex, index));
                prevIndex = index + 1;
            }
        } while (index >= 0);
        // With no separator, the result is a one-element array holding the input itself.
        if (list.size() == 0) {
            array = new String[1];
            array[0] = input;
            return array;
        }
        if (prevIndex >= 0) {
            // The piece after the last separator is always added, even when empty: "a,,b," split
            // on ',' gives ["a","","b",""].
            list.addElement(input.substring(prevIndex));
        }
        if (list.size() > 0) {
            array = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = (String) list.elementAt(i);
            }
        }
        return array;
    }

    public static final String[] splitByAnyChar(String input, String chars) {
        String[] array = null;
        Vector list = new Vector();
        String tmp = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            boolean split = false;
            for (int j = 0; j < chars.length() && !split; j++) {
                if (c == chars.charAt(j)) {
                    // Runs of separators produce no empty tokens. If there are no tokens at all
                    // (for example, an empty input), the result is null, not an empty array.
                    if (tmp.length() > 0) {
                        list.addElement(tmp);
                        tmp = "";
                    }
                    split = true;
                }
            }
            if (split == false) {
                tmp += c;
            }
        }
        if (tmp != null && tmp.length() > 0) {
            list.addElement(tmp);
        }
        if (list.size() > 0) {
            array = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = (String) list.elementAt(i);
            }
        }
        return array;
    }

    public static final long parseHttpDate(String date) {
        long time = 0;
        try {
            // Expects a date like "Day, DD Mon YYYY HH:MM:SS Zone", split into eight tokens. Any
            // exception, such as a null result or fewer than seven tokens, makes the method return
            // 0.
            String[] dt = splitByAnyChar(date, ", -:");
            // The Calendar starts in the default time zone; every field used below is then set
            // explicitly.
            Calendar cd = Calendar.getInstance();
            for (int i = 0; i < dayNames.length; i++) {
                if (dayNames[i].equals(dt[0])) { 
                    cd.set(Calendar.DAY_OF_WEEK, i);
                    break;
                }
            }
            cd.set(Calendar.DAY_OF_MONTH, parseDimension(dt[1], 0));
            for (int i = 0; i < monthNames.length; i++) {
                if (monthNames[i].equals(dt[2])) { 
                    cd.set(Calendar.MONTH, i);
                    break;
                }
            }
            int year = parseDimension(dt[3], 0);
            // Two-digit years are taken as 2000-based, so "05" becomes 2005.
            if (year < 100) {
                year += 2000;
            }
            cd.set(Calendar.YEAR, year);
            cd.set(Calendar.HOUR_OF_DAY, parseDimension(dt[4], 0));
            cd.set(Calendar.MINUTE, parseDimension(dt[5], 0));
            cd.set(Calendar.SECOND, parseDimension(dt[6], 0));
            cd.set(Calendar.MILLISECOND, 0);
            try {
                // A missing eighth token is caught here, so the zone stays at the default.
                cd.setTimeZone(TimeZone.getTimeZone(dt[7]));
            }
            catch (Exception e) {
            }
            time = cd.getTime().getTime();
        }
        catch (Exception e) {
        }
        return time;
    }

    public static final String formatHttpDate(long time, String timeZone) {
        Calendar cd = null;
        String date = "";
        // Builds "Day, D Mon YYYY HH:MM:SS Zone". The day of the month is not padded, and the zone
        // text is appended exactly as given.
        cd = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        cd.setTime(new Date(time));
        date += dayNames[cd.get(Calendar.DAY_OF_WEEK) % dayNames.length] + ", ";
        date += cd.get(Calendar.DAY_OF_MONTH) + " ";
        date += monthNames[cd.get(Calendar.MONTH) % monthNames.length] + " ";
        date += cd.get(Calendar.YEAR) + " ";
        int field;
        // Pads hours, minutes and seconds to two digits: 8, 5, 3 becomes "08:05:03".
        if ((field = cd.get(Calendar.HOUR_OF_DAY)) < 10) date += "0";
        date += field + ":";
        if ((field = cd.get(Calendar.MINUTE)) < 10) date += "0";
        date += field + ":";
        if ((field = cd.get(Calendar.SECOND)) < 10) date += "0";
        date += field + " ";
        date += timeZone;
        return date;
    }

    public static final String replacePlaceholder(String base, String value) {
        int a;
        int b;
        // Replaces the first '{' and the first '}' after it, braces included, with value: "a{x}b"
        // with "1" gives "a1b". Without such a pair, base is returned unchanged.
        if ((a = base.indexOf('{')) != -1 && (b = base.indexOf('}', a)) != -1) {
            StringBuffer address = new StringBuffer();
            address.append(base.substring(0, a));
            address.append(value);
            address.append(base.substring(b+1));
            return address.toString();
        }
        return base;
    }

    // Internal codes: 1 up, 2 down, 3 left, 4 right, 5 select, 10-19 digits, 20 '#', 21 '*'
    public static final int mapKeyCode(Canvas c, int k) {
        int mappedKey = 0;
        // Digit keys map to 10 + digit, so '5' gives 15.
        if (k >= '0' && k <= '9') {
            mappedKey = (k - '0') + 10;
        }
        else if (k == '*') {
            mappedKey = 21;
        }
        else if (k == '#') {
            mappedKey = 20;
        }
        else if (k == 0x0A || k == 0x0D) {
            mappedKey = 5;
        }
        else if (k < 0x20 || k >= 0x7F) {
            switch (c.getGameAction(k)) {
                case Canvas.UP: 
                    return 1;
                case Canvas.LEFT: 
                    return 3;
                case Canvas.RIGHT: 
                    return 4;
                case Canvas.DOWN: 
                    return 2;
                case Canvas.FIRE: 
                    return 5;
            }
        }
        return mappedKey;
    }

    public static InputStream getResourceStream(String name) {
        // Needs MainApp.instance to be set; the name is resolved by Class.getResourceAsStream
        // against that object's class.
        return MainApp.instance.getClass().getResourceAsStream(name);
    }

    public static byte[] readStreamToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        do {
            // Reads in 256-byte chunks and stops at the first read that returns 0 or -1. The
            // stream is left open.
            if ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } while (n > 0);
        return os.toByteArray();
    }

    public static void writeString(DataOutputStream os, String s) throws IOException {
        if (s.length() == 0) {
            os.writeShort(0);
            return;
        }
        // Writes a 16-bit length, then each char as two bytes. This matches readCharString, not
        // readString. Lengths up to 65535 come back through the reader's unsigned read.
        os.writeShort((short) s.length());
        os.writeChars(s);
    }

    public static String readString(DataInput is) throws IOException {
        int len;
        // The 16-bit count is a number of bytes, decoded as UTF-8. If that charset is rejected,
        // the platform default encoding is used.
        if ((len = is.readUnsignedShort()) > 0) {
            byte[] buf = new byte[len];
            is.readFully(buf);
            try {
                return new String(buf, "UTF-8");
            } catch (Exception e) {
                return new String(buf);
            }
        }
        else {
            return "";
        }
    }

    public static String readCharString(DataInput is) {
    	try {
			int len;
			// The count is a number of chars, each read as two bytes.
			if ((len = is.readUnsignedShort()) > 0) {
			    char[] chars = new char[len];
			    for  (int i = 0; i < len; i++) {
			        chars[i] = (char) is.readUnsignedShort();
			    }
			    return new String(chars);
			}
			return "";
    	}
    	catch (Throwable t) {
    		// Any failure, including a checked IOException, is rethrown unchanged, so the method
    		// declares no exceptions. sneakyThrow never returns, and the throw keyword just ends
    		// this branch.
    		throw sneakyThrow(t);
    	}
    }

    public static void readInto(InputStream is, byte[] dest) throws IOException {
        int pos = 0, l = dest.length;
        int n;
        do {
            // Repeats reads into the rest of the array until it is full or the stream ends. An
            // early end leaves the remaining bytes of dest untouched and raises no error.
            n = is.read(dest, pos, l);
            pos += n;
            l = dest.length - pos;
        } while (n >= 0 && l > 0);
    }

    public static String base64Encode(String s) {
        StringBuffer sb = new StringBuffer();
        int val = 0;
        int b = 2;
        int l = s.length();
        for (int i = 0; i < l; i++) {
            // Packs the low 8 bits of each char into a 24-bit group, and b counts the byte slots
            // still free. "Man" (0x4D616E) becomes "TWFu".
            val |= ((int)s.charAt(i) & 0xFF) << b * 8;
            if (--b < 0) {
                sb.append(base64Chars[(val >> 18) & 0x3F])
                .append(base64Chars[(val >> 12) & 0x3F])
                .append(base64Chars[(val >> 6) & 0x3F])
                .append(base64Chars[val & 0x3F]);
                val = 0;
                b = 2;
            }
        }
        // b == 1 means one byte is left over, giving two symbols and "==": "M" becomes "TQ==".
        if (b == 1) {
            sb.append(base64Chars[(val >> 18) & 0x3F])
            .append(base64Chars[(val >> 12) & 0x3F])
            .append("==");
        }
        else if (b == 0) {
            sb.append(base64Chars[(val >> 18) & 0x3F])
            .append(base64Chars[(val >> 12) & 0x3F])
            .append(base64Chars[(val >> 6) & 0x3F])
            .append("=");
        }
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no check runs and the throwable is thrown with
        // its original type.
        throw (T) thrown;
    }
}

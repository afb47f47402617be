/*
 * Loads key/value string resources from "/res/<id>_<locale>.properties" into one static table and
 * looks them up. loadBundle can be called repeatedly; later bundles overwrite equal keys.
 * getString and getInt read the table and fall back when a key is absent, so lookups work even
 * when no bundle has loaded.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Strings {
    private static Hashtable table = new Hashtable();
    
    /**
     * Loads the properties bundle for the given id and locale.
     */
    public static void loadBundle(final String id, final String locale) {
        final StringBuffer sb = new StringBuffer();
        sb.append("/res/");
        sb.append(id);
        sb.append("_");
        sb.append(locale);
        sb.append(".properties");
        
        final String resourcePath = sb.toString();

        sb.setLength(0);
        int ch;
        
        InputStream f = null;
        InputStreamReader reader = null;

        try {
            f = WebUtil.getResourceStream(resourcePath);
            reader = new InputStreamReader(f);

            ch = reader.read();
            while (ch != -1) {
                // The key is every character before '='; nothing is trimmed, so "A =x" stores the
                // key "A ".
                while (ch != '=' && ch != -1) {
                    sb.append((char) ch);
                    ch = reader.read();
                }

                final String key = sb.toString();
                sb.setLength(0);
                // Skips the '=' itself.
                ch = reader.read();

                // The value runs to the end of the line, so "TITLE=Hello World" stores "Hello
                // World".
                while (ch != '\n' && ch != '\r' && ch != -1) {
                    sb.append((char) ch);
                    ch = reader.read();
                }

                final String value = sb.toString();
                sb.setLength(0);
                
                table.put(key, value);

                // Blank lines and leading whitespace before the next key are skipped.
                while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f') {
                    ch = reader.read();
                }
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ex) {
                }
            }
            
            if (f != null) {
                try {
                    f.close();
                } catch (final IOException ex) {
                }
            }
        }
    }

    public static String getString(final String key) {
        final String out = (String) table.get(key);
        
        if (out != null) {
            return out;
        }
        
        // A missing key returns the key itself, so untranslated text still shows something
        // readable.
        return key;
    }
    
    public static int getInt(final String key) {
        final String sValue;
        String value = (String) table.get(key);

        if (value != null) {
            // Hex is parsed as a long and narrowed, so "0xFFFFFFFF" yields -1 rather than failing.
            if (value.startsWith("0x")) {
                sValue = value.substring(2);
                return ((int) Long.parseLong(sValue, 16));
            } else if (value.startsWith("0") && value.length() > 1) {
                sValue = value.substring(1);
                // A leading zero means octal: "017" returns 15, while a lone "0" goes to the
                // decimal branch.
                return ((int) Long.parseLong(sValue, 8));
            } else {
                return Integer.parseInt(value);
            }
        }
        
        // A key that is absent from the table returns this fixed number.
        return 1234567890;
    }
}

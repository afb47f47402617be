package app.barcode;

/** The text lookup of the screens; no language data ships, so a text stands for itself. */
public class Localizer {
    public static String translate(String text) {
        return text;
    }

    public static String localize(String text) {
        return translate(text);
    }
}

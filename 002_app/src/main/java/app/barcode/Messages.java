package app.barcode;

/** The same text lookup as Localizer, under the names the forms and alert threads call. */
public class Messages {
    public static String localize(String text) {
        return Localizer.translate(text);
    }

    public static String getText(String text) {
        return Localizer.translate(text);
    }
}

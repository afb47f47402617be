package app.barcode;

import javax.microedition.midlet.MIDlet;

/** The barcode reader MIDlet and the controller its screens call. */
public class BarCodeDecoder extends MIDlet {
    private static BarCodeDecoder instance;

    public BarCodeDecoder() {
        instance = this;
    }

    public static String readAppProperty(String key) {
        return instance.getAppProperty(key);
    }

    /** An on/off app property: on when it reads true. */
    public static boolean isTrue(String key) {
        return "true".equalsIgnoreCase(readAppProperty(key));
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

package common.state;

/** An opaque flag the vision code flips on paths it never takes; it stays false. */
public class Toggle {
    public static boolean state;
}

package app.barcode;

/** The reader's settings behind BarCodeDecoder.config: camera, preview, upload and the option switches. */
public class AppConfig {
    public String captureLocator = "capture://video";
    /** The snapshot encoding; null takes the camera's default. */
    public String snapshotEncoding;
    public String postAddress;
    public String text = "";
    public String selection = "";
    public String extraText = "";
    public String info = "";
    public int mode;
    public int playerMode;
    public double previewScaleX = 1.0;
    public double previewScaleY = 1.0;
    public boolean fullScreenPreview, scaledPreview, encodingLocked, libraryAllowed = true,
            scanModeAvailable = true, cameraTwoAllowed, zoomOnStart, stopBeforeClose, showMenu,
            pauseOnHide, fitItems;
    public boolean firstOption, secondOption, thirdOption, fourthOption, fifthOption, sixthOption,
            seventhOption, eighthOption, ninthOption, tenthOption, eleventhOption, twelfthOption,
            thirteenthOption, fourteenthOption, fifteenthOption, sixteenthOption;
}

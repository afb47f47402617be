package app.barcode.ui;

/** A screen that BarCodeDecoder.switchMode finds by its caption. */
public interface Panel {
    String caption();
}

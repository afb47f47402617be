package app.barcode.ui;

/** Gets the payload of a MessageForm once it closes. */
public interface Receiver {
    void receive(String payload);
}

// Stand-in for JSR-120 javax.wireless.messaging.TextMessage (the members the code calls).
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}

// Stand-in for JSR-120 javax.wireless.messaging.Message (the members the code calls).
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}

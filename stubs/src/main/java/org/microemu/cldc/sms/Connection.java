// Stand-in for a phone's SMS service: MicroEmulator opens "sms://" URLs through this class. Each text
// message sent is appended as a line "address<TAB>text" to the file named by the system property
// sms.outbox, or printed when it is unset.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new TextMessage() {
            private String address, text;

            public void setAddress(String address) {
                this.address = address;
            }

            public String getAddress() {
                return address;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String line = message.getAddress() + "\t" + ((TextMessage) message).getPayloadText();
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            System.out.println("SMS " + line);
            return;
        }
        Writer out = new FileWriter(outbox, true);
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }
}

// MicroEmulator --impl extension that starts the stand-in widget server (WidgetServer) for the
// widget platform of 004_part and points the JVM's http proxy (http.proxyHost/Port, unless set)
// at it, so the hosts the code names (widgets.example, sync.widgets.example, services.example)
// reach 127.0.0.1 and nothing else is reached. It also starts the echo peer (EchoPeer) for widget.Socket.
package stubs.widgetserver;

import java.io.IOException;
import java.util.Map;
import org.microemu.microedition.ImplementationInitialization;

public class WidgetServerExtension implements ImplementationInitialization {
    private static WidgetServer server;

    public static synchronized WidgetServer start() throws IOException {
        if (server == null) {
            server = new WidgetServer(Integer.getInteger("widgetserver.port", 0));
            System.out.println("widget server on 127.0.0.1:" + server.port());
            try {
                new EchoPeer(Integer.getInteger("echopeer.port", 7007));
            } catch (IOException e) {
                System.err.println("echo peer not started: " + e);
            }
        }
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** The running widget server, or null. */
    public static synchronized WidgetServer running() {
        return server;
    }

    public void registerImplementation(Map parameters) {
        try {
            start();
        } catch (IOException e) {
            System.err.println("widget server not started: " + e);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}

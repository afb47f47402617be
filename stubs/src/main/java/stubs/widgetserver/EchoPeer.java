// Stand-in for the TCP peer that 004_part's widget.Socket talks to: a loopback echo server on
// 127.0.0.1, port from -Dechopeer.port (default 7007, the port the stand-in device widget opens).
// Each connection gets back every byte it sends.
package stubs.widgetserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoPeer implements Runnable {
    private final ServerSocket server;

    public EchoPeer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "echo peer");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> echo(s), "echo");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void echo(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed
        }
    }
}

package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the tracking server the GPS tour recorder (008) sends to: a loopback HTTP server
 * on 127.0.0.1, port http.proxyPort, reached as the JVM's HTTP proxy (http.proxyHost=127.0.0.1),
 * so the code's host name needs no change. checkUser answers "Willkommen <login>" for the account
 * set by position.account ("login,userkey,objectid") and refuses others; every request's query is
 * appended to the file named by position.log (default position-requests.log).
 */
public final class PositionServer implements HttpHandler {

	private static HttpServer server;

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		String path = "/cgi-bin/WebObjects/TOEventImporter.woa/wa/";
		if (stubs.widgetserver.WidgetServerExtension.running() != null
				&& stubs.widgetserver.WidgetServerExtension.running().port() == port) {
			// The widget server is the http proxy already: it serves this path too.
			stubs.widgetserver.WidgetServerExtension.running().addContext(path, new PositionServer());
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, new PositionServer());
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String command = path.substring(path.lastIndexOf('/') + 1);
		synchronized (PositionServer.class) {
			Writer log = new FileWriter(System.getProperty("position.log", "position-requests.log"), true);
			try {
				log.write(command + "?" + query + "\n");
			} finally {
				log.close();
			}
		}
		String answer;
		int status = 200;
		if (command.equals("checkUser")) {
			String account = "login=" + param(query, "login") + "&userkey=" + param(query, "userkey") + "&objectid="
					+ param(query, "objectid");
			String[] known = System.getProperty("position.account", "").split(",");
			boolean ok = known.length == 3
					&& account.equals("login=" + known[0] + "&userkey=" + known[1] + "&objectid=" + known[2]);
			answer = ok ? "Willkommen " + param(query, "login") : "Login fehlgeschlagen";
		} else if (command.equals("position")) {
			answer = "OK";
		} else {
			status = 404;
			answer = "unknown";
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String param(String query, String name) {
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}
}

// Stand-in for the widget platform's servers (gallery, widget packages, sync and mail services of
// 004_part), which can't be had: a small loopback HTTP server (JDK com.sun.net.httpserver) on
// 127.0.0.1, port from -Dwidgetserver.port (default: any free port). The hosts the code names
// (widgets.example, sync.widgets.example, services.example) reach it as the JVM's http proxy.
//   GET  /gallery/main          gallery page, one link per widget folder
//   GET  /w/<id>.wg             widget package built from widgets/<id>/ (each file gzipped;
//                               *.jsa listings assembled to script bytecode first)
//   GET  /web/...               remote pages and images (*.jsa assembled)
//   any  /echo[?type=json|xml|text]  echoes method, parameters and cookies of a form or XHR
//   GET  /cookie                counts visits in a cookie
//   any  /service/sync          records the client's widget list and deletion log; replies with
//                               the script web/sync.jsa (assembled), which the client runs
//   POST /upload                keeps the body of an upload (widget.File.upload) in UPLOADS
//   any  /service/mailto/send   mail form; sending puts the message in an outbox (no real mail)
// The client keeps cookies only of domains with three dots or more, a leading dot counted, and two
// under com, net, org and the like (CookieManager); the static widget's cookie link names
// cookies.www.widgets.example.
// With two arguments it packs a widget folder into a file instead (004_part's res/bootstrap-0.wg):
//   java -cp stubs/target/classes stubs.widgetserver.WidgetServer <widget folder> <out.wg>
package stubs.widgetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import stubs.tools.JscAssembler;

public class WidgetServer {
    /** Messages "sent" through the mail service, newest last. */
    public static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<>());
    /** Headers of the last sync request (x-client-version, x-widget-N, x-log-N). */
    public static final Map<String, String> LAST_SYNC = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The bodies posted to /upload, newest last. */
    public static final List<String> UPLOADS = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public WidgetServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves another stand-in's path on this server (one http proxy for all the hosts). */
    public void addContext(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 2) {
            Files.write(Paths.get(args[1]), pack(Paths.get(args[0])));
            return;
        }
        WidgetServer s = new WidgetServer(Integer.getInteger("widgetserver.port", 0));
        System.out.println("widget server on 127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/upload")) {
                UPLOADS.add(new String(readAll(ex), StandardCharsets.UTF_8));
                html(ex, 200, "<p>Uploaded</p>");
                return;
            }
            Map<String, String> params = params(ex);
            if (path.equals("/gallery/main") || path.equals("/gallery")) {
                html(ex, 200, gallery());
            } else if (path.startsWith("/w/") && path.endsWith(".wg")) {
                Path dir = root("widgets").resolve(path.substring(3, path.length() - 3));
                if (path.indexOf('/', 3) < 0 && Files.isDirectory(dir)) {
                    send(ex, 200, "application/octet-stream", pack(dir));
                } else {
                    html(ex, 404, "<p>No such widget</p>");
                }
            } else if (path.equals("/echo")) {
                echo(ex, params);
            } else if (path.equals("/cookie")) {
                int visits = 1 + Integer.parseInt(cookies(ex).getOrDefault("visits", "0"));
                ex.getResponseHeaders().add("Set-Cookie", "visits=" + visits + "; path=/");
                html(ex, 200, "<p>Visits counted by cookie: " + visits + "</p><p><a href=\"/cookie\">Again</a></p>");
            } else if (path.equals("/service/sync")) {
                synchronized (LAST_SYNC) {
                    LAST_SYNC.clear();
                    ex.getRequestHeaders().forEach((k, v) -> {
                        if (k.toLowerCase().startsWith("x-")) {
                            LAST_SYNC.put(k.toLowerCase(), v.get(0));
                        }
                    });
                }
                System.out.println("widget server: sync " + LAST_SYNC);
                send(ex, 200, "application/octet-stream", JscAssembler.assemble(read(root("web").resolve("sync.jsa"))));
            } else if (path.equals("/service/mailto/send")) {
                mail(ex, params);
            } else if (path.startsWith("/web/") && !path.contains("..")) {
                Path file = root("web").resolve(path.substring(5));
                Path listing = file.resolveSibling(file.getFileName() + ".jsa");
                if (Files.isRegularFile(listing)) {
                    send(ex, 200, "application/octet-stream", JscAssembler.assemble(read(listing)));
                } else if (Files.isRegularFile(file)) {
                    send(ex, 200, type(path), Files.readAllBytes(file));
                } else {
                    html(ex, 404, "<p>Not found: " + esc(path) + "</p>");
                }
            } else {
                html(ex, 404, "<p>Not found: " + esc(path) + "</p>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            html(ex, 500, "<p>" + esc(String.valueOf(e)) + "</p>");
        } finally {
            ex.close();
        }
    }

    private String gallery() throws IOException {
        StringBuilder b = new StringBuilder("<html><head><title>Gallery</title></head><body><h3>Widget gallery</h3>");
        try (Stream<Path> dirs = Files.list(root("widgets"))) {
            for (Path d : dirs.sorted().collect(Collectors.toList())) {
                Map<String, String> p = properties(read(d.resolve("widget.properties")));
                String id = d.getFileName().toString().replace("/", "");
                b.append("<p><a href=\"/w/").append(id).append(".wg\">").append(esc(p.get("widget.info.name")))
                        .append("</a><br/>").append(esc(p.getOrDefault("widget.info.longdescription", ""))).append("</p>");
            }
        }
        return b.append("</body></html>").toString();
    }

    /**
     * The .wg package (big-endian): u16 property count, then name and value (u16 length + UTF-8)
     * each; u16 file count, then each name; then per file u32 size and its gzipped bytes.
     */
    public static byte[] pack(Path dir) throws IOException {
        Map<String, String> props = properties(read(dir.resolve("widget.properties")));
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = dir.relativize(f).toString().replace('\\', '/');
                if (name.equals("widget.properties")) {
                    continue;
                }
                byte[] data = Files.readAllBytes(f);
                if (name.endsWith(".jsa")) {
                    name = name.substring(0, name.length() - 4);
                    data = JscAssembler.assemble(new String(data, StandardCharsets.UTF_8));
                }
                names.add(name);
                contents.add(gzip(data));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(props.size());
        for (Map.Entry<String, String> e : props.entrySet()) {
            writeString(out, e.getKey());
            writeString(out, e.getValue());
        }
        out.writeShort(names.size());
        for (String n : names) {
            writeString(out, n);
        }
        for (byte[] c : contents) {
            out.writeInt(c.length);
            out.write(c);
        }
        return bytes.toByteArray();
    }

    private void echo(HttpExchange ex, Map<String, String> params) throws IOException {
        String type = params.getOrDefault("type", "html");
        String method = ex.getRequestMethod();
        String cookie = cookies(ex).toString();
        StringBuilder b = new StringBuilder();
        if (type.equals("json")) {
            b.append("{\"method\":\"").append(method).append("\",\"cookie\":\"").append(jsonEsc(cookie)).append("\",\"params\":{");
            String sep = "";
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.append(sep).append('"').append(jsonEsc(e.getKey())).append("\":\"").append(jsonEsc(e.getValue())).append('"');
                sep = ",";
            }
            send(ex, 200, "application/json", b.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (type.equals("xml")) {
            b.append("<?xml version=\"1.0\"?><echo method=\"").append(method).append("\">");
            params.forEach((k, v) -> b.append("<param name=\"").append(esc(k)).append("\">").append(esc(v)).append("</param>"));
            send(ex, 200, "text/xml", b.append("</echo>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (type.equals("text")) {
            b.append(method);
            params.forEach((k, v) -> b.append(' ').append(k).append('=').append(v));
            send(ex, 200, "text/plain", b.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            b.append("<html><head><title>Echo</title></head><body><h3>").append(method).append("</h3>");
            params.forEach((k, v) -> b.append("<p>").append(esc(k)).append(" = ").append(esc(v)).append("</p>"));
            b.append("<p>Cookie: ").append(esc(cookie)).append("</p><p><a href=\"browser:back\">Back</a></p></body></html>");
            html(ex, 200, b.toString());
        }
    }

    private void mail(HttpExchange ex, Map<String, String> params) throws IOException {
        String to = params.getOrDefault("to", ""), subject = params.getOrDefault("subject", "");
        String body = params.getOrDefault("body", "");
        if (params.containsKey("send")) {
            OUTBOX.add("To: " + to + "\nSubject: " + subject + "\n\n" + body);
            System.out.println("widget server: mail to " + to + ": " + subject);
            html(ex, 200, "<html><body><p>Message sent to " + esc(to) + ".</p><p><a href=\"browser:home\">Home</a></p></body></html>");
        } else {
            html(ex, 200, "<html><head><title>Send mail</title></head><body><form method=\"POST\" action=\"/service/mailto/send\">"
                    + "<p>To: <input type=\"text\" name=\"to\" value=\"" + esc(to) + "\"/></p>"
                    + "<p>Subject: <input type=\"text\" name=\"subject\" value=\"" + esc(subject) + "\"/></p>"
                    + "<p><textarea name=\"body\">" + esc(body) + "</textarea></p>"
                    + "<input type=\"hidden\" name=\"send\" value=\"1\"/><p><input type=\"submit\" value=\"Send\"/></p></form></body></html>");
        }
    }

    /** Query and url-encoded POST parameters, in order. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex);
        if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseQuery(String q, Map<String, String> params) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(k, v);
            }
        }
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new LinkedHashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : h.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return c;
    }

    /** key=value lines in order; blank lines and lines starting with # are skipped. */
    static Map<String, String> properties(String text) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                p.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return p;
    }

    /** A folder of this package's resources (stubs/widgetserver/<name>), in the jar or on disk. */
    static Path root(String name) throws IOException {
        try {
            URI uri = WidgetServer.class.getResource(name).toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
            }
            return Paths.get(uri);
        } catch (Exception e) {
            throw new IOException("missing resource folder " + name, e);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(data);
        }
        return b.toByteArray();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static String type(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".css") ? "text/css" : path.endsWith(".xml") ? "text/xml" : "text/html";
    }

    private static void html(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

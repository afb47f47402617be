package stubs.widgetserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server as the client reaches it: a named host through the http proxy setting. */
public class WidgetServerTest {
    static WidgetServer server;
    static Proxy proxy;

    @BeforeClass
    public static void start() throws Exception {
        server = new WidgetServer(0);
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection(proxy);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static String readString(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Reads a .wg package and checks that its files gunzip to those of the widget folder. */
    static void assertPackageOf(String id, byte[] wg) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wg));
        int props = in.readUnsignedShort();
        boolean hasId = false;
        for (int i = 0; i < props; i++) {
            hasId |= readString(in).equals("widget.info.id") & readString(in).equals(id);
        }
        assertTrue(hasId);
        String[] names = new String[in.readUnsignedShort()];
        for (int i = 0; i < names.length; i++) {
            names[i] = readString(in);
        }
        Path dir = Paths.get("src/main/resources/stubs/widgetserver/widgets", id);
        for (String name : names) {
            byte[] compressed = new byte[in.readInt()];
            in.readFully(compressed);
            byte[] data = readAll(new GZIPInputStream(new ByteArrayInputStream(compressed)));
            assertArrayEquals(name, Files.readAllBytes(dir.resolve(name)), data);
        }
        assertEquals(-1, in.read());
        assertTrue(names.length >= 2);
    }

    @Test
    public void galleryLinksPackageWhoseFilesGunzipToTheWidgetFolder() throws Exception {
        String gallery = new String(readAll(open("http://widgets.example/gallery/main").getInputStream()), StandardCharsets.UTF_8);
        assertTrue(gallery, gallery.contains("href=\"/w/static.wg\""));

        HttpURLConnection c = open("http://widgets.example/w/static.wg");
        assertEquals("no-cache", c.getHeaderField("Cache-Control"));
        assertPackageOf("static", readAll(c.getInputStream()));
        // the platform's bundled bootstrap widget is the welcome folder packed
        assertPackageOf("welcome", Files.readAllBytes(Paths.get("../004_part/src/main/resources/res/bootstrap-0.wg")));
    }

    @Test
    public void echoReturnsPostedFormAndScriptListingsAreServedAssembled() throws Exception {
        HttpURLConnection c = open("http://widgets.example/echo?type=json");
        c.setDoOutput(true);
        c.getOutputStream().write("name=A+b&x=%26".getBytes(StandardCharsets.UTF_8));
        String json = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"method\":\"POST\"") && json.contains("\"name\":\"A b\",\"x\":\"&\""));

        byte[] page = readAll(open("http://widgets.example/web/dynamic.html").getInputStream());
        assertEquals("\0JSC\0", new String(page, 0, 5, StandardCharsets.ISO_8859_1));
    }
}

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks GZIP data: HTTP bodies sent with Content-Encoding gzip, the files inside a .wg widget
 * package, and script calls to widget.platform.gunzip.
 */
public final class Decompressor {
    public static byte[] gunzip(byte[] data) throws IOException {
        return WebUtil.readStreamToBytes(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    public static byte[] decompress(byte[] data) throws IOException {
        return gunzip(data);
    }
}

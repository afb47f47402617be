/*
 * Sends the text as UTF-8, a zero byte and the image as one octet-stream POST, and reports whether
 * the server answered 200 OK; any failure gives false.
 */
package app.barcode;

import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Uploads a scan for verification: the text, a zero byte, then the grey image, as one HTTP POST. */
public class HttpPoster {
    public static boolean postData(byte[] image, String text, String url) {
        HttpConnection c = null;
        DataOutputStream out = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            out = c.openDataOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.write(0);
            out.write(image);
            // The body is closed before the response code is read so the request completes; the
            // finally block closes again and ignores errors.
            out.close();
            return c.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Throwable t) {
            System.out.println(t);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Throwable t) {
            }
        }
    }
}

/*
 * Holds one stored entry and turns it into bytes. serialize writes the timestamp as an 8-byte
 * long, then key, etag, content type and body through WebUtil.writeString, so any reader must
 * consume the fields in exactly this order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class StoredRecord {
    long timestamp;
    String key;
    String etag;
    String contentType;
    String body;
    int flags;

    StoredRecord(CookieManager cookies) {
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(record);
        output.writeLong(this.timestamp);
        WebUtil.writeString(output, this.key);
        WebUtil.writeString(output, this.etag);
        WebUtil.writeString(output, this.contentType);
        WebUtil.writeString(output, this.body);
        return record.toByteArray();
    }
}

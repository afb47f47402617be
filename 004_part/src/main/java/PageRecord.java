/**
 * A page cache hit from RecordCache.get: the content, its stored time and its expiry time.
 */
final class PageRecord {
    ByteDataInput data;
    long timestamp;
    /** The expiry time in milliseconds. */
    long size;
}

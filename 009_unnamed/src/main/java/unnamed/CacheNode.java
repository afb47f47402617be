package unnamed;

/**
 * An entry of GameConnection's LRU list: a model (kind 0) or a file (kind 1) with its accounted
 * size.
 */
final class CacheNode
{
    CacheNode next;
    CacheNode prev;
    byte[] data;
    Model model;
    byte kind;
    int id;
    int size;
    boolean locked;
    boolean dirty;

    CacheNode(byte kind, int id, Model model, int size, byte[] data, boolean locked)
    {
        this.kind = kind;
        this.id = id;
        this.model = model;
        this.size = size;
        this.data = data;
        this.locked = locked;
    }

    /** A list end: it holds nothing and is never evicted. */
    static CacheNode sentinel()
    {
        return new CacheNode((byte) -1, 0, null, 0, null, true);
    }

    /** A file node with no data yet. */
    static CacheNode create(int id)
    {
        return new CacheNode((byte) 1, id, null, 0, null, false);
    }
}

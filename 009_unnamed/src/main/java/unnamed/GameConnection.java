/*
 * Handles the client's resource traffic: it builds request packets through the packet sink,
 * decodes incoming resource packets in handlePacket, and keeps the received models and files in a
 * size-limited cache. Cached nodes live in two id tables, one per node kind, and also in one
 * doubly linked list between two sentinels. Nodes that are read or added at the front move next to
 * headNode, and eviction walks from tailNode, so the oldest nodes go first. Large files arrive in
 * 14000-byte chunks that are put together inside the cached node, and a streamer, when one is set,
 * is told about bundle timestamps and completed loads.
 */
package unnamed;

import com.moblica.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

public final class GameConnection implements PacketHandler, ResourceCache
{
    /**
     * Upper bound on totalSize; every addNode that goes past it evicts the excess at once.
     */
    private static final int MAX_CACHE_BYTES = 2000000;
    private static final int MSG_REQUEST_BUNDLES = 9;
    private static final int MSG_CANCEL_REQUEST = 3;
    private static final int MSG_MERGE_CHUNK = 21;
    private static final int MSG_FETCH_MODEL = 3;
    private static final int MSG_REQUEST_LIST = 8;
    private static final int MSG_LOAD_MORE = 4;
    private static final int MSG_TOUCH_BUNDLE = 2;
    private static final int MSG_INVALIDATE_BUNDLE = 5;
    private static final int MSG_REQUEST_BUNDLE = 6;
    private static final int MSG_UPDATE_BUNDLE = 7;
    private static final int MSG_NEW_ARCHIVE = 15;
    private static final int TARGET_MODEL = 0;
    private static final int MSG_RELOAD = 23;
    private static final int MSG_REMOVE_MODEL = 19;
    private static final int TARGET_FILE = 1;
    private static final int MSG_UPDATE_MODEL = 42;
    private static final int MSG_EVENT_BATCH = 47;
    private static final int MSG_LOG = 11;
    /**
     * Bundle chunks are fixed at 14000 bytes, so chunk i covers bytes i * 14000 up to (i + 1) *
     * 14000 of the bundle.
     */
    private static final int CHUNK_SIZE = 14000;
    private static final int MSG_FETCH_GLYPH = 36;
    private static final int MSG_WORLD_DATA = 44;
    /**
     * Bundle ids below this value are routed through the streamer instead of a direct chunk
     * request.
     */
    private static final int HIGH_PRIORITY_LIMIT = -1000;
    private static final int MSG_SESSION_CLOSE = 48;
    private static final int STREAM_BUFFER = 6000;
    private static final int STREAM_CHUNK = 512;
    private static final int BUNDLE_BATCH_OVERHEAD = 40;
    private static final int MSG_VERSION = 1;
    private static final int MSG_JOIN_ROOM = 49;
    private static final byte JPEG_BASELINE = 1;
    /**
     * Stays -1 until loadBootResources sets it to 1; getArchive uses it as the fallback archive
     * key once it is set.
     */
    private byte jpegMode = -1;
    private final IntMap archiveTable = new IntMap();
    private ScreenNavigator listener;
    private NavigationListener streamer = null;
    private final ErrorReporter logger;
    private final Budget clock;
    /**
     * A single map from bundle id to a Long timestamp; it is created only by setStreamer and
     * cleared by several of the session calls.
     */
    private final IntMap[] timestamps = new IntMap[1];
    private final ClientMain client;
    /**
     * headNode.prev is the most recently used node and tailNode.next the least recently used; the
     * two sentinels are never stored in the tables.
     */
    private final CacheNode headNode = CacheNode.sentinel();
    private final CacheNode tailNode = CacheNode.sentinel();
    /**
     * Indexed by node kind: slot 0 holds model nodes and slot 1 file nodes, keyed by id.
     */
    private final IntMap[] nodeTables = new IntMap[2];
    /**
     * Sum of the sizes of every node in the tables; addNode, removeNode, setNodeData and model
     * updates keep it up to date.
     */
    private int totalSize = 0;
    /**
     * Reused by evict to collect the ids of the models it dropped, so they can be reported in one
     * packet.
     */
    private final IntList pendingList = new IntList();
    private final Budget packetSink;
    private ScreenNavigator callback = null;

    public GameConnection(ErrorReporter reporter, Budget sink, Budget budget, ClientMain client)
    {
        logger = reporter;
        packetSink = sink;
        clock = budget;
        this.client = client;
        init();
    }

    /**
     * Reads the stream in 512-byte pieces, growing the buffer by 512 after each read so the next
     * read always has room, then appends a byte of 1 and finishes the buffer; a null stream raises
     * IOException.
     */
    public static MessageWriter readStream(InputStream stream) throws IOException
    {
        if (stream == null) { throw new IOException(); }
        MessageWriter buffer = new MessageWriter(STREAM_BUFFER);
        int len;
        while ((len = stream.read(buffer.getBytes(), buffer.getOffset(), STREAM_CHUNK)) > 0)
        {
            buffer.advance(len);
            buffer.grow(STREAM_CHUNK);
        }
        stream.close();
        buffer.writeByte((byte) 1);
        buffer.finish();
        return buffer;
    }

    /**
     * Drops every recorded bundle timestamp and sends a session packet with subtype 3.
     */
    public final void clearCache()
    {
        timestamps[TARGET_MODEL].clear();
        MessageWriter buffer = newPacket((byte) MSG_CANCEL_REQUEST);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    /**
     * Stops and detaches any active streamer, clearing its timestamps, and always sends a session
     * packet with subtype 4, even when no streamer was set.
     */
    public final void stopStreaming()
    {
        if (streamer != null)
        {
            timestamps[TARGET_MODEL].clear();
            streamer.stop();
            streamer = null;
        }
        MessageWriter buffer = newPacket((byte) MSG_LOAD_MORE);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    /**
     * Stores pushed file data only for ids that have a recorded timestamp, creating the file node
     * if needed; a node that already holds data is left unchanged. Running out of memory is
     * reported instead of thrown.
     */
    public final void onBlock(long timestamp, byte[] data, int kind, byte opcode)
    {
        try
        {
            if (timestamps[TARGET_MODEL].get(kind) != null)
            {
                CacheNode node = findOrCreateNode(kind, true);
                if (node.data == null)
                {
                    setNodeData(node, data.length, data);
                    if (listener != null) { listener.applyTint(kind); }
                }
            }
        }
        catch (OutOfMemoryError error)
        {
            logger.report((short) 1, (short) 124, error.getMessage(), clock.getUsed());
        }
    }

    /**
     * The order matters: dispatchUpdate removes the id's timestamp first, so when eventType is 1
     * and the node has just been removed, getFile finds no node and requests chunk 0 directly
     * instead of going through the streamer.
     */
    public final void notifyDirty(long timestamp, int kind, byte eventType)
    {
        dispatchUpdate(eventType, kind, false, timestamp);
        removeNode(eventType, kind);
        getFile(kind);
        MessageWriter buffer = newPacket((byte) MSG_INVALIDATE_BUNDLE);
        buffer.writeByte(eventType);
        buffer.writeInt(kind);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    public final void sendRemove(long timestamp, int kind, byte eventType)
    {
        MessageWriter buffer = newPacket((byte) MSG_UPDATE_BUNDLE);
        buffer.writeByte(eventType);
        buffer.writeInt(kind);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    /**
     * The timestamp is recorded before the request goes out, so later onBlock data for this id is
     * accepted.
     */
    public final void sendPut(long timestamp, int kind, byte eventType)
    {
        timestamps[TARGET_MODEL].put(kind, new Long(timestamp));
        MessageWriter buffer = newPacket((byte) MSG_REQUEST_BUNDLE);
        buffer.writeByte(eventType);
        buffer.writeInt(kind);
        buffer.writeLong(timestamp);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    public final void sendTouch(int kind, byte eventType)
    {
        MessageWriter buffer = newPacket((byte) MSG_TOUCH_BUNDLE);
        buffer.writeByte(eventType);
        buffer.writeInt(kind);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    /**
     * Header shorts 1, 1 and 6 come before six ints; w and h are widened from short to int.
     */
    public final void sendRegionUpdate(int id, int x, int y, short w, short h, int extra)
    {
        MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
        packetSink.beginPacket((byte) MSG_WORLD_DATA, buffer);
        buffer.writeShort((short) MSG_VERSION);
        buffer.writeShort((short) MSG_VERSION);
        buffer.writeShort((short) 6);
        buffer.writeInt(id);
        buffer.writeInt(x);
        buffer.writeInt(y);
        buffer.writeInt(w);
        buffer.writeInt(h);
        buffer.writeInt(extra);
        packetSink.getSink().send(buffer, (byte) MSG_WORLD_DATA);
    }

    /**
     * Only when both the budget limit and its used amount are below threshold does it collect
     * garbage, pause and evict the shortfall; e.g. threshold 40000 with 30000 used after the pause
     * evicts 10000. In every case it then consumes twice the threshold from the budget.
     */
    public final boolean ensureMemory(int threshold)
    {
        boolean success = true;
        if (clock.getLimit() < threshold && clock.getUsed() < threshold)
        {
            System.gc();
            try { Thread.sleep(50); } catch (InterruptedException ex) {}
            long used = clock.getUsed();
            if (used < threshold)
            {
                success = evict(threshold - used);
                System.gc();
                try { Thread.sleep(20); } catch (InterruptedException ex) {}
            }
        }
        // The shift doubles the threshold, e.g. 40000 consumes 80000.
        clock.consume((long) threshold << 1);
        return success;
    }

    /**
     * On a miss it caches the space glyph under the character, if one exists, and asks the server
     * for the real glyph; this call still returns null.
     */
    public final byte[] loadGlyph(int archiveId, char character)
    {
        Archive archive = (Archive) archiveTable.get(archiveId);
        byte[] glyph = archive.getGlyph(character);
        if (glyph == null)
        {
            byte[] spaceGlyph = archive.getGlyph(' ');
            if (spaceGlyph != null) { archive.putGlyph(character, spaceGlyph); }
            MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
            packetSink.beginPacket((byte) MSG_FETCH_GLYPH, buffer);
            buffer.writeInt(archiveId);
            buffer.writeInt(character);
            packetSink.getSink().send(buffer, (byte) MSG_FETCH_GLYPH);
        }
        return glyph;
    }

    public final ClientMain getClient()
    {
        return client;
    }

    public final byte getMode()
    {
        return jpegMode;
    }

    /**
     * A missing id falls back to the archive stored under jpegMode and reports code 3; if there is
     * still no archive, code 2 is reported and null is returned.
     */
    public final Archive getArchive(int id)
    {
        Archive archive = (Archive) archiveTable.get(id);
        if (archive == null && jpegMode != -1)
        {
            archive = (Archive) archiveTable.get(jpegMode);
            logger.report((short) 3, (short) 23, null, id);
        }
        if (archive == null) { logger.report((short) 2, (short) 23, null, id); }
        return archive;
    }

    /**
     * On a miss it adds a placeholder node at the front and returns null; a priority id with a
     * recorded timestamp starts a streamer load, and any other id requests chunk 0. On a hit the
     * node moves to the front, and its data can still be null while chunks arrive.
     */
    public final byte[] getFile(int kind)
    {
        CacheNode node = findOrCreateNode(kind, false);
        if (node == null)
        {
            addNode(CacheNode.create(kind), true);
            if (streamer != null && isPriority(kind) && timestamps[TARGET_MODEL].get(kind) != null)
            {
                streamer.startLoad(((Long) timestamps[TARGET_MODEL].get(kind)).longValue(), kind, (byte) 1);
            }
            else { sendRequestPacket(kind, 0); }
            return null;
        }
        moveToFront(node);
        return node.data;
    }

    public final byte[] fetchBytes(int id, byte type)
    {
        CacheNode node = nodeAt(type, id);
        if (node == null) { return null; }
        return node.data;
    }

    /**
     * A cached model is marked as recently used; a missing one returns null and is requested from
     * the server only when asked.
     */
    public final Model getModel(int modelId, boolean requestIfMissing)
    {
        CacheNode node = nodeAt(TARGET_MODEL, modelId);
        if (node != null) { moveToFront(node); return node.model; }
        if (requestIfMissing)
        {
            MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
            packetSink.beginPacket((byte) MSG_FETCH_MODEL, buffer);
            buffer.writeInt(modelId);
            packetSink.getSink().send(buffer, (byte) MSG_FETCH_MODEL);
        }
        return null;
    }

    public final void sendRefresh(int id)
    {
        MessageWriter buffer = newPacket((byte) MSG_REQUEST_LIST);
        buffer.writeInt(id);
        packetSink.getSink().send(buffer, (byte) MSG_SESSION_CLOSE);
    }

    /**
     * Replaces both tables and relinks the two sentinels so the list is empty. Old nodes are
     * dropped without any notice, which is also what MSG_RELOAD relies on.
     */
    public final void init()
    {
        for (int i = 0; i < nodeTables.length; i++) { nodeTables[i] = new IntMap(); }
        tailNode.next = headNode;
        headNode.prev = tailNode;
        totalSize = 0;
    }

    /**
     * The manifest's first byte is the key for the archive it holds, and the next key gets an
     * empty archive. jpegMode becomes 1 even when the manifest fails to load.
     */
    public final void loadBootResources()
    {
        try
        {
            MessageWriter manifest = readStream(Runtime.getRuntime().getClass().getResourceAsStream("/r.mf"));
            byte idx = manifest.readByte();
            storeArchive(idx, Archive.readArchive(null, manifest));
            storeArchive((byte) (idx + 1), new Archive());
        }
        catch (IOException ex) { logger.report((short) 2, (short) 66, "f"); }
        jpegMode = JPEG_BASELINE;
        try
        {
            byte[] splashSrc = readStream(Runtime.getRuntime().getClass().getResourceAsStream("/l.jpg")).toArray();
            // The splash image is cached as a kind 1 node with id 101 at the front, sized at its
            // length plus 30.
            addNode(new CacheNode((byte) 1, 101, null, splashSrc.length + 30, splashSrc, false), true);
        }
        catch (IOException ex) { logger.report((short) 2, (short) 66, "l"); }
    }

    public final void handlePacket(int type, MessageWriter buffer)
    {
        // Every incoming packet first reserves 40000 bytes of budget; the result is not checked
        // here.
        ensureMemory(40000);
        switch (type)
        {
            case MSG_LOG:
                int modelId = buffer.readInt();
                byte flags = buffer.readByte();
                try
                {
                    boolean compressed = buffer.readBoolean();
                    int allMask = buffer.readInt();
                    // The cost estimate is four times the buffer length.
                    int modelSize = buffer.getLength() << 2;
                    // Flag 0 carries a full model; any other flag is an update to a model already
                    // cached, admitted only if memory for the update plus 40000 can be secured.
                    if (flags == TARGET_MODEL)
                    {
                        Model model = new Model(callback);
                        model.readFrom(buffer);
                        // Bit 8 caches the model, bit 4 becomes the node's last constructor flag,
                        // and bit 0x10 tells the listener to keep it; without bit 8 any cached
                        // copy is removed.
                        if ((allMask & 8) != 0)
                        {
                            addNode(new CacheNode((byte) 0, modelId, model, modelSize, null, (allMask & 4) != 0), true);
                        }
                        else { removeNode(0, modelId); }
                        boolean keepModel = (allMask & 0x10) != 0;
                        if (listener != null) { listener.handleResult(modelId, model, compressed, keepModel); }
                    }
                    else if (!ensureMemory(modelSize + 40000))
                    {
                        logger.report((short) 3, (short) 122, null, modelId);
                    }
                    else
                    {
                        CacheNode modelNode = nodeAt(TARGET_MODEL, modelId);
                        // An update for an uncached model goes to the listener as a screen
                        // message.
                        if (modelNode == null) { if (listener != null) { listener.onScreenMessage(modelId, buffer); } }
                        else
                        {
                            Model nodeModel = modelNode.model;
                            if (nodeModel == null) { logger.report((short) 3, (short) 92, null, modelId); }
                            else
                            {
                                nodeModel.applyUpdate(buffer);
                                // Node size and totalSize grow by the same estimate, so the
                                // eviction accounting stays in step.
                                modelNode.size += modelSize;
                                totalSize += modelSize;
                            }
                        }
                    }
                }
                catch (IllegalArgumentException ex) { logger.report((short) 34, modelId + "," + flags, ex); }
                break;
            case MSG_NEW_ARCHIVE:
                try
                {
                    byte archiveIdx = buffer.readByte();
                    storeArchive(archiveIdx, Archive.readArchive((Archive) archiveTable.get(archiveIdx), buffer));
                    if (listener != null) { listener.invalidateAll(); }
                }
                catch (OutOfMemoryError error) { logger.report((short) 27, null, error); }
                break;
            case MSG_REMOVE_MODEL:
                int removedId = buffer.readInt();
                // The removed id is sent back to the server as a one-entry id list.
                removeNode(TARGET_MODEL, removedId);
                IntList removed = new IntList();
                removed.add(removedId);
                sendIdList(removed);
                break;
            case MSG_RELOAD:
                init();
                logger.report((short) 5, (short) 72, Long.toString(clock.getUsed()));
                break;
            case MSG_EVENT_BATCH:
                handleBatch(buffer);
                break;
            case MSG_JOIN_ROOM:
                // Without a streamer the packet is answered with a stop; otherwise each pair gives
                // a bundle id and its timestamp.
                if (streamer == null) { stopStreaming(); break; }
                for (int pass = buffer.readSmallCount(); pass > 0; pass--)
                {
                    int bundleKind = buffer.readInt();
                    timestamps[TARGET_MODEL].put(bundleKind, new Long(buffer.readLong()));
                }
                break;
            case MSG_MERGE_CHUNK:
                int bundleId = buffer.readInt();
                int chunkIndex = buffer.readInt();
                int totalLength = buffer.readInt();
                int chunkLen = buffer.readInt();
                byte chunkFlags = buffer.readByte();
                // For totalLength 30000 the valid indices are 0 to 2 (30000 / 14000 = 2), and
                // chunk 2 may hold at most 30000 - 28000 = 2000 bytes.
                if (totalLength < 0 || chunkIndex < 0 || chunkLen < 0
                        || chunkIndex > totalLength / CHUNK_SIZE
                        || chunkLen > totalLength - chunkIndex * CHUNK_SIZE)
                {
                    logger.report((short) 3, (short) 28, null, chunkIndex);
                    break;
                }
                // Only chunk 0 may create the file node; a later chunk for an unknown id is
                // reported and dropped.
                CacheNode node = findOrCreateNode(bundleId, chunkIndex == 0);
                if (node == null)
                {
                    logger.report((short) 3, (short) 28, null, chunkIndex);
                    break;
                }
                byte[] bundleData;
                if (chunkIndex == 0)
                {
                    // One extra byte is allocated as the completion flag; if the budget cannot
                    // supply the array, the node is dropped.
                    bundleData = clock.allocate(totalLength + 1);
                    if (bundleData == null) { removeNode(TARGET_FILE, bundleId); break; }
                    // trailing byte marks whether the bundle is complete
                    bundleData[totalLength] = 0;
                    // The node's cached size counts 22 bytes on top of the array.
                    setNodeData(node, bundleData.length + 22, bundleData);
                }
                else
                {
                    bundleData = node.data;
                    // A later chunk must match the array allocated for chunk 0, or it is rejected.
                    if (bundleData == null || bundleData.length != totalLength + 1)
                    {
                        logger.report((short) 3, (short) 28, null, chunkIndex);
                        break;
                    }
                }
                buffer.readBytes(bundleData, chunkIndex * CHUNK_SIZE, chunkLen);
                // The bundle is complete when this chunk ends exactly at totalLength, e.g. chunk 2
                // of 2000 bytes with totalLength 30000, since 28000 + 2000 = 30000.
                if (totalLength == chunkIndex * CHUNK_SIZE + chunkLen)
                {
                    bundleData[totalLength] = 1;
                    if (listener != null) { listener.applyTint(bundleId); }
                    boolean isFinal = (chunkFlags & 1) != 0;
                    if (streamer != null && isPriority(bundleId) && isFinal)
                    {
                        dispatchUpdate((byte) 1, bundleId, false, -1L);
                        streamer.markLoaded(bundleId, (byte) 1);
                    }
                    break;
                }
                // Asks for the chunk two places ahead while it still lies inside the bundle: with
                // totalLength 50000, chunk 0 asks for 2 (50000 > 28000), chunk 1 asks for 3 (50000
                // > 42000), and chunk 2 asks for nothing.
                if (totalLength > (chunkIndex + 2) * CHUNK_SIZE)
                {
                    sendRequestPacket(bundleId, chunkIndex + 2);
                }
                break;
            case MSG_UPDATE_MODEL:
                int updatedId = buffer.readInt();
                Model updated = getModel(updatedId, false);
                if (updated != null)
                {
                    updated.applyDelta(buffer);
                    ScreenNavigator current = listener;
                    // The screen is redrawn only when the changed model is the one on top.
                    if (current != null && current.getTopScreenId() == updatedId) { current.invalidateAll(); }
                }
                break;
            default:
                logger.report((short) 2, (short) 24);
        }
    }

    /**
     * Registers the packet types that handlePacket decodes.
     */
    public final void queueRequests(IntList types)
    {
        types.add(MSG_NEW_ARCHIVE);
        types.add(MSG_MERGE_CHUNK);
        types.add(MSG_LOG);
        types.add(MSG_REMOVE_MODEL);
        types.add(MSG_RELOAD);
        types.add(MSG_UPDATE_MODEL);
        types.add(MSG_EVENT_BATCH);
        types.add(MSG_JOIN_ROOM);
    }

    public final void clearIfLoaded()
    {
        if (timestamps[TARGET_MODEL] != null) { timestamps[TARGET_MODEL].clear(); }
    }

    /**
     * Setting a streamer also replaces the timestamp maps, so earlier records are lost.
     */
    public final void setStreamer(NavigationListener navigation)
    {
        streamer = navigation;
        for (int i = 0; i < timestamps.length; i++) { timestamps[i] = new IntMap(); }
    }

    public final void setListener(ScreenNavigator screenNavigator)
    {
        listener = screenNavigator;
    }

    public final void setCallback(ScreenNavigator nav)
    {
        callback = nav;
    }

    /**
     * Walks from the oldest node until target bytes are freed, skipping locked nodes and models
     * still in use. A file node without data is only marked on the first walk and removed on a
     * later one. Dropped model ids are reported to the server, and the result tells whether the
     * target was reached.
     */
    private boolean evict(long target)
    {
        int freed = 0;
        pendingList.clear();
        CacheNode node = tailNode.next;
        while (freed < target && !headNode.equals(node))
        {
            CacheNode next = node.next;
            if (!node.locked && (node.kind != TARGET_MODEL || !node.model.isInUse()))
            {
                boolean dirty = node.kind == TARGET_FILE && node.data == null;
                if (!dirty || node.dirty)
                {
                    if (dirty) { logger.report((short) 5, (short) 86, null, node.id); }
                    removeNode(node.kind, node.id);
                    if (node.kind == TARGET_MODEL) { pendingList.add(node.id); }
                    freed += node.size;
                }
                else { node.dirty = true; }
            }
            node = next;
        }
        if (pendingList.size() > 0) { sendIdList(pendingList); }
        return freed >= target;
    }

    /**
     * Looks only in the file table; with create set, a missing node is added at the old end of the
     * list.
     */
    private CacheNode findOrCreateNode(int id, boolean create)
    {
        CacheNode node = nodeAt(TARGET_FILE, id);
        if (node == null && create)
        {
            node = CacheNode.create(id);
            addNode(node, false);
        }
        return node;
    }

    /**
     * Every session packet is type 48 with a short 1 and a subtype byte; callers append the body
     * and send it with type 48.
     */
    private MessageWriter newPacket(byte subType)
    {
        MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
        packetSink.beginPacket((byte) MSG_SESSION_CLOSE, buffer);
        buffer.writeShort((short) MSG_VERSION);
        buffer.writeByte(subType);
        return buffer;
    }

    private CacheNode nodeAt(int tableId, int key)
    {
        return (CacheNode) nodeTables[tableId].get(key);
    }

    private static boolean isPriority(int id)
    {
        return id < HIGH_PRIORITY_LIMIT;
    }

    /**
     * Event 1 forwards a load update with its timestamp and queue flag, event 3 pauses the
     * streamer and event 9 starts it.
     */
    private void handleBatch(MessageWriter buffer)
    {
        if (streamer == null) { stopStreaming(); return; }
        for (int count = buffer.readCount(); --count >= 0; )
        {
            byte eventFlags = buffer.readByte();
            switch (eventFlags)
            {
                case 1:
                    byte loadType = buffer.readByte();
                    int loadId = buffer.readInt();
                    long timestamp = buffer.readLong();
                    boolean enqueue = buffer.readBoolean();
                    dispatchUpdate(loadType, loadId, enqueue, timestamp);
                    break;
                case 3:
                    streamer.pause();
                    break;
                case 9:
                    streamer.start();
                    break;
                default:
                    logger.report((short) 3, (short) 123, "", eventFlags);
            }
        }
    }

    /**
     * Unlinks the node and reinserts it just before headNode, making it the most recent.
     */
    private void moveToFront(CacheNode node)
    {
        node.prev.next = node.next;
        node.next.prev = node.prev;
        node.next = headNode;
        node.prev = headNode.prev;
        node.prev.next = node;
        headNode.prev = node;
    }

    private void storeArchive(byte key, Archive archive)
    {
        archiveTable.put(key, archive);
    }

    /**
     * Any node with the same kind and id is removed first, so its size is not counted twice. A
     * node added at the back is the first candidate for the eviction that this same call may
     * trigger.
     */
    private void addNode(CacheNode node, boolean atFront)
    {
        removeNode(node.kind, node.id);
        nodeTables[node.kind].put(node.id, node);
        totalSize += node.size;
        if (atFront)
        {
            node.next = headNode;
            node.prev = headNode.prev;
            node.prev.next = node;
            headNode.prev = node;
        }
        else
        {
            node.prev = tailNode;
            node.next = tailNode.next;
            node.next.prev = node;
            tailNode.next = node;
        }
        if (totalSize > MAX_CACHE_BYTES) { evict((long) (totalSize - MAX_CACHE_BYTES)); }
    }

    /**
     * Removes the id's timestamp and, when notify is set, drops the node from the bundleFlags
     * table and tells the callback. The streamer is told only if a timestamp was recorded or
     * passed, and the recorded one wins; -1 with no record sends nothing.
     */
    private void dispatchUpdate(byte bundleFlags, int bundleId, boolean notify, long timestamp)
    {
        Long prevTs = (Long) timestamps[TARGET_MODEL].remove(bundleId);
        if (notify)
        {
            removeNode(bundleFlags, bundleId);
            callback.applyTint(bundleId);
        }
        if (timestamp != -1 || prevTs != null)
        {
            long requestTs = prevTs == null ? timestamp : prevTs.longValue();
            streamer.sendRemove(requestTs, bundleId, bundleFlags);
        }
    }

    /**
     * Absent ids are ignored; the removed node's own links are left as they were.
     */
    private void removeNode(int kind, int id)
    {
        CacheNode node = (CacheNode) nodeTables[kind].remove(id);
        if (node != null)
        {
            totalSize -= node.size;
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
    }

    /**
     * Asks for one chunk of a bundle by its index.
     */
    private void sendRequestPacket(int bundleId, int chunkIndex)
    {
        MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
        packetSink.beginPacket((byte) MSG_REQUEST_BUNDLES, buffer);
        buffer.writeInt(bundleId);
        buffer.writeInt(chunkIndex);
        packetSink.getSink().send(buffer, (byte) MSG_REQUEST_BUNDLES);
    }

    /**
     * Writes the id count as a short, followed by each id.
     */
    private void sendIdList(IntList idList)
    {
        int count = idList.size();
        MessageWriter buffer = new MessageWriter(BUNDLE_BATCH_OVERHEAD);
        packetSink.beginPacket((byte) MSG_REQUEST_LIST, buffer);
        buffer.writeShort((short) count);
        for (int i = 0; i < count; i++) { buffer.writeInt(idList.get(i)); }
        packetSink.getSink().send(buffer, (byte) MSG_REQUEST_LIST);
    }

    /**
     * Adjusts totalSize by the size difference only; it never triggers eviction.
     */
    private void setNodeData(CacheNode node, int size, byte[] data)
    {
        int oldSize = node.size;
        node.size = size;
        node.data = data;
        totalSize += node.size - oldSize;
    }
}

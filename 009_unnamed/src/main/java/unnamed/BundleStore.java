package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.moblica.client.ClientMain;

/**
 * The persistent bundle store (GameConnection's streamer, the navigator's listener). It keeps
 * priority bundles, whose timestamps the server lists in message 49, in the record store
 * "bundles" across starts, one record each: [i32 id][i64 timestamp][the bundle's bytes, with the
 * trailing completion byte]. The record store is opened when needed and closed by stop and
 * onClosed. While the server has paused the store (batch event 3), loads wait for event 9.
 */
public final class BundleStore implements NavigationListener
{
    private static final String STORE_NAME = "bundles";
    private static final int JOB_KEPT_BUNDLE = 51;
    private final ClientMain client;
    private final GameConnection connection;
    /** Timestamps of the bundles asked for through sendPut, by id, until markLoaded keeps them. */
    private final IntMap requested = new IntMap();
    private final ItemQueue held = new ItemQueue();
    private RecordStore store;
    private boolean paused;

    public BundleStore(ClientMain client, GameConnection connection)
    {
        this.client = client;
        this.connection = connection;
    }

    /**
     * A kept copy of this timestamp goes back to the connection through onBlock, on the main loop;
     * else the server is asked for the bundle. If the record store can't be read, the client
     * forgets the listed timestamps, so files come by plain requests, and this bundle is asked
     * for anew.
     */
    public final void startLoad(long timestamp, int id, byte table)
    {
        if (paused)
        {
            held.add(new Job(0, timestamp, id, table));
            return;
        }
        try
        {
            int recordId = find(id);
            if (recordId != 0)
            {
                MessageWriter record = read(recordId);
                record.readInt();
                if (record.readLong() == timestamp)
                {
                    byte[] data = new byte[record.remaining()];
                    record.readBytes(data, 0, data.length);
                    client.post(new Job(JOB_KEPT_BUNDLE, timestamp, data, id, table));
                    return;
                }
            }
        }
        catch (RecordStoreException ex)
        {
            close();
            connection.clearIfLoaded();
            connection.notifyDirty(timestamp, id, table);
            return;
        }
        requested.put(id, new Long(timestamp));
        connection.sendPut(timestamp, id, table);
    }

    /**
     * Keeps the finished bundle under the timestamp it was asked for with. If it can't be kept,
     * the record store is deleted and the server learns that no copy is kept any more.
     */
    public final void markLoaded(int id, byte table)
    {
        Long timestamp = (Long) requested.remove(id);
        byte[] data = connection.fetchBytes(id, table);
        if (timestamp == null || data == null) { return; }
        MessageWriter record = new MessageWriter(data.length + 12);
        record.writeInt(id);
        record.writeLong(timestamp.longValue());
        record.writeBytes(data, 0, data.length);
        try
        {
            int recordId = find(id);
            if (recordId != 0) { store.deleteRecord(recordId); }
            store.addRecord(record.getBytes(), 0, record.getLength());
        }
        catch (RecordStoreException ex)
        {
            close();
            try { RecordStore.deleteRecordStore(STORE_NAME); } catch (RecordStoreException gone) {}
            connection.clearCache();
        }
    }

    /** Drops the kept copy of a bundle that the server replaced, and tells the server so. */
    public final void sendRemove(long timestamp, int id, byte table)
    {
        try
        {
            int recordId = find(id);
            if (recordId == 0) { return; }
            store.deleteRecord(recordId);
        }
        catch (RecordStoreException ex) { return; }
        connection.sendRemove(timestamp, id, table);
    }

    public final void pause()
    {
        paused = true;
    }

    /** Runs the loads held while paused. */
    public final void start()
    {
        paused = false;
        while (!held.isEmpty())
        {
            Job load = (Job) held.get(0);
            held.removeAt(0);
            startLoad(load.timestamp, load.arg1, load.mode);
        }
    }

    public final void stop()
    {
        close();
    }

    public final void onClosed()
    {
        close();
    }

    /** The record id of the bundle's kept copy, or 0 if none is kept. */
    private int find(int id) throws RecordStoreException
    {
        if (store == null) { store = RecordStore.openRecordStore(STORE_NAME, true); }
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try
        {
            while (records.hasNextElement())
            {
                int recordId = records.nextRecordId();
                if (read(recordId).readInt() == id) { return recordId; }
            }
            return 0;
        }
        finally { records.destroy(); }
    }

    private MessageWriter read(int recordId) throws RecordStoreException
    {
        byte[] bytes = store.getRecord(recordId);
        MessageWriter record = new MessageWriter(bytes.length);
        record.writeBytes(bytes, 0, bytes.length);
        record.finish();
        return record;
    }

    private void close()
    {
        try { if (store != null) { store.closeRecordStore(); } }
        catch (RecordStoreException ex) {}
        store = null;
    }
}

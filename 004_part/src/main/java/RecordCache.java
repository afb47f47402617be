/*
 * Keeps a size-bounded page cache in an RMS record store. An in-memory Hashtable maps each key's
 * hash code to its record id, creation time and expiry field. Each record holds a time field, the
 * key string, a timestamp and a size, followed by the content bytes. The live store alternates
 * between two names: reopenStores copies the surviving records from the existing store into the
 * other one and rebuilds the index. put, get and remove call it after evictions or deletions, so
 * the record ids in the index match the new store. All instance methods are synchronized.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordCache {
    /**
     * Maps Integer(key.hashCode()) to RecordInfo; different keys with the same hash code share one
     * entry, which is why reads compare the stored key.
     */
    private Hashtable index;
    private RecordStore store;
    private static RecordCache instance;

    private RecordCache() {
        this.reopenStores();
    }

    public static RecordCache getInstance() {
        if (instance == null) {
            instance = new RecordCache();
        }

        return instance;
    }

    // Copies the unexpired records of the existing store into the other one, then deletes the old store.
    private synchronized void reopenStores() {
        // Records whose fourth header field is not later than this time are left behind, and they
        // vanish when the old store is deleted.
        long nowMs = (new Date()).getTime();
        this.index = new Hashtable();

        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }

            RecordStore oldStore = null;
            Object readStore = null;
            String oldName = "cache.1";
            String newName = "cache.2";

            // cache.1 is tried as the source first; if it cannot be opened without creating it,
            // the roles swap and cache.2 becomes the source. When neither exists, a fresh store is
            // created under the target name with an empty index. Example: right after clear both
            // opens fail, so a new cache.1 is created.
            try {
                oldStore = RecordStore.openRecordStore(oldName, false);
                readStore = RecordStore.openRecordStore(newName, true);
            } catch (Exception e) {
                oldName = "cache.2";
                newName = "cache.1";

                try {
                    oldStore = RecordStore.openRecordStore(oldName, false);
                    readStore = RecordStore.openRecordStore(newName, true);
                } catch (Exception e2) {
                    this.store = RecordStore.openRecordStore(newName, true);
                    return;
                }
            }

            RecordEnumeration re = oldStore.enumerateRecords(null, null, false);

            try {
                while(re.hasNextElement()) {
                    byte[] recordData = re.nextRecord();
                    ByteDataInput dis = new ByteDataInput(recordData);

                    long created = dis.readLong();
                    // Reading the key moves past it so the two longs that follow can be read; the
                    // record bytes are copied unchanged, so the first time field carries over.
                    String url = WebUtil.readCharString(dis);
                    dis.readLong();
                    long expires = dis.readLong();
                    if (nowMs < expires) {
                        int recordId = ((RecordStore)readStore).addRecord(recordData, 0, recordData.length);
                        RecordInfo ri = new RecordInfo(this);
                        ri.recordId = recordId;
                        ri.created = created;
                        ri.expires = expires;
                        this.index.put(new Integer(url.hashCode()), ri);
                    }
                }
            } finally {
                // The store is switched in the finally block, so it is set even when reading a
                // record fails part-way.
                this.store = (RecordStore) readStore;
                re.destroy();
                oldStore.closeRecordStore();
                // The old store is deleted once copying ends, even if it stopped early. Any
                // failure in this method is swallowed.
                RecordStore.deleteRecordStore(oldName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes and drops the current store and deletes both names, ignoring a name that is missing;
     * reopenStores then creates an empty cache.1.
     */
    public final synchronized void clear() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e) {
            }

            this.store = null;
        }

        try {
            RecordStore.deleteRecordStore("cache.1");
        } catch (Exception e) {
        }

        try {
            RecordStore.deleteRecordStore("cache.2");
        } catch (Exception e) {
        }

        this.reopenStores();
    }

    public final synchronized void remove(String key) {
        if (this.store != null) {
            Integer idxKey = new Integer(key.hashCode());
            RecordInfo ri = (RecordInfo)this.index.get(idxKey);
            if (ri != null) {
                int recordId = ri.recordId;

                try {
                    ByteDataInput dis = new ByteDataInput(this.store.getRecord(recordId));
                    dis.readLong();
                    String readKey = WebUtil.readCharString(dis);
                    // The hash lookup can match a different key, so the stored key is checked
                    // before deleting; reopenStores then rebuilds the index without the removed
                    // entry.
                    if (readKey.equals(key)) {
                        this.store.deleteRecord(recordId);
                        this.reopenStores();
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    public final synchronized void put(String key, long timestamp, long size, byte[] content) {
        if (this.store != null) {
            long nowMs = (new Date()).getTime();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
                dos.writeLong(nowMs);
                WebUtil.writeString(dos, key);
                dos.writeLong(timestamp);
                dos.writeLong(size);
                dos.write(content, 0, content.length);
                byte[] recordData = bos.toByteArray();

                // Before writing, the store is compacted and the oldest entry evicted until the
                // stored data plus twice the new record fits within 90% of the reported available
                // space. Example: a size of 500000 with a 20000-byte record needs 540000; with
                // 580000 available the limit is 522000, so eviction runs.
                while(this.store.getNumRecords() > 0 && this.store.getSize() + (recordData.length << 1) > this.store.getSizeAvailable() * 9 / 10) {
                    this.reopenStores();
                    this.evictOldest();
                }

                // An index hit means this key, or another key with the same hash code, already has
                // a record, and that record is overwritten in place.
                Integer idxKey = new Integer(key.hashCode());
                RecordInfo ri = (RecordInfo)this.index.get(idxKey);
                if (ri == null) {
                    // On a full store the oldest record is evicted and the store compacted before
                    // the write is retried; if nothing can be evicted, the record is dropped and
                    // nothing is indexed.
                    while(true) {
                        try {
                            int recordId = this.store.addRecord(recordData, 0, recordData.length);
                            ri = new RecordInfo(this);
                            ri.recordId = recordId;
                            ri.created = nowMs;
                            ri.expires = size;
                        } catch (RecordStoreFullException e) {
                            if (this.store.getNumRecords() != 0 && this.evictOldest()) {
                                this.reopenStores();
                                continue;
                            }
                        }

                        if (ri != null) {
                            this.index.put(idxKey, ri);
                        }
                        break;
                    }
                } else {
                    while(true) {
                        try {
                            int recordId = ri.recordId;
                            this.store.setRecord(recordId, recordData, 0, recordData.length);
                            ri.created = nowMs;
                            ri.expires = size;
                        } catch (RecordStoreFullException e) {
                            if (this.store.getNumRecords() != 0 && this.evictOldest()) {
                                this.reopenStores();
                                // Compaction renumbers records, so the entry is looked up again;
                                // if it was evicted, put starts over and adds the data as a new
                                // record.
                                ri = (RecordInfo)this.index.get(idxKey);
                                if (ri == null) {
                                    this.put(key, timestamp, size, content);
                                    return;
                                }
                                continue;
                            }
                        }

                        return;
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Picks the index entry with the smallest creation time, deletes its record and drops it from
     * the index. Returns false when the index is empty or the deletion throws.
     */
    private synchronized boolean evictOldest() {
        boolean evicted = false;
        if (this.store != null) {
            int oldestRecordId = -1;
            long oldestCreated = Long.MAX_VALUE;
            Integer oldestIdxKey = null;
            Enumeration e = this.index.keys();

            while(e.hasMoreElements()) {
                Integer idxKey = (Integer)e.nextElement();
                RecordInfo ri = (RecordInfo)this.index.get(idxKey);
                int recordId = ri.recordId;
                long created = ri.created;
                if (created < oldestCreated) {
                    oldestIdxKey = idxKey;
                    oldestRecordId = recordId;
                    oldestCreated = created;
                }
            }

            try {
                if (oldestIdxKey != null) {
                    this.store.deleteRecord(oldestRecordId);
                    this.index.remove(oldestIdxKey);
                    evicted = true;
                }
            } catch (Exception ex) {
            }
        }

        return evicted;
    }

    /**
     * Returns null when the key is absent, when its hash matches a different stored key, or when
     * reading fails; otherwise data reads the content that follows the header.
     */
    public final synchronized PageRecord get(String key) {
        long nowMs = (new Date()).getTime();
        PageRecord pr = null;
        if (this.store != null) {
            Integer idxKey = new Integer(key.hashCode());
            RecordInfo ri = (RecordInfo)this.index.get(idxKey);
            if (ri != null) {
                int recordId = ri.recordId;

                try {
                    byte[] recordData = this.store.getRecord(recordId);
                    ByteDataInput dis = new ByteDataInput(recordData);
                    dis.readLong();
                    String readKey = WebUtil.readCharString(dis);
                    long timestamp = dis.readLong();
                    long size = dis.readLong();
                    if (readKey.equals(key)) {
                        pr = new PageRecord();
                        pr.data = new ByteDataInput((InputStream) dis);
                        pr.timestamp = timestamp;
                        pr.size = size;
                        // refresh the access time in the record header
                        for (int b = 0; b < 8; b++)
                            recordData[b] = (byte)((int)(nowMs >> (56 - 8 * b) & 255L));

                        // The bytes above are written big-endian, so b = 0 holds bits 56 to 63.
                        // The index entry keeps its old creation time until reopenStores rebuilds
                        // it from this rewritten header.
                        while(true) {
                            try {
                                this.store.setRecord(recordId, recordData, 0, recordData.length);
                            } catch (RecordStoreFullException e) {
                                // If the rewrite does not fit, eviction and compaction are tried.
                                // The PageRecord already built is returned even when the rewrite
                                // never succeeds or the entry itself is evicted.
                                if (this.store.getNumRecords() != 0 && this.evictOldest()) {
                                    this.reopenStores();
                                    ri = (RecordInfo)this.index.get(idxKey);
                                    if (ri == null) {
                                        return pr;
                                    }
                                    recordId = ri.recordId;
                                    continue;
                                }
                            }

                            return pr;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return pr;
    }
}

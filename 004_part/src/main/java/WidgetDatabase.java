/*
 * Exposes record stores and key/value settings to scripts as a `db` function object, dispatching
 * named calls through `callNamed`. A root instance, with an optional `WidgetInfo` host, opens
 * stores and returns child objects, one per open store, that read and write serialized
 * `ScriptValue` records. When a host is set, store names are prefixed with the widget's id.
 * Settings are routed to the host when present and otherwise go to a static cache backed by a
 * "settings" record store. A static registry of open store names, shared by all instances, lets
 * `isOpen` and `remove` see stores held by any instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class WidgetDatabase extends ScriptValue {
    
    /**
     * Widget whose id scopes store names and whose own settings back `setSetting`, `getSetting`
     * and `removeSetting`; null when no widget is attached, and cleared by `destroy`.
     */
    private WidgetInfo host;
    
    /**
     * Lazily loaded cache of global settings, shared by all instances; null means not yet loaded,
     * and `getSetting`, `setSetting`, `removeSetting` and `saveSettings` each load it first when
     * null.
     */
    private static Hashtable globalSettings;
    
    /**
     * Registry from full store name to a `Reserved` marker; a name is present while some handle
     * has it open or while `remove` is deleting it, and every access synchronizes on this table.
     */
    private static Hashtable openStores = new Hashtable();
    
    /**
     * Child handles opened from this root that have not been closed; non-null only on the root,
     * and used as the lock for adding and removing children.
     */
    private Vector children;
    private WidgetDatabase parent;
    
    /**
     * Full store name, with the widget prefix when a host is set; set only on child handles.
     */
    private String storeName;
    /**
     * Open store of a child handle; null on the root and after `close`, which makes `callNamed`
     * reject every record method.
     */
    private RecordStore recordStore;
    
    /**
     * Cursor for `getFirstRecord`/`getNextRecord` and their id variants; ids are taken from the
     * front of this queue until it is empty.
     */
    private Vector pendingRecordIds;
    
    /**
     * Comparator and filter applied when `loadRecordIds` builds a new cursor, so changing them
     * affects only the next "first" call.
     */
    private RecordComparator sorter;
    private RecordFilter queryFilter;
    
    static {
        new ScriptValue("recordId");
    }
    
    public WidgetDatabase() {
        typeName = "function";
        stringValue = "function:db:" + hashCode();
        children = new Vector();
    }
    
    /**
     * Root constructor for a widget; with `info` set, store names and per-widget settings are
     * scoped to that widget.
     */
    public WidgetDatabase(WidgetInfo info) {
        typeName = "function";
        stringValue = "function:db:" + hashCode();
        host = info;
        children = new Vector();
    }
    
    /**
     * Creates a child handle of type "object" and adds it to the parent's children before any
     * store is opened, so `openStore` must remove it again if opening fails.
     */
    private WidgetDatabase(WidgetDatabase d) {
        typeName = "object";
        stringValue = "object:db:" + hashCode();
        host = null;
        children = null;
        parent = d;
        synchronized (parent.children) {
            parent.children.addElement(this);
        }
    }
    
    /**
     * Closes every open child. The children are copied into an array first because each `close`
     * removes itself from this same vector, which would shift indices during a direct loop; the
     * nested lock in `close` is the same monitor and is reentrant.
     */
    public final void destroy() {
        if (children != null) {
            synchronized (children) {
                int len = children.size();
                if (len > 0) {
                    WidgetDatabase[] c = new WidgetDatabase[len];
                    for (int i = 0; i < len; ++i) {
                        c[i] = (WidgetDatabase)(children.elementAt(i));
                    }
                    for (int i = 0; i < len; ++i) {
                        c[i].close();
                    }
                }
            }
        }
        host = null;
    }
    
    /**
     * Dispatches a script call by name using the frame's "arguments". A null name or "open" on a
     * root opens a store; the record methods work only on a child whose store is open, and any
     * name not handled, including record calls on a closed handle, ends in the "Invalid method"
     * exception. Store exceptions are mapped to `ValueException` messages, and any other exception
     * is logged with the store name before being rethrown as a generic DB error.
     */
    public final Value callNamed(BytecodeInterpreter interpreter, String name, Value frame) {
        ScriptValue args = (ScriptValue)(((ScriptValue)frame).getProperty("arguments"));
        try {
            if (((name == null) || "open".equals(name)) && (parent == null)) {
                String recordStoreName = args.getElement(0).toString();
                RecordFilter query = null;
                RecordComparator sorter = null;
                Value queryArg;
                Value sortArg;
                // Optional arguments 2 and 3 are used only when they are script functions; any
                // other value leaves the filter or comparator null.
                if (args.count() > 1) {
                    queryArg = args.getElement(1);
                    if ((queryArg != ScriptValue.UNDEFINED) && (queryArg != ScriptValue.NULL) && (queryArg.typeName() == "function")) {
                        query = new RecordMatchFilter(this, queryArg);
                    }
                    if (args.count() > 2) {
                        sortArg = args.getElement(2);
                        if ((sortArg != ScriptValue.UNDEFINED) && (sortArg != ScriptValue.NULL) && (sortArg.typeName() == "function")) {
                            sorter = new RecordOrderComparator(this, sortArg);
                        }
                    }
                }
                return openStore(recordStoreName, query, sorter);
            } else if ("isOpen".equals(name)) {
                String recordStoreName = args.getElement(0).toString();
                if (isOpen(recordStoreName)) {
                    return ScriptValue.TRUE;
                } else {
                    return ScriptValue.FALSE;
                }
            } else if ("remove".equals(name)) {
                String recordStoreName = args.getElement(0).toString();
                if (host != null) {
                    String widgetId = host.getProperty("widget.id").toString().substring(7);
                    recordStoreName = "wrepos." + widgetId + "." + recordStoreName;
                }
                boolean wasOpen;
                synchronized (openStores) {
                    wasOpen = (openStores.get(recordStoreName) != null);
                }
                registerStore(recordStoreName);
                try {
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch (RecordStoreException e) {
                    if (!wasOpen) {
                        unregisterStore(recordStoreName);
                    }
                    throw e;
                    
                }
                unregisterStore(recordStoreName);
                return ScriptValue.UNDEFINED;
            } else if ("exists".equals(name)) {
                String recordStoreName = args.getElement(0).toString();
                if (exists(recordStoreName)) {
                    return ScriptValue.TRUE;
                } else {
                    return ScriptValue.FALSE;
                }
            } else if ("getGlobalSettings".equals(name)) {
                // Builds an array of setting descriptors from the cache only, without loading it,
                // so if nothing has loaded the cache yet the array is empty; "description" repeats
                // the name and "type" is always "text".
                ScriptValue results = new ScriptValue();
                if (globalSettings != null) {
                    Enumeration settingNames = globalSettings.keys();
                    while (settingNames.hasMoreElements()) {
                        String settingName = (String)(settingNames.nextElement());
                        String settingValue = (String)(globalSettings.get(settingName));
                        ScriptValue result = new ScriptValue();
                        result.setProperty("name", new ScriptValue(settingName));
                        result.setProperty("value", new ScriptValue(settingValue));
                        result.setProperty("description", new ScriptValue(settingName));
                        result.setProperty("type", new ScriptValue("text"));
                        results.setElement(results.count(), result);
                    }
                }
                return results;
            } else if ("setGlobalSetting".equals(name)) {
                setSetting(args.getElement(0).toString(), args.getElement(1).toString());
                return ScriptValue.UNDEFINED;
            } else if ("getGlobalSetting".equals(name)) {
                String defaultValue;
                // An explicit null second argument is treated the same as a missing one, giving a
                // null default, so an unknown setting returns script NULL.
                if ((args.count() > 1) && (args.getElement(1) != ScriptValue.NULL)) {
                    defaultValue = args.getElement(1).toString();
                } else {
                    defaultValue = null;
                }
                String value = getSetting(args.getElement(0).toString(), defaultValue);
                if (value != null) {
                    return new ScriptValue(value);
                } else {
                    return ScriptValue.NULL;
                }
            } else if ("removeGlobalSetting".equals(name)) {
                removeSetting(args.getElement(0).toString());
                return ScriptValue.UNDEFINED;
            } else if ("setSetting".equals(name)) {
                if (host == null) {
                    setSetting(args.getElement(0).toString(), args.getElement(1).toString());
                } else {
                    host.setSetting(args.getElement(0).toString(), args.getElement(1).toString());
                }
                return ScriptValue.UNDEFINED;
            } else if ("getSetting".equals(name)) {
                String value;
                String defaultValue;
                if ((args.count() > 1) && (args.getElement(1) != ScriptValue.NULL)) {
                    defaultValue = args.getElement(1).toString();
                } else {
                    defaultValue = null;
                }
                if (host == null) {
                    value = getSetting(args.getElement(0).toString(), defaultValue);
                } else {
                    value = host.getSetting(args.getElement(0).toString(), defaultValue);
                }
                if (value != null) {
                    return new ScriptValue(value);
                } else {
                    return ScriptValue.NULL;
                }
            } else if ("removeSetting".equals(name)) {
                if (host == null) {
                    removeSetting(args.getElement(0).toString());
                } else {
                    host.removeSetting(args.getElement(0).toString());
                }
                return ScriptValue.UNDEFINED;
            } else if ("listStores".equals(name)) {
                return listStores();
            } else if (recordStore != null) {
                if ("deleteRecord".equals(name)) {
                    int recordId = args.getElement(0).toInt();
                    deleteRecord(recordId);
                    return ScriptValue.UNDEFINED;
                } else if ("addRecord".equals(name)) {
                    Value value2;
                    ScriptValue recordValue;
                    // A non-`ScriptValue` argument is not stored, and -1 is returned as the id.
                    if ((value2 = args.getElement(0)) instanceof ScriptValue) {
                        recordValue = (ScriptValue)value2;
                        return new ScriptValue(addRecordValue(recordValue));
                    } else {
                        return new ScriptValue(-1L);
                    }
                } else if ("setRecord".equals(name)) {
                    int recordId = args.getElement(0).toInt();
                    Value value3;
                    ScriptValue recordValue;
                    // A non-`ScriptValue` value is ignored silently, and the record is left
                    // unchanged.
                    if ((value3 = args.getElement(1)) instanceof ScriptValue) {
                        recordValue = (ScriptValue)value3;
                        setRecordValue(recordId, recordValue);	
                    }
                    return ScriptValue.UNDEFINED;
                } else if ("getRecord".equals(name)) {
                    int recordId = args.getElement(0).toInt();
                    return getRecord(recordId);
                } else if ("length".equals(name)) {
                    // Counts every record in the store, ignoring the current query filter.
                    return new ScriptValue(recordStore.getNumRecords());
                } else if ("getFirstRecord".equals(name)) {
                    // Rebuilds the cursor from the current filter and sorter; records deleted
                    // after this point yield NULL from `getRecord` instead of an error.
                    pendingRecordIds = loadRecordIds();
                    if (! pendingRecordIds.isEmpty()) {
                        return getRecord(nextRecordId());
                    } else {
                        return ScriptValue.NULL;
                    }
                } else if ("getNextRecord".equals(name)) {
                    if ((pendingRecordIds != null) && (! pendingRecordIds.isEmpty())) {
                        return getRecord(nextRecordId());
                    } else {
                        return ScriptValue.NULL;
                    }
                } else if ("getFirstRecordId".equals(name)) {
                    // On an empty or fully filtered store the cursor is empty, and -1 is returned.
                    pendingRecordIds = loadRecordIds();
                    return new ScriptValue(nextRecordId());
                } else if ("getNextRecordId".equals(name)) {
                    return new ScriptValue(nextRecordId());
                } else if ("setSorter".equals(name)) {
                    Value value2;
                    if (((value2 = args.getElement(0)) == ScriptValue.NULL) || (value2 == ScriptValue.UNDEFINED) || (value2.typeName() != "function")) {
                        sorter = null;
                    } else {
                        sorter = new RecordOrderComparator(this, value2);		
                    }
                    return ScriptValue.UNDEFINED;
                } else if ("setQuery".equals(name)) {
                    Value value2;
                    if (((value2 = args.getElement(0)) == ScriptValue.NULL) || (value2 == ScriptValue.UNDEFINED) || (value2.typeName() != "function")) {
                        queryFilter = null;
                    } else {
                        queryFilter = new RecordMatchFilter(this, value2);	
                    }
                    return ScriptValue.UNDEFINED;
                } else if ("close".equals(name)) {
                    close();
                    return ScriptValue.UNDEFINED;
                }
            }
        } catch (InvalidRecordIDException e) {
            throw new ValueException("Invalid record ID for widget.db: " + name) ;
        } catch (RecordStoreFullException e) {
            throw new ValueException("Storage full for widget.db: " + name);
        } catch (RecordStoreNotFoundException e) {
            throw new ValueException("DB not found for widget.db: " + name);
        } catch (RecordStoreNotOpenException e) {
            throw new ValueException("DB not open for widget.db: " + name);
        } catch (Exception e) {
            DebugLog.logException("DB Warning (" + storeName + "):" + e, e);
            throw new ValueException("DB error for widget.db: " + name);
        }
        throw new ValueException("Invalid method for widget.db: " + name);
    }
    
    /**
     * Opens, creating it if missing, a store and returns a new child handle for it. The name is
     * registered before opening; if `openRecordStore` throws, the finally block removes the child
     * and calls `close`, which unregisters the name unless another child still holds it, and the
     * exception propagates.
     */
    public final WidgetDatabase openStore(String recordStoreName, RecordFilter query, RecordComparator sorter) throws RecordStoreException {
        // stores of a widget are prefixed with its id
        if (host != null) {
            String widgetId = host.getProperty("widget.id").toString().substring(7);
            recordStoreName = "wrepos." + widgetId + "." + recordStoreName;
        }
        WidgetDatabase db = new WidgetDatabase(this);
        db.storeName = recordStoreName;
        registerStore(recordStoreName);
        boolean opened = false;
        try {
            db.recordStore = RecordStore.openRecordStore(recordStoreName, true);
            opened = true;
        } finally {
            if (!opened) {
                synchronized (children) {
                    children.removeElement(db);
                }
                db.close();
            }
        }
        db.queryFilter = query;
        db.sorter = sorter;
        return db;
    }
    
    /**
     * Checks the device's store list for the full, prefixed name; a null list from
     * `listRecordStores` means no stores exist, so the result is false.
     */
    private boolean exists(String recordStoreName) {
        if (host != null) {
            String widgetId = host.getProperty("widget.id").toString().substring(7);
            recordStoreName = "wrepos." + widgetId + "." + recordStoreName;
        }
        boolean result = false;
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            int len = names.length;
            for (int i = 0; i < len; ++i) {
                if (names[i].equals(recordStoreName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Drops the cache so the next settings call reloads it from the store.
     */
    public static void clearSettingsCache() {
        globalSettings = null;
    }
    
    /**
     * Writes the whole cache back as a fresh "settings" store. A missing store while loading gives
     * an empty cache; any other read error logs, resets the cache to null and returns without
     * touching the store.
     */
    public static void saveSettings() {
        RecordStore settingsDB = null;
        
        if (globalSettings == null) {
            globalSettings = new Hashtable();
            RecordEnumeration records = null;
            try {
                settingsDB = RecordStore.openRecordStore("settings", false);
                records = settingsDB.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    byte[] buffer = records.nextRecord();
                    ByteDataInput in = new ByteDataInput(buffer);
                    String name = WebUtil.readCharString(in);
                    String value = WebUtil.readCharString(in);
                    globalSettings.put(name, value);
                }
            } catch (RecordStoreNotFoundException e) {
                // no settings stored yet
            } catch (Exception e) {
                DebugLog.logException("Settings read failed: " + e, e);
                globalSettings = null;
                return;
                
            } finally {
                if (records != null) {
                    try {
                        records.destroy();
                    } catch (Exception e) {
                        
                    }
                }
                if (settingsDB != null) {
                    try {
                        settingsDB.closeRecordStore();
                    } catch (Exception e) {
                        
                    }
                }
            }
        }
        
        // Deletes the old store so the rewrite below leaves no stale or duplicate records; a
        // failure here, such as the store not existing, is ignored.
        try {
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
            
        }
        
        try {
            settingsDB = RecordStore.openRecordStore("settings", true);
            // Each record holds the name and then the value, written with `WebUtil.writeString`
            // and read back elsewhere with `readCharString`.
            Enumeration keys = globalSettings.keys();
            while (keys.hasMoreElements()) {
                String key = (String)(keys.nextElement());
                String value = (String)(globalSettings.get(key));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(out);
                WebUtil.writeString(dataOutput, key);
                WebUtil.writeString(dataOutput, value);
                dataOutput.flush();
                byte[] buffer = out.toByteArray();
                
                settingsDB.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            DebugLog.logException("Settings write failed: " + e, e);
            
        } finally {
            if (settingsDB != null) {
                try {
                    settingsDB.closeRecordStore();
                } catch (Exception e) {
                    
                }
            }
        }	
    }
    
    /**
     * Loads the cache on first use, ignoring any read error and keeping whatever entries were read
     * before it. It then looks the name up in the cache, falls back to the application property,
     * and finally to `defaultValue`.
     */
    public static String getSetting(String name, String defaultValue) {
        String value;
        if (globalSettings == null) {
            globalSettings = new Hashtable();
            RecordStore settingsDB = null;
            RecordEnumeration records = null;
            try {
                settingsDB = RecordStore.openRecordStore("settings", false);
                records = settingsDB.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    byte[] buffer = records.nextRecord();
                    ByteDataInput in = new ByteDataInput(buffer);
                    String setting = WebUtil.readCharString(in);
                    String settingValue = WebUtil.readCharString(in);
                    globalSettings.put(setting, settingValue);
                }
            } catch (Exception e) {
                
            } finally {
                if (records != null) {
                    try {
                        records.destroy();
                    } catch (Exception e) {
                        
                    }
                }
                if (settingsDB != null) {
                    try {
                        settingsDB.closeRecordStore();
                    } catch (Exception e) {
                        
                    }
                }
            }
        }
        // fall back to the application descriptor, which uses '-' instead of '.'
        if ((value = (String)(globalSettings.get(name))) == null) {
            // For example, "widget.theme" is looked up as the application property "widget-theme";
            // the cache lookup above used the original name.
            name = name.replace('.','-');
            if ((value = AppController.instance.midlet.getAppProperty(name)) == null) {
                value = defaultValue;
            }
        }
        return value;
    }
    
    /**
     * Updates the cache first, then overwrites the first stored record whose name matches, or
     * appends a new one. Store errors are swallowed, so the cache may hold a value that was not
     * persisted.
     */
    public static void setSetting(String name, String value) {
        
        if (globalSettings == null) {
            // Called only for its side effect of loading the cache.
            getSetting("", null);
        }
        
        globalSettings.put(name, value);
        
        RecordStore settingsDB = null;
        RecordEnumeration records = null;
        try {
            int existingSettingKey = -1;
            
            settingsDB = RecordStore.openRecordStore("settings", true);
            records = settingsDB.enumerateRecords(null, null, false);
            
            while (records.hasNextElement()) {
                int recordKey = records.nextRecordId();
                // Only the name is decoded; the value is skipped because matching needs the name
                // alone.
                byte[] buffer = settingsDB.getRecord(recordKey);
                ByteDataInput in = new ByteDataInput(buffer);
                String existingName = WebUtil.readCharString(in);
                if (existingName.equals(name)) {
                    existingSettingKey = recordKey;
                    break;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(out);
            WebUtil.writeString(dataOutput, name);
            WebUtil.writeString(dataOutput, value);
            dataOutput.flush();
            byte[] buffer = out.toByteArray();
            
            if (existingSettingKey >= 0) {
                settingsDB.setRecord(existingSettingKey, buffer, 0, buffer.length);
            } else {
                settingsDB.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            
        } finally {
            if (records != null) {
                try {
                    records.destroy();
                } catch (Exception e) {
                    
                }
            }
            if (settingsDB != null) {
                try {
                    settingsDB.closeRecordStore();
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * Removes from the cache and deletes the first stored record with this name. If the cache had
     * no entry, the store is not touched at all.
     */
    public static void removeSetting(String name) {
        
        if (globalSettings == null) {
            getSetting("", null);
        }
        
        if (globalSettings.remove(name) == null) {
            return;
        }
        
        RecordStore settingsDB = null;
        RecordEnumeration records = null;
        try {
            settingsDB = RecordStore.openRecordStore("settings", true);
            records = settingsDB.enumerateRecords(null, null, false);
            int index = 0;
            
            while (records.hasNextElement()) {
                int recordKey = records.nextRecordId();
                byte[] buffer = settingsDB.getRecord(recordKey);
                ByteDataInput in = new ByteDataInput(buffer);
                String existingName = WebUtil.readCharString(in);
                if (existingName.equals(name)) {
                    settingsDB.deleteRecord(recordKey);
                    break;
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (records != null) {
                try {
                    records.destroy();
                } catch (Exception e) {
                    
                }
            }
            if (settingsDB != null) {
                try {
                    settingsDB.closeRecordStore();
                } catch (Exception e) {
                    
                }
            }
        }
    }
    
    /**
     * Returns full store names, prefix included; with a host only this widget's stores are listed,
     * and without one every store on the device is listed.
     */
    private ScriptValue listStores() {
        String prefix = null;
        if (host != null) {
            prefix = "wrepos." + host.getProperty("widget.id").toString().substring(7) + ".";
        }
        ScriptValue result = new ScriptValue();
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < names.length; ++i) {
                if ((prefix == null) || (names[i].startsWith(prefix))) {
                    ScriptValue name = new ScriptValue(names[i]);
                    result.push(name);
                }
            }
        }
        return result;
    }
    
    /**
     * Consults only the shared registry, so it reports stores held by any instance and also a name
     * that `remove` is deleting at that moment.
     */
    private boolean isOpen(String recordStoreName) {
        if (host != null) {
            String widgetId = host.getProperty("widget.id").toString().substring(7);
            recordStoreName = "wrepos." + widgetId + "." + recordStoreName;
        }
        boolean open;
        synchronized (openStores) {
            open = (openStores.get(recordStoreName) != null);
        }
        return open;
    }
    
    /**
     * Idempotent: registering a name already present keeps its existing marker.
     */
    private static void registerStore(String recordStoreName) {
        Reserved lock = null;
        synchronized (openStores) {
            lock = (Reserved)(openStores.get(recordStoreName));
            if (lock == null) {
                lock = new Reserved();
                openStores.put(recordStoreName, lock);
            }
        }
    }
    
    private static void unregisterStore(String recordStoreName) {
        Reserved lock = null;
        synchronized (openStores) {
            lock = (Reserved)(openStores.get(recordStoreName));
            if (lock != null) {
                openStores.remove(recordStoreName);
            }
        }
    }
    
    /**
     * Serializes the value with `ScriptValue.write` and appends it, returning the new record id. A
     * full store is rethrown with the record size in whole kilobytes as the message, e.g. a
     * 5000-byte buffer gives "4".
     */
    private int addRecordValue(ScriptValue recordValue) throws IOException, RecordStoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(out);
        recordValue.write(dataOutput);
        dataOutput.close();
        byte[] buffer = out.toByteArray();
        try {
            return recordStore.addRecord(buffer, 0, buffer.length);
        } catch (RecordStoreFullException e) {
            throw new RecordStoreFullException(String.valueOf(buffer.length / 1024));
        }
    }
    
    /**
     * Same serialization and full-store handling as `addRecordValue`, but replaces the record at
     * `index`; an invalid id propagates as `InvalidRecordIDException`.
     */
    private void setRecordValue(int index, ScriptValue recordValue) throws IOException, RecordStoreException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(out);
        recordValue.write(dataOutput);
        dataOutput.close();
        byte[] buffer = out.toByteArray();
        try {
            recordStore.setRecord(index, buffer, 0, buffer.length);
        } catch (RecordStoreFullException e) {
            throw new RecordStoreFullException(String.valueOf(buffer.length / 1024));
        }
    }
    
    /**
     * Reads and deserializes a record leniently; any failure, including an invalid id or a closed
     * store, gives script NULL instead of an exception.
     */
    public final ScriptValue getRecord(int index) {
        try {
            
            byte[] buffer = recordStore.getRecord(index);
            ByteDataInput in = new ByteDataInput(buffer);
            return ScriptValue.readLenient(in);
            
        } catch (Exception e) {
            return ScriptValue.NULL;
        }
    }
    
    /**
     * Collects the ids that pass `queryFilter`, in `sorter` order when one is set. An error during
     * enumeration is swallowed, so the result holds the ids read up to that point.
     */
    private Vector loadRecordIds() throws RecordStoreNotOpenException {
        Vector recordIds = new Vector();
        RecordEnumeration records = recordStore.enumerateRecords(queryFilter, sorter, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                recordIds.addElement(new Integer(id));
            }
        } catch (Exception e) {
            
        } finally {
            try {
                records.destroy();
            } catch (Exception e) {
                
            }
        }
        // without a sorter, order the ids ascending
        if (sorter == null) {
            int len = recordIds.size();
            for (int i = 0; i < len; ++i) {
                Integer a = (Integer)(recordIds.elementAt(i));
                for (int j = 0; j < i; ++j) {
                    Integer b = (Integer)(recordIds.elementAt(j));
                    if (a.intValue() <= b.intValue()) {
                        recordIds.removeElementAt(i);
                        recordIds.insertElementAt(a, j);
                        break;
                    }
                }
            }
        }
        return recordIds;
    }
    
    /**
     * Pops the front id of the cursor, or returns -1 once the cursor is empty or was never
     * started.
     */
    private int nextRecordId() {
        int recordId;
        if ((pendingRecordIds != null) && (! pendingRecordIds.isEmpty())) {
            Integer id = (Integer)(pendingRecordIds.firstElement());
            recordId = id.intValue();
            pendingRecordIds.removeElementAt(0);
        } else {
            recordId = -1;
        }
        return recordId;
    }
    
    private void deleteRecord(int index) throws RecordStoreException {
        recordStore.deleteRecord(index);
    }
    
    /**
     * Safe to call more than once. It closes the store, removes this handle from its parent, and
     * unregisters the name only if no sibling handle still has the same store open.
     */
    public final void close() {
        pendingRecordIds = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                
            }
            Vector c = null;
            if (parent != null) {
                c = parent.children;
            }
            if (c != null) {
                synchronized(c) {
                    c.removeElement(this);
                }
            }
            recordStore = null;
        }
        if (!storeInUse()) {
            unregisterStore(storeName);
        }
    }
    
    /**
     * A store counts as in use when another child of the same parent has an open store with an
     * equal name. Handles from other roots are not checked, and a root is never in use.
     */
    private boolean storeInUse() {
        if (parent == null) {
            return false;
        }
        synchronized (parent.children) {
            for (int i = 0; i < parent.children.size(); ++i) {
                WidgetDatabase d = (WidgetDatabase)(parent.children.elementAt(i));
                if ((d != this) && (d.recordStore != null) && storeName.equals(d.storeName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
}

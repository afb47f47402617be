/*
 * Keeps the installed widgets as one script-visible list backed by MIDP record stores, and handles
 * install, update, uninstall, reset, reordering and file lookup. Each widget lives in a store
 * named "widget.N" holding a header record, a file-list record and one record per file, with its
 * settings in "wsettings.N"; the ordered list of store names is persisted as one record in "wlrs".
 * The inherited element array and widgetIds are kept parallel, so index k in one names the same
 * widget as index k in the other, and the methods that add, remove or move a widget update both
 * and then call persistWidgetList. Script calls arrive through callNamed, which dispatches by
 * method name to the helpers below.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Only one instance is built, lazily by getInstance; its element array holds WidgetInfo objects,
 * which callNamed hands back to scripts directly.
 */
public final class WidgetManager extends ScriptValue {
	private static WidgetManager instance;
	/**
	 * Record store names ("widget.N") in the same order as the elements array; persistWidgetList
	 * writes exactly this vector, and removeWidget and the reorder methods rely on both sharing
	 * indexes.
	 */
	public Vector widgetIds = new Vector();
	/**
	 * Set by saveWidget to the widget.info.id it saved, or null after a failed save; installWidget
	 * clears it beforehand and enqueues it for background polling afterwards.
	 */
	private String installedId;
	
	/**
	 * Builds the list in two passes: first the names persisted in "wlrs", then any "widget." store
	 * on the device that the list lacks, which is appended and persisted. Any failure reading
	 * "wlrs" leaves the list as far as it got.
	 */
	private WidgetManager() {
		RecordStore recordstore = null;
		
		try {
			recordstore = RecordStore.openRecordStore("wlrs", true);
			if (recordstore.getNumRecords() > 0) {
				// persistWidgetList recreates "wlrs" with a single record, and the first record
				// added to a fresh store gets ID 1, so record 1 holds the whole list: an int count
				// followed by that many UTF names.
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				int count = datainputstream.readInt();
				for (int j = 0; j < count; j++)
					try {
						// Caught per entry, so a name whose WidgetInfo cannot be built is skipped
						// and the remaining names still load.
						String name = datainputstream.readUTF();
						WidgetInfo widgetinfo = new WidgetInfo(name);
						push(widgetinfo);
						widgetIds.addElement(name);
					} catch (Exception e) {
					}
			}
		} catch (Exception e) {
		} finally {
			if (recordstore != null)
				try {
					recordstore.closeRecordStore();
				} catch (Exception e) {
	
				}
		}

		String stores[];
		if ((stores = RecordStore.listRecordStores()) != null) {
			boolean changed = false;
			int widgets = stores.length - 1;
			
			// Insertion sort of the record store names.
			for (int j = 1; j <= widgets; j++) {
				String name = stores[j];
				int k;
				for (k = j - 1; k >= 0 && stores[k].compareTo(name) > 0; k--)
					stores[k + 1] = stores[k];

				stores[k + 1] = name;
			}

			// Sorted by plain string comparison, so "widget.10" comes before "widget.2" and newly
			// found stores are appended in that order.
			widgets = stores.length - 1;
			for (int l = 0; l < widgets; l++)
				if (stores[l].startsWith("widget.")) {
					boolean known = false;
					// Linear scan against the persisted names; stores already listed were loaded
					// by the first pass and must not be pushed twice.
					for (int n = widgetIds.size() - 1; n >= 0; n--)
						if (stores[l].equals((String) widgetIds.elementAt(n))) {
							known = true;
							break;
						}

					if (!known) {
						try {
							WidgetInfo widget = new WidgetInfo(stores[l]);
							push(widget);
							widgetIds.addElement(stores[l]);
							changed = true;
						} catch (Exception e) {
						}
					}
				}

			// Written back only when a store was discovered, so an unchanged list costs no write.
			if (changed)
				persistWidgetList();
		}
	}

	/**
	 * Creates the manager on first use; if the constructor throws, null is returned and the next
	 * call tries again.
	 */
	public static final WidgetManager getInstance() {
		if (instance == null)
			try {
				instance = new WidgetManager();
			} catch (Exception e) {
			}
		return instance;
	}

	/**
	 * Dispatches a script call by name, reading positional arguments from the "arguments" property
	 * of args. Any exception raised while handling a known name, including a ValueException from a
	 * helper, surfaces as "Invalid argument(s)"; a name matching no branch falls through to
	 * "Invalid method".
	 */
	public final Value callNamed(BytecodeInterpreter bytecodeinterpreter, String method, Value args) throws ValueException {
		try {
			ScriptValue arguments = (ScriptValue) ((ScriptValue) args).getProperty("arguments");
			
			// install takes one URL with an optional id, or an array of URLs; a failed single
			// install yields NULL rather than an error, and an empty array also yields NULL.
			if ("install".equals(method)) {
				ScriptValue result = ScriptValue.NULL;
				int count = arguments.count();

				if (count > 0) {
					Value arg = arguments.getElement(0);

					if (arg.typeName() == "string") {
						String url = arg.toString();
						String id = null;

						if (arguments.count() > 1)
							id = arguments.getElement(1).toString();
						try {
							// With an id that is already installed, installWidget returns the
							// existing widget without downloading anything.
							result = installWidget(url, id, null);
						} catch (ValueException e) {
						}
						if (result == null)
							result = ScriptValue.NULL;
						return result;
					}
					
					if (arg instanceof ScriptValue) {
						ScriptValue arrayArg = (ScriptValue) arg;
						
						if (arrayArg.count() > 0) {
							String[] urls2 = new String[arrayArg.count()];

							for (int j = 0; j < urls2.length; j++)
								urls2[j] = arrayArg.getElement(j).toString();
								
							ScriptValue ids = new ScriptValue();
								
							// One entry per URL, in URL order, built from the new widget's id, or
							// from null when that install failed or was never reached because an
							// earlier one threw.
							String[] ids2 = installWidgets(urls2);

							for (int k = 0; k < ids2.length; k++)
								ids.setElement(k, new ScriptValue(ids2[k]));

							return ids;
						}
						else {
							return result;
						}
					}
				}

				return result;
			}
			
			// uninstall takes one id string, answering TRUE or FALSE, or an array of ids,
			// answering an array of booleans in the same order; an empty array or a non-script
			// argument gives NULL.
			if ("uninstall".equals(method)) {
				ScriptValue result = ScriptValue.NULL;
				int count = arguments.count();
				
				if (count > 0) {
					Value arg = arguments.getElement(0);
					
					if (arg instanceof ScriptValue) {
						ScriptValue arrayArg = (ScriptValue) arg;
						
						if (arrayArg.typeName() == "string") {
							if (removeWidget(arrayArg.toString())) {
								return ScriptValue.TRUE;
							}
							
							return ScriptValue.FALSE;
						}
						
						if (arrayArg.count() > 0) {
						
							String[] ids2 = new String[arrayArg.count()];
							
							for (int j = 0; j < ids2.length; j++)
								ids2[j] = arrayArg.getElement(j).toString();
							
							result = new ScriptValue();
							
							boolean[] res = removeWidgets(ids2);
							
							for (int j = 0; j < res.length; j++) {
								if (res[j])
									result.setElement(j, ScriptValue.TRUE);
								else
									result.setElement(j, ScriptValue.FALSE);
							}
						}
						else {
							return result;
						}
						
					}
				}
				
				return result;
			}
			
			// With one argument the widget is re-downloaded from its stored install URL; a second
			// argument overrides that URL. Returns the refreshed widget or NULL.
			if ("update".equals(method)) {
				WidgetInfo widget = null;
				
				if (arguments.count() > 1)
				{
					String id = arguments.getElement(0).toString();
					String url = arguments.getElement(1).toString();
					widget = updateWidget(id, url);
				}
				else
				{
					String id = arguments.getElement(0).toString();
					widget = updateWidget(id, null);
				}
				
				if (widget != null) {
					return widget;
				}
				
				return ScriptValue.NULL;
			}
			
			if ("reset".equals(method)) {
				boolean res = resetWidget(arguments.getElement(0).toString());
				return new ScriptValue(res);
			}
			
			if ("getWidgetById".equals(method)) {
				String id = arguments.getElement(0).toString();	
				WidgetInfo widget = findWidget(id);
				
				if (widget != null) {
					return widget;
				}
				else {
					return ScriptValue.NULL;
				}
			}
			
			// The first argument says whether to uninstall widgets not named; the rest are widget
			// ids in the wanted order. With no arguments the array size is -1, which throws, so
			// the call reports invalid arguments.
			if ("setWidgetOrder".equals(method)) {
				boolean dropUnknown = arguments.getElement(0).toBool();
				String[] order = new String[arguments.count() - 1];	
				
				for (int i = 0; i < order.length; ++i) {
					order[i] = arguments.getElement(i+1).toString();
				}
				
				reorderWidgets(dropUnknown, order);
				return ScriptValue.UNDEFINED;
			}
			
			// Same argument layout as setWidgetOrder, but the order is given by install URLs.
			if ("setWidgetOrderByUrl".equals(method)) {
				boolean dropUnknown = arguments.getElement(0).toBool();
				String[] order = new String[arguments.count() - 1];	
				
				for (int i = 0; i < order.length; ++i) {
					order[i] = arguments.getElement(i+1).toString();
				}
				
				reorderWidgetsByUrl(dropUnknown, order);
				return ScriptValue.UNDEFINED;
			}
			
			if ("disableSync".equals(method)) {
				boolean disable = arguments.getElement(0).toBool();
				
				if (disable) {
					BackgroundPoller.getInstance().stopPolling();
				}
				else {
					// Turning sync back on restarts polling, passing 60000 as the interval.
					BackgroundPoller.getInstance().startPolling(60000);
				}
				
				return ScriptValue.UNDEFINED;
			}
			
			if ("scheduleToSync".equals(method)) {
				BackgroundPoller bp = BackgroundPoller.getInstance();
				// Every widget is queued first; notify then wakes a thread waiting on the poller's
				// lock, and must be called while holding that lock, hence the synchronized block.
				bp.enqueueAll();
				
				synchronized (bp.lock) {
                    bp.lock.notify();
                }
				
				return ScriptValue.UNDEFINED;
			}
			
			if ("getWidget".equals(method)) {
				String id = arguments.getElement(0).toString();	
				// getWidget takes a path rather than a bare id; findWidgetByPath extracts the id
				// from it.
				WidgetInfo widget = findWidgetByPath(id);
				
				if (widget != null) {
					return widget;
				}
				else {
					return ScriptValue.NULL;
				}
			}
			
			if ("getFile".equals(method)) {
				String path = arguments.getElement(0).toString();
				byte[] b = getFile(path);
				
				if (b != null) {
					return new ScriptValue(b);
				}
				else {
					return ScriptValue.NULL;
				}
			}
			
			if ("invalidateMiniViews".equals(method)) {
				invalidateMiniViews();
				return ScriptValue.UNDEFINED;
			}
		} catch (Exception e) {
			throw new ValueException("Invalid argument(s) for widget.widgetmgr: " + method);
		}
		throw new ValueException("Invalid method for widget.widgetmgr: " + method);
	}
	
	/**
	 * The loop body fetches elements[k] and the update clause then clears its miniView before
	 * stepping down, so every widget's mini view is dropped, last to first; an empty list does
	 * nothing.
	 */
	private void invalidateMiniViews() {
			WidgetInfo widgetinfo;
		
			for (int k = length - 1; k >= 0; k--, 
				widgetinfo.miniView = null)
				widgetinfo = ((WidgetInfo) elements[k]);
	}
	
	/**
	 * Matches on the widget.info.id property, not the store name; scanning from the end means that
	 * if two widgets shared an id, the later one would be returned. Returns null when nothing
	 * matches or the element array is absent.
	 */
	public final WidgetInfo findWidget(String id) {
		WidgetInfo result = null;
		
		if (elements != null) {
			for (int k = length - 1; k >= 0; k--) {
				WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
					
				if (widgetinfo.getProperty("widget.info.id").toString().equals(id))
					return widgetinfo;
			}
		}
			
		return result;
	}
	
	private WidgetInfo findWidgetByPath(String id) {
		WidgetInfo result = null;
		
		if (elements != null) {
			// The id starts after a fixed nine-character prefix and runs to the next '/', or to
			// the end: nine prefix characters followed by "abc/img/a.png" give "abc". A path
			// shorter than nine characters throws from substring.
			int next = id.indexOf('/', 9);
			
			if (next > 0) {
				id = id.substring(9, next);
			}
			else {
				id = id.substring(9);
			}
			
			for (int k = length - 1; k >= 0; k--) {
				WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
					
				if (widgetinfo.getProperty("widget.info.id").toString().equals(id))
					return widgetinfo;
			}
		}
			
		return result;
	}
	
	/**
	 * Matches widget.installURL, which saveWidget records from the fetcher's getCurrentUrl at save
	 * time, so the URL given must equal that string exactly.
	 */
	private WidgetInfo findWidgetByUrl(String url) {
		WidgetInfo result = null;
		
		if (elements != null) {
			for (int k = length - 1; k >= 0; k--) {
				WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
				
				if (widgetinfo.getProperty("widget.installURL").toString().equals(url))
					return widgetinfo;
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the path like findWidgetByPath, but a '/' after the id is required: the text after it
	 * is the file path handed to the matching widget's readFile. Returns null when there is no '/'
	 * or no matching widget.
	 */
	public final byte[] getFile(String url) {
		int i = url.indexOf('/', 9);
		
		if (i < 0)
			return null;
		
		String id = url.substring(9, i);
		String filepath = url.substring(i + 1);
			
		for (int k = length - 1; k >= 0; k--) {
			WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
			
			if (widgetinfo.getProperty("widget.info.id").toString().equals(id))
				return widgetinfo.readFile(filepath);
		}
		
		return null;
	}
	
	/**
	 * Installs URLs one by one behind the progress display; the first ValueException stops the
	 * batch, is shown to the user in a prompt, and leaves the ids of that and all later URLs null.
	 * The browser is shown again on both paths.
	 */
	private String[] installWidgets(String[] urls) {
		AppController.instance.showProgress();
		AppController.instance.setProgressMessage(Strings.getString("PROGRESS_INSTALLING"));
		String[] ids = new String[urls.length];
		AppController.instance.setProgressMax(urls.length);
		
		try {
			for (int i = 0; i < urls.length; ++i) {
				AppController.instance.setProgressValue(i);
				AppController.instance.setProgressName(Strings.getString("PROGRESS_INSTALLWIDGET") + (i + 1) + "/" + urls.length + "...");
				WidgetInfo result = installWidget(urls[i], null, null);
				
				if (result != null) {
					ids[i] = result.getProperty("widget.info.id").toString();
				}
				else {
					ids[i] = null;
				}
			}

			Thread.yield();
			AppController.instance.showBrowser();
			
		} catch (ValueException e) {
			//prompt error
			BrowserCanvas.getInstance().promptText(e.getMessage(), Strings.getString("MENU_OK"), null, 0L);
			Thread.yield();
			AppController.instance.showBrowser();
		}
		
		return ids;
	}
	
	
	/**
	 * Downloads a widget package and stores it through saveWidget, unless id names a widget
	 * already installed, in which case that widget is returned untouched. A missing body or any
	 * status other than 200 raises ValueException quoting the status; other exceptions are dropped
	 * and give null.
	 */
	public final WidgetInfo installWidget(String url, String id, LoadListener listener) throws ValueException {
		WidgetInfo result = null;
		
		if (id != null)
			result = findWidget(id);
		
		if (result == null) {
			ResourceFetcher resourcefetcher = new ResourceFetcher(url, null, null, true, false, true);
			
			if (listener != null)
				resourcefetcher.setListener(listener);
			
			try {
				ByteDataInput bytedatainput;
				
				if ((bytedatainput = resourcefetcher.fetch(false)) == null || resourcefetcher.getStatusCode() != 200)
					throw new ValueException("Transfer failed in widget.widgetmgr: " + 
							resourcefetcher.getStatusCode() + " " + resourcefetcher.getStatusMessage());
				

				// Reset here so that a save which throws leaves it null and nothing is enqueued
				// for polling.
				installedId = null;
				result = saveWidget(resourcefetcher, bytedatainput);
				
				if (installedId != null) {
					BackgroundPoller.getInstance().enqueue(installedId);
				}
				
			} catch (Exception e) {
				if (e instanceof ValueException)
					throw (ValueException) e;
			}
		}
		
		return result;
	}

	/**
	 * Parses a package stream into record stores. Read in order: a 2-byte property count (at most
	 * 100), each property as a 2-byte-length UTF-8 name and value (each at most 200 bytes), a
	 * 2-byte file count (at most 200) with 2-byte-length names, then per file a 4-byte length (at
	 * most 256 KB) and compressed bytes. A package whose widget.info.id matches an installed
	 * widget replaces it in place; otherwise a new "widget.N" store is taken. A full store becomes
	 * a ValueException; any other failure undoes the work and returns null.
	 */
	private WidgetInfo saveWidget(ResourceFetcher resourcefetcher, ByteDataInput bytedatainput) throws ValueException, IOException {
		WidgetInfo result = null;
		int storageSize = 0;
		// Bytes left in the stream before parsing; used as the size in the memory-full message
		// when the package declares no storage size.
		int available = bytedatainput.available();
		String id = null;
		String widgetStoreName = null;
		boolean listed = false;
		Vector vector = new Vector();
		Hashtable hashtable = new Hashtable();
		
		try {
			ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
			DataOutputStream headerOut = new DataOutputStream(headerBytes);
			// Big-endian, high byte first, each byte masked to 0..255, so bytes 0x00 0x05 give 5.
			int propertyCount = ((bytedatainput.read() & 0xff) << 8) + (bytedatainput.read() & 0xff);
			
			//Assure that there aren't too many header properties
			if (propertyCount < 0 || propertyCount > 100)
				throw new ValueException("Corrupt widget file in widget.widgetmgr");
			
			int widgetPropertyCount = 0;
			// Placeholder count: only widget.* properties go into the header, so bytes 0 and 1 are
			// overwritten later with the real count.
			headerOut.writeShort(propertyCount + 1);
			
			for (int n = 0; n < propertyCount; n++) {
				//Check name size
				int nameSize = ((bytedatainput.read() & 0xff) << 8)
									+ (bytedatainput.read() & 0xff);
									
				if (nameSize < 0 || nameSize > 200)
					throw new ValueException("Corrupt widget file in widget.widgetmgr");
									
				byte[] nameBytes = new byte[nameSize];
				WebUtil.readInto(bytedatainput, nameBytes);
				
				String name;
				
				try {
					name = new String(nameBytes, "UTF-8");
				}
				catch (Exception e) {
					name = new String(nameBytes);
				}

				int valueSize = ((bytedatainput.read() & 0xff) << 8) + (bytedatainput
						.read() & 0xff);
						
				if (valueSize < 0 || valueSize > 200)
					throw new ValueException("Corrupt widget file in widget.widgetmgr");
				
				byte[] valueBytes = new byte[valueSize];
				WebUtil.readInto(bytedatainput, valueBytes);
				
				String value;
				
				try {
					value = new String(valueBytes, "UTF-8");
				}
				catch (Exception e) {
					value = new String(valueBytes);
				}
				
				if ("widget.info.id".equals(name))
					id = value;
					
				// A non-numeric value throws NumberFormatException, which the outer catch turns
				// into a failed save returning null.
				if ("widget.info.storage".equals(name))
					storageSize = Integer.parseInt(value);
					
				// Properties named widget.* go to the header record; all others are setting
				// definitions and their "-name.attr" metadata, held in the hashtable until every
				// property is read, since metadata may come before or after its setting.
				if (name.startsWith("widget.")) {
					WebUtil.writeString(headerOut, name);
					WebUtil.writeString(headerOut, value);
					widgetPropertyCount++;
				} else {
					hashtable.put(name, value);
				}
			}

			if (storageSize > 0) {
				int sizeAvailable = 0;
				//test available storage file
				try {
					// Free space is measured by creating and then deleting a scratch store named
					// "test"; if that fails the measured size stays 0, so any declared storage
					// size is refused.
					RecordStore testStore = RecordStore.openRecordStore("test", true);
					sizeAvailable = testStore.getSizeAvailable();
					testStore.closeRecordStore();
					RecordStore.deleteRecordStore("test");
				}
				catch (Exception e) {
					//ignore
				}
				
				// Caught by the outer catch, which converts it into the memory-full ValueException
				// quoting storageSize in KB.
				if (sizeAvailable < storageSize)
					throw new RecordStoreFullException();
			}

			// installURL is appended to every header, so a package with 3 widget.* properties ends
			// up with a count of 4.
			WebUtil.writeString(headerOut, "widget.installURL");
			WebUtil.writeString(headerOut, resourcefetcher.getCurrentUrl());
			widgetPropertyCount++;
			headerOut.close();
			byte[] header = headerBytes.toByteArray();
			// Writes the final count over the placeholder short, high byte then low byte.
			header[0] = (byte) (widgetPropertyCount >> 8);
			header[1] = (byte) widgetPropertyCount;
			Enumeration enumeration = hashtable.keys();

			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				// Keys starting with '-' describe other settings, e.g. "-volume.access", and get
				// no record of their own.
				if (key.startsWith("-"))
					continue;
				// MediaSettings fields serve as generic slots here: width flags a user-writable
				// setting, height encodes the input kind (1 numeric, 2 form, 0 other), type keeps
				// the default value, source the description (falling back to the key) and target
				// the "-key.form" value (falling back to empty).
				MediaSettings mediasettings = new MediaSettings();
				vector.addElement(mediasettings);
				mediasettings.name = key;
				mediasettings.value = (String) hashtable.get(key);
				//Store default value
				mediasettings.type = mediasettings.value;
				
				String access;
				// Only an access value containing "w" makes a setting writable; without it just
				// name, value and a 0 flag are stored.
				if ((access = (String) hashtable.get("-" + key + ".access")) != null
						&& access.indexOf("w") >= 0) {
					mediasettings.width = 1;
					String type;
					type = (String) hashtable.get("-" + key + ".type");
					if ("numeric".equals(type)) {
						mediasettings.height = 1;
					} else {
						if ("form".equals(type))
							mediasettings.height = 2;
						else
							mediasettings.height = 0;
					}
					mediasettings.source = (String) hashtable.get("-" + key + ".desc");
					if (mediasettings.source == null)
						mediasettings.source = key;
					mediasettings.target = (String) hashtable.get("-" + key + ".form");
					if (mediasettings.target == null)
						mediasettings.target = "";
				} else {
					mediasettings.width = 0;
				}
			}

			ByteArrayOutputStream fileListBytes = new ByteArrayOutputStream();
			DataOutputStream fileListOut = new DataOutputStream(fileListBytes);
			
			//Check size of file array
			int fileCount = ((bytedatainput.read() & 0xff) << 8)
								+ (bytedatainput.read() & 0xff);
								
			if (fileCount < 0 || fileCount > 200)
				throw new ValueException("Corrupt widget file in widget.widgetmgr");
								
			// The file-list record starts with the count and then the names, in the same order as
			// the data records written after it.
			String files[] = new String [fileCount];
			fileListOut.writeShort(files.length);
			for (int n = 0; n < files.length; n++) {
				//Check name size
				int nameSize = ((bytedatainput.read() & 0xff) << 8)
									+ (bytedatainput.read() & 0xff);
									
				if (nameSize < 0 || nameSize > 200)
					throw new ValueException("Corrupt widget file in widget.widgetmgr");
					
				byte[] nameBytes = new byte[nameSize];
				WebUtil.readInto(bytedatainput, nameBytes);
				String name;
				
				try {
					name = new String(nameBytes, "UTF-8");
				}
				catch (Exception e) {
					name = new String(nameBytes);
				}
				
				WebUtil.writeString(fileListOut, name);
				files[n] = name;
			}

			fileListOut.close();
			byte[] fileList = fileListBytes.toByteArray();
			int index = -1;
			// An installed widget with the same widget.info.id keeps its store name and list
			// position, so an update replaces it rather than adding a second entry.
			for (int n = length - 1; n >= 0; n--) {
				ScriptValue existing = (ScriptValue) elements[n];
				if (existing.getProperty("widget.info.id").toString().equals(id)) {
					widgetStoreName = existing.getProperty("widget.id").toString();
					index = n;
					break;
				}
			}

			if (index < 0) {
				int number = 0;
				
				// Takes the lowest unused number: with widget.0 and widget.2 present, widget.1 is
				// chosen. The name is added to the list and persisted before any store is written,
				// and listed records that, so a failure can take it back out.
				do {
					widgetStoreName = "widget." + number;
					boolean used = false;
					for (int n = length - 1; n >= 0; n--) {
						WidgetInfo widgetinfo = (WidgetInfo) elements[n];
						if (widgetinfo.getProperty("widget.id").toString().equals(widgetStoreName))
						{
							used = true;
							break;
						}
					}

					number++;
					
					if (!used) {
						widgetIds.addElement(widgetStoreName);
						listed = true;
						persistWidgetList();
						break;
					}
				} while (true);
			}
			
			String settingsStoreName;
			// Drops the 7-character "widget." prefix, so "widget.3" keeps its settings in
			// "wsettings.3".
			settingsStoreName = "wsettings." + widgetStoreName.substring(7);
			
			try {
				// Deleted first so a reinstall starts from the package's defaults instead of
				// appending to old records.
				RecordStore.deleteRecordStore(settingsStoreName);
			} catch (Exception e) {
				//ignore
			}
			
			RecordStore settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
			
			try {
				// Records are added in reverse order of discovery; each holds name, value, the
				// writable flag, and for writable settings also input kind, default value,
				// description and form.
				for (int n = vector.size() - 1; n >= 0; n--) {
					MediaSettings setting = (MediaSettings) vector.elementAt(n);
					ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
					DataOutputStream recordOut = new DataOutputStream(recordBytes);
					WebUtil.writeString(recordOut, setting.name);
					WebUtil.writeString(recordOut, setting.value);
					recordOut.write((byte) setting.width);
					if (setting.width == 1) {
						recordOut.write((byte) setting.height);
						WebUtil.writeString(recordOut, setting.type);
						WebUtil.writeString(recordOut, setting.source);
						WebUtil.writeString(recordOut, setting.target);
					}
					
					recordOut.close();
					final byte record[] = recordBytes.toByteArray();
					settingsStore.addRecord(record, 0, record.length);
				}
			} catch (RecordStoreFullException e) {
				throw e;
			} finally {
				try {
					settingsStore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
				}
			}
			
			try {
				// The widget store is rebuilt from scratch: the header becomes the first record
				// and the file list the second, followed by one record per file in file-list
				// order.
				RecordStore.deleteRecordStore(widgetStoreName);
			} catch (Exception e) {
			}
			RecordStore recordstore = RecordStore.openRecordStore(widgetStoreName, true);
			
			try {
				recordstore.addRecord(header, 0, header.length);
				recordstore.addRecord(fileList, 0, fileList.length);
				for (int n = 0; n < files.length; n++) {
					// Operator precedence makes this ((((b0 << 8) + b1) << 8) + b2) << 8, and
					// adding b3 on the next line completes a big-endian 32-bit length: bytes 00 01
					// 00 00 give 65536.
					int size = ((bytedatainput.read() << 8) + bytedatainput.read() << 8) + bytedatainput.read() << 8;
					size += bytedatainput.read();
					
					//Sanity test of file size
					if (size < 0 || size > 256 * 1024)
						throw new ValueException("Corrupt widget file in widget.widgetmgr");
					
					byte compressed[] = new byte[size];
					WebUtil.readInto(bytedatainput, compressed);
					// Each file is stored decompressed, one record per file.
					byte data[] = Decompressor.decompress(compressed);
					recordstore.addRecord(data, 0, data.length);
				}

			} catch (RecordStoreFullException e) {
				throw e;
			} finally {
				try {
					// The input stream is closed here whether or not every file was read.
					bytedatainput.close();
				} catch (Exception e) {
				}
				try {
					recordstore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
				}
			}
			WidgetInfo widget = new WidgetInfo(widgetStoreName);
			// widget.id carries the store name; the reorder methods use it to map a widget back to
			// its widgetIds entry.
			widget.setProperty("widget.id", new ScriptValue(widgetStoreName));
			
			if (index >= 0) {
				setElement(index, widget);
			} else {
				push(widget);
			}
			
			result = widget;
		} catch (Exception e) {
			//Delete any file that might have been saved
			DebugLog.logException("widget save Warning:" + e, e);
			
			// On failure the widget store is deleted, and if this save had added a fresh list
			// entry it is removed and the list persisted again.
			if (widgetStoreName != null) {
				try {
					RecordStore.deleteRecordStore(widgetStoreName);
				} catch (Exception e2) {
				}
			}
			
			if (listed) {
				widgetIds.removeElement(widgetStoreName);
				persistWidgetList();
			}
			
			// Any caught failure other than a full store leaves installedId null and returns null
			// without raising.
			id = null;
			result = null;
			if (e instanceof RecordStoreFullException) {
				// Reports the declared storage size when there is one, otherwise the package's
				// byte count; e.g. 51200 bytes shows as 50.
				if (storageSize > 0)
					available = storageSize;
				throw new ValueException(WebUtil.replacePlaceholder(
												Strings.getString("MEMORY_FULL_DOWNLOAD"),
												String.valueOf(available / 1024)));
			}
		}
		
		installedId = id;
		return result;
	}
	
	/**
	 * Moves the named widgets, in the given order, to the front of both parallel lists, leaving
	 * the rest in their previous relative order. count is the number placed so far; each found
	 * widget moves to slot count while entries count..j-1 shift up one. With stores [w0,w1,w2]
	 * holding ids a,b,c and order [c,a], the lists become [w2,w0,w1] with count 2, and dropUnknown
	 * then uninstalls b.
	 */
	private void reorderWidgets(boolean dropUnknown, String[] newOrder) {
		
		Hashtable orderedIds = new Hashtable();
		int count = 0;
		
		for (int i = 0; i < newOrder.length; i++) {
			if (orderedIds.get(newOrder[i]) == null) {
				// The hashtable only records ids already handled, so a repeated id is ignored; the
				// stored value is just a non-null marker.
				orderedIds.put(newOrder[i], orderedIds);
				
				WidgetInfo widget = findWidget(newOrder[i]);
				
				if (widget != null) {
					String id = widget.getProperty("widget.id").toString();
					
					for (int j = widgetIds.size() - 1; j >= 0; j--) {
						if (id.equals(widgetIds.elementAt(j))) {
							
							// elements and widgetIds shift together so that index k keeps naming
							// the same widget in both.
							for (int k = j; k > count; k--) {
								widgetIds.setElementAt(widgetIds.elementAt(k - 1), k);
								elements[k] = elements[k - 1];
							}
							
							elements[count] = widget;
							widgetIds.setElementAt(id, count);
							
							count++;
							break;
						}
					}
				}
			}
		}
		
		persistWidgetList();
		
		if (dropUnknown) {
			Vector willRemove = new Vector();
			
			// Ids are collected first because removeWidget shifts the arrays; entries from count
			// onward are the ones not named.
			for (int k = widgetIds.size() - 1; k >= count; k--) {
				willRemove.addElement(
					((WidgetInfo) elements[k]).getProperty("widget.info.id").toString());
			}
			
			for (int k = willRemove.size() - 1; k >= 0; k--) {
				removeWidget((String)willRemove.elementAt(k));
			}
		}
	}
	
	/**
	 * Like reorderWidgets but matched by install URL, without a separate duplicate set: a widget
	 * already placed is found with j below count, so no shift happens and the break skips it.
	 */
	private void reorderWidgetsByUrl(boolean dropUnknown, String[] newOrderUrls) {		
		int count = 0;
		
		for (int i = 0; i < newOrderUrls.length; i++) {
			String url = newOrderUrls[i];
			
			WidgetInfo widgetinfo = findWidgetByUrl(url);
				
			if (widgetinfo != null) {
				String id = widgetinfo.getProperty("widget.id").toString();
					
				for (int j = widgetIds.size() - 1; j >= 0; j--) {
					if (id.equals(widgetIds.elementAt(j))) {
							
						for (int k = j; k > count; k--) {
							widgetIds.setElementAt(widgetIds.elementAt(k - 1), k);
							elements[k] = elements[k - 1];
						}
							
						if (j < count)
							break;
						elements[count] = widgetinfo;
						widgetIds.setElementAt(id, count);
							
						count++;
						break;
					}
				}
			}
		}
		
		persistWidgetList();
		
		if (dropUnknown) {
			Vector willRemove = new Vector();
			
			for (int k = widgetIds.size() - 1; k >= count; k--) {
				willRemove.addElement(((WidgetInfo) elements[k]).getProperty("widget.info.id").toString());
			}
			
			for (int k = willRemove.size() - 1; k >= 0; k--) {
				removeWidget((String)willRemove.elementAt(k));
			}
		}
	}
	
	/**
	 * Replaces "wlrs" with a single record: an int count followed by each store name as UTF, in
	 * list order, which is exactly what the constructor reads back.
	 */
	public final void persistWidgetList() {
		try {
			RecordStore.deleteRecordStore("wlrs");
		} catch (Exception e) {
        }
		
        boolean reloadRecordCache = false;
        
        // If writing fails, the record cache is cleared and settings are saved, then the write is
        // tried once more: the flag turns true after the first failure and false after a second,
        // so there are at most two attempts.
        do {
			RecordStore recordstore = null;
			
			try {
				recordstore = RecordStore.openRecordStore("wlrs", true);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(widgetIds.size());
				
				for (int i = 0, l = widgetIds.size(); i < l; i++)
					out.writeUTF((String) widgetIds.elementAt(i));
	
				out.close();
				final byte record[] = bytes.toByteArray();
				recordstore.addRecord(record, 0, record.length);
				reloadRecordCache = false;
			} catch (Exception e) {
                //Clear the record cache, save the settings and try again.
                RecordCache.getInstance().clear();
                WidgetDatabase.saveSettings();
                reloadRecordCache = !reloadRecordCache;
				e.printStackTrace();
			} finally {
				if (recordstore != null)
					try {
						recordstore.closeRecordStore();
					} catch (Exception e) {
					}
			}
		} while (reloadRecordCache);
	}
	
	/**
	 * Uninstalls the widget whose widget.info.id matches: deletes its store, its list entry at the
	 * same index (relying on the parallel lists), its settings and any store prefixed "wrepos.N."
	 * or "wsettings.N.", then removes it from the elements. Returns false when no widget matches;
	 * if it was the widget on screen, "browser:home" is queued.
	 */
	public final boolean removeWidget(String id) {
		boolean deleteCurrent = false;
		
		WidgetInfo currentWidget = BrowserCanvas.getInstance().getCurrentWidget();
		
		if (currentWidget != null) {
			if (id.equals(currentWidget.getProperty("widget.info.id").toString())) {
				deleteCurrent = true;
			}
		}
		
		boolean removed = false;
			
		for (int k = length - 1; k >= 0; k--) {
			WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
			
			if (widgetinfo.getProperty("widget.info.id").toString().equals(id)) {
				String storeName = widgetinfo.getProperty("widget.id").toString();
				
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception e) {
					//ignore
				}
				widgetIds.removeElementAt(k);
				persistWidgetList();
				
				try {
					RecordStore.deleteRecordStore("wsettings." + storeName.substring(7));
				} catch (Exception e) {
				}
				
				String suffix = storeName.substring(7);
				// The trailing dot keeps widget.1 from matching widget.12's stores: "wrepos.12.x"
				// does not start with "wrepos.1.".
				String reposPrefix = "wrepos." + suffix + ".";
				String settingsPrefix = "wsettings." + suffix + ".";
				
				String stores[] = RecordStore.listRecordStores();
				
				for (int n = 0; n < stores.length; n++) {
					if (stores[n].startsWith(reposPrefix) || stores[n].startsWith(settingsPrefix) || stores[n].equals("wsettings." + suffix)) {
						try {
							RecordStore.deleteRecordStore(stores[n]);
						} catch (Exception e) {
							//ignore
						}
					}
				}
				
				
				removeElement(k);
				removed = true;
				break;
			}
		}
		
		if (deleteCurrent && removed) {
			AppController.instance.queueCommand("browser:home");
		}
		
		return removed;
	}
	
	/**
	 * Runs removeWidget for each id behind the progress display; the results keep the input order,
	 * and the browser is shown again at the end.
	 */
	private boolean[] removeWidgets(String[] ids) {
	
		AppController.instance.showProgress();
		AppController.instance.setProgressMessage(Strings.getString("PROGRESS_UNINSTALLING"));
		
		boolean[] result = new boolean[ids.length];
		AppController.instance.setProgressMax(ids.length);
	
		for (int i = 0; i < ids.length; i++) {
			AppController.instance.setProgressValue(i);
			AppController.instance.setProgressName(Strings.getString("PROGRESS_UNINSTALLWIDGET") + (i + 1) + "/" + ids.length + "...");
			
			result[i] = removeWidget(ids[i]);
		}
		
		Thread.yield();
		AppController.instance.showBrowser();
		
		return result;
	}
	
	/**
	 * Re-downloads an installed widget from url, or else from its stored installURL. installWidget
	 * gets a null id so its existing-widget shortcut is skipped and the package is fetched; when
	 * the package carries the same widget.info.id, saveWidget replaces the entry in place. Returns
	 * null if the id is unknown or the install fails.
	 */
	public final WidgetInfo updateWidget(String id, String url) {
	
		AppController.instance.showProgress();
		AppController.instance.setProgressMessage(Strings.getString("PROGRESS_UPDATING_WIDGET"));
		AppController.instance.setProgressName(Strings.getString("PROGRESS_UPDATING_WIDGET_DESC"));
		
		WidgetInfo result = null;
		
		try {	
			for (int k = length - 1; k >= 0; k--) {
				WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
			
				if (widgetinfo.getProperty("widget.info.id").toString().equals(id)) {
					if (url == null)
						url = widgetinfo.getProperty("widget.installURL").toString();
					
					result = installWidget(url, null, null);
					
					break;
				}
			}
			
			Thread.yield();
			AppController.instance.showBrowser();
			
			return result;
			
		} catch (ValueException e) {
			Thread.yield();
			AppController.instance.showBrowser();
			
			return result;
		}
	}
	
	/**
	 * Restores a widget's settings to their defaults and deletes its "wrepos.N." stores. Settings
	 * are read from "wsettings.N", the related stores are deleted, then "wsettings.N" is rewritten
	 * and a fresh WidgetInfo replaces the entry. Returns true whenever the id is found, even if
	 * the rebuild threw, and then queues the id for background polling.
	 */
	public final boolean resetWidget(String id) {
		boolean result = false;
	
		for (int k = length - 1; k >= 0; k--) {
			WidgetInfo widgetinfo = ((WidgetInfo) elements[k]);
			
			if (widgetinfo.getProperty("widget.info.id").toString().equals(id)) {
				String storeName = widgetinfo.getProperty("widget.id").toString();
				
				String recordStoreId = "wsettings." + storeName.substring(7);
				
				try {
					Vector vector = new Vector();
					RecordStore recordstore = null;
					RecordEnumeration recordenumeration = null;
			
					try {
						recordstore = RecordStore.openRecordStore(recordStoreId, false);
						for (recordenumeration = recordstore.enumerateRecords(null, null, false); recordenumeration.hasNextElement();) {
							final DataInput datainput = new ByteDataInput(recordenumeration.nextRecord());
							final MediaSettings mediasettings = new MediaSettings();
							vector.addElement(mediasettings);
							mediasettings.name = WebUtil.readCharString(datainput);
							mediasettings.value = WebUtil.readCharString(datainput);
							// type starts as the current value and is replaced by the stored
							// default only for writable settings, so the rewrite below writes that
							// default as the new value.
							mediasettings.type = mediasettings.value;
							mediasettings.width = datainput.readByte();
							if (mediasettings.width == 1) {
								mediasettings.height = datainput.readByte();
								mediasettings.type = WebUtil.readCharString(datainput);
								mediasettings.source = WebUtil.readCharString(datainput);
								mediasettings.target = WebUtil.readCharString(datainput);
							}
						}
					} finally {
						if (recordenumeration != null) {
							recordenumeration.destroy();
						}
						
						if (recordstore != null)
							recordstore.closeRecordStore();
					}
					
					String suffix = storeName.substring(7);
					String reposPrefix = "wrepos." + suffix + ".";
					String settingsPrefix = "wsettings." + suffix + ".";
					
					String stores[] = RecordStore.listRecordStores();
					
					for (int n = 0; n < stores.length; n++) {
						if (stores[n].startsWith(reposPrefix) || stores[n].startsWith(settingsPrefix) || stores[n].equals("wsettings." + suffix)) {
							try {
								RecordStore.deleteRecordStore(stores[n]);
							} catch (Exception e) {
								//ignore
							}
						}
					}
					
					RecordStore settingsStore = RecordStore.openRecordStore(recordStoreId, true);
					
					try {
						for (int n = 0, l = vector.size(); n < l; n++) {
							final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							final DataOutputStream out = new DataOutputStream(bytes);
							final MediaSettings mediasettings = (MediaSettings) vector.elementAt(n);
							WebUtil.writeString(out, mediasettings.name);
							// type, not value, goes into the value slot; this is what resets
							// writable settings while others keep their current value.
							WebUtil.writeString(out, mediasettings.type);
							out.write((byte) mediasettings.width);
							if (mediasettings.width == 1) {
								out.write((byte) mediasettings.height);
								WebUtil.writeString(out, mediasettings.type);
								WebUtil.writeString(out, mediasettings.source);
								WebUtil.writeString(out, mediasettings.target);
							}
							out.close();
							final byte record[] = bytes.toByteArray();
							settingsStore.addRecord(record, 0, record.length);
						}
					} finally {
						if (settingsStore != null) {
							settingsStore.closeRecordStore();
						}
					}
					
					// Recomputed from the suffix, this is the same store name as before; the new
					// WidgetInfo replaces the old object at index k, and widgetIds needs no
					// change.
					storeName = "widget." + storeName.substring(7);
					WidgetInfo widget = new WidgetInfo(storeName);
					elements[k] = widget;
					
				} catch (Exception e) {
				}
				
				result = true;
				break;
			}
		}
		
		if (result) {
			BackgroundPoller.getInstance().enqueue(id);
		}
		
		return result;
	}
}

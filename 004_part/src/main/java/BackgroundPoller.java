import java.io.DataInput;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Background polling for widget updates.
 */
public final class BackgroundPoller implements Runnable {
	/**
	 * The polling thread.
	 */
	Thread thread;
	
	/**
	 * Mutex / signal for thread interrupt signalling.
	 */
	public Object lock = new Object();
	
	/**
	 * The initial polling delay. The background poller
	 * will wait this many milliseconds after starting
	 * before checking for the widgets to update.
	 */
	private int initialDelay;
	
	/**
	 * The update interval. The default update interval
	 * is 60 seconds between polling attempts.
	 */
	private int updateInterval = 60000;
	
	/**
	 * The queue of pending widgets that wait to be
	 * updated.
	 */
	private Vector pending = new Vector();
	
	/**
	 * The background poller instance.
	 */
	private static BackgroundPoller instance;
	
	/**
	 * Constructs a new background poller.
	 */
	private BackgroundPoller() {
	}
	
	/**
	 * Returns the background poller instance.
	 * @return the background poller instance
	 */
	public static BackgroundPoller getInstance() {
		if (instance == null)
			instance = new BackgroundPoller();
		return instance;
	}
	
	/**
	 * Start the background polling.
	 */
	public final void startPolling(int delay) {
		this.initialDelay = delay;
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.setPriority(Thread.MIN_PRIORITY);
			this.thread.start();
		}
	}
	
	/**
	 * Stop any current polling.
	 */
	public final void stopPolling() {
		if (this.thread != null) {
			synchronized (this.lock) {
				this.thread = null;
				this.lock.notify();
			}
		}
	}
	
	/**
	 * Background poller function.
	 */
	public final void run() {
		// If set, start with an initial delay
		if (this.initialDelay > 0) {
			synchronized (this.lock) {
				try {
					this.lock.wait(initialDelay);
				} catch (Exception e) {
				}
			}			
		}
		
		// Regular polling for content updates
		while (this.thread == Thread.currentThread()) {
			DebugLog.log("BackgroundPoller:start");
			
			// Try to update all widgets that have been enqueued
			boolean more;
			final Vector q = this.pending;
			q.size();
			do {
				WidgetInfo w = null;
				
				// Get next widget from queue
				synchronized(q) {
					if (q.size() > 0) {
						more = true;
						w = (WidgetInfo) q.elementAt(0);
						q.removeElementAt(0);
					} else
						more = false;
				}
				
				// Update the widget outside of the lock
				if (w != null)
					w.runPeriodicUrl();
			} while (more);
			
			DebugLog.log("BackgroundPoller:done");
			
			// Re-read the update interval, in case it has changed
			try {
				this.updateInterval = Integer.parseInt(WidgetDatabase.getSetting(
						"platform.bg.update-interval", Integer.toString(60000)));
			} catch (Exception e) {
				this.updateInterval = 60000;
			}
			
			// Wake up if there is more to do
			synchronized (this.pending) {
				more = this.pending.size() > 0;
			}
			if (!more) {
				// Wait before looking again - keep the application waiting
				// on this mutex, so that it can "interrupt" us if need be.
				synchronized (this.lock) {
					try {
						this.lock.wait(this.updateInterval);
						enqueueAll();
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Enqueue all widgets, so we get a full
	 * rolling update.
	 */
	public void enqueueAll() {
		synchronized (pending) {
			final ScriptValue wl = WidgetManager.getInstance();			
			for (int i = wl.count() - 1; i >= 0; i--) {
				final WidgetInfo w = (WidgetInfo) wl.getElement(i);
				if (!pending.contains(w))
					pending.addElement(w);
			}
		}
	}
	
	/**
	 * Enqueue the given widget and wake up the poller.
	 * @param identifier the widget identifier
	 */
	public final void enqueue(String identifier) {
		synchronized (pending) {
			WidgetInfo w = WidgetManager.getInstance().findWidget(identifier);
			if (!pending.contains(w))
				pending.addElement(w);
		}
		synchronized (this.lock) {
			this.lock.notify();
		}
	}
	
	/**
	 * Append an entry to the log which indicates a deletion of a
	 * certain widget.
	 * 
	 * @param identifier identifier of widget that was deleted
	 */
	public static void logDeletion(String identifier) {
		// Open the add/del log
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("add_del_log", true, RecordStore.AUTHMODE_ANY, true);
			final String entry = "del " + identifier;
			byte[] b = entry.getBytes();
			rs.addRecord(b, 0, b.length);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Run a full system sync. The client version, the non-persistent
	 * widgets and the entries of the add/del log are sent as headers
	 * to the sync service, and a script returned by the service is run.
	 */
	public static void syncSystem() {
		ScriptValue wl = WidgetManager.getInstance();
		
		WidgetDatabase.removeSetting("platform.gallery-sync");
		
		try {
			final String lastSyncTime = WidgetDatabase.getSetting("platform.bg.system-interval", (String) null);
			Integer.parseInt(lastSyncTime);
		} catch (Exception inv) {
		}
		
		DebugLog.log("BackgroundPoller:time to do a system sync");
		
		// Set headers
		Hashtable extraHeaders = new Hashtable();
		extraHeaders.put("x-client-version", "MIDP/4.0.15");
		
		// Add a list of all widgets to the header. But don't do the
		// persistent widgets.
		int running = 0;
		int persistentCount = wl.count();
		for (int i = 0; i < persistentCount; i++) {
			final WidgetInfo w = (WidgetInfo) wl.getElement(i);
			Value v = w.getProperty("widget.persistent");
			if (v == null || v == ScriptValue.UNDEFINED || v == ScriptValue.NULL
					|| !"true".equals(v.toString())) {
				extraHeaders.put(
						"x-widget-" + running,
						w.getProperty("widget.info.id").toString() + "/" +
						w.getProperty("widget.info.version").toString());
				running++;
			}
		}
		
		// Add a full list of all added and deleted widgets
		// from the log.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("add_del_log", true, RecordStore.AUTHMODE_ANY, true);
			if (rs.getNumRecords() > 0) {
				running = 0;
				final RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					final byte[] b = re.nextRecord();
					extraHeaders.put("x-log-" + running, new String(b));
					running++;
				}
				re.destroy();
			}
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {}
			}
			
		}
		
		try {
			// Sync the system through ResourceFetcher
			final String url = "http://sync.widgets.example/service/sync";
			{
				String out;
				final ResourceFetcher f = new ResourceFetcher(url, null,
						extraHeaders, true, false, true);
				ByteDataInput result = f.fetch(false);
				
				// If the sync succeeded, run the returned script
				final int sc;
				if ((sc = f.getStatusCode()) == 200) {
					// Erase current logs
					try {
						RecordStore.deleteRecordStore("add_del_log");
					} catch (Exception e) {}
					
					BytecodeInterpreter interp = null;
					try {
						interp = new BytecodeInterpreter();
						if (BytecodeInterpreter.isBytecodeStream(result)) {
							interp.load((DataInput) result);
							interp.runFor(120000, 20);
						}
					} catch (ValueException e) {
						out = "Warning: Unhandled user script exception: " + e;
						DebugLog.logException(out, e);
					} catch (UserScriptException e) {
						out = "Warning: " + e;
						DebugLog.logException(out, e);
					} catch (Exception e) {
					}
					if (interp != null)
						interp.release();
				}
			}
		} catch (Exception e) {
			final String m = "Warning: " + e;
			DebugLog.logException(m, e);
		}

		DebugLog.log("BackgroundPoller:system sync done");
	}
}

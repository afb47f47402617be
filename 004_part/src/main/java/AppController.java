/*
 * Boots the MIDlet and dispatches string commands. The constructor wipes the platform's record
 * stores on first run, loads string bundles, shows a progress screen and makes sure soft-key and
 * delete key codes exist as settings, probing the device when they are missing. queueCommand
 * de-duplicates commands into pendingCommands and wakes the worker thread, and handleCommand turns
 * each string into a screen change, a background job or browser navigation. run is a polling loop
 * that sleeps on the pollThread monitor between browser ticks. Only suspend, and so destroy, sets
 * stopped, which ends that loop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppController
	implements Runnable
{
	public MIDlet midlet;
	public Thread pollThread;
	public Thread workerThread;
	/**
	 * run loops only while this is false; it starts true here and suspend sets it back to true.
	 */
	public boolean stopped;
	public boolean ready;
	public Displayable savedScreen;
	public BrowserCanvas browser;
	ProgressScreen progressScreen;
	/**
	 * Command strings waiting for the worker; every access locks this Vector itself.
	 */
	Vector pendingCommands;
	public Display display;
	/**
	 * Points to the most recently constructed controller.
	 */
	public static AppController instance;

	public AppController(MIDlet midlet)
	{
		this.pendingCommands = new Vector();
		this.midlet = midlet;
		instance = this;
		this.ready = true;
		this.stopped = true;

		// A missing version marker means a fresh or wiped store set, so leftover platform stores
		// are deleted before the marker is written.
		if (WidgetDatabase.getSetting("platform.rms.version", null) == null)
			clearRecordStores();
		WidgetDatabase.setSetting("platform.rms.version", "MIDP/4.0.15");

		Strings.loadBundle("strings", "en_US");
		Strings.loadBundle("branding", "en_US");

		this.display = Display.getDisplay(midlet);
		this.browser = new BrowserCanvas(this.display);

		this.progressScreen = new ProgressScreen();
		this.progressScreen.setTitle(Strings.getString("PROGRESS_INIT"));
		this.progressScreen.setStatus(Strings.getString("PROGRESS_INIT_NAME"));
		this.display.setCurrent(this.progressScreen);

		// Both soft keys must parse to non-zero values to skip detection; for example softkey1
		// "-6" with softkey2 absent reads "0" for key2, so key1 becomes 0 and detection runs. A
		// parse failure also leads to detection.
		int key1 = 0;
		try {
			key1 = Integer.parseInt(WidgetDatabase.getSetting("platform.key.softkey1", "0"));
			if (key1 != 0)
				key1 = Integer.parseInt(WidgetDatabase.getSetting("platform.key.softkey2", "0"));
		} catch (Exception ignored) {
			key1 = 0;
		}

		if (key1 == 0)
			detectKeyCodes();
	}

	private void detectKeyCodes()
	{
		boolean keyDetected = false;
		// Earlier results are removed first because most branches below set only some of the five
		// keys.
		WidgetDatabase.removeSetting("platform.key.softkey1");
		WidgetDatabase.removeSetting("platform.key.softkey2");
		WidgetDatabase.removeSetting("platform.key.delete");
		WidgetDatabase.removeSetting("platform.key.space");
		WidgetDatabase.removeSetting("platform.key.shift");
		// Known vendor classes identify the device's key codes
		try {
			// Class.forName throws when the class is absent, so each catch falls through to the
			// next vendor probe, and the first class found sets its codes and returns.
			Class.forName("com.siemens.mp.game.Light");
			WidgetDatabase.setSetting("platform.key.softkey1", "-1");
			WidgetDatabase.setSetting("platform.key.softkey2", "-4");
			WidgetDatabase.setSetting("platform.key.delete", "-12");
			return;
		} catch (Exception ignored) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				WidgetDatabase.setSetting("platform.key.softkey1", "-21");
				WidgetDatabase.setSetting("platform.key.softkey2", "-22");
				return;
			} catch (Exception ignored2) {
				try
				{
					Class.forName("com.nokia.mid.ui.FullCanvas");
					WidgetDatabase.setSetting("platform.key.softkey1", "-6");
					WidgetDatabase.setSetting("platform.key.softkey2", "-7");
					WidgetDatabase.setSetting("platform.key.delete", "-8");
					return;
				}
				catch (Exception ignored3)
				{
					try
					{
						Class.forName("com.mot.iden.util.Base64");
						WidgetDatabase.setSetting("platform.key.softkey1", "-20");
						WidgetDatabase.setSetting("platform.key.softkey2", "-21");
						return;
					}
					catch (Exception ignored4)
					{
					}
				}
			}
		}
		// This probe does not return; it only sets the delete key and skips the name-based delete
		// guesses that follow.
		try
		{
			Class.forName("mmpp.media.MediaPlayer");
			WidgetDatabase.setSetting("platform.key.delete", "-204");
			keyDetected = true;
		}
		catch (Exception ignored)
		{
		}
		// Otherwise guess the key codes from their names
		try
		{
			if (!keyDetected)		{
				// Canvas.getKeyName throws IllegalArgumentException for codes the device does not
				// know, which the empty catch absorbs.
				String keyName = ((Canvas)this.browser).getKeyName(-8).toUpperCase();
				if ((keyName.indexOf("CLEAR") >= 0) || (keyName.indexOf("BACKSPACE") >= 0) || (keyName.indexOf("DELETE") >= 0))
				{
					WidgetDatabase.setSetting("platform.key.delete", "-8");
					keyDetected = true;
				}
			}
		} catch (Exception e) { }
		try {
			if (!keyDetected) {
				String keyName = ((Canvas)this.browser).getKeyName(8).toUpperCase();
				if ((keyName.indexOf("CLEAR") >= 0) || (keyName.indexOf("BACKSPACE") >= 0) || (keyName.indexOf("DELETE") >= 0)) {
					WidgetDatabase.setSetting("platform.key.delete", "8");
				}
			}
		} catch (Exception ignored) {
		}
		try
		{
			// Three fixed code pairs are tried in turn; the first whose name mentions SOFT or
			// SELECTION stores both soft keys and returns, skipping the scan.
			String keyName = ((Canvas)this.browser).getKeyName(-6).toUpperCase();
			if ((keyName.indexOf("SOFT") >= 0) || (keyName.indexOf("SELECTION") >= 0))
			{
				WidgetDatabase.setSetting("platform.key.softkey1", "-6");
				WidgetDatabase.setSetting("platform.key.softkey2", "-7");
				return;
			}
		}
		catch (Exception ignored)
		{
		}
		try
		{
			String keyName = ((Canvas)this.browser).getKeyName(21).toUpperCase();
			if ((keyName.indexOf("SOFT") >= 0) || (keyName.indexOf("SELECTION") >= 0))
			{
				WidgetDatabase.setSetting("platform.key.softkey1", "21");
				WidgetDatabase.setSetting("platform.key.softkey2", "22");
				return;
			}
		}
		catch (Exception ignored)
		{
		}
		try
		{
			String keyName = ((Canvas)this.browser).getKeyName(-202).toUpperCase();
			if ((keyName.indexOf("SOFT") >= 0) || (keyName.indexOf("SELECTION") >= 0))
			{
				WidgetDatabase.setSetting("platform.key.softkey1", "-202");
				WidgetDatabase.setSetting("platform.key.softkey2", "-203");
				return;
			}
		}
		catch (Exception ignored)
		{
		}
		// Scan the key code range until three matching keys were seen
		int remaining = 3;
		boolean deleteFound = false;
		// Each recognised key lowers remaining, so the scan stops after three hits; for example
		// names "CLEAR" at -8, "SOFT2" at -7 and "SOFT1" at -6 set all three keys, and the loop
		// ends at -6 instead of running to 254.
		for (int i = -255; (i < 255) && (remaining > 0); i++) {
			try {
				String keyName = ((Canvas)this.browser).getKeyName(i).toUpperCase();
				if (keyName.indexOf("SOFT") >= 0) {
					if (((Canvas)this.browser).getKeyName(i).indexOf("1") >= 0) {
						WidgetDatabase.setSetting("platform.key.softkey1", Integer.toString(i));
						remaining--;
					} else if (((Canvas)this.browser).getKeyName(i).indexOf("2") >= 0) {
						WidgetDatabase.setSetting("platform.key.softkey2", Integer.toString(i));
						remaining--;
					}
				} else if (keyName.indexOf("LEFT SELECTION") >= 0) {
					WidgetDatabase.setSetting("platform.key.softkey1", Integer.toString(i));
					remaining--;
				} else if (keyName.indexOf("RIGHT SELECTION") >= 0) {
					WidgetDatabase.setSetting("platform.key.softkey2", Integer.toString(i));
					remaining--;
				} else if ((keyName.indexOf("CLEAR") >= 0) || (keyName.indexOf("BACKSPACE") >= 0) || (keyName.indexOf("DELETE") >= 0)) {
					// The first delete-type key is kept, but a later key whose name contains CLEAR
					// replaces it.
					if ((!deleteFound) || (keyName.indexOf("CLEAR") >= 0)) {
						WidgetDatabase.setSetting("platform.key.delete", Integer.toString(i));
						deleteFound = true;
					}
					// Counted even when the key is not stored, so extra delete-type keys can end
					// the scan before both soft keys are found.
					remaining--;
				}
			}
			catch (Exception ignored) {
			}
		}
	}

	// Deletes the platform's own record stores and resets the settings cache. The other MIDlets of
	// the suite share the store namespace, so their stores are kept.
	private static void clearRecordStores()
	{
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite owns no stores. Because both the list and
		// the name are padded with spaces, only whole names match, so "cache" would not match,
		// while the prefixes catch stores created per widget.
		if (stores != null)
			for (int i = 0; i < stores.length; i++)
				if (" settings cookies moved cache.1 cache.2 wlrs add_del_log debuglog log ".indexOf(" " + stores[i] + " ") >= 0
						|| stores[i].startsWith("widget.") || stores[i].startsWith("wsettings.") || stores[i].startsWith("wrepos.") || stores[i].startsWith("owidget."))
				try {
					// A store that cannot be deleted is skipped so the rest are still removed.
					RecordStore.deleteRecordStore(stores[i]);
				}
				catch (Exception localException) {
				}
		WidgetDatabase.clearSettingsCache();
	}

	public final void vibrate(int duration)
	{
		this.display.vibrate(duration);
	}

	public final void suspend()
	{
		this.savedScreen = this.display.getCurrent();
		// stopped is set before the poller is woken so the loop sees it and exits instead of
		// sleeping again.
		this.stopped = true;
		wakeThread();
		this.pollThread = null;
		// A second suspend (destroy after pause) finds no worker left to wake.
		if (this.workerThread != null)
			synchronized (this.workerThread) {
				this.workerThread.notify();
			}
		this.workerThread = null;
		// The background poller is stopped too, so a later app:startPoller finds it idle and
		// restarts it.
		BackgroundPoller.getInstance().stopPolling();
	}

	public final void destroy()
	{
		suspend();
		this.browser.setCurrentWidget(null);
		// run tests browser for null, so a loop still running after destroy skips pollDelay.
		this.browser = null;
	}

	public final void setProgressMessage(String message)
	{
		this.progressScreen.setTitle(message);
	}

	public final void setProgressName(String name)
	{
		this.progressScreen.setStatus(name);
	}

	public final void setProgressMax(int max)
	{
		this.progressScreen.setProgressMax(max);
	}

	public final void setProgressValue(int value)
	{
		this.progressScreen.setProgressValue(value);
	}

	public final void showProgress()
	{
		// A maximum of 0 marks the bar as indeterminate, which run repaints at least every 150 ms
		// while this screen is shown.
		this.progressScreen.setTitle("");
		this.progressScreen.setStatus("");
		this.progressScreen.setProgressMax(0);
		this.progressScreen.setProgressValue(0);
		this.display.setCurrent(this.progressScreen);
	}

	public final void showBrowser()
	{
		this.display.setCurrent(this.browser);
	}

	public final void run()
	{
		while (!this.stopped)
			try {
				// Example: pollDelay 1000 with pending timeouts becomes 500, and on an
				// indeterminate progress screen min(500, 150) gives a 150 ms wait.
				int maxDelay = 0;
				if (this.browser != null)
					maxDelay = this.browser.pollDelay();

				if (ResourceFetcher.checkTimeouts()) {
					maxDelay = 500;
				}
				if ((this.display.getCurrent() == this.progressScreen) && (this.progressScreen.getProgressMax() == 0))
				{
					maxDelay = Math.min(maxDelay, 150);
					this.progressScreen.repaint();
				}
				// With a delay of 0 or no pollThread the loop repeats at once without waiting.
				if ((maxDelay > 0) && (this.pollThread != null))
					synchronized (this.pollThread) {
						// wait releases the monitor, so wakeThread's notify or the timeout ends
						// the sleep.
						this.pollThread.wait(maxDelay);
					}
			} catch (Exception localException) {
			}
	}

	public final void wakeThread() {
		if (this.pollThread != null) {
			synchronized (this.pollThread) {
				try {
					this.pollThread.notify();
				}
				catch (Exception localException) {
				}
			}
			return;
		}
	}

	public final void queueCommand(String command)
	{
		// Exit runs on the calling thread at once and is never queued.
		if (command.equals("app:exit")) {
			destroy();
			this.midlet.notifyDestroyed();
		} else {
			synchronized (this.pendingCommands) {
				boolean exists = false;
				// An equal string already pending is not added again, so a command queued twice
				// before the worker runs it executes once.
				for (int ndx = this.pendingCommands.size() - 1; ndx >= 0; ndx--)
				{
					if (command.equals((String)this.pendingCommands.elementAt(ndx))) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					this.pendingCommands.addElement(command);
				}
			}
			// workerThread must be set; after suspend it is null and synchronizing on it throws
			// NullPointerException.
			synchronized (this.workerThread) {
				this.workerThread.notify();
			}
		}
	}

	/**
	 * Tests run in order and the first match returns, so the ".wg" test wins over the http test
	 * for a URL ending in .wg, and anything unmatched reaches startExtension.
	 */
	void handleCommand(String command) {
		if (command.equals("#")) {
			return;
		}
		if (command.equals("browser:render")) {
			BrowserCanvas.getInstance().refreshPage();
			return;
		}
		if (command.equals("app:exit")) {
			destroy();
			this.midlet.notifyDestroyed();
			return;
		}
		if (command.equals("app:start")) {
			Thread thread = new Thread(new StartupTask(this));
			thread.start();
			return;
		}
		if (command.equals("app:startPoller")) {
			BackgroundPoller poller = BackgroundPoller.getInstance();
			// A non-null poller thread means polling already runs, so the sync and start are
			// skipped.
			boolean started = poller.thread != null;
			if (!started) {
				BackgroundPoller.syncSystem();
				poller.startPolling(0);
			}
			return;
		}
		if (command.startsWith("app:sync")) {
			this.progressScreen.setTitle(Strings.getString("PROGRESS_CHECKING"));
			this.progressScreen.setStatus(Strings.getString("PROGRESS_WAIT"));
			this.progressScreen.setProgressMax(0);
			this.progressScreen.setProgressValue(0);
			this.display.setCurrent(this.progressScreen);

			BackgroundPoller.getInstance();

			BackgroundPoller.syncSystem();
			// The 8-character "app:sync" plus one separator is skipped, so "app:sync:browser:home"
			// queues "browser:home" after syncing.
			if (command.length() > 9) {
				queueCommand(command.substring(9));
			}
			Thread.yield();
			this.display.setCurrent(this.browser);
			return;
		}
		if (command.startsWith("app:share")) {
			queueCommand(WidgetDatabase.getSetting("platform.share.url", Strings.getString("MAILTO_MESSAGE")));
			return;
		}
		if (command.equals("app:settings")) {
			return;
		}
		if (command.equals("app:reset")) {
			// promptText returns the label of the chosen button; only "Reset" wipes the stores and
			// exits.
			if ("Reset".equals(BrowserCanvas.getInstance().promptText("<b>Resetting the client will reset your data!</b><br/>Are you sure you wish to reset?", "Cancel", "Reset", 0L)))
			{
				clearRecordStores();
				destroy();
				this.midlet.notifyDestroyed();
			}
			return;
		}
		if (command.startsWith("app:restartPoller:")) {
			// Skips the 18 characters of "app:restartPoller:" to leave the widget id.
			String uid = command.substring(18);
			BackgroundPoller.getInstance().enqueue(uid);
			return;
		}if (command.startsWith("ext:")) {
			startExtension(command.substring(4), false);
			return;
		}if (command.startsWith("extq:")) {
			startExtension(command.substring(5), true);
			return;
		}if (command.endsWith(".wg")) {
			this.progressScreen.setTitle(Strings.getString("PROGRESS_INSTALLING"));
			this.progressScreen.setStatus("");
			this.progressScreen.setProgressMax(0);
			this.progressScreen.setProgressValue(0);
			this.display.setCurrent(this.progressScreen);
			try {
				WidgetInfo info = WidgetManager.getInstance().installWidget(command, null, this.progressScreen);
				// The installed widget is marked persistent and handed to the poller by its id; a
				// null result only skips this.
				if (info != null) {
					info.setSetting("widget.persistent", "true");

					BackgroundPoller.getInstance().enqueue(info.getProperty("widget.info.id").toString());
				}
			} catch (ValueException e) {
				// An install error is shown as a message, and the browser then returns home either
				// way.
				this.browser.promptText(e.getMessage(), Strings.getString("MENU_OK"), null, 0L);
			}
			this.browser.setCurrentWidget(null);
			this.browser.showHome();
			this.display.setCurrent(this.browser);
			return;
		}
		// Strings without any colon are treated as links relative to the current page.
		if ((command.startsWith("http:")) || (command.startsWith("https:")) || (command.startsWith("res:")) || (command.startsWith("widget:")) || (command.startsWith("db:")) || (command.indexOf(':') < 0)) {
			this.browser.navigateTo(command);
			return;
		}if (command.startsWith("startwidget:")) {
			String name = command.substring(12);
			WidgetInfo info = WidgetManager.getInstance().findWidget(name);
			if (info != null) {
				info.miniView = null;
				this.browser.setCurrentWidget(info);
				this.browser.openWidget(null);
			}
			return;
		}
		if (command.equals("refresh:home")) {
			// Only reloads when the home page is currently shown.
			if ("res:///res/home.html".equals(this.browser.getCurrentUrl())) {
				this.browser.invalidatePage();
				BrowserCanvas.getInstance().stopLoading();
			}
			return;
		}if (command.equals("browser:home")) {
			WidgetInfo info = this.browser.getCurrentWidget();
			if (info != null) {
				info.getProperty("widget.info.id").toString();
			}

			this.browser.clearHistoryPosition();
			this.browser.setCurrentWidget(null);
			this.browser.showHome();
			return;
		}if (command.equals("browser:widget-home")) {
			this.browser.openWidget(null);
			return;
		}if (command.equals("browser:back")) {
			this.browser.navigateBack();
			return;
		}if (command.equals("browser:refresh")) {
			this.browser.invalidatePage();
			return;
		}if (command.equals("cache:clear")) {
			RecordCache.getInstance().clear();

			this.browser.promptText(Strings.getString("DIALOG_CACHE_CLEARED"), null, null, 2000L);
			return;
		}if (command.startsWith("mailto:")) {
			String recipient = command.substring(7);
			String query = "";

			int qIdx = recipient.indexOf('?');
			// Example: "a@b?subject=hi" gives to "a@b" and query "subject=hi&", so recipient
			// becomes "subject=hi&to=" plus the encoded address. With no '?' or a leading '?' the
			// text is appended unchanged.
			if (qIdx > 0)
			{
				String to = recipient.substring(0, qIdx);
				if (qIdx < recipient.length()) {
					query = recipient.substring(qIdx + 1) + "&";
				}
				recipient = query + "to=" + WebUtil.urlEncode(to);
			}

			this.browser.navigateTo(WidgetDatabase.getSetting("platform.mailto.url", "http://services.example/service/mailto/send?") + recipient);
			return;
		}
		startExtension(command, false);
	}

	private static void startExtension(String url, boolean queue)
	{
		// Each request runs on a new thread so the dispatcher does not block on it.
		PlatformRequestThread thread = new PlatformRequestThread(url, queue);
		thread.start();
	}
}

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Assume;

import testkit.Emu;

/** Runs MainApp as the user starts it, against the stand-in widget server; helpers of its tests. */
public class WidgetKit {
	protected Emu emu;
	protected BrowserCanvas canvas;

	/** Starts MainApp on fresh stores. */
	protected void start() throws Exception {
		// Runs where the platform's resources and widget server stand-in are in the build.
		Assume.assumeNotNull(WidgetKit.class.getResource("/res/home.html"));
		emu = new Emu("--impl", "stubs.widgetserver.WidgetServerExtension");
		emu.resetRms();
		for (Class<?> c : new Class<?>[] { WidgetManager.class, RecordCache.class }) {
			Field f = c.getDeclaredField("instance"); // left by an earlier MIDlet in this JVM
			f.setAccessible(true);
			f.set(null, null);
		}
		WidgetDatabase.clearSettingsCache();
		RecordStore.openRecordStore("wrepos.9.notes", true).closeRecordStore(); // an older client's data
		RecordStore.openRecordStore("SR-mode", true).closeRecordStore(); // Spritrechner's, of the same suite
		emu.start(MainApp.class);
		canvas = emu.waitForCurrent(BrowserCanvas.class, 20000);
	}

	@After
	public void destroy() {
		if (emu != null) emu.destroy();
	}

	protected static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	protected BrowserWindow page() throws Exception {
		return (BrowserWindow) field(canvas, BrowserCanvas.class, "currentPage");
	}

	protected static HtmlElement find(HtmlElement e, Class<?> type, String href) {
		if (type.isInstance(e) && (href == null || href.equals(e.getProperty("href").toString()))) return e;
		for (int i = 0; i < e.count(); i++) {
			HtmlElement found = find((HtmlElement) e.getElement(i), type, href);
			if (found != null) return found;
		}
		return null;
	}

	/** Polls the current page for an element of the type (a link: with that href); null when none came within ms. */
	protected HtmlElement poll(Class<?> type, String href, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			HtmlElement found = (w == null || w.document2 == null) ? null : find(w.document2, type, href);
			if (found != null) return found;
		}
		return null;
	}

	protected HtmlElement poll(Class<?> type, long ms) throws Exception {
		return poll(type, null, ms);
	}

	/** Follows the current page's link with that href, as FIRE on it does. */
	protected void follow(String href) throws Exception {
		Anchor a = (Anchor) poll(Anchor.class, href, 10000);
		assertNotNull("link " + href, a);
		a.followLink();
	}

	/** Waits for the loaded home page; returns its launcher tray. */
	protected Launcher tray() throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (shownTray() != null) return shownTray();
		}
		throw new AssertionError("home page with the launcher tray, not " + page().currentUrl);
	}

	/** The launcher tray of the current page when no load is under way, else null. */
	private Launcher shownTray() throws Exception {
		HtmlElement d = page() == null ? null : page().document2;
		return d != null && (Long) field(canvas, BrowserCanvas.class, "loadStartTime") == 0 ? (Launcher) find(d, Launcher.class, null) : null;
	}

	protected void key(int code) throws Exception {
		emu.pressKey(code);
		Thread.sleep(300);
	}

	/** Waits for a page at an address starting so, loaded and staying for three polls; returns the address reached. */
	protected String waitUrl(String url) throws Exception {
		for (long end = System.currentTimeMillis() + 15000, stayed = 0; stayed < 3 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			HtmlElement d = w == null ? null : w.document2;
			stayed = d != null && d.count() > 0 && w.currentUrl != null && w.currentUrl.startsWith(url)
					&& (Long) field(canvas, BrowserCanvas.class, "loadStartTime") == 0 ? stayed + 1 : 0;
		}
		return page().currentUrl;
	}

	/**
	 * Installs the widget from the stand-in server, as the gallery's link does, and waits for the
	 * home page that the install ends with.
	 */
	protected void install(String id) throws Exception {
		AppController.instance.queueCommand("http://widgets.example/w/" + id + ".wg");
		waitListed(id);
	}

	/** Waits for the loaded home page whose tray lists the widget: one built after its install. */
	protected void waitListed(String id) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Launcher tray = shownTray();
			Vector<?> entries = tray == null ? null : (Vector<?>) field(tray, Launcher.class, "widgets");
			for (int i = 0; entries != null && i < entries.size(); i++) {
				if (id.equals(((WidgetEntry) entries.elementAt(i)).label)) return;
			}
		}
		throw new AssertionError("home page listing " + id + ", not " + page().currentUrl);
	}

	/** Opens the widget as its tray icon does; waits for its page to be loaded and to stay. */
	protected void startWidget(String id) throws Exception {
		AppController.instance.queueCommand("startwidget:" + id);
		waitUrl("widget://" + id + "/");
	}

	/** Asserts that the current page's text comes to hold that part. */
	protected void shown(String part) throws Exception {
		String text = "";
		for (long end = System.currentTimeMillis() + 15000; !text.contains(part) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			if (w != null && w.document2 != null) text = text();
		}
		assertTrue(text, text.contains(part));
	}

	/** The text of the current page. */
	protected String text() throws Exception {
		StringBuffer b = new StringBuffer();
		text(page().document2, b);
		return b.toString();
	}

	private static void text(HtmlElement e, StringBuffer b) {
		if (e instanceof TextBlock) b.append(e.getProperty("text")).append(" ");
		for (int i = 0; i < e.count(); i++) text((HtmlElement) e.getElement(i), b);
	}

	/** Opens the main menu by the left soft key and picks the entries by their number keys. */
	protected void menu(String... labels) throws Exception {
		key(-6);
		Object menu = field(canvas, BrowserCanvas.class, "activeMenu");
		for (String label : labels) {
			int n = 0;
			Object next = null;
			for (Object item : (Vector<?>) field(menu, Menu.class, "items")) {
				if (item instanceof BackCommand) continue;
				n++;
				String l = item instanceof Menu ? (String) field(item, Menu.class, "label") : ((Command) item).getLabel();
				if (l.equals(label)) {
					next = item;
					key('0' + n);
					break;
				}
			}
			assertNotNull(label, next);
			menu = next;
		}
	}
}

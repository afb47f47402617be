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
		RecordStore.openRecordStore("stale", true).closeRecordStore(); // an older client's data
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

	protected Launcher tray() throws Exception {
		Launcher tray = (Launcher) poll(Launcher.class, 20000);
		assertNotNull("home page with the launcher tray, not " + page().currentUrl, tray);
		return tray;
	}

	protected void key(int code) throws Exception {
		emu.pressKey(code);
		Thread.sleep(300);
	}

	/** Waits for a page at an address starting so; returns the address reached. */
	protected String waitUrl(String url) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			if (w != null && w.currentUrl != null && w.currentUrl.startsWith(url)
					&& (Long) field(canvas, BrowserCanvas.class, "loadStartTime") == 0 && w.document2 != null && w.document2.count() > 0) break;
		}
		Thread.sleep(200);
		return page().currentUrl;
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

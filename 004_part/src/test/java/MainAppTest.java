import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import testkit.Emu;

/** The widget platform run as the user starts it: MainApp with the suite manifest's properties. */
public class MainAppTest {
	private Emu emu;
	private BrowserCanvas canvas;

	/** Starts MainApp on fresh stores; settings (name, value pairs) are stored first. */
	private void start(String... settings) throws Exception {
		// Runs where the platform's resources and widget server stand-in are in the build.
		Assume.assumeNotNull(MainAppTest.class.getResource("/res/home.html"));
		emu = new Emu("--impl", "stubs.widgetserver.WidgetServerExtension");
		emu.resetRms();
		for (Class<?> c : new Class<?>[] { WidgetManager.class, RecordCache.class }) {
			Field f = c.getDeclaredField("instance"); // left by an earlier MIDlet in this JVM
			f.setAccessible(true);
			f.set(null, null);
		}
		WidgetDatabase.clearSettingsCache();
		for (int i = 0; i < settings.length; i += 2) WidgetDatabase.setSetting(settings[i], settings[i + 1]);
		RecordStore.openRecordStore("stale", true).closeRecordStore(); // an older client's data
		emu.start(MainApp.class);
		canvas = emu.waitForCurrent(BrowserCanvas.class, 20000);
	}

	@After
	public void destroy() {
		if (emu != null) emu.destroy();
	}

	private BrowserWindow page() throws Exception {
		Field f = BrowserCanvas.class.getDeclaredField("currentPage");
		f.setAccessible(true);
		return (BrowserWindow) f.get(canvas);
	}

	private static HtmlElement find(HtmlElement e, Class<?> type) {
		if (type.isInstance(e)) return e;
		for (int i = 0; i < e.count(); i++) {
			HtmlElement found = find((HtmlElement) e.getElement(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Polls the current page for an element of the type (null: until none is left). */
	private HtmlElement waitForElement(Class<?> type, boolean present) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			HtmlElement found = (w == null || w.document2 == null) ? null : find(w.document2, type);
			if ((found != null) == present) return found;
		}
		throw new AssertionError((present ? "no " : "still a ") + type.getName() + " on the page");
	}

	private void key(int code) throws Exception {
		emu.pressKey(code);
		Thread.sleep(300);
	}

	@Test
	public void firstStartWipesTheStoresInstallsTheBootstrapWidgetsAndShowsTheTray() throws Exception {
		start();
		waitForElement(Launcher.class, true);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("stale"));
		assertEquals("MIDP/4.0.15", WidgetDatabase.getSetting("platform.rms.version", null));
		assertEquals(2, WidgetManager.getInstance().count());
		assertEquals("true", ((WidgetInfo) WidgetManager.getInstance().getElement(0)).getSetting("widget.persistent", null));
	}

	@Test
	public void theTraySelectionMovesWithTheKeysAndFireOpensTheWidget() throws Exception {
		start();
		Launcher tray = (Launcher) waitForElement(Launcher.class, true);
		for (long end = System.currentTimeMillis() + 10000; Launcher.getSelectedIndex(tray) == 0
				&& System.currentTimeMillis() < end;) key(-4); // RIGHT, once the tray is ready
		assertEquals(1, Launcher.getSelectedIndex(tray));
		key(-5); // FIRE
		waitForElement(Launcher.class, false);
		assertTrue(page().currentUrl, page().currentUrl.startsWith("widget://"));
	}

	@Test
	public void theGridSettingShowsTheIconGrid() throws Exception {
		start("platform.rms.version", "MIDP/4.0.15", "launcher.grid", "true");
		waitForElement(LauncherGrid.class, true);
	}

	@Test
	public void theMainMenuOpensAboutFromOptionsAndExits() throws Exception {
		start();
		waitForElement(Launcher.class, true);
		key(-6); // left soft key: the main menu (Options, Feedback, Exit on the home page)
		key('1'); // Options
		key('5'); // About
		for (long end = System.currentTimeMillis() + 10000; !String.valueOf(page().currentUrl).endsWith("about.html")
				&& System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals("res:///res/about.html", page().currentUrl);
		key(-6);
		key('3'); // Exit
		assertTrue(AppController.instance.stopped);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Assume;
import org.junit.Test;

import testkit.Emu;

public class MainAppTest {

	private static Launcher findLauncher(HtmlElement e) {
		if (e instanceof Launcher) return (Launcher) e;
		for (int i = 0; i < e.count(); i++) {
			Launcher l = findLauncher((HtmlElement) e.getElement(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	public void firstStartWipesTheStoresInstallsTheBootstrapWidgetAndShowsTheTray() throws Exception {
		// Runs where the platform's resources and widget server stand-in are in the build.
		Assume.assumeNotNull(MainAppTest.class.getResource("/res/home.html"));
		Emu emu = new Emu("--impl", "stubs.widgetserver.WidgetServerExtension");
		emu.resetRms();
		RecordStore.openRecordStore("stale", true).closeRecordStore(); // an older client's data
		emu.start(MainApp.class);
		try {
			BrowserCanvas canvas = emu.waitForCurrent(BrowserCanvas.class, 20000);
			Field page = BrowserCanvas.class.getDeclaredField("currentPage");
			page.setAccessible(true);
			Launcher tray = null;
			for (long end = System.currentTimeMillis() + 20000; tray == null && System.currentTimeMillis() < end;) {
				Thread.sleep(100);
				BrowserWindow window = (BrowserWindow) page.get(canvas);
				if (window != null && window.document2 != null) tray = findLauncher(window.document2);
			}
			assertNotNull("home page with the launcher tray", tray);
			assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("stale"));
			assertEquals("MIDP/4.0.15", WidgetDatabase.getSetting("platform.rms.version", null));
			assertEquals(1, WidgetManager.getInstance().count());
			assertEquals("true", ((WidgetInfo) WidgetManager.getInstance().getElement(0)).getSetting("widget.persistent", null));
		} finally {
			emu.destroy();
		}
	}
}

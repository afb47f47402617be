/*
 * Starts the platform's MainApp through WidgetKit and uses it as a user would. The tests cover
 * first-start store handling, tray navigation by keys, the icon-grid home page, the main menu,
 * bitmap font drawing and multitap text entry. Every test calls start and then tray before acting.
 * Asynchronous results are awaited by polling against a deadline, and the assertion after each
 * loop reports a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Emu;

/** The widget platform run as the user starts it: MainApp with the suite manifest's properties. */
public class MainAppTest extends WidgetKit {
	@Test
	public void firstStartWipesThePlatformsStoresKeepsTheOtherMidletsInstallsTheBootstrapWidgetsAndShowsTheTray() throws Exception {
		start();
		tray();
		// A store named with the platform's prefix must be gone after start, while an unrelated
		// store must survive.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("wrepos.9.notes"));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("SR-mode"));
		assertEquals("MIDP/4.0.15", WidgetDatabase.getSetting("platform.rms.version", null));
		assertEquals(3, WidgetManager.getInstance().count()); // the two of the settings and bundled bootstrap-0.wg
		assertEquals("true", ((WidgetInfo) WidgetManager.getInstance().getElement(0)).getSetting("widget.persistent", null));
	}

	@Test
	public void theTraySelectionMovesWithTheKeysAndFireOpensTheWidget() throws Exception {
		start();
		Launcher tray = tray();
		// RIGHT is pressed again until the selection leaves 0, because a key sent before the tray
		// is ready does not move it. The loop gives up after ten seconds and leaves the assertion
		// to fail.
		for (long end = System.currentTimeMillis() + 10000; Launcher.getSelectedIndex(tray) == 0
				&& System.currentTimeMillis() < end;) key(-4); // RIGHT, once the tray is ready
		assertEquals(1, Launcher.getSelectedIndex(tray));
		key(-5); // FIRE
		// String.valueOf turns a null currentUrl into "null", so the loop does not throw before
		// any page has loaded.
		for (long end = System.currentTimeMillis() + 10000; !String.valueOf(page().currentUrl).startsWith("widget://")
				&& System.currentTimeMillis() < end;) Thread.sleep(100);
		assertTrue(page().currentUrl, page().currentUrl.startsWith("widget://script/"));
	}

	@Test
	public void theGridSettingShowsTheIconGrid() throws Exception {
		start();
		tray();
		WidgetDatabase.setSetting("launcher.grid", "true");
		HtmlElement grid = null;
		// Asked again while the start sequence may still stop a load it began.
		for (int i = 0; grid == null && i < 4; i++) {
			AppController.instance.queueCommand("browser:home");
			grid = poll(LauncherGrid.class, 5000);
		}
		assertNotNull("home page with the icon grid", grid);
	}

	@Test
	public void theMainMenuOpensAboutFromOptionsAndExits() throws Exception {
		start();
		tray();
		menu("Options", "About");
		for (long end = System.currentTimeMillis() + 10000; !String.valueOf(page().currentUrl).endsWith("about.html")
				&& System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals("res:///res/about.html", page().currentUrl);
		menu("Exit");
		assertTrue(AppController.instance.stopped);
	}

	@Test
	public void bitmapFontTextInksItsGlyphsOnlyAndKeepsToTranslateAndClip() throws Exception {
		start();
		tray();
		BitmapFont font = BitmapFont.getFont("sans", 12, Font.STYLE_PLAIN);
		int w = font.charWidth('W'), h = font.getHeight();
		Image img = Image.createImage(40, 30); // white, as the canvas's buffer
		Graphics g = img.getGraphics();
		g.translate(10, 5);
		// The clip covers exactly one glyph cell in translated coordinates. Only pixels at x
		// 10..10+w and y 5..5+h may change.
		g.clipRect(0, 0, w, h); // the second W is clipped away
		font.drawString(g, "WW", 0, 0, 0x0000FF, 0);
		int ink = 0;
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				int p = Emu.pixel(img, x, y);
				boolean inGlyph = x >= 10 && x < 10 + w && y >= 5 && y < 5 + h;
				// Every other pixel, including any uninked pixel in the cell, must stay white.
				if (p == 0x0000FF && inGlyph) ink++;
				else assertEquals("pixel " + x + "," + y, 0xFFFFFF, p);
			}
		}
		assertTrue(ink > 0);
	}

	@Test
	public void aTextFieldTypesByMultitapWithCaseCycling() throws Exception {
		start();
		tray();
		install("form");
		startWidget("form");
		// Waits up to twenty seconds for the form page's input field, which takes keys as soon as
		// it appears.
		InputElement name = (InputElement) poll(InputElement.class, 20000); // edited at once
		assertNotNull(name);
		// Trace: 44 gives h, 33 gives e and 555 gives l. After the pause, the next 555 starts a
		// second l, 666 gives o, # cycles the case and 2 gives A. A further # then lets 7 enter as
		// a digit, giving helloA7.
		for (char c : "4433555".toCharArray()) key(c);
		Thread.sleep(1200); // the pause commits the last letter, so 5 starts a new one
		for (char c : "555666#2".toCharArray()) key(c);
		Thread.sleep(1200);
		key('#');
		key('7');
		assertEquals("helloA7", name.getValue());
	}
}

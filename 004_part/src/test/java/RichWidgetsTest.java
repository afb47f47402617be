/*
 * Runs MainApp on an emulator extended with a widget server and a file system, installs the rich
 * or device widget, and checks what its pages do. The rich widget covers script-filled lists and
 * grids with paging and icons, tap selection, SVG and canvas drawing, and media, camera and
 * recording. The device widget covers files, downloads, uploads, sockets, platform requests,
 * background polling, sync and the debug log. Each test begins with open, which resets stores,
 * singletons and listeners left in this JVM. Private fields are read and set by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Test;

import testkit.Emu;

/** The rich and device widgets of the stand-in server, run through MainApp. */
public class RichWidgetsTest extends WidgetKit {

	/** Starts MainApp on fresh stores, installs the widget from the stand-in server and opens it. */
	private void open(String widget) throws Exception {
		// Assume skips the test rather than failing it when /res/home.html is not on the
		// classpath.
		Assume.assumeNotNull(RichWidgetsTest.class.getResource("/res/home.html"));
		// Each --impl names a class that the emulator is given as an added implementation.
		emu = new Emu("--impl", "stubs.widgetserver.WidgetServerExtension", "--impl", "org.microemu.cldc.file.FileSystem");
		emu.resetRms();
		// Nulling the static instance fields keeps these singletons from being reused across tests
		// over stores that have just been reset.
		for (Class<?> c : new Class<?>[] { WidgetManager.class, RecordCache.class }) {
			set(null, c, "instance", null); // left by an earlier MIDlet in this JVM
		}
		((java.util.Hashtable<?, ?>) field(null, WidgetPlatform.class, "listeners")).clear(); // pages of earlier MIDlets
		// Cached settings would otherwise outlive the store reset.
		WidgetDatabase.clearSettingsCache();
		emu.start(MainApp.class);
		// Sets the inherited canvas field that the tray, install and startWidget helpers below act
		// on.
		canvas = emu.waitForCurrent(BrowserCanvas.class, 20000);
		tray();
		install(widget);
		startWidget(widget);
	}

	/**
	 * Sets a declared field even when it is private. Pass null as the object for a static field,
	 * as open does.
	 */
	static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Polls the current page for an element of the type. */
	private HtmlElement poll(Class<?> type) throws Exception {
		return poll(type, 20000);
	}

	/** Waits until the vector holds n elements. */
	private static void await(Vector<?> v, int n) throws Exception {
		// Returns after ten seconds even when the vector is still short, so a shortfall shows only
		// in the assertions that follow.
		for (long end = System.currentTimeMillis() + 10000; v.size() < n && System.currentTimeMillis() < end;) Thread.sleep(100);
	}

	@Test
	public void theEntryListAndPhotoGridAreFilledByScriptPagedAndLoadTheirIcons() throws Exception {
		open("rich");
		EntryList list = (EntryList) poll(EntryList.class);
		assertNotNull(list);
		Vector<?> entries = (Vector<?>) field(list, EntryList.class, "entries");
		await(entries, 4);
		assertEquals(4, entries.size());
		// Four entries at three per page give one full page plus a page holding one entry.
		assertEquals(2, field(list, EntryList.class, "pageCount")); // pages of 3
		IconLabel first = (IconLabel) entries.elementAt(0);
		// The icon is loaded by URL in the background, so the test waits for it. It then waits for
		// key to be cleared before checking the layout values.
		for (long end = System.currentTimeMillis() + 10000; first.icon == null && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertNotNull("icon loaded by URL", first.icon);
		for (long end = System.currentTimeMillis() + 10000; first.key != null && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals("text indented past the loaded icon", first.icon.getWidth() + 2, first.textX);
		assertTrue("row holds the loaded icon", first.height >= first.icon.getHeight() + 6);
		PhotoGrid grid = (PhotoGrid) poll(PhotoGrid.class);
		Vector<?> photos = (Vector<?>) field(grid, PhotoGrid.class, "items");
		await(photos, 3);
		// Three photos in pages of two cells give two pages.
		assertEquals(2, field(grid, PhotoGrid.class, "pageCount")); // one row of two
	}

	/** Calls the grid's script method with one number, as a page's script does. */
	private static void call(PhotoGrid grid, String method, int n) throws Exception {
		// A script call passes its arguments as a list under "arguments" in the frame, so n is
		// element 0. The interpreter argument is null here.
		ScriptValue frame = new ScriptValue(), arguments = new ScriptValue();
		arguments.setElement(0, new ScriptValue(n));
		frame.setProperty("arguments", arguments);
		grid.callNamed(null, method, frame);
	}

	@Test
	public void aTapOnAnEmptyCellKeepsThePhotoSelectedAndTheFirstPhotoIsRemoved() throws Exception {
		open("rich");
		PhotoGrid grid = (PhotoGrid) poll(PhotoGrid.class);
		Vector<?> photos = (Vector<?>) field(grid, PhotoGrid.class, "items");
		await(photos, 3);
		// With two cells per page, index 2 is the only photo on the second page, which leaves the
		// cell beside it empty.
		call(grid, "setSelectedIndex", 2); // alone on the last page
		int cellWidth = (Integer) field(grid, PhotoGrid.class, "cellWidth"), spacing = (Integer) field(grid, PhotoGrid.class, "cellSpacing");
		// x is the middle of the second cell. It starts at the grid's left edge plus margin and
		// padding, skips one cell width and one spacing, then adds half a cell. y lies one pixel
		// into the row.
		int x = grid.left + (Integer) field(grid, PhotoGrid.class, "gridMarginLeft") + (Integer) field(grid, PhotoGrid.class, "padding") + cellWidth + spacing + cellWidth / 2;
		int y = grid.top + (Integer) field(grid, PhotoGrid.class, "gridMarginTop") + (Integer) field(grid, PhotoGrid.class, "padding") + 1;
		grid.mouseDown(x, y); // the empty cell beside it
		grid.mouseUp(x, y);
		assertEquals(2, field(grid, PhotoGrid.class, "selectedIndex"));
		call(grid, "removeIndex", 0);
		assertEquals(2, photos.size());
	}

	/** Counts the screen's pixels of the colour. */
	private int count(int rgb) throws Exception {
		// Masking with 0xffffff drops the top byte, so only the RGB part is compared.
		javax.microedition.lcdui.Image screen = emu.paint();
		int n = 0;
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if ((Emu.pixel(screen, x, y) & 0xffffff) == rgb) n++;
		return n;
	}

	@Test
	public void theSvgAndCanvasDrawingsShow() throws Exception {
		open("rich");
		poll(EntryList.class);
		AppController.instance.queueCommand("widget://rich/draw.html");
		CanvasElement canvasElement = (CanvasElement) poll(CanvasElement.class);
		javax.microedition.lcdui.Image drawn = (javax.microedition.lcdui.Image) field(canvasElement, CanvasElement.class, "frontImage");
		// The canvas is drawn by script after the page loads, so the test waits for the fill
		// colour to reach pixel 20,20 of the front image.
		for (long end = System.currentTimeMillis() + 10000; (Emu.pixel(drawn, 20, 20) & 0xffffff) != 0x00c000
				&& System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals(0x00c000, Emu.pixel(drawn, 20, 20) & 0xffffff); // fillRect by script
		// Counting the whole screen's pixels with thresholds of 1000 and 500 requires filled
		// shapes, not a few stray pixels of the colour.
		assertTrue("SVG rectangle", count(0xff0000) > 1000);
		assertTrue("SVG circle", count(0x0000ff) > 1000);
		assertTrue("ellipse added to the SVG object by script", count(0xff8000) > 500);
		// The group is attached to the page's SVG canvas before the circle is appended to it, so
		// the radius is set on a circle already inside an attached group.
		SvgNode group = new SvgNode(page(), "g"), circle = new SvgNode(page(), "circle");
		((SvgCanvas) poll(SvgCanvas.class)).appendChild(group);
		group.appendChild(circle);
		circle.setProperty("r", new ScriptValue(10));
		assertTrue("circle in a group takes its radius", circle.rx > 0 && circle.ry > 0);
	}

	/** Follows a URL on the current widget's page. */
	private void go(String url) throws Exception {
		AppController.instance.queueCommand(url);
		// Polls every 100 ms until the current page has exactly this URL and a document2. After
		// ten seconds it returns without error, and later checks fail instead.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			BrowserWindow w = page();
			if (w != null && url.equals(w.currentUrl) && w.document2 != null) return;
		}
	}

	@Test
	public void theMediaElementPlaysTheCameraSnapshotShowsAndTheRecorderWritesAFile() throws Exception {
		java.io.File snapshot = new java.io.File("target/snapshot.png");
		// A 40 by 30 PNG is written and named by the camera.snapshot property, and its width is
		// checked on the grid item later.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", snapshot);
		// The recording is looked for under the user's home directory. Deleting it first means any
		// non-zero length comes from this run.
		java.io.File recording = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c/rich.wav");
		recording.delete();
		recording.getParentFile().mkdirs();
		System.setProperty("camera.snapshot", snapshot.getPath());
		try {
			open("rich");
			poll(EntryList.class);
			go("widget://rich/media.html");
			MultimediaPlayer player = (MultimediaPlayer) poll(MultimediaPlayer.class);
			// Waits until the player exists and is in PREFETCHED, the state the later assertion
			// treats as having played to the end.
			for (long end = System.currentTimeMillis() + 10000; (player.player == null
					|| player.player.getState() != javax.microedition.media.Player.PREFETCHED) && System.currentTimeMillis() < end;) Thread.sleep(100);
			// The duration is in microseconds: 2400 / 8000 = 0.3 s = 300000.
			assertEquals(300000, player.mediaDuration); // beep.wav: 2400 samples at 8 kHz
			assertEquals("autoStart played it to the end", javax.microedition.media.Player.PREFETCHED, player.player.getState());
			go("widget://rich/media.html?action=snapshot");
			Vector<?> shots = (Vector<?>) field(poll(PhotoGrid.class), PhotoGrid.class, "items");
			await(shots, 1);
			assertEquals(40, ((PageData) shots.elementAt(0)).icon.getWidth());
			go("widget://rich/media.html?action=record");
			for (long end = System.currentTimeMillis() + 10000; recording.length() == 0 && System.currentTimeMillis() < end;) Thread.sleep(100);
			assertTrue("a second of 8 kHz audio", recording.length() > 7000);
		} finally {
			// Cleared in finally so that the property cannot reach later tests, even after a
			// failure.
			System.clearProperty("camera.snapshot");
		}
	}

	/** The text of the current page's text blocks. */
	private String pageText() throws Exception {
		StringBuilder b = new StringBuilder();
		text(page().document2, b);
		return b.toString();
	}

	/**
	 * Walks the element tree depth first, adding each TextBlock line's text and a space, so
	 * pageText gives the text blocks in document order.
	 */
	private static void text(HtmlElement e, StringBuilder b) {
		if (e instanceof TextBlock) {
			for (Object line : ((TextBlock) e).getLines()) b.append(((TextNode) line).text).append(' ');
		}
		for (int i = 0; i < e.count(); i++) text((HtmlElement) e.getElement(i), b);
	}

	/** Runs an action of the device widget's page; returns the page's text. */
	private String action(String name) throws Exception {
		// Loads the device page with the action in its query and returns the text the page then
		// shows.
		go("widget://device/index.html?action=" + name);
		return pageText();
	}

	@Test
	public void aFileIsWrittenReadBackDownloadedAndUploaded() throws Exception {
		open("device");
		poll(Anchor.class);
		// Creates the c root so that the file action has a directory for device.txt.
		new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c").mkdirs();
		String text = action("file");
		assertTrue(text, text.contains("Read back from file:///c/device.txt: Written by the device widget"));
		text = action("download");
		// The expected byte count is the length of the image file the server's web folder holds,
		// read from the stubs module's sources.
		assertTrue(text, text.contains("bytes: " + new java.io.File("../stubs/src/main/resources/stubs/widgetserver/web/logo.png").length()));
		// The upload count is taken before the action, so get(uploads) is the body this action
		// sent.
		int uploads = stubs.widgetserver.WidgetServer.UPLOADS.size();
		text = action("upload");
		assertTrue(text, text.contains("true"));
		// The file's text must sit between the blank line that ends a part's headers and the next
		// boundary of the multipart body.
		assertTrue("uploaded body", stubs.widgetserver.WidgetServer.UPLOADS.get(uploads).contains("\r\n\r\nWritten by the device widget\r\n--"));
	}

	@Test
	public void aLineIsEchoedOverTheSocketAndReadByTheInputStreamReader() throws Exception {
		open("device");
		poll(Anchor.class);
		String text = action("socket");
		assertTrue(text, text.contains("Echoed: hello echo (first byte 104)"));
	}

	@Test
	public void platformRequestsPauseOrExitAsTheSchemeSays() throws Exception {
		open("device");
		poll(Anchor.class);
		AppController.instance.queueCommand("tel:5550100"); // the page's call link
		// Waits up to five seconds for the first platform request to be recorded.
		for (long end = System.currentTimeMillis() + 5000; emu.platformRequests.isEmpty() && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals("tel:5550100", emu.platformRequests.get(0));
		assertTrue("tel: leaves the app running (paused)", !AppController.instance.stopped);
		// The extq: prefix is dropped from the URL handed to the platform, and the app stops.
		AppController.instance.queueCommand("extq:http://widgets.example/gallery/main");
		for (long end = System.currentTimeMillis() + 5000; !AppController.instance.stopped && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertEquals("http://widgets.example/gallery/main", emu.platformRequests.get(1));
		assertTrue("extq: exits", AppController.instance.stopped);
	}

	@Test
	public void theBackgroundPollRunsThePeriodicScriptWhoseMessageUpdatesThePageAndTheSyncReplyRuns() throws Exception {
		open("device");
		poll(Anchor.class);
		WidgetInfo device = WidgetManager.getInstance().findWidget("device");
		// Waits up to twenty seconds for the first background poll to raise the polls setting
		// above 0. The page must then show a count one higher once the poller runs again.
		for (long end = System.currentTimeMillis() + 20000; "0".equals(device.getSetting("polls", "0")) && System.currentTimeMillis() < end;) Thread.sleep(100);
		String next = "Background polls: " + (Integer.parseInt(device.getSetting("polls", "0")) + 1);
		AppController.instance.queueCommand("app:restartPoller:device"); // polls again; its message updates the page
		for (long end = System.currentTimeMillis() + 10000; !pageText().contains(next) && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertTrue(pageText(), pageText().contains(next));
		// The log is cleared so that the wait below sees only lines written after the sync
		// command.
		DebugLog.clearLog();
		AppController.instance.queueCommand("app:sync");
		for (long end = System.currentTimeMillis() + 10000; !DebugLog.getLogHtml().contains("Sync reply run") && System.currentTimeMillis() < end;) Thread.sleep(100);
		assertTrue(DebugLog.getLogHtml(), DebugLog.getLogHtml().contains("Sync reply run by the client"));
		// The server keeps the headers of the last sync request, and the client version header
		// must be among them.
		assertEquals("MIDP/4.0.15", stubs.widgetserver.WidgetServer.LAST_SYNC.get("x-client-version"));
	}

	@Test
	public void theDebugLogIsDumpedAndTheSoftKeysAreMappedFromTheirNames() throws Exception {
		open("device");
		poll(Anchor.class);
		String text = action("log");
		assertTrue(text, text.contains("Debug line from the device widget"));
		// The soft keys' names are mapped to key codes, which are stored as strings in the
		// platform settings.
		assertEquals("-6", WidgetDatabase.getSetting("platform.key.softkey1", null));
		assertEquals("-7", WidgetDatabase.getSetting("platform.key.softkey2", null));
	}
}

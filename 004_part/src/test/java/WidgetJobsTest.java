import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The widget platform: MainApp as it runs against the stand-in widget server. */
public class WidgetJobsTest extends WidgetKit {
	private static final String REMOTE = "http://widgets.example/web/remote.html";

	@Test
	public void aWidgetOpensAndItsLinksSoftKeysHistoryCacheAndMenuWork() throws Exception {
		start();
		tray();
		AppController.instance.queueCommand("startwidget:static");
		assertEquals("widget://static/index.html", waitUrl("widget://static/index.html"));
		assertEquals("Next", field(canvas, BrowserCanvas.class, "leftLabel")); // the page's soft key
		assertEquals("Home", field(canvas, BrowserCanvas.class, "rightLabel"));
		key(-6);
		assertEquals("widget://static/page2.html", waitUrl("widget://static/page2.html"));
		assertEquals("Back", field(canvas, BrowserCanvas.class, "rightLabel"));
		key(-7);
		assertEquals("widget://static/index.html", waitUrl("widget://static/index.html"));
		follow(REMOTE);
		assertEquals(REMOTE, waitUrl(REMOTE));
		shown("Served by the widget server");
		assertNotNull("kept by its meta cache-control", RecordCache.getInstance().get(REMOTE));
		menu("Options", "Clear cache");
		Thread.sleep(2500);
		assertNull(RecordCache.getInstance().get(REMOTE));
		menu("Widget home");
		assertEquals("widget://static/index.html", waitUrl("widget://static/index.html"));
		key(-7); // Home on the widget's main page
		tray();
	}

	@Test
	public void aCookieOfAOneDotHostIsSentBackAndAnExpiredOneRemovesIt() throws Exception {
		new testkit.Emu().resetRms(); // the cookie store
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("sid=42; path=/", "http://shop.com/cart");
		assertEquals("sid=42", cookies.getCookie("http://shop.com/cart"));
		cookies.setCookie("sid=; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT", "http://shop.com/cart");
		assertEquals("", cookies.getCookie("http://shop.com/cart"));
	}

	private static String[] ids() {
		WidgetManager m = WidgetManager.getInstance();
		String[] ids = new String[m.count()];
		for (int i = 0; i < ids.length; i++) ids[i] = ((WidgetInfo) m.getElement(i)).getProperty("widget.info.id").toString();
		return ids;
	}

	/** Moves the tray's selection to the widget with that id (on the tray as it stands after a refresh). */
	private void select(String id) throws Exception {
		for (int i = 0; i < 20; i++) {
			Launcher tray = tray();
			Vector<?> entries = (Vector<?>) field(tray, Launcher.class, "widgets");
			if (entries == null) Thread.sleep(200);
			else if (id.equals(((WidgetEntry) entries.elementAt(Launcher.getSelectedIndex(tray))).label)) return;
			else key(-4);
		}
	}

	@Test
	public void widgetsInstallFromTheGalleryUpdateResetUninstallAndReorder() throws Exception {
		start();
		tray();
		AppController.instance.queueCommand("startwidget:welcome");
		waitUrl("widget://welcome/index.html");
		follow("http://widgets.example/gallery/main");
		waitUrl("http://widgets.example/gallery/main");
		follow("/w/form.wg");
		waitListed("form");
		ProgressScreen progress = AppController.instance.progressScreen; // shown while the package came
		assertEquals("Installing", field(progress, ProgressScreen.class, "title"));
		assertTrue((Integer) field(progress, ProgressScreen.class, "value") > 0);
		assertEquals(4, WidgetManager.getInstance().count());
		assertNotNull(WidgetManager.getInstance().findWidget("form"));

		WidgetInfo old = WidgetManager.getInstance().findWidget("static");
		AppController.instance.queueCommand("startwidget:static");
		waitUrl("widget://static/index.html");
		key(-6); // Next
		waitUrl("widget://static/page2.html");
		menu("Options", "Update widget");
		tray();
		WidgetInfo updated = WidgetManager.getInstance().findWidget("static");
		assertTrue(updated != null && updated != old);

		updated.setSetting("greeting", "Hi");
		select("static");
		menu("Reset");
		Thread.sleep(1000);
		assertEquals("Hello", WidgetManager.getInstance().findWidget("static").getSetting("greeting", null));

		String formStore = WidgetManager.getInstance().findWidget("form").getProperty("widget.id").toString();
		String tenOn = "wsettings." + formStore.substring(7) + "0"; // the settings of the widget stored ten on
		RecordStore.openRecordStore(tenOn, true).closeRecordStore();
		select("form");
		menu("Uninstall");
		Thread.sleep(1000);
		assertNull(WidgetManager.getInstance().findWidget("form"));
		assertEquals(3, WidgetManager.getInstance().count());
		assertTrue("another widget's settings stay", Arrays.asList(RecordStore.listRecordStores()).contains(tenOn));

		WidgetDatabase.setSetting("launcher.grid", "true");
		AppController.instance.queueCommand("browser:home");
		assertNotNull(poll(LauncherGrid.class, 10000));
		String[] before = ids();
		menu("Move");
		key(-4); // RIGHT: the first widget swaps with the second
		key(-5); // FIRE keeps the order
		String[] after = ids();
		assertEquals(before[0], after[1]);
		assertEquals(before[1], after[0]);
		Field f = WidgetManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null); // read back from the store
		assertEquals(Arrays.asList(after), Arrays.asList(ids()));
	}

	@Test
	public void dialogsAnswerTheScriptAndFormsSendTheirControlsByGetAndPost() throws Exception {
		start();
		tray();
		install("form");
		startWidget("form");
		assertEquals("widget://form/index.html", page().currentUrl);
		key('2'); // the name field is edited at once: multitap "a"
		key('2'); // "b"
		Thread.sleep(1200);
		key(-2); // DOWN: password
		key(-2); // the "Large" radio button
		key(-5); // picks it: "Small" is unchecked
		key(-2); // the drop-down list
		SelectElement select = (SelectElement) poll(SelectElement.class, 1000);
		FontSpec font = (FontSpec) field(select, SelectElement.class, "font");
		assertTrue("the closed box holds its longest option and the arrow, not " + select.width,
				select.width >= font.stringWidth("Green") + 15);
		key(-5); // opens it
		key(-2); // "Green"
		key(-5);
		key(-2); // the GET form's submit button
		key(-5);
		waitUrl("http://widgets.example/echo?");
		shown("GET secret =  color = green name = b size = l from = form-widget");
		key(-7); // Back
		waitUrl("widget://form/index.html");
		for (int i = 0; i < 6; i++) key(-2); // to the POST form's submit button, past the list and the textarea
		key(-5);
		waitUrl("http://widgets.example/echo");
		shown("POST message = Hello");

		AppController.instance.queueCommand("startwidget:script");
		waitUrl("widget://script/index.html");
		follow("index.html?action=confirm");
		assertNotNull(emu.waitForCurrent(MessageDialog.class, 10000));
		key(-5); // FIRE answers a dialog without buttons with OK
		emu.waitForCurrent(BrowserCanvas.class, 5000);
		waitUrl("widget://script/index.html?action=confirm");
		shown("Confirm answered: OK");
	}

	@Test
	public void theResetButtonChecksTheDefaultRadioAgain() throws Exception {
		start();
		tray();
		install("form");
		startWidget("form");
		key(-2); // DOWN: password
		key(-2); // the "Large" radio button
		key(-5); // picks it: "Small" is unchecked
		FormElement form = (FormElement) find(page().document2, FormElement.class, null);
		InputElement small = (InputElement) ((Vector) field(form, FormElement.class, "controls")).elementAt(3);
		assertEquals("", small.getProperty("value").toString());
		form.resetControls(); // what the form's Reset button does
		assertEquals("s", small.getProperty("value").toString());
	}

	/** Shows a dialog from a thread of its own, as a second script does; its answer goes to answers[i]. */
	private Thread prompt(final String label, final String[] answers, final int i) {
		Thread t = new Thread() {
			public void run() {
				answers[i] = canvas.promptText(label, label, null, 0L);
			}
		};
		t.start();
		return t;
	}

	@Test
	public void aDialogWaitingForAnotherIsShownInTurnAndThePageComesBackAfterBoth() throws Exception {
		start();
		tray();
		String[] answers = new String[2];
		Thread first = prompt("First", answers, 0);
		MessageDialog shown = emu.waitForCurrent(MessageDialog.class, 10000);
		Thread second = prompt("Second", answers, 1);
		Thread.sleep(300); // it waits for the first
		key(-5);
		first.join(5000);
		for (long end = System.currentTimeMillis() + 5000; (emu.current() == shown || !(emu.current() instanceof MessageDialog))
				&& System.currentTimeMillis() < end;) Thread.sleep(20);
		key(-5);
		second.join(5000);
		assertEquals("[First, Second]", Arrays.toString(answers));
		emu.waitForCurrent(BrowserCanvas.class, 5000); // not the first dialog again
	}

	/** Follows the script widget's link to ?action=NAME and waits for its result. */
	private void action(String name, String result) throws Exception {
		follow("index.html?action=" + name);
		waitUrl("widget://script/index.html?action=" + name);
		shown(result);
	}

	@Test
	public void scriptPagesChangeTheirDomOnATimerFetchByXhrAndKeepRecordsAndSettings() throws Exception {
		start();
		tray();
		AppController.instance.queueCommand("startwidget:script");
		waitUrl("widget://script/index.html");
		shown("Ticks: 2");
		action("text", "Text: GET type=text q=hello");
		action("json", "JSON: q = hi");
		action("xml", "XML: first param is color");
		action("store", "records: 1, first holds: a note");
		action("setting", "Setting visits = 1");
	}
}

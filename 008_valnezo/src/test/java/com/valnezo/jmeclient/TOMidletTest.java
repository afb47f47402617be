package com.valnezo.jmeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.valnezo.geo.TOGeoUtils;

import testkit.Emu;

/** The GPS tour recorder with the stand-in Bluetooth GPS receiver and position server. */
public class TOMidletTest {

	/**
	 * Resolved against the working directory, one level above the module.
	 */
	private static final String TRACK = new File("../stubs/gps-track.nmea").getAbsolutePath();
	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private static final File LOG = new File("target/position-requests.log");

	private static Emu emu;

	@BeforeClass
	public static void standIns() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed again and only the number is
		// kept for the proxy setting.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Login, user key and object id, comma separated, in the same order and values that
		// saveAccount types into the form.
		System.setProperty("position.account", "tester@example.org," + KEY + ",7");
		System.setProperty("position.log", LOG.getPath());
		// Shared by all tests; destroyed after each and started anew by each start().
		emu = new Emu("-d", "device/large.xml", "--impl", "stubs.GpsTourStandIns");
	}

	@AfterClass
	public static void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("gps.nmea", TRACK);
		// Tests that need a slower replay override this before start().
		System.setProperty("gps.interval", "25");
		// Deleted so each test's asserts see only its own requests.
		LOG.delete();
		emu.resetRms();
	}

	@After
	public void tearDown() {
		emu.destroy();
	}

	/** Starts the MIDlet as the suite start loads it (Float11 from the emulator's class path). */
	private MIDlet start() throws Exception {
		MIDlet midlet = emu.startFromSuite("com.valnezo.jmeclient.TOMidlet");
		// The short sleep gives the first canvas time to draw before tests read its strings.
		emu.waitForCurrent(Canvas.class, 2000);
		Thread.sleep(100);
		return midlet;
	}

	/** Waits until the canvas is shown and draws a string that contains the text. */
	private List<String> waitForText(String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		List<String> strings;
		do {
			Thread.sleep(50);
			// Drawn strings are only read while a Canvas is current; on an alert or form the loop
			// keeps waiting, and the last strings go into the failure message.
			strings = emu.current() instanceof Canvas ? emu.drawnStrings() : null;
			if (strings != null && String.join("|", strings).contains(text)) {
				return strings;
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no '" + text + "' within " + ms + " ms: " + strings);
	}

	/**
	 * emu.command fails with AssertionError while the label is not offered, so the call is retried
	 * every 50 ms until the deadline, then the last error is thrown.
	 */
	private void waitForCommand(String label, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				emu.waitForCurrent(Canvas.class, ms);
				emu.command(label);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private void setText(final TextField field, final String text) throws Exception {
		emu.onEventThread(new Runnable() {
			public void run() {
				field.setString(text);
			}
		});
	}

	/** Presses and lets go the device's soft key of that name, as the window's keys and buttons do. */
	private void softKey(String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				// Press then release, as one click on that button.
				input.buttonPressed((J2SEButton) button, '\0');
				input.buttonReleased((J2SEButton) button, '\0');
			}
		}
	}

	private String log() throws Exception {
		// An absent log means nothing was requested, so it reads as empty.
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), "ISO-8859-1") : "";
	}

	private void saveAccount(String userkey, String interval) throws Exception {
		emu.fireCommand("ValneZo");
		Form form = emu.waitForCurrent(Form.class, 2000);
		setText((TextField) form.get(0), "tester@example.org");
		setText((TextField) form.get(1), userkey);
		setText((TextField) form.get(2), "7");
		setText((TextField) form.get(3), interval);
		emu.fireCommand("Speichern");
	}

	@Test
	public void searchFindsTheReceiverStoresItsAddressAndConnectsToItAgain() throws Exception {
		start();
		waitForText("Suche GPS...", 2000);
		waitForText("48°", 10000);
		emu.fireCommand("Einstellungen");
		Form setup = emu.waitForCurrent(Form.class, 2000);
		// The search stored the found receiver's address in the third setup field.
		assertEquals("0B1000000001", ((TextField) setup.get(2)).getString());
		emu.fireCommand("Abbrechen");
		waitForText("Verbindungsabbruch", 10000);
		// Connects again to the stored address without searching.
		emu.fireCommand("GPS verbinden");
		waitForText("48°", 10000);
	}

	@Test
	public void positionScreenShowsTheTrackInTheChosenFormat() throws Exception {
		System.setProperty("gps.interval", "60");
		start();
		List<String> strings = waitForText("12:00:1", 10000);
		String all = String.join("|", strings);
		// Heading in the 80s, speed, altitude 520 to 539.9 m, time and degrees with decimal
		// minutes, as the default format draws them.
		assertTrue(all, all.matches(".*\\|8\\d°\\|.*km/h\\|5[23]\\d\\.\\dm\\|12:00:\\d\\d\\|48°7\\.\\d+'N\\|11°3\\d\\.\\d+'E.*"));
		// The first drawn string is a row of seven dashes.
		assertTrue(all, strings.get(0).matches("-{7}"));
		emu.fireCommand("Einstellungen");
		Form setup = emu.waitForCurrent(Form.class, 2000);
		((ChoiceGroup) setup.get(1)).setSelectedIndex(2, true);
		emu.fireCommand("Speichern");
		all = String.join("|", waitForText("\"N", 3000));
		assertTrue(all, all.matches(".*\\|48°07'\\d\\d\"N\\|11°3\\d'\\d\\d\"E.*"));
	}

	@Test
	public void compassShowsHeadingSpeedAndAltitude() throws Exception {
		System.setProperty("gps.interval", "60");
		start();
		waitForText("48°", 10000);
		emu.fireCommand("Kompass");
		List<String> strings = waitForText("O", 3000);
		assertEquals("N", strings.get(0));
		String all = String.join("|", strings);
		// Compass letters come first (O is east), then heading, speed and altitude.
		assertTrue(all, all.matches("N\\|S\\|W\\|O\\|8\\d°\\|.*km/h\\|5[23]\\d\\.\\dm"));
		// full screen: the left soft key opens the menu of the compass's commands, the right one selects.
		// Select is pressed on the event thread: MicroEmulator's menu asks to show the compass again and
		// then reads the choice, and showing the compass rebuilds the menu.
		softKey("SOFT1");
		final javax.microedition.lcdui.List menu = emu.waitForCurrent(javax.microedition.lcdui.List.class, 2000);
		emu.onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getString(i).equals("Positionsanzeige")) {
						menu.setSelectedIndex(i, true);
					}
				}
				softKey("SOFT2");
			}
		});
		waitForText("'N", 3000);
	}

	@Test
	public void tourCountsDistanceAndTopSpeedUntilStoppedAndIsCleared() throws Exception {
		System.setProperty("gps.interval", "60");
		start();
		waitForCommand("Starte Tour", 10000);
		emu.fireCommand("Starte Tour");
		waitForText("läuft", 2000);
		waitForText("55.5 km/h", 8000);
		emu.fireCommand("Stopp Tour");
		List<String> strings = waitForText("gestoppt", 2000);
		// The fifth drawn string is the distance, e.g. "0.3 km", which must lie between 0.2 and
		// 0.5.
		double km = Double.parseDouble(strings.get(4).replace(" km", ""));
		assertTrue(strings.toString(), km > 0.2 && km < 0.5);
		Thread.sleep(300);
		// Once stopped, the drawn strings stay the same as new positions arrive.
		assertEquals(strings, emu.drawnStrings());
		emu.fireCommand("Lösche Tour");
		strings = waitForText("0.0 km/h", 2000);
		// Clearing resets distance to 0.0 km and top speed to 0.0 km/h.
		assertEquals("0.0 km", strings.get(4));
	}

	@Test
	public void uploadsPositionsOnTheTrackIntervalAndSendsAMessage() throws Exception {
		System.setProperty("gps.interval", "60");
		start();
		saveAccount(KEY, "3");
		Alert welcome = emu.waitForCurrent(Alert.class, 10000);
		assertEquals("Willkommen tester@example.org", welcome.getString());
		waitForCommand("Starte Tour", 6000);
		emu.fireCommand("Starte Tour");
		long end = System.currentTimeMillis() + 5000;
		while (!log().contains("position?") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Each upload is one line in the log with login, key, object id and position; latitude and
		// longitude match degrees and minutes, e.g. 480x.xxN.
		assertTrue(log(), log().matches("(?s).*\nposition\\?login=tester@example.org&userkey=" + KEY
				+ "&objectid=7&latitude=480\\d\\.\\d+N&longitude=011\\d\\d\\.\\d+E&heading=\\d+&velocity=[\\d.]+&altitude=[\\d.]+\n.*"));
		emu.fireCommand("Sende");
		final TextBox box = emu.waitForCurrent(TextBox.class, 2000);
		emu.onEventThread(new Runnable() {
			public void run() {
				box.setString("Alles gut, 1 Panne");
			}
		});
		emu.fireCommand("OK");
		emu.waitForCurrent(Canvas.class, 2000);
		// The message is URL-encoded: spaces become +, commas stay.
		assertTrue(log(), log().contains("&message=Alles+gut,+1+Panne\n"));
	}

	@Test
	public void aRefusedAccountUploadsNothing() throws Exception {
		start();
		saveAccount(KEY.replace('0', 'f'), "3");
		Alert refused = emu.waitForCurrent(Alert.class, 10000);
		assertEquals("Login fehlgeschlagen", refused.getString());
		waitForCommand("Starte Tour", 6000);
		// Only the login check was requested.
		assertTrue(log(), log().startsWith("checkUser?"));
		try {
			// emu.command throws AssertionError when the command is absent, which is the expected
			// case; IllegalStateException is not caught, so an offered Sende fails the test.
			emu.command("Sende");
			throw new IllegalStateException("Sende offered");
		} catch (AssertionError expected) {
			// not offered
		}
	}

	@Test
	public void settingsAreCheckedStoredAndReadBackAtTheNextStart() throws Exception {
		// A track file that does not exist makes the search find no receiver.
		System.setProperty("gps.nmea", "no-such-track.nmea");
		start();
		waitForText("Kein GPS gefunden", 10000);
		emu.fireCommand("Einstellungen");
		Form setup = emu.waitForCurrent(Form.class, 2000);
		ChoiceGroup prefs = (ChoiceGroup) setup.get(0);
		prefs.setSelectedIndex(0, true);
		prefs.setSelectedIndex(1, true);
		((ChoiceGroup) setup.get(1)).setSelectedIndex(0, true);
		// Eleven characters are rejected; the address must have 12.
		setText((TextField) setup.get(2), "0B100000001");
		emu.fireCommand("Speichern");
		assertEquals("Die Bluetooth-Adresse muss 12 Stellen haben", emu.waitForCurrent(Alert.class, 2000).getString());
		emu.fireCommand(Alert.DISMISS_COMMAND);
		emu.waitForCurrent(Form.class, 5000);
		setText((TextField) setup.get(2), "0B1000000001");
		emu.fireCommand("Speichern");
		waitForCommand("GPS verbinden", 2000);
		// An interval of 2 is below the minimum of 3 seconds, so the form comes back.
		saveAccount(KEY, "2");
		assertEquals("Das minimale TrackIntervall beträgt 3 Sekunden!", emu.waitForCurrent(Alert.class, 2000).getString());
		emu.fireCommand(Alert.DISMISS_COMMAND);
		Form network = emu.waitForCurrent(Form.class, 5000);
		setText((TextField) network.get(3), "5");
		emu.fireCommand("Speichern");
		emu.waitForCurrent(Canvas.class, 2000);
		// Destroyed and started again within the test to show that the settings were stored.
		emu.destroy();

		System.setProperty("gps.nmea", TRACK);
		start();
		List<String> strings = waitForText("°N", 10000);
		String all = String.join("|", strings);
		// Format index 0 draws decimal degrees such as 48.11…°N.
		assertTrue(all, all.matches(".*\\|4[78]\\d\\.\\dm\\|.*\\|48\\.11\\d+°N\\|11\\.5\\d+°E"));
		emu.fireCommand("Einstellungen");
		setup = emu.waitForCurrent(Form.class, 2000);
		prefs = (ChoiceGroup) setup.get(0);
		assertTrue(prefs.isSelected(0) && prefs.isSelected(1));
		assertEquals(0, ((ChoiceGroup) setup.get(1)).getSelectedIndex());
		assertEquals("0B1000000001", ((TextField) setup.get(2)).getString());
		emu.fireCommand("Abbrechen");
		emu.waitForCurrent(Canvas.class, 2000);
		emu.fireCommand("ValneZo");
		network = emu.waitForCurrent(Form.class, 2000);
		// Login, key, object id and the corrected interval 5 were all read back from the store.
		assertEquals("tester@example.org|" + KEY + "|7|5", ((TextField) network.get(0)).getString() + "|"
				+ ((TextField) network.get(1)).getString() + "|" + ((TextField) network.get(2)).getString() + "|"
				+ ((TextField) network.get(3)).getString());
	}

	@Test
	public void aRejectedTrackIntervalIsNotUsedByTheNextTour() throws Exception {
		System.setProperty("gps.interval", "60");
		start();
		saveAccount(KEY, "60");
		assertEquals("Willkommen tester@example.org", emu.waitForCurrent(Alert.class, 10000).getString());
		waitForCommand("Starte Tour", 6000);
		// Interval 1 is rejected, so the earlier 60 stays in force.
		saveAccount(KEY, "1");
		assertEquals("Das minimale TrackIntervall beträgt 3 Sekunden!", emu.waitForCurrent(Alert.class, 2000).getString());
		emu.fireCommand(Alert.DISMISS_COMMAND);
		emu.waitForCurrent(Form.class, 5000);
		emu.fireCommand("Abbrechen");
		waitForCommand("Starte Tour", 2000);
		emu.fireCommand("Starte Tour");
		waitForText("läuft", 2000);
		Thread.sleep(2500);
		// With interval 1 an upload would have come within 2.5 s; with 60 none comes, as the
		// previous test's log shows that uploads start only after the interval.
		assertFalse(log(), log().contains("position?"));
	}

	@Test
	public void coordinateFormatsGiveTheSetupDialogsExamples() {
		// 13.7925° gives 0.7925 × 60 = 47.55 minutes, and 0.55 × 60 = 33 seconds; a negative
		// longitude takes W instead of E.
		assertEquals("13.7925°E", TOGeoUtils.formatLongitude(13.7925, "Deg"));
		assertEquals("13°47.55'E", TOGeoUtils.formatLongitude(13.7925, "DegMin"));
		assertEquals("13°47'33\"W", TOGeoUtils.formatLongitude(-13.7925, "DegMinSec"));
		// 0.01653° is 59.5 s, which rounds to 60 s and so carries over to 0°01'00".
		assertEquals("0°01'00\"S", TOGeoUtils.formatLatitude(-0.01653, "DegMinSec"));
	}

	@Test
	public void aboutExitAndTheLostConnection() throws Exception {
		MIDlet midlet = start();
		waitForText("48°", 10000);
		emu.fireCommand("Über");
		Alert about = emu.waitForCurrent(Alert.class, 2000);
		assertEquals("TO-Kompass", about.getTitle());
		// The about alert's text names its author.
		assertTrue(about.getString().contains("Max Mustermann"));
		emu.fireCommand(Alert.DISMISS_COMMAND);
		waitForText("Verbindungsabbruch", 10000);
		waitForCommand("GPS suchen", 2000);
		emu.fireCommand("Ende");
		// Ende destroys the MIDlet at once, so its context is gone right after the command.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}

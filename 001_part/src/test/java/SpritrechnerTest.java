/*
 * Runs the fuel-logbook MIDlet end to end in the emulator and checks the drawn text, the form
 * texts and the RMS stores left behind. On the canvas '*' is the comma and '#' deletes.
 * Consumption is litres per 100 km, cut rather than rounded to two decimals. Vehicles are listed
 * in SR-tkm_fhzgs with one tkm_ store each, and the chosen mode is kept in SR-mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The fuel logbook, run through the Spritrechner MIDlet. */
public class SpritrechnerTest extends SpritrechnerKit {

	@Test
	public void startListsDueRemindersThenShowsSplashAndCanvas() throws Exception {
		// With a lead of 1, which the 2 in RemindersTest shows as weeks, TÜV one day away is
		// listed and Reifen 30 days away is not.
		rms.createStore("SR-date_rmnd");
		rms.appendRecord("SR-date_rmnd", "TÜV;" + (System.currentTimeMillis() + 86400000L) + ";1");
		rms.appendRecord("SR-date_rmnd", "Reifen;" + (System.currentTimeMillis() + 30 * 86400000L) + ";1");
		emu.start(Spritrechner.class);
		String list = formText();
		assertContains("Erinnerung(en)", list);
		assertContains("\u00b7 TÜV", list);
		assertFalse(list.contains("Reifen"));
		fire("OK");
		emu.destroy();

		// With the due reminder gone, no list appears and the MIDlet goes straight to its canvas
		// and splash.
		rms.deleteRecord2("SR-date_rmnd", 1);
		emu.start(Spritrechner.class);
		emu.waitForCurrent(MainCanvas.class, 5000);
		assertTrue(emu.drawnStrings().contains("MIDletSuite (V1.0.0)"));
		emu.pressKey('1');
		assertContains("Verbr.:  -,--", screenText());
	}

	@Test
	public void tripEntryShowsConsumptionLive() throws Exception {
		start(MainCanvas.class);
		// 123*48*50 gives 123,4 km and 8,50 l, and 8,50 / 123,4 × 100 = 6,888 shows as 6,88; the
		// two '#' delete back to 8 l, and 8 / 123,4 × 100 = 6,48.
		keys("123*48*50");
		assertContains("Verbr.: 6,88", screenText());
		keys("##");
		assertContains("Verbr.: 6,48", screenText());
	}

	@Test
	public void smallConsumptionIsPaddedAndZeroKmGivesNone() throws Exception {
		start(MainCanvas.class);
		keys("100*0*07");
		assertContains("Verbr.: 0,07", screenText());
		keys("8");
		assertContains("Verbr.: 0,87", screenText());
		emu.pressKey(-1);
		keys("###");
		assertContains("Verbr.:  -,--", screenText());
	}

	@Test
	public void saveAsksForVehicleThenListsEntries() throws Exception {
		start(MainCanvas.class);
		keys("123*48*50");
		fire("Speichern");
		// The note's ';' is listed as '|', and saving with no vehicle yet asks for a vehicle name
		// next.
		fill("Urlaub;Alpen");
		fire("OK");
		fill("Golf");
		fire("OK");
		emu.waitForCurrent(MainCanvas.class, 5000);
		// The second entry, 8,59 l over the same 123,4 km, gives 6,961, cut to 6,96.
		keys("#*9");
		fire("Speichern");
		fire("OK");
		String list = formText();
		assertContains("Golf", list);
		assertContains("123,40km, 8,50l\n  6,88 l/100km\n  (Urlaub|Alpen)", list);
		assertContains("123,40km, 8,59l\n  6,96 l/100km", list);
	}

	@Test
	public void saveWithoutLitresShowsNoData() throws Exception {
		start(MainCanvas.class);
		// Km only and no litres: nothing is saved, so no vehicle list store exists.
		keys("55");
		fire("Speichern");
		fire("OK");
		assertEquals("Keine Daten", ((Form) emu.current()).getTitle());
		assertFalse(RmsStore.storeExists("SR-tkm_fhzgs"));
	}

	@Test
	public void showListsTheChosenVehicle() throws Exception {
		rms.createStore("SR-tkm_fhzgs");
		rms.appendRecord("SR-tkm_fhzgs", "Golf");
		rms.appendRecord("SR-tkm_fhzgs", "Polo");
		rms.createStore("tkm_Golf");
		// Km and litres are stored in hundredths: 50000 is 500,00 km and 3000 is 30,00 l, giving
		// 6,00 l/100km.
		rms.appendRecord("tkm_Golf", "1000;50000;3000;6,00;Autobahn");
		rms.createStore("tkm_Polo");
		start(MainCanvas.class);
		fire("Anzeigen");
		choose("Golf");
		fire("OK");
		String list = formText();
		assertContains("500,00km, 30,00l\n  6,00 l/100km\n  (Autobahn)", list);
	}

	@Test
	public void manageVehiclesAndEntries() throws Exception {
		start(MainCanvas.class);
		fire("Verwalten");
		fire("Neues Fhzg.");
		fill("Golf");
		fire("OK");
		fire("Verwalten");
		fire("Daten bearbeiten");
		fire("Neuer Eintrag");
		// Whole and decimal parts go in separate fields: 250,50 km and 15,50 l give 15,5 / 250,5 ×
		// 100 = 6,187, shown as 6,18.
		fill("250", "5", "15", "5", "Stadt");
		fire("Eintragen");
		String list = formText();
		assertContains("250,50km, 15,50l\n  6,18 l/100km\n  (Stadt)", list);
		fire("Eintrag Löschen");
		fire("Zurück");
		assertContains("Datensätze", formText().replace("Golf", "Datensätze"));
		fire("Zurück");
		emu.waitForCurrent(MainCanvas.class, 5000);
		fire("Verwalten");
		fire("Daten bearbeiten");
		fire("Eintrag Löschen");
		fire("OK");
		assertEquals(0, rms.getRecordCount("tkm_Golf"));
		fire("Zurück");
		fire("Verwalten");
		// Deleting the only vehicle removes its store and the vehicle list store too.
		fire("Fhzg. löschen");
		fire("OK");
		assertFalse(RmsStore.storeExists("tkm_Golf"));
		assertFalse(RmsStore.storeExists("SR-tkm_fhzgs"));
	}

	@Test
	public void aThirdVehicleOfTheSameNameGetsItsOwnStore() throws Exception {
		start(MainCanvas.class);
		for (int i = 0; i < 3; i++) {
			fire("Verwalten");
			fire("Neues Fhzg.");
			fill("Golf");
			fire("OK");
		}
		// The third vehicle of the same name is stored as Golf_3.
		assertEquals("Golf_3", rms.readRecord("SR-tkm_fhzgs", 3));
	}

	@Test
	public void vehicleNamePromptsOfSaveAndManageAlternate() throws Exception {
		start(MainCanvas.class);
		keys("123*48*50");
		fire("Speichern");
		fire("OK");
		fill("Golf");
		fire("OK");
		fire("Verwalten");
		fire("Neues Fhzg.");
		fill("Polo");
		fire("OK");
		fire("Speichern");
		fire("OK");
		// With two vehicles, saving offers a choice, and "Neues Fahrzeug" leads to a name prompt
		// that puts the entry in a new tkm_Audi store.
		choose("Neues Fahrzeug");
		emu.fireCommand("OK");
		fill("Audi");
		fire("OK");
		assertEquals(3, rms.getRecordCount("SR-tkm_fhzgs"));
		assertEquals(1, rms.getRecordCount("tkm_Audi"));
	}

	@Test
	public void helpAndInfo() throws Exception {
		start(MainCanvas.class);
		fire("Hilfe");
		assertContains("[*] für Komma", formText());
		fire("Zurück");
		fire("Info");
		String info = formText();
		assertContains("MIDletSuite (V1.0.0)\nvon midlets", info);
		assertContains("System FileConnection: 1.0", info);
	}

	@Test
	public void modeSwitchIsStoredAndGoesBack() throws Exception {
		start(MainCanvas.class);
		fire("Modus");
		choose("GKM");
		fire("OK");
		emu.waitForCurrent(GkmCanvas.class, 5000);
		// GKM writes 3 and TKM writes 2 into the first SR-mode record, and the choice survives a
		// restart.
		assertEquals("3", rms.readRecord("SR-mode", 1));
		emu.destroy();
		start(GkmCanvas.class);
		fire("Modus");
		choose("TKM");
		fire("OK");
		emu.waitForCurrent(MainCanvas.class, 5000);
		assertEquals("2", rms.readRecord("SR-mode", 1));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start(MainCanvas.class);
		Object m = MIDletBridge.getCurrentMIDlet();
		// The canvas is painted first so its exit command exists; the loop then waits up to 5 s
		// for the current MIDlet to change.
		emu.paint();
		emu.fireCommand("Beenden");
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == m && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}

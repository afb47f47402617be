/*
 * Drives the reminder screens from the main canvas and checks the forms shown and the RMS records
 * left behind: a date reminder is created, listed, opened and deleted, a km reminder is stored
 * against the only odometer vehicle, and the due list picks km reminders by their vehicle's
 * reading.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Date and km reminders, and the due rules behind the list shown at start. */
public class RemindersTest extends SpritrechnerKit {

	@Test
	public void newDateReminderIsListedViewedAndDeleted() throws Exception {
		start(MainCanvas.class);
		fire("Erinnerungen");
		choose("Neue Erinnerung");
		fire("OK");
		choose("Datum");
		fire("OK");
		// The ';' in the title comes back as '|' in the list entry "D1: TÜV|HU", and the 2
		// reappears as "2 Wochen vor dem".
		fill("TÜV;HU", "2");
		fire("OK");
		assertContains("Datums-Erinnerer gespeichert", formText());
		fire("OK");
		fire("Erinnerungen");
		choose("D1: TÜV|HU");
		fire("OK");
		assertContains("2 Wochen vor dem", formText());
		// The first Löschen only asks "wirklich löschen?"; the second confirms.
		emu.fireCommand("Löschen");
		assertContains("wirklich löschen?", formText());
		emu.fireCommand("Löschen");
		emu.waitForCurrent(MainCanvas.class, 5000);
		assertEquals(0, rms.getRecordCount("SR-date_rmnd"));
	}

	@Test
	public void newKmReminderForAnOdometerVehicle() throws Exception {
		rms.createStore("SR-gkm_fhzgs");
		rms.appendRecord("SR-gkm_fhzgs", "Polo");
		start(MainCanvas.class);
		fire("Erinnerungen");
		choose("Neue Erinnerung");
		fire("OK");
		choose("KM-Stand");
		fire("OK");
		fill("Ölwechsel", "15000");
		fire("OK");
		assertContains("KM-Erinnerer für\nPolo", formText());
		// The record is vehicle;text;km.
		assertEquals("Polo;Ölwechsel;15000", rms.readRecord("SR-km_rmnd", 1));
	}

	@Test
	public void kmRemindersAreDueFromTheLatestReadingOfTheirVehicle() throws Exception {
		rms.createStore("SR-gkm_fhzgs");
		rms.appendRecord("SR-gkm_fhzgs", "Polo");
		rms.appendRecord("SR-gkm_fhzgs", "Golf");
		rms.createStore("gkm_Polo");
		rms.appendRecord("gkm_Polo", "2000;15000;4000;6,00;");
		rms.appendRecord("gkm_Polo", "1000;14000;4000;-,--;");
		rms.createStore("SR-km_rmnd");
		// With 15000 km in gkm_Polo, Ölwechsel at 15000 is due and Reifen at 15001 is not; Golf
		// has no gkm_ store and lists nothing.
		rms.appendRecord("SR-km_rmnd", "Polo;Ölwechsel;15000");
		rms.appendRecord("SR-km_rmnd", "Polo;Reifen;15001");
		rms.appendRecord("SR-km_rmnd", "Golf;Bremsen;1");
		assertEquals("\u00b7 Ölwechsel\n", rms.showMessages());
		rms.deleteRecord2("SR-km_rmnd", 1);
		assertEquals("", rms.showMessages());
	}
}

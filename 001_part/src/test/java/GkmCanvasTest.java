/*
 * Drives GkmCanvas through the emulator kit: typing readings, saving, and adding or deleting
 * entries, with the stored records checked afterwards. The expected numbers follow integer
 * division of hundredths of a litre times 100 by the distance driven. For example, 4500 × 100 /
 * 600 gives 7,50.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The odometer mode (GkmCanvas), and the consumption rules it rests on. */
public class GkmCanvasTest extends SpritrechnerKit {

	private void odometerMode() {
		rms.createStore("SR-mode");
		rms.appendRecord("SR-mode", "3");
	}

	@Test
	public void odometerEntriesGetConsumptionFromPreviousReading() throws Exception {
		odometerMode();
		rms.createStore("SR-km_rmnd");
		rms.appendRecord("SR-km_rmnd", "Polo;Ölwechsel;10500");
		start(GkmCanvas.class);
		keys("10000");
		// Moves input from the km field to the litre field.
		emu.pressKey(-2);
		keys("40");
		fire("Speichern");
		fill("voll #1");
		fire("OK");
		fill("Polo");
		fire("OK");
		// The '#' in the comment was stored as '|'. The first reading has no predecessor and so
		// has no consumption.
		assertContains("10000 km, 40,00 l\n  -,-- l/100km\n  (voll |1)", formText());
		fire("Zurück");
		emu.pressKey(-1);
		// Seven clears empty all km digits before the new reading is typed.
		keys("#######10600");
		emu.pressKey(-2);
		keys("####45");
		assertContains("Verbr.: 7,50", screenText());
		fire("Speichern");
		fire("OK");
		// The reminder at 10500 km is due at the new reading of 10600.
		assertContains("\u00b7 Ölwechsel", ((Alert) emu.current()).getString());
		emu.fireCommand(Alert.DISMISS_COMMAND);
		emu.waitForCurrent(Form.class, 5000);
		assertContains("10600 km, 45,00 l\n  7,50 l/100km", formText());
	}

	@Test
	public void enteringAndDeletingAReadingRecomputesItsNeighbours() throws Exception {
		odometerMode();
		rms.createStore("SR-gkm_fhzgs");
		rms.appendRecord("SR-gkm_fhzgs", "Polo");
		rms.createStore("gkm_Polo");
		rms.appendRecord("gkm_Polo", "1000000;10000;4000;-,--;a");
		rms.appendRecord("gkm_Polo", "3000000;10600;4500;7,50;b");
		start(GkmCanvas.class);
		fire("Verwalten");
		fire("Daten bearbeiten");
		fire("Neuer Eintrag");
		final DateField date = (DateField) ((Form) emu.current()).get(0);
		emu.onEventThread(new Runnable() {
			public void run() {
				date.setDate(new Date(2000000));
			}
		});
		// With the entry dated between the two others: 3000 × 100 / 400 gives 7,50, and 4500 × 100
		// / 200 gives 22,50.
		fill("10400", "30", "", "c");
		fire("Eintragen");
		String list = formText();
		assertContains("10400 km, 30,00 l\n  7,50 l/100km\n  (c)", list);
		assertContains("10600 km, 45,00 l\n  22,50 l/100km\n  (b)", list);
		assertContains("10000 km, 40,00 l\n  -,-- l/100km\n  (a)", list);

		// After the rebuild, the inserted middle entry has id 2.
		choose("2: ");
		fire("Eintrag Löschen");
		fire("OK");
		assertEquals(2, rms.getRecordCount("gkm_Polo"));
		assertContains("10600 km, 45,00 l\n  7,50 l/100km", formText());

		fire("Neuer Eintrag");
		fill("10600", "20", "", "");
		emu.fireCommand("Eintragen");
		// The duplicate reading is rejected and the record count stays at 2.
		assertContains("10600 ist schon eingetragen", emu.waitForCurrent(Alert.class, 5000).getString());
		assertEquals(2, rms.getRecordCount("gkm_Polo"));
	}
}

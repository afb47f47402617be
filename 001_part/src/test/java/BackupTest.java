/*
 * Drives the backup screens end to end through the emulator kit. Each test seeds record stores
 * through rms and walks the file browser into the emulated c/ root. It then checks either the XML
 * file written there or the stores restored from one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Backup to a JSR-75 file and restore from it. */
public class BackupTest extends SpritrechnerKit {

	/**
	 * The emulated file system root "c" under the user's home directory; backups are written here
	 * and read from here.
	 */
	private final File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

	@Before
	public void emptyRoot() {
		// Emptied before each test, so a file count or file listing sees only what that test
		// wrote.
		root.mkdirs();
		for (File f : root.listFiles()) {
			f.delete();
		}
	}

	/** Opens "Datensicherung", picks the action and goes into root c/. */
	private List browse(String action) throws Exception {
		start(MainCanvas.class);
		fire("Datensicherung");
		choose(action);
		List list = (List) fire("OK");
		// The file list fills in asynchronously, so the test waits for the root to appear before
		// choosing it. ".." appearing shows that the directory has been entered.
		waitForEntry(list, "c/");
		choose("c/");
		emu.fireCommand("Auswählen");
		waitForEntry(list, "..");
		return list;
	}

	private void waitForEntry(List list, String entry) throws Exception {
		// Polls for up to 250 × 20 ms, that is five seconds.
		for (int i = 0; i < 250; i++) {
			for (int j = 0; j < list.size(); j++) {
				if (list.getString(j).equals(entry)) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + entry + " in the file list");
	}

	@Test
	public void backupWritesAllStoresToAFile() throws Exception {
		rms.createStore("SR-tkm_fhzgs");
		rms.appendRecord("SR-tkm_fhzgs", "Golf");
		rms.createStore("tkm_Golf");
		rms.appendRecord("tkm_Golf", "1000;50000;3000;6,00;x");
		browse("Backup erstellen");
		emu.fireCommand("Backup hier erstellen");
		assertEquals("Fertig", emu.waitForCurrent(Alert.class, 5000).getTitle());
		File[] files = root.listFiles();
		assertEquals(1, files.length);
		String xml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// Each store becomes a db element with one entry element per record, indented as in this
		// text.
		assertContains("<db name=\"tkm_Golf\">\n    <entry>1000;50000;3000;6,00;x</entry>\n  </db>", xml);
		assertContains("<db name=\"SR-tkm_fhzgs\">\n    <entry>Golf</entry>", xml);
	}

	@Test
	public void backupOfMoreThan65535BytesIsWritten() throws Exception {
		rms.createStore("tkm_Golf");
		// 2000 records of about 50 bytes each make a file well over 65535 bytes.
		for (int i = 0; i < 2000; i++) {
			rms.appendRecord("tkm_Golf", "1000;50000;3000;6,00;Urlaub in den Alpen " + i);
		}
		browse("Backup erstellen");
		emu.fireCommand("Backup hier erstellen");
		assertEquals("Fertig", emu.waitForCurrent(Alert.class, 20000).getTitle());
		String xml = new String(Files.readAllBytes(root.listFiles()[0].toPath()), StandardCharsets.UTF_8);
		// 2000 occurrences split the text into 2001 pieces; the closing tag checks that the file
		// was written to the end.
		assertEquals(2001, xml.split("Alpen").length);
		assertTrue(xml.endsWith("</pgr_sr_dbs>\n"));
	}

	@Test
	public void restoreReplacesAllStoresEmptyOnesIncluded() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<pgr_sr_dbs date=\"1000\">\n"
				+ "  <db name=\"SR-tkm_fhzgs\">\n    <entry>Golf</entry>\n    <entry>Neu</entry>\n  </db>\n"
				+ "  <db name=\"tkm_Neu\">\n  </db>\n"
				+ "  <db name=\"tkm_Golf\">\n    <entry>1000;50000;3000;6,00;x</entry>\n  </db>\n"
				+ "  <db name=\"SR-date_rmnd\">\n  </db>\n"
				+ "</pgr_sr_dbs>\n";
		Files.write(new File(root, "SR-Bckp_test.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// This store is not in the backup, so finding it missing afterwards shows that restore
		// replaces all stores.
		rms.createStore("tkm_Alt");
		List list = browse("Backup einlesen");
		waitForEntry(list, "SR-Bckp_test.xml");
		choose("SR-Bckp_test.xml");
		emu.fireCommand("Auswählen");
		emu.waitForCurrent(Alert.class, 5000);
		emu.fireCommand("OK"); // imports on its own thread
		// Polls the list title, because the import finishes on another thread.
		for (int i = 0; i < 250 && !"Backup eingelesen".equals(list.getTitle()); i++) {
			Thread.sleep(20);
		}
		assertEquals("Backup eingelesen", list.getTitle());
		String[] stores = RmsStore.listStores();
		Arrays.sort(stores);
		// Empty db elements still come back as existing, empty stores.
		assertArrayEquals(new String[] {"SR-date_rmnd", "SR-tkm_fhzgs", "tkm_Golf", "tkm_Neu"}, stores);
		assertEquals(0, rms.getRecordCount("tkm_Neu"));
		assertEquals("1000;50000;3000;6,00;x", rms.readRecord("tkm_Golf", 1));
		assertEquals(0, rms.getRecordCount("SR-date_rmnd"));
	}
}

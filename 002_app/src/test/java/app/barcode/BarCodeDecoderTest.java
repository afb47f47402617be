package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.barcode.ui.MessageForm;
import app.core.model.ContactResult;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;
import testkit.Emu;

public class BarCodeDecoderTest {
	private final Emu emu;
	private final BarCodeDecoder decoder;

	public BarCodeDecoderTest() throws Exception {
		emu = new Emu();
		emu.resetRms();
		decoder = emu.start(BarCodeDecoder.class);
	}

	@After
	public void tearDown() {
		emu.destroy();
	}

	/** Scanning starts on the scan screen, whose delay settings are read under hidden keys: the fatal alert shows. */
	@Test
	public void scanScreenStopsOnHiddenSettingKeys() throws Exception {
		Alert alert = emu.waitForCurrent(Alert.class, 5000);
		assertEquals(AlertType.ERROR, alert.getType());
		assertTrue(BarCodeDecoder.getStatus(decoder).startsWith("java.lang.NumberFormatException"));
	}

	/** The scan settings go to RMS on exit and come back on the next start (their store name is hidden: ""). */
	@Test
	public void scanSettingsPersistInRms() throws Exception {
		BarCodeDecoder.exitApp();
		RecordStore store = RecordStore.openRecordStore("", false);
		String[] expected = {"-1", "1", "1", "0", "1", "0"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], new String(store.getRecord(i + 1)));
		}
		assertTrue(BarCodeDecoder.canDecodeLocally());
		store.setRecord(2, "0".getBytes(), 0, 1);
		store.closeRecordStore();
		emu.destroy();
		emu.start(BarCodeDecoder.class);
		assertFalse(BarCodeDecoder.canDecodeLocally());
	}

	/** The action on a picked contact result writes it to the phone book. */
	@Test
	public void pickedContactGoesToPhoneBook() throws Exception {
		File book = File.createTempFile("contacts", ".txt");
		System.setProperty("pim.contacts", book.getPath());
		try {
			Thread action = new ScanThread(new ContactResult("raw", "", "", "Ann", "Lee", "met at fair", "",
					"ann@example.com", "+4912345", ""));
			action.start();
			action.join(5000);
			assertEquals("BEGIN:VCARD;FN:Ann Lee;TEL:+4912345;EMAIL:ann@example.com;NOTE:met at fair;END:VCARD\n",
					new String(Files.readAllBytes(book.toPath()), "UTF-8"));
		} finally {
			System.clearProperty("pim.contacts");
			book.delete();
		}
	}

	/** A message shown again while the first is on screen stays on screen. */
	@Test
	public void messageShownAgainStaysCurrent() throws Exception {
		emu.waitForCurrent(Alert.class, 5000);
		MessageForm form = new MessageForm("Close", Display.getDisplay(decoder), null, null);
		assertTrue(form.showFor("first", 0));
		emu.waitForCurrent(MessageForm.class, 5000);
		assertTrue(form.showFor("second", 0));
		emu.onEventThread(new Runnable() {
			public void run() {
			}
		});
		assertEquals(form, emu.current());
	}

	/** Save with a mode that is no number goes on to browsing. */
	@Test
	public void settingsSaveWithNonNumericMode() throws Exception {
		emu.destroy();
		// as the suite start loads it: the settings form's hidden property key then reads null
		Class<?> cls = emu.startFromSuite("app.barcode.BarCodeDecoder").getClass();
		Alert alert = emu.waitForCurrent(Alert.class, 5000);
		cls.getMethod("startFileMode").invoke(null);
		Displayable form = emu.waitForChange(alert, 5000);
		((TextField) form.getClass().getField("settingField9").get(form)).setString("x");
		for (Object o : emu.access().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) o).getCommand();
			if (c.getCommandType() == Command.ITEM && c.getPriority() == 1) {
				emu.fireCommand(c); // Save
			}
		}
		assertEquals("ResourceViewForm", emu.waitForChange(form, 5000).getClass().getSimpleName());
	}
}

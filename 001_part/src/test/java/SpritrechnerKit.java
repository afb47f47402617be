import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;

import testkit.Emu;

/** Shared set-up of the Spritrechner tests: an emulator with JSR-75 files and a fresh RMS. */
public abstract class SpritrechnerKit {

	protected static Emu emu;
	protected final RmsStore rms = new RmsStore();

	@Before
	public void boot() throws Exception {
		// A new emulator each time: another test class may have started one in between.
		emu = new Emu("--impl", "org.microemu.cldc.file.FileSystem");
		emu.resetRms();
	}

	@After
	public void stop() {
		emu.destroy();
	}

	/** Starts the MIDlet and skips the splash of its canvas. */
	protected <T extends Canvas> T start(Class<T> canvas) throws Exception {
		emu.start(Spritrechner.class);
		T c = emu.waitForCurrent(canvas, 5000);
		emu.pressKey(Canvas.KEY_NUM0);
		return c;
	}

	/** Types on the canvas: digits, '*' and '#'. */
	protected void keys(String typed) {
		for (int i = 0; i < typed.length(); i++) {
			emu.pressKey(typed.charAt(i));
		}
	}

	protected String screenText() throws Exception {
		return String.join("|", emu.drawnStrings());
	}

	/** The texts of a form's items, labels included. */
	protected String formText() throws Exception {
		Form f = emu.waitForCurrent(Form.class, 5000);
		StringBuilder b = new StringBuilder(f.getTitle());
		for (int i = 0; i < f.size(); i++) {
			Item it = f.get(i);
			b.append('|').append(it.getLabel()).append('|').append(it instanceof StringItem ? ((StringItem) it).getText() : "");
			if (it instanceof Choice) {
				for (int j = 0; j < ((Choice) it).size(); j++) {
					b.append('|').append(((Choice) it).getString(j));
				}
			}
		}
		return b.toString();
	}

	/** Sets the text fields of the current form, in order. */
	protected void fill(final String... values) throws Exception {
		final Form f = emu.waitForCurrent(Form.class, 5000);
		emu.onEventThread(new Runnable() {
			public void run() {
				int v = 0;
				for (int i = 0; i < f.size() && v < values.length; i++) {
					if (f.get(i) instanceof TextField) {
						((TextField) f.get(i)).setString(values[v++]);
					}
				}
			}
		});
	}

	/** Selects the entry of the first choice on the current screen whose text starts with prefix. */
	protected void choose(final String prefix) throws Exception {
		Displayable d = emu.current();
		Choice c = d instanceof Choice ? (Choice) d : null;
		for (int i = 0; c == null && i < ((Form) d).size(); i++) {
			if (((Form) d).get(i) instanceof Choice) c = (Choice) ((Form) d).get(i);
		}
		final Choice choice = c;
		for (int i = 0; i < choice.size(); i++) {
			if (choice.getString(i).startsWith(prefix)) {
				final int index = i;
				emu.onEventThread(new Runnable() {
					public void run() {
						choice.setSelectedIndex(index, true);
					}
				});
				return;
			}
		}
		throw new AssertionError("no choice " + prefix);
	}

	/** Fires the command and waits for the next screen. */
	protected Displayable fire(String label) throws Exception {
		Displayable d = emu.current();
		if (d instanceof Canvas) {
			emu.paint(); // the canvas adds its commands when painted
		}
		emu.fireCommand(label);
		return emu.waitForChange(d, 5000);
	}

	protected static void assertContains(String part, String text) {
		assertTrue("'" + part + "' not in: " + text, text.contains(part));
	}
}

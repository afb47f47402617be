/*
 * Drives the questionnaire MIDlet in the emulator the way a user would and, where a screen would
 * take long to reach, by calling the GameController that the MIDlet holds. Each test starts a
 * fresh MIDlet, reaches its controller by reflection and then mixes user input (ticks, commands,
 * keys) with direct session changes such as setAnswer and setPosition. Screens are recognised by
 * type and title, polled until they appear, because every change of display happens
 * asynchronously. After each test the controller's timer is cancelled and the emulator destroyed.
 */
package app.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testkit.Emu;

public class WomMidletDriverTest {

	private Emu emu;
	private WomMidletDriver midlet;
	private GameController game;

	@Before
	public void start() throws Exception {
		emu = new Emu();
		midlet = emu.start(WomMidletDriver.class);
		// The controller is private to the MIDlet, so reflection is the only way to read it.
		Field f = WomMidletDriver.class.getDeclaredField("game");
		f.setAccessible(true);
		game = (GameController) f.get(midlet);
	}

	@After
	public void stop() {
		// Cancelled before the emulator goes, so the controller's scheduled tasks stop with the
		// test.
		game.timer.cancel();
		emu.destroy();
	}

	/** Ticks box index of the form's ChoiceGroup, as the device reports a user's tick. */
	private void tick(final Form form, final int index) throws InterruptedException {
		emu.onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < form.size(); i++) {
					if (form.get(i) instanceof ChoiceGroup) {
						ChoiceGroup group = (ChoiceGroup) form.get(i);
						group.setSelectedIndex(index, true);
						((ItemStateListener) form).itemStateChanged(group);
						return;
					}
				}
				throw new AssertionError("no ChoiceGroup on " + form.getTitle());
			}
		});
	}

	/**
	 * Polls every 20 ms for up to 8 s; both the type and the exact title must match, so an alert
	 * still showing makes it keep waiting.
	 */
	private Displayable waitForTitle(Class<?> type, String title) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Displayable d = emu.current();
			if (type.isInstance(d) && title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " '" + title + "', current: " + emu.current());
	}

	private Alert waitForAlert(String title) throws InterruptedException {
		return (Alert) waitForTitle(Alert.class, title);
	}

	private String text(Form form) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				b.append(((StringItem) form.get(i)).getText());
			}
		}
		return b.toString();
	}

	/** Answers every thesis but the last as the party does, then shows the last thesis. */
	private void answerAllButLastLike(Party party) throws InterruptedException {
		emu.waitForCurrent(OpinionForm.class, 8000);
		// Answers are written straight into the session, skipping 29 screens; setPosition with
		// refreshScreen then shows the last thesis, titled "30 von 30" with 30 theses.
		int n = game.session.getThesisCount();
		for (int i = 0; i < n - 1; i++) {
			game.session.setAnswer(i, party.answers[i]);
		}
		game.session.setPosition(n - 1);
		game.refreshScreen();
		waitForTitle(OpinionForm.class, n + " von " + n);
	}

	private void toIntro() throws InterruptedException {
		// Skips the intro canvas and its alert by switching the controller's state directly;
		// callers then wait for the first opinion form.
		game.goToState(2);
	}

	private List selectParties(int[] indexes) throws InterruptedException {
		game.goToState(5);
		// The screen manager delays a change that comes within 1 s of the last one: let the new list
		// replace an alert still on screen before it is read.
		Thread.sleep(1100);
		final List list = (List) waitForTitle(MultiChoiceList.class, Resources.selectPartiesLabel);
		// One flag per list entry; an index at or beyond the list's size would throw.
		final boolean[] flags = new boolean[list.size()];
		for (int i = 0; i < indexes.length; i++) {
			flags[indexes[i]] = true;
		}
		emu.onEventThread(new Runnable() {
			public void run() {
				list.setSelectedFlags(flags);
			}
		});
		// OK submits the flags; the controller then either checks a valid count or shows the
		// invalid-selection alert.
		emu.fireCommand(Resources.okLabel);
		return list;
	}

	@Test
	public void introThenFireBeginsWithFirstThesis() throws Exception {
		Canvas intro = emu.waitForCurrent(IntroCanvas.class, 5000);
		assertEquals(Resources.introTicker, intro.getTicker().getString());
		emu.pressKey(intro.getKeyCode(Canvas.FIRE));
		// FIRE first shows an alert titled with the application name before the first thesis
		// appears.
		waitForAlert(Resources.appTitle);
		OpinionForm form = (OpinionForm) waitForTitle(OpinionForm.class, "1 von 30");
		assertEquals(Resources.THESES[0], text(form));
	}

	@Test
	public void answerAdvancesAndBackShowsStoredAnswer() throws Exception {
		toIntro();
		// Box index 2 is stored as answer -1, which the assert below confirms.
		tick((Form) waitForTitle(OpinionForm.class, "1 von 30"), 2);
		waitForTitle(OpinionForm.class, "2 von 30");
		assertEquals(-1, game.session.getAnswer(0));
		emu.fireCommand(Resources.backLabel);
		// Back shows the stored answer in an alert before returning to the previous thesis.
		assertEquals("'stimme nicht zu'", waitForAlert(Resources.answerTitle).getString());
		waitForTitle(OpinionForm.class, "1 von 30");
	}

	@Test
	public void lastThesisLeadsToTheChoiceAndWeighting() throws Exception {
		toIntro();
		answerAllButLastLike(Resources.PARTIES[0]);
		tick((Form) emu.current(), 0);
		SingleChoiceForm choice = emu.waitForCurrent(SingleChoiceForm.class, 5000);
		assertEquals(Resources.choiceTitle, choice.getTitle());
		// Index 1 is the second choice, which leads to weighting.
		tick(choice, 1);
		waitForTitle(WeightingForm.class, "1 von 30");
	}

	@Test
	public void quitOnTheChoiceScreenEndsTheGame() throws Exception {
		game.goToState(3);
		emu.waitForCurrent(SingleChoiceForm.class, 5000);
		emu.fireCommand(Resources.quitLabel);
		assertEquals(Resources.farewellText, waitForAlert(Resources.appTitle).getString());
	}

	@Test
	public void tenEqualAnswersAfterAnotherAnswerAreAStreak() throws Exception {
		// Answer 0 differs from the ten zeros after it, so the streak is counted among answers 1
		// to 10.
		game.session.setAnswer(0, 1);
		for (int i = 1; i <= 10; i++) {
			game.session.setAnswer(i, 0);
		}
		assertTrue(game.session.isStreakExceeded());
	}

	@Test
	public void weightingMarksThesisDoubleAndBackShowsIt() throws Exception {
		// Goes straight to the weighting form, without answering any thesis.
		game.beginQuestions();
		tick((Form) waitForTitle(WeightingForm.class, "1 von 30"), 1);
		waitForTitle(WeightingForm.class, "2 von 30");
		// Ticking index 1 marks thesis 0 as weighted double; the next thesis stays single.
		assertTrue(game.session.isSkipped(0));
		assertFalse(game.session.isSkipped(1));
		emu.fireCommand(Resources.backLabel);
		assertEquals("'" + Resources.skippedText + "'", waitForAlert(Resources.answerTitle).getString());
	}

	@Test
	public void partySelectionNeedsOneToEightParties() throws Exception {
		selectParties(new int[0]);
		Alert first = waitForAlert(Resources.appTitle);
		assertEquals(Resources.invalidSelectionText, first.getString());
		// The alert's own timeout must pass first: it would otherwise hide the next alert.
		emu.waitForChange(first, 5000);
		// Nine parties exceed the upper bound of eight, so the same message comes and no ranking
		// is computed.
		selectParties(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
		assertEquals(Resources.invalidSelectionText, waitForAlert(Resources.appTitle).getString());
		assertEquals(null, game.session.getRankedParties());
	}

	@Test
	public void resultsRankSelectedPartiesByAgreement() throws Exception {
		toIntro();
		// The user answers exactly as Gamma; Beta and Gamma are selected.
		answerAllButLastLike(Resources.PARTIES[2]);
		// For Gamma the last answer is 1, so index 0 is ticked, which makes all 30 answers match
		// Gamma's.
		tick((Form) emu.current(), Resources.PARTIES[2].answers[29] == 1 ? 0 : 1);
		tick(emu.waitForCurrent(SingleChoiceForm.class, 5000), 0);
		emu.waitForCurrent(MultiChoiceList.class, 5000);
		selectParties(new int[] { 1, 2 });
		Form result = (Form) emu.waitForCurrent(ResultForm.class, 12000);
		String text = text(result);
		int gamma = text.indexOf("Gamma: 100.0 %");
		int beta = text.indexOf("Beta: ");
		// Ranking puts the full match first; Beta follows and below 100.0 %.
		assertTrue(text, gamma >= 0 && beta > gamma);
		assertFalse(text, text.contains("Beta: 100.0 %"));
	}

	@Test
	public void partyListShowsThePartysPositionOnTheThesis() throws Exception {
		toIntro();
		waitForTitle(OpinionForm.class, "1 von 30");
		emu.fireCommand(Resources.partyLabel);
		final List parties = (List) waitForTitle(List.class, Resources.appTitle);
		emu.onEventThread(new Runnable() {
			public void run() {
				parties.setSelectedIndex(1, true);
			}
		});
		// FIRE on an IMPLICIT list fires its select command.
		emu.pressKey(-5);
		// Beta's position on thesis 1 is -1.
		assertEquals("'" + Resources.disagreeText + "'", waitForAlert("Beta").getString());
	}

	@Test
	public void infoRestartAndQuit() throws Exception {
		toIntro();
		waitForTitle(OpinionForm.class, "1 von 30");
		emu.fireCommand(Resources.infoLabel);
		assertEquals(Resources.infoText, waitForAlert(Resources.infoLabel).getString());
		game.session.setAnswer(0, 1);
		game.session.setPosition(1);
		game.goToState(2);
		waitForTitle(OpinionForm.class, "2 von 30");
		emu.fireCommand(Resources.resetLabel);
		waitForTitle(OpinionForm.class, "1 von 30");
		// After Restart the first answer reads -2, the value for an unanswered thesis.
		assertEquals(-2, game.session.getAnswer(0));
		emu.fireCommand(Resources.quitLabel);
		Alert farewell = waitForAlert(Resources.appTitle);
		assertEquals(Resources.farewellText, farewell.getString());
		// Quit on the farewell alert ends the MIDlet; its context is cleared asynchronously, so
		// the loop polls for up to 3 s.
		emu.fireCommand(Resources.quitLabel);
		long end = System.currentTimeMillis() + 3000;
		while (org.microemu.MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(midlet));
	}
}

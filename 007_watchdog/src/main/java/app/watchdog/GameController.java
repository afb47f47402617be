package app.watchdog;

import java.util.Timer;

/**
 * Holds the questionnaire model and the screen manager and controls the
 * states of the questionnaire. Its methods are called by the UI handler
 * system. Its top-level method is the goToState() method, which instructs
 * the view system to show the appropriate view.
 */
public final class GameController {

	ScreenManager screens;
	Questionnaire session;
	WomMidletDriver midlet;

	/**
	 * All delayed tasks share this timer, so they run one at a time on its single thread.
	 */
	Timer timer = new Timer();

	private long introDelay = 1500;
	private long timeoutDelay = 4000;
	
	/**
	 * Main entry point to switch to another application state. Instructs the
	 * screen manager to show the view for the state.
	 */

	public final void goToState(int newState) {

		// Only the states listed here reach the screen manager. State 7 and unknown values are
		// ignored.
		switch (newState) {
		case 1:
			screens.showState(1);
			break;
		case 2:
			screens.showState(2);
			break;
		case 3:
			screens.showState(3);
			break;
		case 4:
			screens.showState(4);
			break;
		case 5:
			screens.showState(5);
			break;
		case 6:
			screens.showState(6);
			break;
		case 8:
			screens.showState(8);
			break;
		case 9:
			screens.showState(9);
			break;
		case 10:
			screens.showState(10);
			break;
		default:
			break;
		}
	}

	/** Signals to the screen controller to pop up an alert */
	public final void showAlert(int alertMessageCode) {
		screens.showAlert(alertMessageCode);
	}

	public final void startIntro() {
		// show sequence alerts
		this.showAlert(1);
		ScreenTwoTask showSecondAlert = new ScreenTwoTask(this);
		// The second intro alert follows 1.5 s after the first.
		timer.schedule(showSecondAlert, introDelay);
	}

	public final void resetGame() {
		// clear data
		session.restart();
		// The busy screen comes first. Counted from this call, the first intro alert follows after
		// 2 s and the delayed second one after 4 s.
		goToState(9);
		ScreenOneTask showOneAlert = new ScreenOneTask(this);
		timer.schedule(showOneAlert, 2000);
		DelayedScreenTwoTask delayed = new DelayedScreenTwoTask(this);
		timer.schedule(delayed, timeoutDelay);
	}

	public final void beginQuestions() {
		session.clearSkipped();
		session.setPosition(0);
		goToState(4);
	}

	public final void submitParties(String[] selection) {
		// Between one and eight parties must be chosen. Otherwise alert 5 is shown and the
		// selection screen stays.
		if (selection == null || selection.length < 1 || selection.length > 8) {
			showAlert(5);
		} else {
			Party[] selectedParties = new Party[selection.length];
			for (int i = 0; i < selection.length; i++) {
				String name = selection[i];
				selectedParties[i] = session.findParty(name);
			}
			session.setRankedParties(selectedParties);
			// The busy screen is shown, and the warning alert follows after 2 s while
			// DelayedStarter runs on its own thread.
			goToState(9);
			WarningTask warningTask = new WarningTask(this);
			timer.schedule(warningTask, 2000);
			DelayedStarter starter = new DelayedStarter(this);
			starter.start();
		}
	}

	public final void refreshScreen() {
		// Only the opinion and weighting screens are rebuilt for the current thesis. In other
		// states nothing happens.
		switch (screens.state) {
		case 2:
			screens.showDisplayable(screens.createOpinionForm());
			break;
		case 4:
			screens.showDisplayable(screens.createQuestionForm());
			break;
		default:
			break;
		}
	}

	/** Shows the termination screen and schedules a follow-up task. */
	public final void quitGame() {
		goToState(10);
		TimerJob job = new TimerJob(this);
		timer.schedule(job, 1500);
	}
	
	public final void abortGame() {
		// The error alert stays up until ExitTask ends the MIDlet two seconds later.
		showAlert(-100);
		ExitTask exit = new ExitTask(this);
		timer.schedule(exit, 2000);
	}
}

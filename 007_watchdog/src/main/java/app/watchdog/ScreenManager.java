/*
 * Builds the questionnaire's screens and alerts from the session data, shows them, and receives
 * their commands. showState records the new state and displays the matching screen. commandAction
 * dispatches on that recorded state and on which command object arrived, calling the
 * GameController, which calls back into showState or showAlert. Alerts leave state unchanged, so a
 * command from an alert using this listener is handled as if it came from the screen beneath.
 * controller and session must be set before any screen is shown.
 */
package app.watchdog;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/**
 * Creates views for the game states. Instances of ScreenManager are owned by
 * GameController. This requires initialisation of the GameController instance
 * before any screen is shown.
 */
public final class ScreenManager implements CommandListener {

	/**
	 * Used for callbacks, and for controller.midlet, which showDisplayable needs to reach the
	 * Display.
	 */
	GameController controller;
	
	/**
	 * Source of thesis texts, positions and party names for the screens built here. commandAction
	 * mostly uses controller.session instead.
	 */
	Questionnaire session;
	/**
	 * Stays -1 until the first showState. commandAction ignores commands in states without a case:
	 * -1, 7 and 9.
	 */
	int state = -1;
	/**
	 * commandAction tells commands apart by identity, so screens must be given these exact
	 * instances. okCommand and confirmCommand share a label but are distinct objects.
	 * selectCommand is reused by several screens and means whatever the current state's case makes
	 * of it.
	 */
	private Command proceedCommand = new Command(Resources.proceedLabel, Command.OK, 0);
	private Command quitCommand = new Command(Resources.quitLabel, Command.EXIT, 0);
	private Command infoCommand = new Command(Resources.infoLabel, Command.HELP, 0);
	private Command prevCommand = new Command(Resources.backLabel, Command.BACK, 0);
	private Command resetCommand = new Command(Resources.resetLabel, Command.SCREEN, 0);
	private Command confirmCommand = new Command(Resources.okLabel, Command.SCREEN, 0);
	private Command selectCommand = new Command(Resources.selectLabel, Command.SCREEN, 0);
	private Command clearCommand = new Command(Resources.clearLabel, Command.CANCEL, 5);
	private Command listCommand = new Command(Resources.partyLabel, Command.SCREEN, 0);
	private Command skipCommand = new Command(Resources.skipLabel, Command.SCREEN, 0);
	private Command continueCommand = new Command(Resources.continueLabel, Command.SCREEN, 0);
	private Command finishCommand = new Command(Resources.selectPartiesLabel, Command.SCREEN, 0);
	private Command okCommand = new Command(Resources.okLabel, Command.OK, 0);
	/**
	 * One ticker is shared by all screens, so each builder sets its text before attaching it.
	 */
	private Ticker ticker = new Ticker("");
	private long lastShowTime = 0;  // display hook: point in time of the last screen change
	private long minShowInterval = 1000;  // display hook: min time between changes

	private Image logo; // the image must not be garbage collected, so we store a reference on it and reuse it
	/**
	 * Must be decided before the first loadLogo call, because the image loaded then is cached and
	 * reused.
	 */
	private boolean largeScreen = false;
	
	public ScreenManager() {
		super();
		new Timer();
		// query device's screen size
		Form dummyForm = new Form("Check");
		// determine screen classification; large screens have values > 170
		int height = dummyForm.getHeight();
		int width = dummyForm.getWidth();
		// Both sides must exceed 170 pixels: a 176x208 form area counts as large, a 240x160 one as
		// small.
		this.largeScreen = (height > 170 && width > 170);
		// Runs after largeScreen is known, so the right image is cached for later screens.
		loadLogo(); // force loading of logo
	}
	
	public final void showState(int stateIdentifier) {
		// Set before the screen is shown, so commands from it, even if it appears after a delay,
		// are dispatched under this state.
		state = stateIdentifier;
		switch (stateIdentifier) {
		case 1: // intro screen with sliding logo
			IntroCanvas introCanvas = (IntroCanvas) createIntroScreen();
			introCanvas.mode = 1;
			showDisplayable(introCanvas);
			// Started after showDisplayable. The animation thread waits until the canvas is
			// actually shown, which can be up to minShowInterval later.
			introCanvas.startAnimation();
			break;
		case 2: // opinion on the current thesis
			Displayable form = createOpinionForm();
			showDisplayable(form);
			break;
		case 3: // choice how to continue
			showDisplayable(createTypeResultForm());
			break;
		case 4: // weighting of the current thesis
			Displayable opinionForm = createQuestionForm();
			showDisplayable(opinionForm);
			break;
		case 5: // party selection
			// A new list is built each time, so no earlier selection carries over. Its entries
			// follow getPartyNames, and submitParties looks parties up by those names.
			MultiChoiceList partyLister = new MultiChoiceList(session.getPartyNames());
			partyLister.clearSelection();
			partyLister.setTitle(Resources.selectPartiesLabel);
			ticker.setString(Resources.selectPartiesTicker);
			partyLister.setTicker(ticker);
			partyLister.addCommand(confirmCommand);
			partyLister.addCommand(clearCommand);
			partyLister.setCommandListener(this);
			showDisplayable(partyLister);
			break;
		case 6: // results
			ResultForm resultForm = new ResultForm(session);
			resultForm.setTitle(Resources.appTitle);
			ticker.setString(Resources.resultsTicker);
			resultForm.setTicker(ticker);
			resultForm.addCommand(continueCommand);
			resultForm.addCommand(finishCommand);
			resultForm.addCommand(resetCommand);
			resultForm.addCommand(infoCommand);
			resultForm.addCommand(quitCommand);
			resultForm.setCommandListener(this);
			showDisplayable(resultForm);
			break;
		case 7: // intro screen without animation
			IntroCanvas introCanvas2 = (IntroCanvas) createIntroScreen();
			// run() animates only mode 1, and startAnimation is not called here, so this intro
			// appears without the slide.
			introCanvas2.mode = 3;
			showDisplayable(introCanvas2);
			break;
		case 8: // list of parties
			String[] names = session.getPartyNames();
			// In an IMPLICIT list, choosing an entry fires selectCommand. Case 8 of commandAction
			// maps the selected index back through getPartyNames.
			List list = new List(Resources.appTitle, List.IMPLICIT, names, null);
			list.setSelectCommand(selectCommand);
			list.setCommandListener(this);
			showDisplayable(list);
			break;
		case 9: // busy screen without commands
			// Built directly rather than through createIntroScreen, so it has no ticker and no
			// commands. The controller's scheduled timer tasks show what follows.
			IntroCanvas delayedIntroCanvas = new IntroCanvas(loadLogo());
			delayedIntroCanvas.setTitle(Resources.appTitle);
			delayedIntroCanvas.setCommandListener(null);
			delayedIntroCanvas.mode = 1;
			showDisplayable(delayedIntroCanvas);
			delayedIntroCanvas.startAnimation();
			showDisplayable(delayedIntroCanvas);
			break;
		case 10: // termination screen
			// Unlike the busy screen, it carries quitCommand with this listener, which case 10 of
			// commandAction handles.
			IntroCanvas farewellCanvas = new IntroCanvas(loadLogo());
			farewellCanvas.setTitle(Resources.appTitle);
			farewellCanvas.addCommand(quitCommand);
			farewellCanvas.setCommandListener(this);
			farewellCanvas.mode = 1;
			showDisplayable(farewellCanvas);
			farewellCanvas.startAnimation();
			showDisplayable(farewellCanvas);
			break;
		}
	}
	
	/**
	 * Every screen change passes through here so that changes are at least minShowInterval apart.
	 * For example, with the last change at 10 000 and this call at 10 300, 300 ms have elapsed, so
	 * the display change is passed to a DelayedScreenThread with a 700 ms delay. In that case
	 * lastShowTime is set to the time the delayed change will happen, so a later change waits behind it.
	 */
	public final void showDisplayable(Displayable disp) {
		// tries to prevent quick screen blinking:
		// if last change time is less than minShowInterval ms ago, then
		// delay the display change by the remaining time
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - lastShowTime;
		if (elapsedTime < minShowInterval) {
			long delayTime = minShowInterval - elapsedTime;
			DelayedScreenThread worker = new DelayedScreenThread(this, delayTime, disp);
			worker.start();
			lastShowTime = currentTime + delayTime;
		} else {
			// Immediate path, which needs controller.midlet to be set.
			Display.getDisplay(controller.midlet).setCurrent(disp);
			lastShowTime = System.currentTimeMillis();
		}
	}
	
	private Displayable createIntroScreen() {
		IntroCanvas introCanvas = new IntroCanvas(loadLogo());
		introCanvas.setTitle(Resources.appTitle);
		ticker.setString(Resources.introTicker);
		introCanvas.setTicker(ticker);
		// With fireCommand set, pressing FIRE on the canvas acts like choosing Proceed.
		introCanvas.fireCommand = proceedCommand;
		introCanvas.addCommand(proceedCommand);
		introCanvas.addCommand(quitCommand);
		introCanvas.addCommand(infoCommand);
		introCanvas.setCommandListener(this);
		return introCanvas;
	}
	
	/**
	 * The title shows a 1-based position: position 0 of 38 theses gives "1 von 38". OpinionForm
	 * fires selectCommand itself once exactly one choice is ticked. It maps agree, neutral,
	 * disagree and skip to 1, 0, -1 and 2, which case 2 of commandAction stores.
	 */
	public final Displayable createOpinionForm() {
		OpinionForm opForm = new OpinionForm(session.getThesisText(session.getPosition()));
		opForm.setTitle("" + (session.getPosition() + 1) + " von " + session.getThesisCount());
		ticker.setString(Resources.opinionTicker);
		opForm.setTicker(ticker);
		opForm.addCommand(prevCommand);
		opForm.addCommand(resetCommand);
		opForm.addCommand(infoCommand);
		opForm.addCommand(quitCommand);
		opForm.addCommand(listCommand);
		opForm.setConfirmCommand(selectCommand);
		opForm.setCommandListener(this);
		return opForm;
	}

	/**
	 * For any command other than quit, case 3 of commandAction reads getSelected from this form.
	 */
	private Displayable createTypeResultForm() {
		SingleChoiceForm form = new SingleChoiceForm();
		form.setTitle(Resources.choiceTitle);
		ticker.setString(Resources.choiceTicker);
		form.setTicker(ticker);
		form.addCommand(quitCommand);
		form.setCommand(selectCommand);
		form.setCommandListener(this);
		return form;
	}
	
	/**
	 * Case 4 of commandAction handles selectCommand here by storing isDoubled through setSkipped
	 * for the current position.
	 */
	public final Displayable createQuestionForm() {
		WeightingForm wForm = new WeightingForm(session.getThesisText(session.getPosition()));
		wForm.setTitle("" + (session.getPosition() + 1) + " von " + session.getThesisCount());
		ticker.setString(Resources.weightingTicker);
		wForm.setTicker(ticker);
		wForm.addCommand(prevCommand);
		wForm.addCommand(skipCommand);
		wForm.setCommand(selectCommand);
		wForm.setCommandListener(this);
		return wForm;
	}

	/**
	 * Loads the logo matching the screen class once and caches it. On IOException, logo stays null
	 * and the next call tries again. IntroCanvas paints no image when given null.
	 */
	private Image loadLogo() {
		if (logo == null) {
			try {
				if (largeScreen) {
					// large screens
					logo = Image.createImage(getClass().getResourceAsStream(
							"/wom/img/wom_b.png"));
				} else {
					// small screens
					logo = Image.createImage(getClass().getResourceAsStream(
							"/wom/img/wom_s.png"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return logo;
	}
	
	/**
	 * Dispatches first on the recorded state, then on the command object.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		System.out.println("State quit. commandAction for state " + state);
		switch (state) {
		case 1:
			if (command == proceedCommand) controller.startIntro();
			else if (command == quitCommand) controller.quitGame();
			else if (command == infoCommand) controller.showAlert(2);
			break;
		case 2:
			if (command == selectCommand) {
				OpinionForm opForm = (OpinionForm) displayable;
				int result = opForm.getResult();
				int opinion = result;
				if (opinion == -2) {
					controller.abortGame();
					break;
				}
				// Stores the opinion at the current position, then compares the next position with
				// the thesis count. With 38 theses, answering at position 37 gives 38, so state
				// 3's choice screen follows instead of another thesis.
				int currentPosition = controller.session.getPosition();
				controller.session.setAnswer(currentPosition, opinion);
				currentPosition++;
				if (currentPosition == controller.session.getThesisCount()) {
					controller.goToState(3);
				} else {
					controller.session.advance();
					controller.refreshScreen();
					// The next form was just passed to showDisplayable, so this alert is deferred
					// behind it and appears over the new form.
					if (controller.session.isStreakExceeded()) {
						controller.session.resetStreak();
						controller.showAlert(-10);
					}
				}
			} else if (command == prevCommand) {
				int currentPosition2 = controller.session.getPosition();
				if (currentPosition2 > 0) {
					controller.session.retreat();
					controller.refreshScreen();
					// Shows the answer stored for the thesis just returned to. The form was shown
					// a moment before, so showDisplayable defers this alert by nearly
					// minShowInterval, and it appears after the form.
					controller.showAlert(3);
					System.gc(); // try and free some memory
				} else {
					controller.showAlert(4);
				}
			} else if (command == resetCommand) {
				controller.resetGame();
			} else if (command == infoCommand) {
				controller.showAlert(2);
			} else if (command == quitCommand) {
				controller.quitGame();
			} else if (command == listCommand) {
				controller.goToState(8);
			}
			break;
		case 3:
			// Quit ends the game. Any other command in this state reads the selection. Index 0 goes
			// to party selection, index 1 restarts the weighting questions, and other values do nothing.
			if (command == quitCommand) {
				controller.quitGame();
				break;
			}
			SingleChoiceForm typeList = (SingleChoiceForm) displayable;
			int index = typeList.getSelected();
			if (index == 0) {
				controller.goToState(5);
			} else if (index == 1) {
				controller.beginQuestions();
			}
			break;
		case 4:
			if (command == prevCommand) {
				int questionNum = controller.session.getPosition();
				if (questionNum == 0) {  // we don't have anything to undo;
					// we will not accept this command in this case
					controller.showAlert(4);
				} else {  // else: there's something to undo
					questionNum--;
					controller.session.setPosition(questionNum);
					controller.refreshScreen();
					ScreenSevenTask statusTask = new ScreenSevenTask(controller);
					controller.timer.schedule(statusTask, 1000);
				}	
			} else if (command == skipCommand) {
				controller.goToState(5);
			} else if (command == selectCommand) { // "ok" was pressed
				WeightingForm wForm = (WeightingForm) displayable;
				boolean importance = wForm.isDoubled();
				int currentPosition = controller.session.getPosition();
				// The weighting form's doubled flag is stored through setSkipped for this thesis.
				// After the last thesis, state 5's party selection follows.
				controller.session.setSkipped(currentPosition, importance);
				currentPosition++;
				if (currentPosition == controller.session.getThesisCount()) {
					controller.goToState(5);
				} else {
					controller.session.setPosition(currentPosition);
					controller.refreshScreen();
				}
			}
			break;
		case 5:
			if (command == clearCommand) {
				MultiChoiceList mcPartyList = (MultiChoiceList) displayable;
				mcPartyList.clearSelection();
			} else if (command == confirmCommand) {
				MultiChoiceList mcPartyList2 = (MultiChoiceList) displayable;
				String[] selection = mcPartyList2.getSelectedItems();
				// submitParties rejects a null or empty selection, or more than 8 parties, with
				// alert 5. Otherwise it stores the ranking and shows the busy screen.
				controller.submitParties(selection);
			}
			break;
		case 6:
			if (command == quitCommand) {
				controller.quitGame();
			} else if (command == infoCommand) {
				controller.showAlert(2);
			} else if (command == resetCommand) {
				controller.resetGame();
			} else if (command == continueCommand) {
				controller.beginQuestions();
			} else if (command == finishCommand) {
				controller.goToState(5);
			}
			break;
		case 8:
			if (command == selectCommand) {
				List list = (List) displayable;
				int index2 = list.getSelectedIndex();
				String[] names = session.getPartyNames();
				// getSelectedIndex gives -1 when nothing is selected, and this range check skips
				// that.
				if (index2 >= 0 && index2 < names.length) {
					String name = names[index2];
					Party party = controller.session.findParty(name);
					// The chosen party is stored before state 2 is shown. ResultTask calls
					// showAlert(6) 1000 ms later, which reads the party back and shows its answer
					// to the current thesis.
					controller.session.setResultParty(party);
					controller.goToState(2);
					ResultTask resultTask = new ResultTask(controller);
					controller.timer.schedule(resultTask, 1000);
				}
			}
			break;
		case 10:
			System.out.println("State quit. commandAction for state quit");
			if (command == quitCommand) {
				// Quits directly rather than through quitGame, which would show state 10 again.
				controller.midlet.clientQuit();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows one alert per code and leaves state unchanged. Timeouts are in milliseconds, and
	 * FOREVER alerts stay until dismissed. Codes without a case show nothing.
	 */
	public final void showAlert(int propertyKey) {
		// gameController is this object, so gameController.session and session are the same field.
		ScreenManager gameController = this;
		switch (propertyKey) {
		case 4: // first thesis reached
			Alert beginAlert = new Alert(Resources.appTitle, Resources.firstThesisText, null, AlertType.INFO);
			beginAlert.addCommand(okCommand);
			beginAlert.setTimeout(1500);
			showDisplayable(beginAlert);		
			break;
		case 5: // invalid party selection
			Alert errorAlert = new Alert(Resources.appTitle, Resources.invalidSelectionText, null, AlertType.ERROR);
			errorAlert.addCommand(okCommand);
			errorAlert.setTimeout(2000);
			showDisplayable(errorAlert);
			break;
		case -10: // streak of equal answers
			Alert noThesisAlert = new Alert(Resources.appTitle, Resources.streakText, null, AlertType.INFO);
			noThesisAlert.addCommand(okCommand);
			noThesisAlert.setTimeout(1500);
			showDisplayable(noThesisAlert);
			break;
		case 1: // intro
			Alert streakAlert = new Alert(Resources.appTitle, Resources.introText, null, AlertType.INFO);
			streakAlert.addCommand(gameController.okCommand);
			streakAlert.setCommandListener(gameController);
			showDisplayable(streakAlert);
			break;
		case 3: // answer given to the current thesis
			int i = 
			session.getAnswer(gameController.session.getPosition());
			String value = null;
			// Answer values get the same texts as the opinion form's choices. Any other value ends
			// the program through abortGame without showing this alert.
			switch (i) {
			case 1:
				value = "stimme zu";
				break;
			case 0:
				value = "neutral";
				break;
			case -1:
				value = "stimme nicht zu";
				break;
			case 2:
				value = "These überspringen";
				break;
			default:
				gameController.controller.abortGame();
				return;
			}
			Alert resultAlert = new Alert(Resources.answerTitle,
					"'" + value + "'",
					null, AlertType.INFO);
			resultAlert.addCommand(gameController.okCommand);
			resultAlert.setTimeout(2000);
			showDisplayable(resultAlert);
			break;
		case 7: // status of the current thesis
			boolean skipped = 
			session.isSkipped(gameController.session.getPosition());
			String label = Resources.answeredText;
			if (skipped) label = Resources.skippedText;
			Alert statusAlert = new Alert(Resources.answerTitle,  "'" + label + "'", null, 
					AlertType.INFO);
			statusAlert.addCommand(gameController.okCommand);
			statusAlert.setTimeout(2000);
			showDisplayable(statusAlert);
			break;
		case 6: // answer of the selected party to the current thesis
			Party party = 
			session.getResultParty();
			Alert partyAlert = new Alert(Resources.partyLabel, "", null, 
					AlertType.INFO);
			partyAlert.addCommand(gameController.okCommand);
			partyAlert.setTimeout(3000);
			if (party != null) {
				partyAlert.setTitle(party.name);
				// The party's answers array is indexed by the current thesis position. A value
				// other than -1, 0 or 1 leaves the text empty.
				int result = party.answers[gameController.session.getPosition()];
				String text = "";
				switch (result) {
				case -1:
					text = "'" + Resources.disagreeText + "'";
					break;
				case 0:
					text = "'" + Resources.neutralText + "'";
					break;
				case 1:
					text = "'" + Resources.agreeText + "'";
					break;
				}
				partyAlert.setString(text);
			} else {
				partyAlert.setString("Keine Partei ausgewählt");
			}
			showDisplayable(partyAlert);
			break;
		case 2: // info
			Alert infoAlert = new Alert(Resources.infoLabel, Resources.infoText, null, AlertType.INFO);
			infoAlert.addCommand(okCommand);
			infoAlert.setTimeout(Alert.FOREVER);
			showDisplayable(infoAlert);
			break;
		case -100: // internal error
			Alert errorAlert2 = new Alert("Java-Fehler", 
					"Ergebnis kann nicht korrekt berechnet werden. Programm wird beendet.", 
					null, AlertType.ERROR);
			errorAlert2.addCommand(gameController.quitCommand);
			errorAlert2.setCommandListener(null);  // ignore all commands 
			errorAlert2.setTimeout(Alert.FOREVER);
			showDisplayable(errorAlert2);
			break;
		case 8:
			Alert warningAlert = new Alert(Resources.appTitle, Resources.warningText, null, AlertType.INFO);
			warningAlert.addCommand(gameController.okCommand);
			// Without a listener of its own, the alert's default handling closes it on OK.
			warningAlert.setCommandListener(null);
			warningAlert.setTimeout(Alert.FOREVER);
			showDisplayable(warningAlert);
			break;
		case 9: // farewell
			Alert farewellAlert = new Alert(Resources.appTitle, Resources.farewellText, null, AlertType.INFO);
			farewellAlert.addCommand(gameController.quitCommand);
			// With this listener, quitCommand is handled under the current state. commandAction
			// acts on it only in states 1, 2, 3, 6 and 10.
			farewellAlert.setCommandListener(gameController);
			farewellAlert.setTimeout(Alert.FOREVER);
			showDisplayable(farewellAlert);
			break;
		}
	}
}

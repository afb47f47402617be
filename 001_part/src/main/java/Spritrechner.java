/*
 * Starts the MIDlet, shows any stored reminder messages before the main screen, and switches
 * between two canvases by a mode kept in the record store: 2 opens MainCanvas and 3 opens
 * GkmCanvas. A single listener, commandAction, serves every form built here: the mode choice, the
 * backup choice, and listing, viewing, deleting and creating date and kilometre reminders. Forms
 * and choice groups are shared statics, and each is cleared and refilled before it is shown, so
 * repeated visits never stack items. The static helpers use the RmsStore that startApp creates, so
 * startApp must run first.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/************************************************************************************************************
 * Dateibeschreibung:                                                                                       *
 * ------------------                                                                                       *
 * Startup der MIDlet mit Prüfung auf nicht gelesene Erinnerungen und                                       *
 * Umschaltung zwischen TKM und GKM                                                                         *
 ***********************************************************************************************************/

public class Spritrechner extends MIDlet implements CommandListener {
    /**
     * Name, vendor, info URL and version are read from the application descriptor in the
     * constructor; the version gets a leading V.
     */
    public static String SRname;
    public static String SRvend;
    public static String SRurl;
    public static String SRvers;
    /**
     * Built once in the constructor from the four values above plus a fixed usage notice.
     */
    public static String SRaboutString;
    public static long splashTime;
    /**
     * Holds 2 for the TKM canvas or 3 for the GKM canvas, as set by getMode; commandAction rereads
     * it before every return to a canvas.
     */
    public static int mode;
	private Display display;
	/**
	 * Set to this instance in the constructor; passed to each canvas and file browser created
	 * here.
	 */
	public static MIDlet midlet;
	/**
	 * Created in startApp rather than here; getMode, reminderAdmin and commandAction dereference
	 * it, so they need startApp to have run.
	 */
	private static RmsStore settings = null;
	/**
	 * Shared by several forms. commandAction matches commands by object identity, which is why
	 * each form's OK has its own Command instance although the labels are the same.
	 */
	private static Command backCommand = new Command("Zur\u00fcck", Command.BACK, 0);
	private static Form modeForm = new Form("Modus wechseln");	
	private static ChoiceGroup modeChoice = new ChoiceGroup("Modus", Choice.EXCLUSIVE);
	private static final Command modeOkCommand = new Command("OK", Command.OK, 0);
	/**
	 * dateReminders and kmReminders hold the indexed records last read by reminderAdmin;
	 * tempKmReminders is only used while the kilometre target list is filled.
	 */
	private static Vector dateReminders;
	private static Vector kmReminders;
	private static Vector tempKmReminders;
	/**
	 * Stays true while the startup reminder list is on screen, so startApp does not cover it with
	 * a canvas; showMessages clears it when there is nothing to show.
	 */
	private boolean startupPending = true;
	private static Form reminderAdminForm = new Form("Erinnerung w\u00e4hlen");
	/**
	 * Lists the existing reminders as D or K labels followed by a final Neue Erinnerung entry;
	 * commandAction parses the selected label back into a record id.
	 */
	public static ChoiceGroup rmndAdminCg = new ChoiceGroup(null, Choice.EXCLUSIVE);
	private static Command reminderAdminOkCommand = new Command("OK", Command.OK, 0);
	private static Form newReminderForm = new Form("Neue Erinnerung");
	/**
	 * Starts with only Datum; startApp adds KM-Stand once the vehicle store exists.
	 */
	private ChoiceGroup reminderBeforeChoice = new ChoiceGroup ("Erinnerung vor", Choice.EXCLUSIVE);
	private static Command newReminderOkCommand = new Command("OK", Command.OK, 0);
	private static Form dateReminderForm = new Form("Neue Datumserinnerung");
	private TextField dateReminderTitleField = new TextField("Titel", null, 56, TextField.ANY);
	/**
	 * Limited to two characters of numeric input.
	 */
	private TextField weeksBeforeField = new TextField("Wochen vorher", null, 2, TextField.NUMERIC);
	private DateField dateField = new DateField("Datum",DateField.DATE);
	private static Command dateReminderSaveCommand = new Command("OK", Command.OK, 0);
	private static Form kmReminderForm = new Form("Neue KM-Erinnerung");
	private TextField kmReminderTitleField = new TextField("Titel", null, 56, TextField.ANY);
	/**
	 * Limited to seven characters of numeric input.
	 */
	private TextField kmStandField = new TextField("Erinnern ab KM-Stand", null, 7, TextField.NUMERIC);
	private ChoiceGroup kmTargetChoice = new ChoiceGroup ("Erinnerung f\u00fcr", Choice.EXCLUSIVE);
	private static Command kmReminderSaveCommand = new Command("OK", Command.OK, 0);
	private static Form reminderListForm = new Form("Erinnerung(en)");
	private static Command reminderListOkCommand = new Command("OK", Command.OK, 0);
	private static Form reminderViewForm = new Form("Erinnerung");
	private static StringItem reminderItem = new StringItem(null, "");
	private static Command reminderViewOkCommand = new Command("OK", Command.OK, 0);
	/**
	 * Both delete commands are labelled Löschen: this one asks for confirmation and the next one
	 * deletes. They must stay separate objects so that commandAction can tell them apart.
	 */
	private static Command deleteReminderCommand = new Command("L\u00f6schen", Command.ITEM, 0);
	private static Command confirmDeleteCommand = new Command("L\u00f6schen", Command.ITEM, 0);
	private static Command cancelCommand = new Command("Abbrechen", Command.BACK, 0);
	private static Form savedForm = new Form("Erinnerer gespeichert");
	private StringItem savedText = new StringItem("","");
	private static Command savedOkCommand = new Command("OK", Command.OK, 0);
	private static Form backupForm = new Form("Datensicherung");
	/**
	 * Index 0 means create a backup and index 1 means read one in; commandAction passes 0 or 1 to
	 * FileBrowser to match.
	 */
	public static ChoiceGroup backupTypeCg = new ChoiceGroup(null, Choice.EXCLUSIVE);
	private static Command backupOkCommand = new Command("OK", Command.OK, 0);
	private static Command backupBackCommand = new Command("Zur\u00fcck", Command.BACK, 1);

	/**
	 * Builds the about text and attaches commands and this listener to the forms. Form contents
	 * are filled later, each time a form is shown, and neither the display nor the record store is
	 * touched here.
	 */
	public Spritrechner() {
		midlet = this;
		splashTime = 4000;
		SRname = midlet.getAppProperty("MIDlet-Name");
		SRvend = midlet.getAppProperty("MIDlet-Vendor");
		SRurl = midlet.getAppProperty("MIDlet-Info-URL");
		SRvers = "V" + midlet.getAppProperty("MIDlet-Version");
		SRaboutString = SRname + " (" + SRvers + ")" + "\nvon " + SRvend + "\n" + SRurl + "\n\n"
		+ "Der " + SRname + " darf privat und "
		+ "nichtgewerblich kostenlos genutzt werden. Jegliche "
		+ "kommerzielle oder gewerbliche Nutzung des Programms "
		+ "oder Teilen davon, ist nur mit vorheriger, ausdr. "	
		+ "Zustimmung des Autors gestattet.";
		
		// Prepare ModeForm
		modeForm.addCommand(modeOkCommand);
		modeForm.addCommand(backCommand);
		modeForm.setCommandListener(this);
		
		// Prepare reminderAdminForm
		reminderAdminForm.addCommand(reminderAdminOkCommand);
		reminderAdminForm.addCommand(backCommand);
		reminderAdminForm.setCommandListener(this);

		// Prepare newReminderForm
		reminderBeforeChoice.append("Datum", null);
		newReminderForm.append(reminderBeforeChoice);
		newReminderForm.addCommand(newReminderOkCommand);
		newReminderForm.addCommand(backCommand);
		newReminderForm.setCommandListener(this);

		// Prepare dateReminderForm
		dateReminderForm.addCommand(dateReminderSaveCommand);
		dateReminderForm.addCommand(backCommand);
		dateReminderForm.setCommandListener(this);		
		
		// Prepare kmReminderForm
		kmReminderForm.addCommand(kmReminderSaveCommand);
		kmReminderForm.addCommand(backCommand);
		kmReminderForm.setCommandListener(this);				

		// Prepare reminderViewForm
		reminderViewForm.setCommandListener(this);
		
		// Prepare savedForm
		savedForm.addCommand(savedOkCommand);
		savedForm.setCommandListener(this);
		
		// Prepare backupForm
		backupForm.addCommand(backupOkCommand);
		backupForm.addCommand(backupBackCommand);
		backupForm.setCommandListener(this);
	}
	
    /**
     * Runs on start and again on each resume, and each time it rebuilds the display handle and the
     * store and rereads the mode. If showMessages put the reminder list on screen, startupPending
     * is still true and no canvas is shown; the list's OK then reaches the canvas through
     * commandAction.
     */
    public void startApp() {
		display = Display.getDisplay(this);
		settings = new RmsStore();
		showMessages();
		getMode();
		if (mode == 2 && startupPending == false) {
			// The canvases get 1 here, while every command handler below passes 2.
			MainCanvas gameC = new MainCanvas(display, midlet, 1);
			Canvas gameCv = gameC;
			display.setCurrent(gameCv);
		} else if (mode == 3 && startupPending == false) {
			GkmCanvas gkmC = new GkmCanvas(display, midlet, 1);
			Canvas gkmCv = gkmC;
			display.setCurrent(gkmCv);
		}
		// The size check keeps KM-Stand from being appended twice when startApp runs again after a
		// pause; the option appears only once the vehicle store SR-gkm_fhzgs exists.
		if (RmsStore.storeExists("SR-gkm_fhzgs") && reminderBeforeChoice.size() == 1) {
			reminderBeforeChoice.append("KM-Stand", null);
		}
	}
	
	public void pauseApp() {		
	}	
    
    /**
     * Asks the store for the reminder message text. Any non-empty text is shown on its own on the
     * cleared reminderListForm, and startup waits for its OK. An empty string leaves startApp free
     * to show the canvas.
     */
    private void showMessages() {
		String fq;
		int i;
		if ((( fq = settings.showMessages() ).length() >= 1)) {
			i = reminderListForm.size();
			// Deleting from the last index down keeps the remaining indices valid while the form
			// shrinks; the same pattern clears every form and choice group below.
			while (i>=1) {
				reminderListForm.delete(i-1);
				i--;
			}
			StringItem si = new StringItem(null, fq);
			reminderListForm.append(si);
			reminderListForm.addCommand(reminderListOkCommand);
			reminderListForm.setCommandListener(this);
			display.setCurrent(reminderListForm);
		} else {
			startupPending = false;
		}
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Rebuilds the mode choice with TKM at index 0 and GKM at index 1, the indices commandAction
	 * maps to the stored modes 2 and 3, and returns the form without showing it.
	 */
	public static Form switchMode() {
		int i;
		i = modeForm.size();
		while (i>=1) {
			modeForm.delete(i-1);
			i--;
		}
		i = modeChoice.size();
		while (i>=1) {
			modeChoice.delete(i-1);
			i--;
		}
		modeChoice.append("TKM-Modus", null);
		modeChoice.append("GKM-Modus", null);
		modeForm.append(modeChoice);
		return modeForm;
	}
	
	/**
	 * Reads the mode from record 1 of SR-mode. When the store is missing or empty it creates the
	 * store, appends 2 and returns 2, so a first run starts in TKM mode. A record that is not a
	 * number makes parseInt throw.
	 */
	public static int getMode() {
		if (RmsStore.storeExists("SR-mode") && settings.getRecordCount("SR-mode") >= 1) {
			mode = Integer.parseInt(settings.readRecord("SR-mode",1).toString());
			return mode;
		} else {
			settings.createStore("SR-mode");
			settings.appendRecord("SR-mode", "2");
			mode = 2; 
			return mode;
		}
	}
	
	/**
	 * Rebuilds the backup form with its two-entry choice and returns it; the selected index later
	 * picks the FileBrowser variant in commandAction.
	 */
	public static Form backupAdmin() {
		int i;
		i = backupForm.size();
		while (i>=1) {
			backupForm.delete(i-1);
			i--;
		}
		i = backupTypeCg.size();
		while (i>=1) {
			backupTypeCg.delete(i-1);
			i--;
		}
		backupTypeCg.append("Backup erstellen", null);
		backupTypeCg.append("Backup einlesen", null);
		backupForm.append(backupTypeCg);
		return backupForm;
	}	
	
	/**
	 * Rebuilds the reminder choice from both stores, date reminders first and then kilometre
	 * reminders, each walked from the end of its vector, and puts the new-reminder entry last.
	 */
	public static Form reminderAdmin() {
		int i;
		i = reminderAdminForm.size();
		while (i>=1) {
			reminderAdminForm.delete(i-1);
			i--;
		}
		i = rmndAdminCg.size();
		while (i>=1) {
			rmndAdminCg.delete(i-1);
			i--;
		}
		if (RmsStore.storeExists("SR-date_rmnd")) {
			dateReminders = settings.readIndexedRecords("SR-date_rmnd");
			i = dateReminders.size();
			while (i>=1) {
				// The label is D, the first field, a colon and the second field; the first field
				// is later parsed back as the record id. Example: an entry 3;Inspektion;… gives
				// D3: Inspektion. An entry with fewer than two semicolons makes indexOf return -1
				// and substring throw.
				String temp = dateReminders.elementAt(i-1).toString();
				int n = temp.indexOf(";"); 	
				int p = temp.indexOf(";", n+1);
				rmndAdminCg.append("D" + temp.substring(0,n) + ": " + temp.substring(n+1,p), null);										
				i--;
			}
		}
		if (RmsStore.storeExists("SR-km_rmnd")) {
			kmReminders = settings.readIndexedRecords("SR-km_rmnd");
			i = kmReminders.size();
			while (i>=1) {
				// A kilometre entry needs three semicolons; the label shows K, the id, then the
				// second and third fields separated by colons.
				String temp = kmReminders.elementAt(i-1).toString();
				int n = temp.indexOf(";"); 	
				int p = temp.indexOf(";", n+1);
				int q = temp.indexOf(";", p+1);
				rmndAdminCg.append("K" + temp.substring(0,n) + ": " + temp.substring(n+1,p)+ ": " + temp.substring(p+1,q), null);
				i--;
			}			
		}
		reminderAdminForm.append(rmndAdminCg);	
		// Added after the choice is already on the form, so it is always the bottom entry;
		// commandAction recognises it by its exact text.
		rmndAdminCg.append("Neue Erinnerung", null);
		return reminderAdminForm;
	}
	
	/**
	 * Dispatches on command identity. Mode and backup OK act on the selected index, and the
	 * back-style commands return to the canvas for the stored mode. The reminder commands lead
	 * from the admin list to the view and the delete confirmation, or from new to the type choice,
	 * then to the date or kilometre form and the saved form.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == modeOkCommand) { 
			int selected = modeChoice.getSelectedIndex(); 
			if (selected == 1) {
				// GKM stores 3 and TKM stores 2 in record 1 of SR-mode, the same record getMode
				// reads.
				settings.updateRecord("SR-mode",1, "3");
				GkmCanvas gkmC = new GkmCanvas(display, midlet, 2);
				Canvas gkmCv = gkmC;
				display.setCurrent(gkmCv);
			} else if (selected == 0) {
				settings.updateRecord("SR-mode",1, "2");
				MainCanvas gameC = new MainCanvas(display, midlet, 2);
				Canvas gameCv = gameC;
				display.setCurrent(gameCv);
			} 
		} else if (c == backupOkCommand) {
			int selected = backupTypeCg.getSelectedIndex(); 			
			// Index 0 opens FileBrowser with 0; any other index opens it with 1.
			if ( selected == 0 ) { 
				FileBrowser fb = new FileBrowser(midlet, display, 0);
				display.setCurrent(fb);
			} else {
				FileBrowser fb = new FileBrowser(midlet, display, 1);
				display.setCurrent(fb);
			} 
		} else if ((c == backCommand) || (c == reminderListOkCommand) || (c == reminderViewOkCommand) || (c == cancelCommand) || (c == savedOkCommand) || (c == backupBackCommand)) { 
				getMode();
				if (mode == 2) {
					MainCanvas gameC = new MainCanvas(display, midlet, 2);
					display.setCurrent(gameC);		
				} else if (mode == 3) {
					GkmCanvas gkmC = new GkmCanvas(display, midlet, 2);
					display.setCurrent(gkmC);
				}
		} else if (c == reminderAdminOkCommand) { 
			// The selected label decides the path; a reminder label is parsed back into its type
			// letter and record id.
			String selectedAdminRmnd = rmndAdminCg.getString(rmndAdminCg.getSelectedIndex());
			if (selectedAdminRmnd.equals("Neue Erinnerung") == false) {
			int x;
			int i;
			reminderViewForm.setTitle("Erinnerer anzeigen");
			String rCC = selectedAdminRmnd.substring(0,1);
			if (rCC.equals("D")) {
				// Example: the label D3: Inspektion gives substring(1, 2) = 3, so record 3 of
				// SR-date_rmnd is read; the first colon always follows the digits of the id.
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				// The raw date record is text;milliseconds;weeks, as written by the date save
				// branch, and formatDate turns the millisecond string into display text.
				String rawRmnd =  settings.readRecord("SR-date_rmnd",rmndIndex);
				i = rawRmnd.indexOf(";"); 
				String rmndText = rawRmnd.substring(0,i); 
				String rmndDate = rawRmnd.substring(i+1,rawRmnd.indexOf(";", i+1));
				rmndDate = RmsStore.formatDate(rmndDate);
				String rmndWeeksBefore = rawRmnd.substring(rawRmnd.indexOf(";", i+1)+1);
				x = reminderViewForm.size();
				while (x>=1) {
					reminderViewForm.delete(x-1);
					x--;
				}
				reminderItem.setLabel("D" + rmndIndex);
				reminderItem.setText("\n" + rmndWeeksBefore + " Wochen vor dem\n" + rmndDate + ":\n" + rmndText);
				reminderViewForm.append(reminderItem);
				// All four view commands are removed before the two needed here are added, so the
				// form never keeps the confirm and cancel pair from an earlier visit.
				reminderViewForm.removeCommand(reminderViewOkCommand);
				reminderViewForm.removeCommand(deleteReminderCommand);
				reminderViewForm.removeCommand(confirmDeleteCommand);
				reminderViewForm.removeCommand(cancelCommand);
				reminderViewForm.addCommand(reminderViewOkCommand);
				reminderViewForm.addCommand(deleteReminderCommand);
				display.setCurrent(reminderViewForm);
			} else {
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				// Raw kilometre records are target;title;kmStand, as written by the kilometre save
				// branch. Example: Auto;Ölwechsel;150000 shows Ab KM-Stand 150000, von Auto and
				// Ölwechsel.
				String rawRmnd =  settings.readRecord("SR-km_rmnd",rmndIndex);
				i = rawRmnd.indexOf(";"); 
				String rmndFrom = rawRmnd.substring(0,i); 
				String rmndTitle = rawRmnd.substring(i+1,rawRmnd.indexOf(";", i+1));
				String rmndKmStand = rawRmnd.substring(rawRmnd.indexOf(";", i+1)+1);
				x = reminderViewForm.size();
				while (x>=1) {
					reminderViewForm.delete(x-1);
					x--;
				}
				reminderItem.setLabel("K" + rmndIndex);
				reminderItem.setText("\nAb KM-Stand " + rmndKmStand + "\nvon " + rmndFrom + ":\n" + rmndTitle);
				reminderViewForm.append(reminderItem);		
				reminderViewForm.removeCommand(reminderViewOkCommand);
				reminderViewForm.removeCommand(deleteReminderCommand);
				reminderViewForm.removeCommand(confirmDeleteCommand);
				reminderViewForm.removeCommand(cancelCommand);
				reminderViewForm.addCommand(reminderViewOkCommand);
				reminderViewForm.addCommand(deleteReminderCommand);
				display.setCurrent(reminderViewForm);
			}
		} else { 
				int i = newReminderForm.size();
				while (i>=1) {
					newReminderForm.delete(i-1);
					i--;
				}
				newReminderForm.append(reminderBeforeChoice);
				display.setCurrent(newReminderForm);
			}
		} else if (c == deleteReminderCommand) {
			reminderViewForm.setTitle("Erinnerer l\u00f6schen");
			String selectedAdminRmnd = rmndAdminCg.getString(rmndAdminCg.getSelectedIndex());
			String rCC = selectedAdminRmnd.substring(0,1);
			if (rCC.equals("D")) {
				int x;
				int i; 
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				String rawRmnd =  settings.readRecord("SR-date_rmnd",rmndIndex);
				i = rawRmnd.indexOf(";"); 
				String rmndText = rawRmnd.substring(0,i); 
				String rmndDate = rawRmnd.substring(i+1,rawRmnd.indexOf(";", i+1));
				rmndDate = RmsStore.formatDate(rmndDate);
				String rmndWeeksBefore = rawRmnd.substring(rawRmnd.indexOf(";", i+1)+1);
				x = reminderViewForm.size();
				while (x>=1) {
					reminderViewForm.delete(x-1);
					x--;
				}
				reminderItem.setLabel("Erinnerer wirklich l\u00f6schen?");
				reminderItem.setText("\n" + rmndWeeksBefore + " Wochen vor dem\n" + rmndDate + ":\n" + rmndText);
				reminderViewForm.append(reminderItem); 
				reminderViewForm.removeCommand(reminderViewOkCommand);
				reminderViewForm.removeCommand(deleteReminderCommand);
				reminderViewForm.removeCommand(confirmDeleteCommand);
				reminderViewForm.removeCommand(cancelCommand);
				reminderViewForm.addCommand(confirmDeleteCommand);
				reminderViewForm.addCommand(cancelCommand);
			} else {
				int x;
				int i; 
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				String rawRmnd =  settings.readRecord("SR-km_rmnd",rmndIndex);
				i = rawRmnd.indexOf(";"); 
				String rmndFrom = rawRmnd.substring(0,i); 
				String rmndTitle = rawRmnd.substring(i+1,rawRmnd.indexOf(";", i+1));
				String rmndKmStand = rawRmnd.substring(rawRmnd.indexOf(";", i+1)+1);				
				x = reminderViewForm.size();
				while (x>=1) {
					reminderViewForm.delete(x-1);
					x--;
				}				
				reminderItem.setLabel("Erinnerer wirklich l\u00f6schen?");
				reminderItem.setText("\nAb KM-Stand " + rmndKmStand + "\nvon " + rmndFrom + ":\n" + rmndTitle);
				reminderViewForm.append(reminderItem);
				reminderViewForm.removeCommand(reminderViewOkCommand);
				reminderViewForm.removeCommand(deleteReminderCommand);
				reminderViewForm.removeCommand(confirmDeleteCommand);
				reminderViewForm.removeCommand(cancelCommand);
				reminderViewForm.addCommand(confirmDeleteCommand);
				reminderViewForm.addCommand(cancelCommand);
			}
		} else if (c == confirmDeleteCommand) {
			// Deletes the record whose id is parsed from the selected label through deleteRecord2,
			// then returns to the canvas for the stored mode.
			String selectedAdminRmnd = rmndAdminCg.getString(rmndAdminCg.getSelectedIndex());
			String rCC = selectedAdminRmnd.substring(0,1);
			if (rCC.equals("D")) {
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				settings.deleteRecord2("SR-date_rmnd",rmndIndex);
				getMode();
				if (mode == 2) {
					MainCanvas gameC = new MainCanvas(display, midlet, 2);
					display.setCurrent(gameC);		
				} else if (mode == 3) {
					GkmCanvas gkmC = new GkmCanvas(display, midlet, 2);
					display.setCurrent(gkmC);
				}
			} else {
				int rmndIndex = (Integer.parseInt(selectedAdminRmnd.substring(1,selectedAdminRmnd.indexOf(":"))));
				settings.deleteRecord2("SR-km_rmnd",rmndIndex);
				getMode();
				if (mode == 2) {
					MainCanvas gameC = new MainCanvas(display, midlet, 2);
					display.setCurrent(gameC);		
				} else if (mode == 3) {
					GkmCanvas gkmC = new GkmCanvas(display, midlet, 2);
					display.setCurrent(gkmC);
				}
			}
		} else if (c == newReminderOkCommand) { 

			// show kmForm or dateForm according to choice
			String selectedRmnd = reminderBeforeChoice.getString(reminderBeforeChoice.getSelectedIndex());
			// KM-Stand is only offered once startApp has found the vehicle store, so reading
			// SR-gkm_fhzgs here depends on that.
			if (selectedRmnd.equals("KM-Stand")) {
				int i;
				i = kmReminderForm.size();
				while (i>=1) {
					kmReminderForm.delete(i-1);
					i--;
				}
				kmReminderForm.append(kmTargetChoice);						
				kmReminderForm.append(kmReminderTitleField);
				kmReminderForm.append(kmStandField);
				//fill the choicegroup for available targets
				int x;
				x = kmTargetChoice.size();
				while (x>=1) {
					kmTargetChoice.delete(x-1);
					x--;
				}
				// Vehicle names from the store fill the target choice in reverse order of the
				// returned vector, and the vector is dropped afterwards.
				tempKmReminders = settings.readRecords("SR-gkm_fhzgs",false);
				x = tempKmReminders.size();
				while (x>=1) {
					kmTargetChoice.append((String)tempKmReminders.elementAt(x-1), null);
					x--;
				}
				tempKmReminders = null;
				display.setCurrent(kmReminderForm);			
			}
			// Tested separately rather than with else; the two labels differ, so only one branch
			// runs.
			if (selectedRmnd.equals("Datum")) {
				int i;
				i = dateReminderForm.size();
				while (i>=1) {
					dateReminderForm.delete(i-1);
					i--;
				}
				dateReminderForm.append(dateReminderTitleField);
				dateReminderForm.append(dateField);
				// The date field is reset to the current time each time the form is opened.
				Date dateDefault = new Date(System.currentTimeMillis());
				dateField.setDate(dateDefault);
				dateReminderForm.append(weeksBeforeField);
				display.setCurrent(dateReminderForm);
			}
		} else if (c == kmReminderSaveCommand) { 
			// The store is created on the first save so that appendRecord has somewhere to write.
			if (RmsStore.storeExists("SR-km_rmnd") == false) {
				settings.createStore("SR-km_rmnd");
			}
			String ziel_name = kmTargetChoice.getString(kmTargetChoice.getSelectedIndex());
			String rmnd_txt = kmReminderTitleField.getString();
			//replace semicolons
			rmnd_txt = rmnd_txt.replace(';', '|');
			String gkm_stand = kmStandField.getString();
			// Any empty field shows an alert; MIDP returns to the form after the alert, so the
			// entries are kept.
			if (ziel_name.length() <= 0 || rmnd_txt.length() <= 0 || gkm_stand.length() <= 0) {
				Alert errorAlert = new Alert("Achtung", "bitte alle Felder ausf\u00fcllen", null, AlertType.INFO);
				display.setCurrent(errorAlert);
			} else {
				// Stored as target;title;kmStand, for example Auto;Ölwechsel;150000.
				settings.appendRecord("SR-km_rmnd", ziel_name + ";" + rmnd_txt + ";" + gkm_stand);
				int i;
				i = savedForm.size();
				while (i>=1) {
					savedForm.delete(i-1);
					i--;
				}
				// savedText is re-added after clearing and its text replaced, so one item serves
				// both save messages.
				savedForm.append(savedText);
				savedText.setText("KM-Erinnerer f\u00fcr\n" + ziel_name + "\n gespeichert");
				display.setCurrent(savedForm);
			}
		} else if (c == dateReminderSaveCommand) { 
			if (RmsStore.storeExists("SR-date_rmnd") == false) {
				settings.createStore("SR-date_rmnd");
			}		
			String rmnd_txt = dateReminderTitleField.getString();
			//replace semicolons
			rmnd_txt = rmnd_txt.replace(';', '|');
			
			Date dateTemp = dateField.getDate();
			// The date is stored as epoch milliseconds in decimal, which is never an empty string,
			// so only the title or the weeks can trigger the alert.
			String rmnd_date = Long.toString(dateTemp.getTime()); 
			String rmnd_weeksBefore = weeksBeforeField.getString();
			
			if (rmnd_txt.length() <= 0 || rmnd_date.length() <= 0 || rmnd_weeksBefore.length() <= 0) {
				Alert errorAlert = new Alert("Achtung", "bitte alle Felder ausf\u00fcllen", null, AlertType.INFO);
				display.setCurrent(errorAlert);
			} else {
				// Stored as title;milliseconds;weeks; the view branches split on the first two
				// semicolons, and the weeks are the rest of the string.
				settings.appendRecord("SR-date_rmnd", rmnd_txt + ";" + rmnd_date + ";" + rmnd_weeksBefore);
				int i;
				i = savedForm.size();
				while (i>=1) {
					savedForm.delete(i-1);
					i--;
				}
				savedForm.append(savedText);
				savedText.setText("Datums-Erinnerer gespeichert");
				display.setCurrent(savedForm);
			}
		}
	}
}

/*
 * Implements the odometer-based fuel log of a MIDP app. A canvas takes a seven-digit odometer
 * reading and a litre amount digit by digit, and shows live consumption against the previous
 * reading when there is exactly one vehicle. Forms handle saving, showing and managing vehicles
 * and entries, and commandAction routes their commands. Saving runs through the comment form, an
 * optional vehicle choice, addEntry and showEntries. After an entry is added or deleted, rebuild
 * rewrites that vehicle's RmsStore and has recalcRanking recompute consumption. pendingForm is the
 * shared one-shot target for Back.
 */
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * GKM-Modus (GesamtKM): Eingabe von KM-Stand und getankten Litern, der Verbrauch
 * ergibt sich aus dem vorherigen KM-Stand des Fahrzeugs.
 * Fahrzeuge stehen in "SR-gkm_fhzgs", die Einträge je Fahrzeug in "gkm_" + Name als
 * time;KM-Stand;Liter*100;Verbrauch;Kommentar. Die Record-IDs 1..n folgen der Zeit, da
 * RmsStore.recalcRanking den Vorgänger über id-1 findet ('#' = neu berechnen).
 */
public final class GkmCanvas
extends Canvas
implements CommandListener {

	/*############################ Instanzbereich ##############################*/

	private static final String appName = Spritrechner.SRname;
	private static final String appVersion = Spritrechner.SRvers;
	private static final String vehicleStore = "SR-gkm_fhzgs";
	private static final String prefix = "gkm_";

	private MIDlet midlet;
	private Display display;
	/**
	 * Screen that Back returns to; null means the main canvas.
	 */
	private Form pendingForm;

	private static Image splashImage;

	/**
	 * Read once when the canvas is constructed; font choice, layout and the gradient all use these
	 * values.
	 */
	private int width = getWidth();
	private int height = getHeight();
	private int centerX = width >> 1;
	private int centerY = height >> 1;

	/**
	 * mediumFont and boldFont are picked in the constructor, and lineHeight, charWidth and
	 * labelWidth are derived from mediumFont; every box position in paint rests on them.
	 */
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font mediumFont, boldFont;
	private int lineHeight, charWidth, labelWidth;

	/**
	 * KM-Stand in ganzen km, sieben Stellen.
	 */
	private int[] kmDigits = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * Liter: 0-3 vor dem Komma, 4 und 5 nach dem Komma (Hundertstel Liter).
	 */
	private int[] volumeDigits = {0, 0, 0, 0, 0, 0};
	/**
	 * 1 KM-Stand, 2 Liter vor Komma, 3 und 4 die beiden Nachkommastellen.
	 */
	private int inputField = 1;
	/**
	 * Recomputed from the digit arrays after every key press. literValue is in hundredths of a
	 * litre, so the digits 0,0,4,5,0,0 give 4500, which means 45,00 l.
	 */
	private int kmValue, literValue;
	/**
	 * Vorheriger KM-Stand des einzigen Fahrzeugs, -1 wenn keiner bekannt ist.
	 */
	private int lastKm = -1;
	/**
	 * Shown whenever no consumption can be computed: no previous reading, a reading not above it,
	 * or zero litres.
	 */
	private String consumptionText = " -,--";
	/**
	 * Holds the comment text between the comment form and the vehicle form, because one save can
	 * span both screens.
	 */
	private String comment = "";
	/**
	 * Set only by readLastKm, and only when exactly one vehicle exists; shown next to the previous
	 * reading.
	 */
	private String vehicleName = "";
	/**
	 * One colour per pixel row from the top; rows past the end of the array keep the black fill.
	 */
	private int[] gradientColors;

	private static final Command cmdExit = new Command("Beenden", Command.EXIT, 0);
	private static final Command cmdInfo = new Command("Info", Command.ITEM, 7);
	/**
	 * cmdOk is shared by vehicleForm and showForm, so commandAction tells them apart by the
	 * Displayable. The other confirmations are separate Command objects, so they can be matched by
	 * identity alone.
	 */
	private static final Command cmdOk = new Command("OK", Command.OK, 0);
	private static final Command cmdBack = new Command("Zurück", Command.BACK, 0);
	private static final Command cmdSave = new Command("Speichern", Command.ITEM, 1);
	private static final Command cmdOkComment = new Command("OK", Command.ITEM, 1);
	private static final Command cmdMode = new Command("Modus", Command.ITEM, 3);
	private static final Command cmdHelp = new Command("Hilfe", Command.ITEM, 6);
	private static final Command cmdShow = new Command("Anzeigen", Command.ITEM, 1);
	private static final Command cmdManage = new Command("Verwalten", Command.ITEM, 2);
	private static final Command cmdReminders = new Command("Erinnerungen", Command.ITEM, 4);
	private static final Command cmdBackup = new Command("Datensicherung", Command.ITEM, 5);
	private static final Command cmdNewEntry = new Command("Neuer Eintrag", Command.ITEM, 0);
	private static final Command cmdEnter = new Command("Eintragen", Command.ITEM, 3);
	private static final Command cmdDeleteEntry = new Command("Eintrag Löschen", Command.ITEM, 2);
	private static final Command cmdConfirmDelete = new Command("OK", Command.OK, 3);
	private static final Command cmdEditData = new Command("Daten bearbeiten", Command.ITEM, 0);
	private static final Command cmdNewVehicle = new Command("Neues Fhzg.", Command.ITEM, 3);
	private static final Command cmdOkNewVehicle = new Command("OK", Command.OK, 3);
	private static final Command cmdDeleteVehicle = new Command("Fhzg. löschen", Command.ITEM, 3);
	private static final Command cmdConfirmDeleteVehicle = new Command("OK", Command.OK, 3);

	/**
	 * 1 shows the splash, 2 the main input screen.
	 */
	private int state;
	/**
	 * Used only for the splash delay; showMain cancels it.
	 */
	private Timer timer = new Timer();

	/**
	 * Static, but reassigned by every constructor call.
	 */
	private static RmsStore recordStore = null;

	private Form helpForm = new Form(appName + " Hilfe");
	private Form infoForm = new Form("Über " + appName + ", Systeminfos");
	private Form vehicleForm = new Form("Fahrzeug");
	private Form showForm = new Form("Anzeigen");
	private Form showResultForm = new Form("Anzeigen");
	private Form noDataForm = new Form("Keine Daten");
	private Form noVehicleForm = new Form("Keine Fhzg.");
	private Form manageForm = new Form("Verwalten");
	private Form deleteForm = new Form("Löschen");
	private Form addEntryForm = new Form("Hinzufügen");
	private Form newVehicleForm = new Form("Neues Fhzg.");
	private Form commentForm = new Form("Kommentar");

	// An Item belongs to one Form at a time, so each form has its own
	private ChoiceGroup vehicleChoice = new ChoiceGroup("Fhzg. wählen", Choice.EXCLUSIVE);
	private ChoiceGroup showChoice = new ChoiceGroup("Fhzg. wählen", Choice.EXCLUSIVE);
	/**
	 * Its current selection also names the vehicle for the entry list, new entries and both kinds
	 * of deletion.
	 */
	private ChoiceGroup vehicleList = new ChoiceGroup("Fahrzeuge:", Choice.EXCLUSIVE);
	/**
	 * Each label starts with the record id followed by ':', and cmdConfirmDelete parses that id
	 * back out.
	 */
	private ChoiceGroup entryList = new ChoiceGroup("Datensätze:", Choice.EXCLUSIVE);

	private StringItem entriesItem = new StringItem("Datensätze", null);
	private TextField vehicleNameField = new TextField("Fahrzeug", "Neu", 16, TextField.ANY);
	private TextField newVehicleNameField = new TextField("Fahrzeug", "Neu", 16, TextField.ANY);
	private DateField dateField = new DateField("Datum", DateField.DATE_TIME);
	/**
	 * The maximum sizes match the canvas: 7 km digits, 4 litre digits and 2 decimal digits.
	 */
	private TextField kmStandField = new TextField("KM-Stand", null, 7, TextField.NUMERIC);
	private TextField literIntField = new TextField("Liter vor Komma", null, 4, TextField.NUMERIC);
	private TextField literFracField = new TextField("Liter nach Komma", null, 2, TextField.NUMERIC);
	private TextField commentField = new TextField("Kommentar", "", 256, TextField.ANY);
	private TextField entryCommentField = new TextField("Kommentar", "", 256, TextField.ANY);

	/*############################ Methodenbereich #############################*/

	public GkmCanvas(Display display, MIDlet midlet, int state) {
		this.display = display;
		this.midlet = midlet;
		this.state = state;
		recordStore = new RmsStore();
		helpForm.append(
		"GKM-Modus: KM-Stand (Tacho) und getankte Liter eingeben.\n"
		+ "[*] für Komma\n"
		+ "[#] zum Löschen\n"
		+ "Per Joystick od. Steuertasten die Felder ansteuern.\n"
		+ "Der Verbrauch wird aus dem vorherigen KM-Stand des Fhzg. berechnet, am besten immer volltanken.\n"
		+ "Beim ersten Speichern wird nach der Bezeichnung für das erste Fhzg. gefragt. Mit 'Verwalten' lassen sich Fhzg. anlegen & löschen oder Einträge nachtragen & löschen.\n"
		+ "Mit 'Modus' wird zwischen TagesKM- (TKM) und GesamtKM- (GKM) Modus umgeschaltet.\n"
		+ "Mit 'Erinnerungen' lassen sich Reminder bei KM-Ständen oder Terminen definieren.\n"
		+ "Mit 'Datensicherung' lassen sich Backups Erstellen und Einlesen."
		);
		// Sizes and free memory are computed once, at construction, not each time the form is
		// opened.
		infoForm.append(Spritrechner.SRaboutString
			+ "\n\n" + RmsStore.formatBytes(recordStore.getTotalSize()) + " gespeicherte Daten."
			+ "\nFreier Arbeitsspeicher: " + RmsStore.formatBytes(Runtime.getRuntime().freeMemory()) + "."
			+ "\n\n\u00b7System Platform: " + System.getProperty("microedition.platform")
			+ "\n\u00b7System Configuration: " + System.getProperty("microedition.configuration")
			+ "\n\u00b7System FileConnection: " + System.getProperty("microedition.io.file.FileConnection.version")
		);
		// Every form gets Back and this listener, so all their commands arrive in commandAction.
		Form[] forms = {helpForm, infoForm, vehicleForm, showForm, showResultForm, noDataForm, noVehicleForm,
				manageForm, deleteForm, addEntryForm, newVehicleForm, commentForm};
		for (int i = 0; i < forms.length; i++) {
			forms[i].addCommand(cmdBack);
			forms[i].setCommandListener(this);
		}
		// showForm gets cmdOk only while it shows the vehicle choice, in the cmdShow branch.
		vehicleForm.addCommand(cmdOk);
		noDataForm.append("Keine Werte für KM-Stand oder Liter. Zum Nachtragen von Daten 'Verwalten' benutzen.");
		noVehicleForm.append("Keine Fhzg. zum Anzeigen vorhanden. Zum Anlegen 'Verwalten' benutzen.");
		commentForm.append(commentField);
		commentForm.addCommand(cmdOkComment);
		addEntryForm.addCommand(cmdEnter);
		newVehicleForm.addCommand(cmdOkNewVehicle);
		deleteForm.addCommand(cmdConfirmDelete);

		// Schrift wählen: die größte, in der die KM-Zeile (Beschriftung + 7 Felder) passt
		int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
		// Stops once a font is chosen, so the largest size that fits wins.
		for (int i = 0; i < sizes.length && mediumFont == null; i++) {
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[i]);
			// The km row needs the label width plus 2, plus seven boxes at charWidth + 4 each.
			// Accepting the last size unconditionally keeps mediumFont non-null on any screen
			// width.
			if (f.stringWidth("Liter: ") + 2 + 7 * (f.charWidth('O') + 4) <= width || i == sizes.length - 1) {
				mediumFont = f;
				boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, sizes[i]);
			}
		}
		lineHeight = mediumFont.getHeight();
		charWidth = mediumFont.charWidth('O');
		labelWidth = mediumFont.stringWidth("Liter: ") + 2;

		gradientColors = new GradientColors(0, height, 0, 2 * height / 3, 0x735185, 0).getColors();


		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception ex) {
			// nicht kritisch
		}
		// The splash ends after splashTime, or earlier on a key press through keyPressed.
		if (state == 1) {
			timer.schedule(new TimerTask() {
				public void run() {
					showMain();
				}
			}, Spritrechner.splashTime);
		}
	}

	/**
	 * Bei genau einem Fhzg. wird gegen dessen letzten KM-Stand live gerechnet.
	 */
	private void readLastKm() {
		// Reset first, so with zero or several vehicles no stale reading stays on screen.
		lastKm = -1;
		if (recordStore.getRecordCount(vehicleStore) == 1) {
			vehicleName = recordStore.readRecords(vehicleStore, false).elementAt(0).toString();
			if (recordStore.getRecordCount(prefix + vehicleName) >= 1) {
				// Field 1 of the stored time;km;... record is the odometer reading.
				lastKm = Integer.parseInt(RmsStore.split(recordStore.getLastRecord(prefix + vehicleName), ';').elementAt(1).toString());
			}
		}
	}

	protected void showNotify() {
		// Runs each time the canvas becomes visible again, so after a save through the forms the
		// live calculation uses the new last reading.
		readLastKm();
	}

	private void showMain() {
		// Stops the pending splash task when a key press ends the splash early.
		timer.cancel();
		state = 2;
		repaint();
	}

	public final void paint(Graphics g) {
		g.setGrayScale(0);
		g.fillRect(0, 0, width, height);
		// The listener and commands are set in paint instead of the constructor.
		this.setCommandListener(this);
		for (int y = 0; y < gradientColors.length; y++) {
			g.setColor(gradientColors[y]);
			g.drawLine(0, y, width, y);
		}
		g.setGrayScale(255);
		// Returns before any command is added, so the splash has no commands.
		if (state == 1) {
			g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			g.setFont(smallFont);
			g.drawString(appName + " (" + appVersion + ")", centerX, centerY + 2 + (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setFont(boldFont);
		g.drawString(appName + " GKM", centerX, 1, Graphics.TOP | Graphics.HCENTER);
		g.setFont(mediumFont);
		// The km row sits two line heights down, and the litre row one line height plus 4 pixels
		// below it.
		int kmY = (lineHeight << 1) + 1;
		int literY = (lineHeight * 3) + 5;
		g.drawString("KM:", 1, kmY + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("Liter:", 1, literY + 1, Graphics.TOP | Graphics.LEFT);
		// The comma is drawn centred in slot 4, which the litre digits skip.
		g.drawString(",", labelWidth + 4 * (charWidth + 4) + (charWidth >> 1), literY + 1, Graphics.TOP | Graphics.LEFT);
		// Boxen und Ziffern: KM-Stand 7 Felder, Liter 4 Felder, Komma, 2 Felder
		for (int i = 0; i < 7; i++) {
			drawDigit(g, i, kmY, kmDigits[i], 0);
		}
		for (int i = 0; i < 6; i++) {
			// Litre digits 0 to 3 go to slots 0 to 3, and the decimals 4 and 5 go to slots 5 and
			// 6, drawn in red.
			drawDigit(g, i < 4 ? i : i + 1, literY, volumeDigits[i], i < 4 ? 0 : 0xaa0000);
		}
		g.setGrayScale(255);
		if (lastKm >= 0) {
			g.setFont(smallFont);
			g.drawString("Vorher: " + lastKm + " km (" + vehicleName + ")", 1, (lineHeight * 5) + 2, Graphics.BASELINE | Graphics.LEFT);
			g.setFont(mediumFont);
		}
		g.drawString("Verbr.: " + consumptionText, 1, (lineHeight * 6) + 6, Graphics.BASELINE | Graphics.LEFT);
		g.setFont(smallFont);
		g.drawString("  l/100km", mediumFont.stringWidth("Verbr.: " + consumptionText), (lineHeight * 6) + 6, Graphics.BASELINE | Graphics.LEFT);
		// Feldbox rot umranden
		g.setColor(0xaa0000);
		// Fields 3 and 4 share one frame around both decimal slots; which of the two is next shows
		// only by where the next digit lands.
		if (inputField == 1) {
			g.drawRect(labelWidth - 1, kmY - 1, 7 * (charWidth + 4), lineHeight + 2);
		} else if (inputField == 2) {
			g.drawRect(labelWidth - 1, literY - 1, 4 * (charWidth + 4), lineHeight + 2);
		} else {
			g.drawRect(labelWidth + 5 * (charWidth + 4) - 1, literY - 1, 2 * (charWidth + 4), lineHeight + 2);
		}
		// Repeated on every repaint. MIDP ignores addCommand for a command already on the
		// Displayable.
		this.addCommand(cmdExit);
		this.addCommand(cmdHelp);
		this.addCommand(cmdInfo);
		this.addCommand(cmdSave);
		this.addCommand(cmdShow);
		this.addCommand(cmdManage);
		this.addCommand(cmdMode);
		this.addCommand(cmdReminders);
		this.addCommand(cmdBackup);
	}

	private void drawDigit(Graphics g, int slot, int y, int digit, int color) {
		g.setGrayScale(255);
		// Each box is charWidth + 3 wide on a pitch of charWidth + 4, which leaves a one-pixel gap
		// between boxes.
		g.fillRect(labelWidth + slot * (charWidth + 4), y, charWidth + 3, lineHeight + 1);
		g.setColor(color);
		g.drawString("" + digit, labelWidth + 2 + slot * (charWidth + 4), y + 1, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed(int key) {
		// A key during the splash only ends it and is not taken as input.
		if (state == 1) {
			showMain();
			return;
		}
		switch (this.getGameAction(key)) {
			case Canvas.UP:
				// Digit keys have codes 48 to 57 and may also map to game actions, so navigation
				// only reacts to codes below 48. Otherwise pressing 2, 4, 6 or 8 would move the
				// field instead of entering a digit.
				if (key < 48 && inputField > 1) inputField = 1;
				break;
			case Canvas.DOWN:
				if (key < 48 && inputField == 1) inputField = 2;
				break;
			case Canvas.LEFT:
				if (key < 48 && inputField > 1) inputField--;
				break;
			case Canvas.RIGHT:
				if (key < 48 && inputField < 3) inputField++;
				break;
		}
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			int digit = key - Canvas.KEY_NUM0;
			if (inputField == 1) {
				// wie ein Taschenrechner: Ziffern rücken nach links
				for (int i = 0; i < 6; i++) kmDigits[i] = kmDigits[i + 1];
				kmDigits[6] = digit;
			} else if (inputField == 2) {
				for (int i = 0; i < 3; i++) volumeDigits[i] = volumeDigits[i + 1];
				volumeDigits[3] = digit;
			} else {
				// die beiden Nachkommastellen abwechselnd
				volumeDigits[inputField + 1] = digit;
				inputField = inputField == 3 ? 4 : 3;
			}
		} else if (key == Canvas.KEY_STAR) {
			// The comma key only moves from the integer part to the first decimal.
			if (inputField == 2) inputField = 3;
		} else if (key == Canvas.KEY_POUND || key == -8 || getKeyName(key).equals("CLEAR") || getKeyName(key).equals("C")) {
			if (inputField == 1) {
				// Shifts right and drops the last digit, the inverse of entering a digit; seven
				// clears empty the reading.
				for (int i = 6; i > 0; i--) kmDigits[i] = kmDigits[i - 1];
				kmDigits[0] = 0;
			} else if (inputField == 2) {
				for (int i = 3; i > 0; i--) volumeDigits[i] = volumeDigits[i - 1];
				volumeDigits[0] = 0;
			} else {
				// Zeroes the current decimal and steps back one field; from field 3 this returns
				// to the integer part.
				volumeDigits[inputField + 1] = 0;
				inputField--;
			}
		}
		kmValue = 0;
		for (int i = 0; i < 7; i++) kmValue = kmValue * 10 + kmDigits[i];
		literValue = 0;
		for (int i = 0; i < 6; i++) literValue = literValue * 10 + volumeDigits[i];
		// Verbrauch gegen den vorherigen KM-Stand, wie RmsStore.recalcRanking
		if (lastKm >= 0 && kmValue > lastKm && literValue != 0) {
			// Gives hundredths of l/100km with truncation. For example, 4500 hundredths of a litre
			// over 10600 − 10000 km gives 450000 / 600 = 750, shown as "7,50". The largest
			// literValue, 999999, times 100 still fits in an int.
			consumptionText = formatConsumption((literValue * 100) / (kmValue - lastKm));
		} else consumptionText = " -,--";
		repaint();
	}

	/**
	 * 750 gives "7,50", 7 gives "0,07".
	 */
	private static String formatConsumption(int value) {
		String fuelCons = String.valueOf(value);
		// Pads short values, so 45 gives "0,45" and 5 gives "0,05".
		if (fuelCons.length() <= 1) {
			return "0,0" + fuelCons;
		} else if (fuelCons.length() <= 2) {
			return "0," + fuelCons;
		}
		return fuelCons.substring(0, fuelCons.length() - 2) + "," + fuelCons.substring(fuelCons.length() - 2);
	}

	private static String formatLiter(String liter) {
		while (liter.length() < 3) liter = "0" + liter;
		return liter.substring(0, liter.length() - 2) + "," + liter.substring(liter.length() - 2);
	}

	/**
	 * Legt ein Fhzg. an (leerer Store) und gibt den vergebenen Namen zurück.
	 */
	private String createVehicle(String name) {
		// ';' separates record fields and would break the time;km;... format, so it is swapped for
		// '|'.
		name = name.replace(';', '|');
		if (name.equals("")) name = "Neu";
		// The name returned by freeName is the one stored, used for the entry store name and
		// returned to the caller.
		name = recordStore.freeName(vehicleStore, name);
		// The name store is created lazily with the first vehicle, and cmdConfirmDelete deletes it
		// again when it becomes empty.
		if (!RmsStore.storeExists(vehicleStore)) {
			recordStore.createStore(vehicleStore);
		}
		recordStore.appendRecord(vehicleStore, name);
		recordStore.createStore(prefix + name);
		return name;
	}

	/**
	 * Trägt eine Tankung ein und berechnet die Verbräuche des Fhzg. neu. Ein schon
	 * eingetragener KM-Stand wird abgelehnt (gleiche Stände ergäben eine Division durch 0).
	 */
	private boolean addEntry(String name, long time, int km, int liter, String text) {
		String store = prefix + name;
		Vector v = recordStore.readRecords(store, true);
		for (int i = 0; i < v.size(); i++) {
			// Compares field 1 as text with the decimal form of km.
			if (RmsStore.split(v.elementAt(i).toString(), ';').elementAt(1).toString().equals(String.valueOf(km))) {
				Alert hint = new Alert("KM-Stand", "KM-Stand " + km + " ist schon eingetragen.", null, AlertType.ERROR);
				hint.setTimeout(Alert.FOREVER);
				display.setCurrent(hint);
				// A false return makes both callers skip the refresh of the entry screens, leaving
				// the alert on top.
				return false;
			}
		}
		// '#' markiert für recalcRanking und darf daher nicht im Kommentar stehen
		recordStore.appendRecord(store, time + ";" + km + ";" + liter + ";#;" + text.replace(';', '|').replace('#', '|'));
		rebuild(store);
		return true;
	}

	/**
	 * Schreibt den Store neu, nach Zeit aufsteigend, so dass die Record-IDs 1..n der Zeitfolge
	 * entsprechen, und lässt alle Verbräuche von recalcRanking neu berechnen.
	 */
	private void rebuild(String store) {
		Vector records = recordStore.readRecords(store, true);
		// Dropping and recreating the store is what restarts the record IDs at 1, since RMS does
		// not reuse IDs within a store.
		RmsStore.deleteStore(store);
		recordStore.createStore(store);
		for (int i = 0; i < records.size(); i++) {
			Vector f = RmsStore.split(records.elementAt(i).toString(), ';');
			// Every record is marked '#' for recalculation; a lone record has no predecessor and
			// gets "-,--" directly.
			recordStore.appendRecord(store, f.elementAt(0) + ";" + f.elementAt(1) + ";" + f.elementAt(2) + ";"
					+ (records.size() >= 2 ? "#" : "-,--") + ";" + f.elementAt(4));
		}
		recordStore.recalcRanking(store);
	}

	/**
	 * Zeigt die Einträge eines Fhzg., neueste zuerst, und fällige KM-Erinnerungen davor.
	 */
	private void showEntries(String name, int km) {
		Vector entries = recordStore.readRecords(prefix + name, true);
		// Deletes from the end, so the remaining indices stay valid.
		for (int i = showResultForm.size(); i >= 1; i--) {
			showResultForm.delete(i - 1);
		}
		String entriesText = "";
		// Walks the records from last to first, so the list shows them in reverse storage order.
		for (int i = entries.size(); i >= 1; i--) {
			entriesText = entriesText + "\u00b7 " + entryText(entries.elementAt(i - 1).toString()) + "\n";
		}
		entriesItem.setLabel(name + "\n");
		entriesItem.setText(entriesText);
		showResultForm.append(entriesItem);
		// Back from the result screen returns to the canvas.
		pendingForm = null;
		// The cmdShow paths pass 0 as km, while saves pass the new reading, so reminders due at
		// that reading are reported.
		String due = recordStore.getKmReminders(name, km);
		if (due.length() > 0) {
			Alert reminder = new Alert("Erinnerung(en)", due, null, AlertType.INFO);
			reminder.setTimeout(Alert.FOREVER);
			// The alert shows first and showResultForm follows when it is dismissed.
			display.setCurrent(reminder, showResultForm);
		} else display.setCurrent(showResultForm);
	}

	private static String entryText(String record) {
		Vector f = RmsStore.split(record, ';');
		// Fields are time, km, litres in hundredths, consumption and comment.
		return RmsStore.formatDateTime(f.elementAt(0).toString()) + ":\n  "
				+ f.elementAt(1) + " km, " + formatLiter(f.elementAt(2).toString()) + " l\n  "
				+ f.elementAt(3) + " l/100km\n  (" + f.elementAt(4) + ")";
	}

	/**
	 * Einträge des in vehicleList gewählten Fhzg. zum Bearbeiten, jeweils "id: ...".
	 */
	private void showEntryList() {
		String name = vehicleList.getString(vehicleList.getSelectedIndex());
		for (int i = showForm.size(); i >= 1; i--) {
			showForm.delete(i - 1);
		}
		entryList.deleteAll();
		Vector entries = recordStore.readIndexedRecordsBoxed(prefix + name);
		for (int i = entries.size(); i >= 1; i--) {
			String record = entries.elementAt(i - 1).toString();
			// The indexed form is "id;" plus the record, so the first ';' separates the id from
			// the record fields.
			int n = record.indexOf(";");
			entryList.append(record.substring(0, n) + ": " + entryText(record.substring(n + 1)), null);
		}
		entryList.setLabel(name);
		showForm.append(entryList);
		// showForm also serves as the vehicle choice for cmdShow, so its commands are swapped to
		// fit the entry list.
		showForm.removeCommand(cmdOk);
		if (entries.size() >= 1) {
			showForm.addCommand(cmdDeleteEntry);
		} else showForm.removeCommand(cmdDeleteEntry);
		showForm.addCommand(cmdNewEntry);
		pendingForm = null;
		display.setCurrent(showForm);
	}

	private void fillVehicles(ChoiceGroup cg) {
		cg.deleteAll();
		Vector names = recordStore.readRecords(vehicleStore, false);
		// Fills in reverse storage order, matching the entry lists.
		for (int i = names.size(); i >= 1; i--) {
			cg.append((String) names.elementAt(i - 1), null);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Taken once per command and used as the entry time for saves made from the canvas.
		long timestamp = System.currentTimeMillis();
		// --------------Generelle Befehle--------------
		if (c == cmdReminders) {
			display.setCurrent(Spritrechner.reminderAdmin());
		} else if (c == cmdBackup) {
			display.setCurrent(Spritrechner.backupAdmin());
		} else if (c == cmdMode) {
			display.setCurrent(Spritrechner.switchMode());
		} else if (c == cmdExit) {
			midlet.notifyDestroyed();
		} else if (c == cmdBack) {
			// pendingForm is one-shot and is cleared before use. If Back comes from that form
			// itself, the user returns to the canvas.
			Form form = pendingForm;
			pendingForm = null;
			if (form == null || d == form) {
				display.setCurrent(this);
			} else display.setCurrent(form);
		} else if (c == cmdHelp) {
			display.setCurrent(helpForm);
		} else if (c == cmdInfo) {
			display.setCurrent(infoForm);

		// Speichern: Kommentar, dann Fhzg.
		} else if (c == cmdSave) {
			// Cleared on each save, so an old comment is not reused.
			commentField.setString("");
			display.setCurrent(commentForm);
		} else if (c == cmdOkComment) {
			// A zero reading or zero litres is not stored.
			if (kmValue < 1 || literValue < 1) {
				display.setCurrent(noDataForm);
			} else {
				comment = commentField.getString();
				int count = recordStore.getRecordCount(vehicleStore);
				vehicleForm.deleteAll();
				// With one vehicle the entry is saved directly. With several, the user picks one
				// from a list that ends with "Neues Fahrzeug". With none, the name of the first
				// vehicle is asked for.
				if (count == 1) {
					String name = recordStore.readRecords(vehicleStore, false).elementAt(0).toString();
					if (addEntry(name, timestamp, kmValue, literValue, comment)) showEntries(name, kmValue);
				} else if (count > 1) {
					fillVehicles(vehicleChoice);
					vehicleChoice.append("Neues Fahrzeug", null);
					vehicleForm.append(vehicleChoice);
					display.setCurrent(vehicleForm);
				} else {
					// erstes Fhzg.: nach dem Namen fragen
					vehicleNameField.setString("Neu");
					vehicleForm.append(vehicleNameField);
					display.setCurrent(vehicleForm);
				}
			}
		} else if (c == cmdOk && d == vehicleForm) {
			String name;
			// Item 0 tells which of the two prompts vehicleForm currently holds.
			if (vehicleForm.get(0) == vehicleChoice) {
				name = vehicleChoice.getString(vehicleChoice.getSelectedIndex());
				if (name.equals("Neues Fahrzeug")) {
					vehicleForm.deleteAll();
					vehicleNameField.setString("Neu");
					vehicleForm.append(vehicleNameField);
					// vehicleForm stays on screen with the name field, so the next OK takes the
					// else branch and creates the vehicle.
					return;
				}
			} else name = createVehicle(vehicleNameField.getString());
			// The values saved are the ones still held from the canvas, together with the comment
			// kept from the comment form.
			if (addEntry(name, timestamp, kmValue, literValue, comment)) showEntries(name, kmValue);

		// Anzeigen
		} else if (c == cmdShow) {
			int count = recordStore.getRecordCount(vehicleStore);
			if (count < 1) {
				display.setCurrent(noVehicleForm);
			} else if (count == 1) {
				String name = recordStore.readRecords(vehicleStore, false).elementAt(0).toString();
				showEntries(name, 0);
			} else {
				showForm.deleteAll();
				fillVehicles(showChoice);
				showForm.append(showChoice);
				// The entry commands are removed here because showForm is shared with
				// showEntryList.
				showForm.addCommand(cmdOk);
				showForm.removeCommand(cmdNewEntry);
				showForm.removeCommand(cmdDeleteEntry);
				display.setCurrent(showForm);
			}
		} else if (c == cmdOk && d == showForm) {
			showEntries(showChoice.getString(showChoice.getSelectedIndex()), 0);

		// Verwalten
		} else if (c == cmdManage) {
			manageForm.deleteAll();
			fillVehicles(vehicleList);
			vehicleList.setLabel(vehicleList.size() >= 1 ? "Fhzg. zum Bearbeiten wählen" : "Noch keine Fahrzeuge");
			manageForm.append(vehicleList);
			manageForm.addCommand(cmdNewVehicle);
			// Edit and delete are offered only when a vehicle exists to select.
			if (vehicleList.size() >= 1) {
				manageForm.addCommand(cmdEditData);
				manageForm.addCommand(cmdDeleteVehicle);
			} else {
				manageForm.removeCommand(cmdEditData);
				manageForm.removeCommand(cmdDeleteVehicle);
			}
			display.setCurrent(manageForm);
		} else if (c == cmdNewVehicle) {
			newVehicleForm.deleteAll();
			newVehicleNameField.setString("Neu");
			newVehicleForm.append(newVehicleNameField);
			display.setCurrent(newVehicleForm);
		} else if (c == cmdOkNewVehicle) {
			// Returns to the canvas, whose showNotify then re-reads lastKm.
			createVehicle(newVehicleNameField.getString());
			display.setCurrent(this);
		} else if (c == cmdDeleteVehicle || c == cmdDeleteEntry) {
			deleteForm.deleteAll();
			String what = c == cmdDeleteVehicle
					? "Fahrzeug\n'" + vehicleList.getString(vehicleList.getSelectedIndex()) + "'"
					: entryList.getString(entryList.getSelectedIndex());
			deleteForm.append(new StringItem(null, "wirklich Löschen?\n\n" + what));
			// Back from an entry's confirmation returns to the entry list
			pendingForm = c == cmdDeleteEntry ? showForm : null;
			display.setCurrent(deleteForm);
		} else if (c == cmdConfirmDelete) {
			// The vehicle comes from vehicleList in both cases, since the entry list was built
			// from its selection.
			String name = vehicleList.getString(vehicleList.getSelectedIndex());
			if (pendingForm == null) {
				// Fhzg. mit seinem Store löschen, den Namens-Store mit dem letzten Fhzg.
				int record = recordStore.findRecordId(vehicleStore, name);
				if (record > 0) {
					recordStore.deleteRecord2(vehicleStore, record);
					RmsStore.deleteStore(prefix + name);
					if (recordStore.getRecordCount(vehicleStore) == 0) {
						RmsStore.deleteStore(vehicleStore);
					}
				}
				display.setCurrent(this);
			} else {
				String entry = entryList.getString(entryList.getSelectedIndex());
				// The id is the text before the first ':' of the list label.
				recordStore.deleteRecord2(prefix + name, Integer.parseInt(entry.substring(0, entry.indexOf(":"))));
				// Renumbers the records and recomputes the remaining consumptions, because the
				// deleted reading may have been a neighbour's predecessor.
				rebuild(prefix + name);
				showEntryList();
			}
		} else if (c == cmdEditData) {
			showEntryList();
		} else if (c == cmdNewEntry) {
			addEntryForm.deleteAll();
			// The date defaults to now but can be changed, which places the entry between older
			// ones.
			dateField.setDate(new Date(timestamp));
			addEntryForm.append(dateField);
			kmStandField.setString("");
			addEntryForm.append(kmStandField);
			addEntryForm.append(literIntField);
			addEntryForm.append(literFracField);
			entryCommentField.setString("");
			addEntryForm.append(entryCommentField);
			// Back from this form returns to the entry list.
			pendingForm = showForm;
			display.setCurrent(addEntryForm);
		} else if (c == cmdEnter) {
			String frac = literFracField.getString();
			while (frac.length() < 2) frac = frac + "0";
			int km = kmStandField.size() == 0 ? 0 : Integer.parseInt(kmStandField.getString());
			// The leading "0" keeps an empty integer part parseable. For example, "30" with empty
			// decimals gives "03000", which is 3000.
			int liter = Integer.parseInt("0" + literIntField.getString() + frac);
			if (km <= 0 || liter <= 0) {
				// Back from noDataForm then goes to the canvas.
				pendingForm = null;
				display.setCurrent(noDataForm);
			} else if (addEntry(vehicleList.getString(vehicleList.getSelectedIndex()), dateField.getDate().getTime(), km, liter, entryCommentField.getString())) {
				showEntryList();
			}
		}
	}
}

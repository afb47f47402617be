import java.util.Date;
import java.util.Timer;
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
 * Diese Klasse ist für den Aufbau und die Steuerung
 * des User-Interface zuständig.
 */
public final class MainCanvas
extends Canvas
implements CommandListener {

	/*############################ Instanzbereich ##############################*/

	private static final String appName = Spritrechner.SRname;
	private static final String appVersion = Spritrechner.SRvers;

	private MIDlet midlet;
	private Display display;
	/**
	 * Screen that Back returns to; null means the main canvas.
	 */
	private Form pendingForm;

	private static Image splashImage;
	private static String splashPath = "/splash.png";

	/**
	 * Screen size is captured when the instance is created; all drawing and centering use these
	 * values.
	 */
	private int width = getWidth();
	private int height = getHeight();
	private int centerX = width >> 1;
	private int centerY = height >> 1;

	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Static layout metrics; the constructor replaces them with values from the font chosen for
	 * the screen width.
	 */
	private static int lineHeight = mediumFont.getHeight();
	private static int largeCharWidth = largeFont.charWidth('O');
	private static int charWidth = mediumFont.charWidth('O');
	private static int labelWidth;
	private static int smallCharWidth = smallFont.charWidth('O');

	/**
	 * Holds the km digits, not consumption. Indices 0-3 are whole km and 4 is the one decimal.
	 * handleKey never writes index 5, so it stays 0 and the six digits read as hundredths of a km.
	 * Example: 0,1,2,3,4,0 gives 12340, that is 123,40 km.
	 */
	private int[] consumptionDigits = {0, 0, 0, 0, 0, 0};
	/**
	 * Liter digits: indices 0-3 are whole liters and 4 and 5 are the two decimals, so the value is
	 * in hundredths of a liter. Example: 0,0,0,8,5,0 gives 850, that is 8,50 l.
	 */
	private int[] volumeDigits = {0, 0, 0, 0, 0, 0};
	/**
	 * Focused entry slot: 1 whole km, 2 km decimal, 3 whole liters, 4 and 5 the first and second
	 * liter decimal. The arrow keys keep it between 1 and 4; only typing a first liter decimal
	 * moves it to 5.
	 */
	private int inputField;
	private int kmValue, literValue;
	private String consumptionText, kmText, literText;
	private StringBuffer kmBuffer, literBuffer;

	// Vordefinierte Colors
	private int[] gradientColors;
	private String comment;
	// Commands Malbereich
	private static final Command cmdExit = new Command("Beenden", Command.EXIT, 0);
	private static final Command cmdInfo = new Command("Info", Command.ITEM, 7);
	private static final Command cmdOk = new Command("OK", Command.OK, 0);
	private static final Command cmdBack = new Command("Zurück", Command.BACK, 0);
	private static final Command cmdSave = new Command("Speichern", Command.ITEM, 1);
	private static final Command cmdOkComment = new Command("OK", Command.ITEM, 1);
	private static final Command cmdMode = new Command("Modus", Command.ITEM, 3);
	private static final Command cmdHelp = new Command("Hilfe", Command.ITEM, 6);
	private static final Command cmdHelpVehicle = new Command("Hilfe", Command.ITEM, 3);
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
	 * 1 shows the splash, 2 the main input screen; set by the constructor and by showMain.
	 */
	private int state;
	private String timestamp;
	private String vehicleName = "";
	private Timer timer = new Timer();
	private Display displayCopy;
	private Vector entries;

	// RMS Speicher Instantiieren
	private static RmsStore recordStore = null;

	// Forms die sich öfter aufbauen:
	private Form helpForm = new Form(appName + " Hilfe");
	private Form infoForm = new Form("Über " +appName + ", Systeminfos");
	private Form vehicleForm = new Form("Fahrzeug");
	private Form showForm = new Form("Anzeigen");
	private Form showResultForm = new Form("Anzeigen");
	private Form noDataForm = new Form("Keine Daten");
	private Form noVehicleForm = new Form("Keine Fhzg.");
	private Form manageForm = new Form("Verwalten");
	private Form deleteVehicleForm = new Form("Fhzg. Löschen");
	private Form deleteEntryForm = new Form("Eintrag Löschen");
	private Form addEntryForm = new Form("Hinzufügen");
	private Form newVehicleForm = new Form("Neues Fhzg.");
	private Form commentForm = new Form("Kommentar");

	// Choicegroups die sich öfter aufbauen:
	private ChoiceGroup vehicleChoice = new ChoiceGroup("Fhzg. wählen", Choice.EXCLUSIVE);
	private ChoiceGroup showChoice = new ChoiceGroup("wählen", Choice.EXCLUSIVE);
	private ChoiceGroup vehicleList = new ChoiceGroup("Fahrzeuge:", Choice.EXCLUSIVE);
	private ChoiceGroup entryList = new ChoiceGroup("Datensätze:", Choice.EXCLUSIVE);

	// Textfeld das sich öfter aufbaut:
	private StringItem entriesItem = new StringItem("Datensätze", null);
	private TextField vehicleNameField = new TextField("Fahrzeug", "Neu", 16, TextField.ANY);
	private DateField dateField = new DateField ("Datum", DateField.DATE_TIME);
	private TextField kmIntField = new TextField("Kilometer vor Komma", null, 4, TextField.NUMERIC);
	private TextField kmFracField = new TextField("Kilometer nach Komma", null, 1, TextField.NUMERIC);
	private TextField literIntField = new TextField("Liter vor Komma", null, 4, TextField.NUMERIC);
	private TextField literFracField = new TextField("Liter nach Komma", null, 2, TextField.NUMERIC);
	private TextField commentField = new TextField("Kommentar", "", 256, TextField.ANY );
	private TextField entryCommentField = new TextField("Kommentar", "", 256, TextField.ANY );

	/*############################ Methodenbereich #############################*/

	/**
	 * Konstruktor.
	 */
	// Routine beim starten
	public MainCanvas(Display display, MIDlet midlet, int state) {
		this.display = display;
		displayCopy = display;
		this.midlet = midlet;
		this.state = state;
		// recordStore is static, so each new MainCanvas replaces the instance shared by all of
		// them.
		this.recordStore = new RmsStore();
		helpForm.append(
		"[*] für Komma\n"
		+ "[#] zum Löschen\n"
		+ "Per Joystick od. Steuertasten die Felder ansteuern.\n"
		+ "Beim ersten Speichern wird nach der Bezeichnung für das erste Fhzg. gefragt. Um weitere Fhzg. anzulegen 'Verwalten' benutzen. Mit 'Verwalten' lassen sich Fhzg. anlegen & löschen oder Einträge von Fhzg. nachtragen & löschen\n"
		+ "Mit 'Modus' wird zwischen TagesKM- (TKM) und GesamtKM- (GKM) Modus umgeschaltet.\n"
		+ "Mit 'Erinnerungen' lassen sich Reminder bei KM-Ständen oder Terminen definieren. Z.B. für HU/ASU, Ölwechsel, etc.\n"
		+ "Mit 'Datensicherung' lassen sich Backups Erstellen und Einlesen."

		);
		helpForm.addCommand(cmdBack);
		helpForm.setCommandListener(this);

		// Sizes, memory and system properties are read once here and not refreshed when the form
		// is shown again.
		infoForm.append(Spritrechner.SRaboutString
			+ "\n\n"
			+ RmsStore.formatBytes(recordStore.getTotalSize())
			+ " gespeicherte Daten."
			+ "\nFreier Arbeitsspeicher: "
			+ RmsStore.formatBytes(Runtime.getRuntime().freeMemory())
			+ "."
			+ "\nGes. Arbeitsspeicher: "
			+ RmsStore.formatBytes(Runtime.getRuntime().totalMemory())
			+ "."
			+ "\n\n\u00b7System Platform: "
			+ System.getProperty("microedition.platform")
			+ "\n\u00b7System Profiles: "
			+ System.getProperty("microedition.profiles")
			+ "\n\u00b7System Configuration: "
			+ System.getProperty("microedition.configuration")
			+ "\n\u00b7System Locale: "
			+ System.getProperty("microedition.locale")
			+ "\n\u00b7System Encoding: "
			+ System.getProperty("microedition.encoding")
			+ "\n\u00b7System FileConnection: "
			+ System.getProperty("microedition.io.file.FileConnection.version")
		);
		infoForm.addCommand(cmdBack);
		infoForm.setCommandListener(this);

		vehicleForm.addCommand(cmdBack);
		vehicleForm.addCommand(cmdOk);
		vehicleForm.addCommand(cmdHelpVehicle);
		vehicleForm.append(vehicleChoice);
		vehicleForm.setCommandListener(this);

		showForm.addCommand(cmdBack);
		showForm.setCommandListener(this);

		showResultForm.addCommand(cmdBack);
		showResultForm.setCommandListener(this);

		noDataForm.append("Keine Werte für KM oder Liter. Zum Nachtragen von Daten 'Verwalten' benutzen.");
		noDataForm.addCommand(cmdBack);
		noDataForm.setCommandListener(this);

		noVehicleForm.append("Keine Fhzg. zum Anzeigen vorhanden. Zum Anlegen 'Verwalten' benutzen.");
		noVehicleForm.addCommand(cmdBack);
		noVehicleForm.setCommandListener(this);

		manageForm.addCommand(cmdBack);
		manageForm.setCommandListener(this);

		deleteVehicleForm.addCommand(cmdBack);
		deleteVehicleForm.setCommandListener(this);

		deleteEntryForm.addCommand(cmdBack);
		deleteEntryForm.setCommandListener(this);

		addEntryForm.addCommand(cmdBack);
		addEntryForm.setCommandListener(this);

		newVehicleForm.addCommand(cmdBack);
		newVehicleForm.setCommandListener(this);

		commentForm.append(commentField);
		commentForm.addCommand(cmdOkComment);
		commentForm.addCommand(cmdBack);
		commentForm.setCommandListener(this);

		// Vorgaben Setzen :
		consumptionText = " -,--";
		// Entry starts on the whole-km slot.
		inputField = 1;
		vehicleName = "";
		comment = "";

		labelWidth = mediumFont.stringWidth("Liter: ") + 2;

		// Schrift ausprobieren
		int leftWidth = largeFont.stringWidth("Liter: ") + 2 + 6 * (largeCharWidth + 4) + largeCharWidth + 3;
		// Width of a full liter row: label, seven slots of charWidth + 4 and a margin. Example:
		// label width 40 and charWidth 10 give 40 + 2 + 84 + 13 = 139 px.
		int rightWidth = mediumFont.stringWidth("Liter: ") + 2 + 6 * (charWidth + 4) + charWidth + 3;
		if (rightWidth <= width) {
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			lineHeight = mediumFont.getHeight();
			charWidth = mediumFont.charWidth('O');
		}
		// This if/else makes the final choice: the large font when the liter row measured in it
		// fits the width, otherwise the small font.
		if (leftWidth <= width) {
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			lineHeight = mediumFont.getHeight();
			charWidth = mediumFont.charWidth('O');
		} else {
			mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			lineHeight = mediumFont.getHeight();
			charWidth = mediumFont.charWidth('O');
		}
		// Beschriftungsbreite mit der endgültigen Schrift neu setzen
		labelWidth = mediumFont.stringWidth("Liter: ") + 2;

		// erzeugt einen Farbverlauf
		gradientColors = new GradientColors(0, height, 0, 2 * height / 3, 0x735185, 0).getColors();

		// Splashscreen laden
		loadSplash();
	}

	private static void loadSplash() {
		try {
			// A missing or unreadable image is ignored; splashImage keeps its previous value and
			// startup continues.
			splashImage = Image.createImage(splashPath);
		} catch (Exception ex) {
			// nicht kritisch
		}
	}

	/**
	 * Paints the gradient, splash image and name, then schedules a SplashTask on every call.
	 * showMain cancels the timer, and a cancelled Timer cannot schedule again, so this must only
	 * run while state is 1.
	 */
	private void drawSplash(Graphics g) {
		for (int y = 0; y < gradientColors.length; y++) {
			g.setColor(gradientColors[y]);
			g.drawLine(0, y, width, y);
		}
		g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		g.setGrayScale(255);
		g.setFont(smallFont);
		g.drawString(appName + " (" + appVersion + ")", centerX, centerY + 2 + (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		// blockiert keinen thread, dank Timer
		synchronized (timer) {
			if (state == 1) timer.schedule(new SplashTask(this), Spritrechner.splashTime);
		}
	}

	/**
	 * Called from keyPressed or from SplashTask on the Timer thread, possibly both. A second
	 * Timer.cancel has no further effect.
	 */
	private void showMain() {
		synchronized (timer) {
			// zur Hauptseite wechseln
			state = 2;
			// Timer anhalten
			timer.cancel();
		}
		repaint();
	}

	/**
	 * state 1 draws the splash and 2 the main screen; any other value leaves only the black
	 * background. Adding a command that is already present has no effect, so repeated addCommand
	 * calls do not duplicate menu entries.
	 */
	public final void paint(Graphics g) {
		g.setGrayScale(0);
		g.fillRect(0, 0, width, height);
		g.setGrayScale(255);
		this.setCommandListener(this);
		switch (state) {
			case 1 :
				drawSplash(g);
				break;
			case 2 :
				this.addCommand(cmdExit);
				drawMain(g);
				break;
		}
	}

	private void drawMain(Graphics g) {
		// clear Background
		g.setGrayScale(0);
		g.fillRect(0, 0, width, height);
		// draw Gradient-Background
		for (int y = 0; y < gradientColors.length; y++) {
			g.setColor(gradientColors[y]);
			g.drawLine(0, y, width, y);
		}
		// draw Head
		g.setGrayScale(255);
		g.setFont(boldFont);
		g.drawString(appName, centerX, 1, Graphics.TOP | Graphics.HCENTER);

		// draw input grid
		// title1
		g.setFont(mediumFont);
		// The km row is two lines down and the liter row at 3*lineHeight + 5. Slot i starts at
		// labelWidth + i*(charWidth + 4) and is charWidth + 3 wide, leaving a 1 px gap; slot 4
		// holds the comma. Example: labelWidth 40 and charWidth 8 put slots at 40, 52, 64, 76, the
		// comma at 92 and the decimal at 100.
		g.drawString("km:", 1, (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		// Einträge auf Tastensteuerung abgestimmt:
		// Label + Boxen
		// 00_00
		g.fillRect(labelWidth, (lineHeight << 1) + 1, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + (charWidth + 4), (lineHeight << 1) + 1, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + 2 * (charWidth + 4), (lineHeight << 1) + 1, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + 3 * (charWidth + 4), (lineHeight << 1) + 1, charWidth + 3, lineHeight + 1);
		g.drawString(",", labelWidth + 4 * (charWidth + 4) + (charWidth >> 1), (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		g.fillRect(labelWidth + 5 * (charWidth + 4), (lineHeight << 1) + 1, charWidth + 3, lineHeight + 1);
		// title2
		g.drawString("Liter:", 1, (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		// 00_00
		g.fillRect(labelWidth, (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + (charWidth + 4), (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + 2 * (charWidth + 4), (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + 3 * (charWidth + 4), (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		g.drawString(",", labelWidth + 4 * (charWidth + 4) + (charWidth >> 1), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.fillRect(labelWidth + 5 * (charWidth + 4), (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		g.fillRect(labelWidth + 6 * (charWidth + 4), (lineHeight * 3) + 5, charWidth + 3, lineHeight + 1);
		// Eingabe:
		// Kilometer x
		g.setGrayScale(0);
		// Indices 0-3 go to slots 0-3 and index 4 to slot 5, past the comma. The km index 5 is not
		// drawn.
		g.drawString("" + consumptionDigits[0], labelWidth + 2, (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + consumptionDigits[1], labelWidth + 2 + (charWidth + 4), (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + consumptionDigits[2], labelWidth + 2 + 2 * (charWidth + 4), (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + consumptionDigits[3], labelWidth + 2 + 3 * (charWidth + 4), (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		// Decimal digits are drawn in red, the same color as the focus frame.
		g.setColor(0xaa0000);
		g.drawString("" + consumptionDigits[4], labelWidth + 2 + 5 * (charWidth + 4), (lineHeight << 1) + 2, Graphics.TOP | Graphics.LEFT);
		// Liter x
		g.setGrayScale(0);
		g.drawString("" + volumeDigits[0], labelWidth + 2, (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + volumeDigits[1], labelWidth + 2 + (charWidth + 4), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + volumeDigits[2], labelWidth + 2 + 2 * (charWidth + 4), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + volumeDigits[3], labelWidth + 2 + 3 * (charWidth + 4), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xaa0000);
		g.drawString("" + volumeDigits[4], labelWidth + 2 + 5 * (charWidth + 4), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + volumeDigits[5], labelWidth + 2 + 6 * (charWidth + 4), (lineHeight * 3) + 6, Graphics.TOP | Graphics.LEFT);
		// Verbrauch-Anzeige
		g.setGrayScale(255);
		// Screens up to 128 px tall place the result one line higher.
		if (height <= 128) {
			g.drawString("Verbr.: " + consumptionText, 1, (lineHeight * 5) + 6, Graphics.BASELINE | Graphics.LEFT);
			g.setFont(smallFont);
			// The unit starts where the result ends, measured in mediumFont because the result was
			// drawn in it before the switch to smallFont.
			g.drawString("  l/100km", mediumFont.stringWidth("Verbr.: " + consumptionText), (lineHeight * 5) + 6, Graphics.BASELINE | Graphics.LEFT);
		} else {
			g.drawString("Verbr.: " + consumptionText, 1, (lineHeight * 6) + 6, Graphics.BASELINE | Graphics.LEFT);
			g.setFont(smallFont);
			g.drawString("  l/100km", mediumFont.stringWidth("Verbr.: " + consumptionText), (lineHeight * 6) + 6, Graphics.BASELINE | Graphics.LEFT);
		}
		// Feldbox rot umranden
		g.setColor(0xaa0000);
		// Kilometer
		if (inputField == 1) {
			// Two nested rectangles give a 2 px frame around the four whole-number slots. Focus 4
			// and 5 share one frame around both liter decimals.
			g.drawRect(labelWidth, (lineHeight << 1) + 1, (4 * (charWidth + 3)) + 2, lineHeight);
			g.drawRect(labelWidth - 1, (lineHeight << 1), (4 * (charWidth + 3)) + 4, lineHeight + 2);
		} else if (inputField== 2) {
			g.drawRect(labelWidth + 5 * (charWidth + 4), (lineHeight << 1) + 1, charWidth + 2, lineHeight);
			g.drawRect(labelWidth + 5 * (charWidth + 4) - 1, (lineHeight << 1), charWidth + 4, lineHeight + 2);
		// Liter
		} else if (inputField== 3) {
			g.drawRect(labelWidth, (lineHeight * 3) + 5, (4 * (charWidth + 3)) + 2, lineHeight);
			g.drawRect(labelWidth - 1, (lineHeight * 3) + 4, (4 * (charWidth + 3)) + 4, lineHeight + 2);
		} else if (inputField== 4 || inputField== 5) {
			g.drawRect(labelWidth + 5 * (charWidth + 4), (lineHeight * 3) + 5, (2 * (charWidth + 3)), lineHeight);
			g.drawRect(labelWidth + 5 * (charWidth + 4) - 1, (lineHeight * 3) + 4, (2 * (charWidth + 3)) + 2, lineHeight + 2);
		}
		// draw Menu-Button
		this.addCommand(cmdHelp);
		this.addCommand(cmdInfo);
		this.addCommand(cmdSave);
		this.addCommand(cmdShow);
		this.addCommand(cmdManage);
		this.addCommand(cmdMode);
		this.addCommand(cmdReminders);
		this.addCommand(cmdBackup);
	}

// Alle Editierinfos befinden sich Methodenübergreifend in Instanzvariablen!
	private void handleKey(int key) {
		// Tasteneingabe verarbeiten
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			switch (inputField) {
				// Kilometer oberhalb vom Komma:
				case 1 :
					// Calculator-style entry: digits shift one place left, the leading digit is
					// dropped, and the new digit becomes the last whole-number digit. Example:
					// 0,0,1,2 then 3 gives 0,1,2,3.
					for (int i = 0; i < 3;i++) {
 						consumptionDigits[i] = consumptionDigits[i + 1];
					}
					consumptionDigits[3] = key - Canvas.KEY_NUM0;
					break;
				// Kilometer unterhalb vom Komma:
				case 2 :
					// The single km decimal is written, then focus jumps to whole liters so the
					// next digit starts the liter value.
					consumptionDigits[4] = key - Canvas.KEY_NUM0;
					// Reset um Nullen gleich zu überschreiben
					this.inputField = 3;
					break;
				// Liter oberhalb vom Komma:
				case 3 :
					for (int i = 0; i < 3;i++) {
 						volumeDigits[i] = volumeDigits[i + 1];
					}
					volumeDigits[3] = key - Canvas.KEY_NUM0;
					break;
				// Liter unterhalb vom Komma:
				case 4 :
					// The two liter decimals are entered alternately. Slot 4 passes focus to 5 and
					// slot 5 back to 4, so a third digit overwrites the first decimal.
					volumeDigits[4] = key - Canvas.KEY_NUM0;
					this.inputField = 5;
					break;
				case 5 :
					volumeDigits[5] = key - Canvas.KEY_NUM0;
					this.inputField = 4;
					break;
			}
		} else if (key == Canvas.KEY_POUND || key == -8 || getKeyName(key).equals("CLEAR") || getKeyName(key).equals("C")) {
			switch (inputField) {
				// Nullwerte ansetzen
				case 1 :
					// Undoes the last whole-number digit: digits shift right and a 0 enters on the
					// left. Example: 0,1,2,3 becomes 0,0,1,2.
					for (int i = 3; i > 0; i--) {
						consumptionDigits[i] = consumptionDigits[i - 1];
					}
					consumptionDigits[0] = 0;
					break;
				case 2 :
					// Clearing the km decimal also moves focus back to whole km.
					consumptionDigits[4] = 0;
					this.inputField = 1;
					break;
				case 3 :
					for (int i = 3; i > 0; i--) {
						volumeDigits[i] = volumeDigits[i - 1];
					}
					volumeDigits[0] = 0;
					break;
				case 4 :
				// Clears the second decimal. If both decimals are now 0, focus returns to whole
				// liters; otherwise it goes to slot 5.
				volumeDigits[5] = 0;
				if (volumeDigits[4] == 0 && volumeDigits[5] == 0) {
					this.inputField = 3;
				} else this.inputField = 5;
					break;
				case 5 :
					// Clears the first decimal and returns focus to slot 4.
					volumeDigits[4] = 0;
					this.inputField = 4;
					break;
			}
		}
		// Runs after every key in the main screen, including navigation keys and keys neither
		// branch handles, so kmValue, literValue and consumptionText always match the digit
		// arrays.
		kmBuffer = new StringBuffer();
		literBuffer = new StringBuffer();
		// Nullen von KM wegschneiden
		int kmTrim = 0;
		// Stops at index 5, so at least one digit is always appended and parseInt never sees an
		// empty string. Index 5 is read before the bound check, which stays in range because the
		// arrays have six elements.
		while (consumptionDigits[kmTrim] == 0 && kmTrim < 5) {
			kmTrim++;
		}
		for (int i = kmTrim; i < consumptionDigits.length; i++) {
			kmBuffer.append(consumptionDigits[i]);
		}
		// Nullen von Liter wegschneiden
		int literTrim = 0;
		// Same rule as for km: at least the last digit remains.
		while (volumeDigits[literTrim] == 0 && literTrim < 5) {
			literTrim++;
		}
		for (int i = literTrim; i < volumeDigits.length; i++) {
			literBuffer.append(volumeDigits[i]);
		}
		// neue Aufbereitung um Vermischung mit Mathematik zu entgehen
		kmValue = Integer.parseInt(kmBuffer.toString());
		// Each buffer holds at least one digit, so parsing gives 0 for an all-zero field.
		literValue = Integer.parseInt(literBuffer.toString());

		// ausgelagert, da es mehrmals interessiert
		updateConsumption();

	}

	// Ausgelagert, muss aufgerufen werden wenn sich errechnet
	private void updateConsumption() {
		// Flexible Berechnung, Kommas werden bleiben
		if (kmValue != 0 && literValue != 0) {
			// Only reached when both values are nonzero, since a zero km value would divide by
			// zero. Otherwise the placeholder " -,--" is shown, matching the constructor default.
			String fuelCons;
			// Both values are in hundredths, so liters/km*100 gives l/100km, and the extra *100
			// keeps two decimals. Example: 850 (8,50 l) and 12340 (123,40 km) give 8500000/12340 =
			// 688, shown as "6,88". Integer division truncates.
			fuelCons = String.valueOf((literValue * 10000) / kmValue);
			// The comma goes before the last two digits and short results are padded: 7 becomes
			// "0,07", 45 becomes "0,45".
			if (fuelCons.length() <= 1) {
				consumptionText = "0,0" + fuelCons.toString();
			} else if (fuelCons.length() <= 2) {
				consumptionText = "0," + fuelCons.toString();
			} else consumptionText = fuelCons.substring(0, fuelCons.length() - 2) + "," + fuelCons.substring(fuelCons.length() - 2);
		// bei 0 ist fehler:
		} else consumptionText = " -,--";
	}

	/**
	 * Reagiert auf Tastaturereignisse. Wegen der Einbindung in
	 * den LCDUI-Thread sind lange Berechnungen o. ä. zu vermeiden.
	 */
	public final void keyPressed(int key) {
		switch (state) {
			// Any key during the splash skips straight to the main screen.
			case 1 :
				showMain();
				break;
			case 2 :
			// Navigation mit den Pfeiltasten:
			switch (this.getGameAction(key)) {
			case Canvas.UP:
				if (this.inputField > 2) {
					// Only key codes below KEY_NUM0 (48) navigate, which includes negative device
					// codes. A digit key that the device maps to a game action, such as 2 or 8, is
					// typed as a digit instead of moving focus.
					if (key < 48) this.inputField = 1;
				}
				break;
			case Canvas.LEFT:
				if (this.inputField > 1) {
					if (key < 48) this.inputField--;
				}
				break;
			case Canvas.RIGHT:
				// Stops at 4; slot 5 is reached only by typing the first liter decimal.
				if (this.inputField < 4) {
					if (key < 48) this.inputField++;
				}
				break;
			case Canvas.DOWN:
				if (this.inputField < 3) {
					if (key < 48) this.inputField = 3;
				}
				break;
			}
			// * acts as the comma: it moves from a whole-number slot to the decimal slot of the
			// same row. handleKey still runs afterwards and ignores *.
			if (key == Canvas.KEY_STAR) {
				if (inputField == 1 || inputField == 3) {
					this.inputField++;
				}
			}
			// Lade gedrückte Taste
			handleKey(key);

			// malt das neue Bild
			repaint();
			break;
		}
	}


	/**
	 * Reagiert auf Commandos.
	 */
	// Alle gedrückten Commands finden Hier statt:
	public final void commandAction(Command c, Displayable d) {
		// Zeitstempel aufnehmen
		timestamp = String.valueOf(System.currentTimeMillis());
		// --------------Generelle Befehle--------------
		if (c == cmdReminders) {
			displayCopy.setCurrent(Spritrechner.reminderAdmin());
		// Menü Datensicherung aufrufen
		} else if (c == cmdBackup) {
			displayCopy.setCurrent(Spritrechner.backupAdmin());
		// Hier wird zwischen Modi geswitcht:
		} else if (c == cmdMode) {
			displayCopy.setCurrent(Spritrechner.switchMode());
		// Beenden falls so gedrückt:
		} else if (c == cmdExit) {
			midlet.notifyDestroyed();
		// Zurück: durch wechsel oder neuladen der aktuellen Form
		} else if (c == cmdBack) {
			// falls nicht gesetzt ist soll man zurück zur Main:
			if (pendingForm == null) {
				display.setCurrent(this);
			// Wenn Ausnahmen vorhanden sind ...
			} else {
				// wenn er Fahrzeug angelegt, oder gesehen hat dan zurück zur Main:
				if (c == cmdBack && d == vehicleForm && pendingForm == vehicleForm) {
					// Leaving the name entry of a new vehicle, or a result list, always ends at
					// the main canvas rather than at pendingForm.
					pendingForm = null;
					display.setCurrent(this);
				} else if (c == cmdBack && d == showResultForm) {
					pendingForm = null;
					display.setCurrent(this);
				} else {
					// Used by the entry-delete confirmation, which sets pendingForm to showForm. Back
					// from there goes on to the main canvas.
					Form form = pendingForm;
					pendingForm = null;
					display.setCurrent(form);
				}
			}
		// Hilfe wird gewählt:
		} else if (c == cmdHelp) {
			pendingForm = null;
			display.setCurrent(helpForm);

		// Beim erstellen Hilfestellung geben:
		} else if (c == cmdHelpVehicle) {
			Alert hint = new Alert("Neues Fahrzeug", "Bezeichnung eingeben, z.B. das Nummernschild.", null, AlertType.INFO);
			// An Alert shown without a next screen returns to the current screen when dismissed.
			display.setCurrent(hint);
		// Infos werden aufgerufen:
		} else if (c == cmdInfo) {
			pendingForm = null;
			display.setCurrent(infoForm);

		// Hier wird geschaut ob und wenn Neues Fahrzeug zu machen ist
		// Fahrzeug anlegen ---> neues Fhzg. anlegen
		} else if (c == cmdOk && d == vehicleForm && pendingForm == vehicleForm) {
			// replaces Semikolons
			vehicleName = vehicleNameField.getString().replace(';', '|');
			// Name entry for a new vehicle, marked by pendingForm == vehicleForm. This branch must
			// stay ahead of the plain vehicleForm OK below, which would otherwise treat the name
			// as a selection. An empty name becomes "Neu", and a listed name gets a suffix such as
			// "_2" so its store "tkm_" + name is distinct.
			if (vehicleName.equals("")) vehicleName = "Neu";
			// Falls schon vorhanden ist, wird _2, _3 usw. angehängt:
			vehicleName = recordStore.freeName("SR-tkm_fhzgs", vehicleName);
			// vehicleName wird in tkm_fhzgs Store geschrieben
			recordStore.appendRecord("SR-tkm_fhzgs", vehicleName);
			// store mit vordefinierten tkm_ anlegen
			recordStore.createStore("tkm_" + vehicleName);
			// neue Daten anhängen
			recordStore.appendRecord("tkm_" + vehicleName, timestamp + ";" + kmText + ";" + literText + ";" + consumptionText + ";" + comment);
			// The entry uses kmText, literText, consumptionText and comment left by the last
			// cmdOkComment.
			pendingForm = null;
			display.setCurrent(this);
		// Fahrzeug wird ausgewählt -----------------------------------------A
		} else if (c == cmdOk && d == vehicleForm) {
			// Plain selection from vehicleChoice, or the first save when the vehicle store does
			// not exist yet. The "Neues Fahrzeug" label compared below must match the item
			// appended when the list is built.
			vehicleName = vehicleNameField.getString().replace(';', '|');
			if (vehicleName.equals("")) vehicleName = "Neu";
			// returns true wenn store schon vorhanden
			if (recordStore.storeExists("SR-tkm_fhzgs")) {
				// Neues Fahrzeug oder FHZG. anhängen:
				if (vehicleChoice.getString(vehicleChoice.getSelectedIndex()).equals("Neues Fahrzeug")) {
					// Alle Angezeigten löschen
					for (int i = vehicleForm.size(); i >= 1; i--) {
						vehicleForm.delete(i - 1);
					}
					for (int i = vehicleChoice.size(); i >= 1; i--) {
						vehicleChoice.delete(i - 1);
					}
					vehicleNameField.setString("Neu");
					// An Item belongs to one Form only; the field may still sit in newVehicleForm.
					newVehicleForm.deleteAll();
					vehicleForm.append(vehicleNameField);
					// Makes the next OK on vehicleForm create the vehicle in the branch above, and
					// makes Back return to the main canvas.
					pendingForm = vehicleForm;
					display.setCurrent(vehicleForm);
				// anderenfalls wird beim gewählten Fahrzeug eingetragen:
				} else {
					// der Eintrag wird angehängt
					recordStore.appendRecord("tkm_" + vehicleChoice.getString(vehicleChoice.getSelectedIndex()),
											 timestamp + ";" + kmText + ";" + literText + ";" + consumptionText + ";" + comment);
					// Vorbereitung Auslese:
					pendingForm = null;
					// Read after the append, so the list includes the entry just stored.
					entries = recordStore.readRecords("tkm_" + vehicleChoice.getString(vehicleChoice.getSelectedIndex()), true);
					// Form aktualisieren, alles raus:
					for (int i = showResultForm.size(); i >= 1; i--) {
						showResultForm.delete(i - 1);
					}
					// Mechanismus aus Anzeigen übernehmen
					String entriesText = "";
					Vector splitted;
					for (int i = entries.size(); i >= 1; i--) {
						splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
						// Stored km and liter text is in hundredths, and the comma goes before the
						// last two digits: "12340" becomes "123,40" and "005" becomes "0,05". Text
						// shorter than two characters would make substring throw. The loop runs
						// from the last vector element to the first.
						entriesText = entriesText
						// Datum wird konvertiert
						+ "\u00b7 " + RmsStore.formatDateTime(splitted.elementAt(0).toString())
						+ ":\n  "
						// Kommas werden vor die letzten zwei Stellen eingefügt
						// für Kilometer
						+ splitted.elementAt(1).toString().substring(0, splitted.elementAt(1).toString().length() - 2)
						+ "," + splitted.elementAt(1).toString().substring(splitted.elementAt(1).toString().length() - 2) + "km, "
						// für Liter
						+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
						+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "l\n  "
						// Verbrauch und Kommentar ergänzen
						+ splitted.elementAt(3) + " l/100km\n"
						+ "  (" + splitted.elementAt(4) + ")\n";
					}
					// Speicher leeren:
					entries = null;
					entriesItem.setLabel(vehicleChoice.getString(vehicleChoice.getSelectedIndex()) + "\n");
					// Textverarbeitung und anhängen
					entriesItem.setText(entriesText);
					showResultForm.append(entriesItem);
					// --------
					pendingForm = null;
					display.setCurrent(showResultForm);
				}
			// falls noch keine Fahrzeuge da sind
			} else {
				// First vehicle: the store of vehicle names is created here, holding one name per
				// record.
				recordStore.createStore("SR-tkm_fhzgs");
				// Falls schon vorhanden ist, wird _2 angehängt:
				if (recordStore.findRecordId("SR-tkm_fhzgs", vehicleName) > 0) vehicleName = vehicleName + "_2";
				// vehicleName wird in tkm_fhzgs Store geschrieben
				recordStore.appendRecord("SR-tkm_fhzgs", vehicleName);
				// store mit vordefinierten tkm_ anlegen
				recordStore.createStore("tkm_" + vehicleName);
				// neue Daten anhängen
				recordStore.appendRecord("tkm_" + vehicleName,
										 timestamp + ";" + kmText + ";" + literText + ";" + consumptionText + ";" + comment);
				pendingForm = null;
				display.setCurrent(this);
			}

		// Speichern, auch mit Eintragen von Daten
		} else if (c == cmdSave) {
			// Kommentarfeld wird gesetzt und angezeigt
			pendingForm = null;
			// A save starts with the comment form; the values are read only when its OK arrives.
			commentField.setString("");
			display.setCurrent(commentForm);
		// Speichern mit Eingabe, führt Speichern durch -------------------A
		} else if (c == cmdOkComment) {
			// schreibt Werte als Text und ergänzt wenn nötig mit Nullen
			literText = String.valueOf(literValue);
			// Pads to at least three digits so the display code can split off two decimals:
			// literValue 5 becomes "005" (0,05 l), and 85 becomes "085".
			kmText = String.valueOf(kmValue);
			if (literText.length() < 2) {
				literText = "00" + literText;
			} else if (literText.length() < 3) {
				literText = "0" + literText;
			}
			if (kmText.length() < 2) {
				kmText = "00" + kmText;
			} else if (kmText.length() < 3) {
				kmText = "0" + kmText;
			}
			// prüft ob Sprit und Kilometer eingegeben wurden
			if (Integer.parseInt(literText) >= 1 && Integer.parseInt(kmText) >= 1) {
				// replaces Semikolons
				comment = commentField.getString().replace(';', '|');

				// ab hier mit recordStore (RMS Speicher)
				// prüft ob schon Fahrzeuge gespeichert sind
				if (recordStore.storeExists("SR-tkm_fhzgs")) {
					// wenn nur ein Fahrzeug vorhanden ist wird es gleich eingetragen
					if (recordStore.getRecordCount("SR-tkm_fhzgs") == 1) {
						// Fhzg. Name wird inline deklariert
						String vehicleName = recordStore.readRecords("SR-tkm_fhzgs", false).elementAt(0).toString();
						// With exactly one vehicle, the entry is stored without asking. Entry
						// format: time;km;liters;consumption;comment, with km and liters in
						// hundredths. Semicolons in the comment were replaced by '|' so splitting
						// on ';' keeps five fields. The local vehicleName leaves the field
						// unchanged.
						recordStore.appendRecord("tkm_" + vehicleName,
												 timestamp + ";" + kmText + ";" + literText + ";" + consumptionText + ";" + comment);
						// Vorbereitung Auslese:
						entries = recordStore.readRecords("tkm_" + vehicleName, true);
						// Form aktualisieren, alles raus:
						for (int i = showResultForm.size(); i >= 1; i--) {
							showResultForm.delete(i - 1);
						}
						// Verarbeitung:
						String entriesText = "";
						Vector splitted;
						for (int i = entries.size(); i >= 1; i--) {
							splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
							entriesText = entriesText
							// Datum wird konvertiert
							+ "\u00b7 " + RmsStore.formatDateTime(splitted.elementAt(0).toString())
							+ ":\n  "
							// Kommas werden vor die letzten zwei Stellen eingefügt
							// für Kilometer
							+ splitted.elementAt(1).toString().substring(0, splitted.elementAt(1).toString().length() - 2)
							+ "," + splitted.elementAt(1).toString().substring(splitted.elementAt(1).toString().length() - 2) + "km, "
							// für Liter
							+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
							+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "l\n  "
							// Verbrauch und Kommentar ergänzen
							+ splitted.elementAt(3) + " l/100km\n"
							+ "  (" + splitted.elementAt(4) + ")\n";
						}
						// Speicher leeren:
						entries = null;
						entriesItem.setLabel(vehicleName + "\n");
						// Textverarbeitung und anhängen
						entriesItem.setText(entriesText);
						showResultForm.append(entriesItem);
						// ---------
						pendingForm = null;
						display.setCurrent(showResultForm);
					// Fahrzeugauswahl ...
					} else {
						// Alle Angezeigten löschen
						for (int i = vehicleForm.size(); i >= 1; i--) {
							vehicleForm.delete(i - 1);
						}
						for (int i = vehicleChoice.size(); i >= 1; i--) {
							vehicleChoice.delete(i - 1);
						}
						// Auslesen der Records aus dem Store welcher die Fhzg. enthält
						entries = recordStore.readRecords("SR-tkm_fhzgs", false);
						for (int i = entries.size(); i >= 1; i--) {
							// Names are appended last to first, with "Neues Fahrzeug" added after
							// them as the final choice.
							vehicleChoice.append((String) entries.elementAt(i - 1), null);
						}
						entries = null;
						vehicleChoice.append("Neues Fahrzeug", null);
						vehicleForm.append(vehicleChoice);
						pendingForm = null;
						display.setCurrent(vehicleForm);
					}
				// Vorstufe von nem Leeren recordstore
				} else {
					// Alle Angezeigten löschen
					for (int i = vehicleForm.size(); i >= 1; i--) {
						// No vehicle yet: ask for a name. pendingForm stays null, so OK reaches
						// the plain vehicleForm branch, which creates the store.
						vehicleForm.delete(i - 1);
					}
					for (int i = vehicleChoice.size(); i >= 1; i--) {
						vehicleChoice.delete(i - 1);
					}
					vehicleNameField.setString("Neu");
					newVehicleForm.deleteAll();
					vehicleForm.append(vehicleNameField);
					pendingForm = null;
					display.setCurrent(vehicleForm);
				}
			// Falscheintrag
			} else {
				// Reached when km or liters is below 1, that is 0,01; nothing is stored.
				pendingForm = null;
				display.setCurrent(noDataForm);
			}

		// Anzeigen ---------------------------------------------------A
		} else if (c == cmdShow && pendingForm == null) {
			// für den Fall nötig, nicht anzeigen:
			for (int i = showForm.size(); i >= 1; i--) {
				// showForm is shared with the edit list, so its items are cleared here.
				showForm.delete(i - 1);
			}
			for (int i = showChoice.size(); i >= 1; i--) {
				showChoice.delete(i - 1);
			}
			// zuerst wird geprüft ob Daten vorhanden sind
			if (!recordStore.storeExists("SR-tkm_fhzgs")) {
				pendingForm = null;
				display.setCurrent(noVehicleForm);
			// ansonsten wird das gewählte ausgewählt
			} else {
				// Falls es nur einen Eintrag gibt erspart man dem User ne auswahl:
				if (recordStore.getRecordCount("SR-tkm_fhzgs") == 1) {
					// Fhzg. Name wird inline deklariert
					String vehicleName = recordStore.readRecords("SR-tkm_fhzgs", false).elementAt(0).toString();
					// Vorbereitung Auslese:
					entries = recordStore.readRecords("tkm_" + vehicleName, true);
					// Form aktualisieren, alles raus:
					for (int i = showResultForm.size(); i >= 1; i--) {
						showResultForm.delete(i - 1);
					}
					// Verarbeitung:
					String entriesText = "";
					Vector splitted;
					for (int i = entries.size(); i >= 1; i--) {
						splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
						entriesText = entriesText
						// Datum wird konvertiert
						+ "\u00b7 " + RmsStore.formatDateTime(splitted.elementAt(0).toString())
						+ ":\n  "
						// Kommas werden vor die letzten zwei Stellen eingefügt
						// für Kilometer
						+ splitted.elementAt(1).toString().substring(0, splitted.elementAt(1).toString().length() - 2)
						+ "," + splitted.elementAt(1).toString().substring(splitted.elementAt(1).toString().length() - 2) + "km, "
						// für Liter
						+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
						+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "l\n  "
						// Verbrauch und Kommentar ergänzen
						+ splitted.elementAt(3) + " l/100km\n"
						+ "  (" + splitted.elementAt(4) + ")\n";
					}
					// Speicher leeren:
					entries = null;
					entriesItem.setLabel(vehicleName + "\n");
					// Textverarbeitung und anhängen
					entriesItem.setText(entriesText);
					showResultForm.append(entriesItem);
					// -------
					pendingForm = null;
					display.setCurrent(showResultForm);
				// wenn mehr als ein Fhzg. vorhanden ist, kann ausgewählt werden
				} else {
					// Auslesen der Fhzg. aus dem Store welcher die Fahrzeugnamen enthält
					entries = recordStore.readRecords("SR-tkm_fhzgs", false);
					for (int i = entries.size(); i >= 1; i--) {
						showChoice.append((String) entries.elementAt(i - 1), null);
					}
					entries = null;
					showChoice.setLabel("Fhzg. wählen");
					showForm.append(showChoice);
					// Only OK is offered for a selection; the edit-list commands left by
					// cmdEditData are removed.
					showForm.addCommand(cmdOk);
					showForm.removeCommand(cmdNewEntry);
					showForm.removeCommand(cmdDeleteEntry);
					pendingForm = null;
					display.setCurrent(showForm);
				}
			}
		// Anzeige nach auswählen
		} else if (c == cmdOk && d == showForm) {
			// Vorbereitung Auslese:
			entries = recordStore.readRecords("tkm_" + showChoice.getString(showChoice.getSelectedIndex()), true);
			// Form aktualisieren, alles raus:
			for (int i = showResultForm.size(); i >= 1; i--) {
				// OK on showForm lists the entries of the chosen vehicle.
				showResultForm.delete(i - 1);
			}
			// Verarbeitung:
			String entriesText = "";
			Vector splitted;
			for (int i = entries.size(); i >= 1; i--) {
				splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
				entriesText = entriesText
				// Datum wird konvertiert
				+ "\u00b7 " + RmsStore.formatDateTime(splitted.elementAt(0).toString())
				+ ":\n  "
				// Kommas werden vor die letzten zwei Stellen eingefügt
				// für Kilometer
				+ splitted.elementAt(1).toString().substring(0, splitted.elementAt(1).toString().length() - 2)
				+ "," + splitted.elementAt(1).toString().substring(splitted.elementAt(1).toString().length() - 2) + "km, "
				// für Liter
				+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
				+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "l\n  "
				// Verbrauch und Kommentar ergänzen
				+ splitted.elementAt(3) + " l/100km\n"
				+ "  (" + splitted.elementAt(4) + ")\n";
			}
			// Speicher leeren:
			entries = null;
			entriesItem.setLabel(showChoice.getString(showChoice.getSelectedIndex()) + "\n");
			// Textverarbeitung und anhängen
            entriesItem.setText(entriesText);
			showResultForm.append(entriesItem);
			// ----------
			pendingForm = null;
			display.setCurrent(showResultForm);

		// Neuen Eintrag oder Daten bearbeiten ---------------------------------------------------A
		} else if (c == cmdManage) {
			// alles leeren
			for (int i = manageForm.size(); i >= 1; i--) {
				manageForm.delete(i - 1);
			}
			for (int i = vehicleList.size(); i >= 1; i--) {
				vehicleList.delete(i - 1);
			}
			// falls die Datenbank schon da ist kommen die Optionen:
			if (RmsStore.storeExists("SR-tkm_fhzgs")) {
				// zunächst werden einträge in Vector plaziert
				entries = recordStore.readRecords("SR-tkm_fhzgs", false);
				for (int i = entries.size(); i >= 1; i--) {
					vehicleList.append((String) entries.elementAt(i - 1), null);
				}
				entries = null;
				vehicleList.setLabel("Fhzg. zum Bearbeiten wählen");
			// anderenfalls nicht hinzufügen
			} else vehicleList.setLabel("Noch keine Fahrzeuge");

			manageForm.append(vehicleList);

			// Commands anzeigen:
			manageForm.addCommand(cmdNewVehicle);
			// Editing is offered only when at least one vehicle is listed, and vehicle deletion
			// only while the name store exists.
			if (RmsStore.storeExists("SR-tkm_fhzgs") && recordStore.getRecordCount("SR-tkm_fhzgs") >= 1) {
				manageForm.addCommand(cmdEditData);
			} else manageForm.removeCommand(cmdEditData);
			if (RmsStore.storeExists("SR-tkm_fhzgs")) {
				manageForm.addCommand(cmdDeleteVehicle);
			// falls nichts da ist zur sicherheit auch nichts anzeigen. keine Löschen option
			} else manageForm.removeCommand(cmdDeleteVehicle);

			pendingForm = null;
			display.setCurrent(manageForm);

		// Fahrzeug löschen # Presets
		} else if (c == cmdDeleteVehicle) {
			for (int i = deleteVehicleForm.size(); i >= 1; i--) {
				deleteVehicleForm.delete(i - 1);
			}
			// The confirmation names the vehicleList selection; the confirm branch deletes that
			// same selection.
			StringItem deleteVehicle = new StringItem(null, "Fahrzeug" + '\n' +
												"'" + vehicleList.getString(vehicleList.getSelectedIndex()) + "'" + '\n' +
												"wirklich Löschen?"
												);
			pendingForm = null;
			deleteVehicleForm.append(deleteVehicle);
			deleteVehicleForm.addCommand(cmdConfirmDeleteVehicle);
			display.setCurrent(deleteVehicleForm);

		// Fahrzeug wirklich löschen
		} else if (c == cmdConfirmDeleteVehicle) {
			String vehicleName = vehicleList.getString(vehicleList.getSelectedIndex());
			// A positive id means the name was found; otherwise nothing is deleted.
			int record = recordStore.findRecordId("SR-tkm_fhzgs", vehicleName);
			if (record > 0) {
				recordStore.deleteRecord2("SR-tkm_fhzgs", record);
				RmsStore.deleteStore("tkm_" + vehicleName);
				// wenn keine dateneinträge vorhanden sind wird alles gelöscht
				if (recordStore.getRecordCount("SR-tkm_fhzgs") == 0) {
					// Removing the last name also drops the name store, so the other branches can
					// treat its existence as "vehicles present".
					RmsStore.deleteStore("SR-tkm_fhzgs");
				}
			}
			pendingForm = null;
            display.setCurrent(this);
		// neues Fahrzeug öffnen
		} else if (c == cmdNewVehicle) {
			// alles leeren
			for (int i = newVehicleForm.size(); i >= 1; i--) {
				newVehicleForm.delete(i - 1);
			}
			vehicleNameField.setString("Neu");
			vehicleForm.deleteAll();
			newVehicleForm.append(vehicleNameField);
			newVehicleForm.addCommand(cmdOkNewVehicle);
			pendingForm = null;
			display.setCurrent(newVehicleForm);
		// beim menü auf neu wird dieser angelegt und gleich offen
		} else if (c == cmdOkNewVehicle) {
			// replaces Semikolons
			vehicleName = vehicleNameField.getString().replace(';', '|');
			// Same name rules as the first vehicle. The new vehicle gets an empty entry store and
			// the view returns to the main canvas.
			if (vehicleName.equals("")) vehicleName = "Neu";
			// Falls schon vorhanden ist, wird _2, _3 usw. angehängt:
			vehicleName = recordStore.freeName("SR-tkm_fhzgs", vehicleName);
			// falls noch keine Fahrzeuge da sind
			if (!recordStore.storeExists("SR-tkm_fhzgs")) {
				recordStore.createStore("SR-tkm_fhzgs");
			}
			// vehicleName wird in tkm_fhzgs Store geschrieben
			recordStore.appendRecord("SR-tkm_fhzgs", vehicleName);
			// store mit vordefinierten tkm_ anlegen
			recordStore.createStore("tkm_" + vehicleName);
			pendingForm = null;
			display.setCurrent(this);

		// Daten bearbeiten
		} else if (c == cmdEditData) {
			String vehicleName = vehicleList.getString(vehicleList.getSelectedIndex());
			// für den Fall nötig, nicht anzeigen:
			for (int i = showForm.size(); i >= 1; i--) {
				showForm.delete(i - 1);
			}
			for (int i = entryList.size(); i >= 1; i--) {
				entryList.delete(i - 1);
			}
			// Indexed records carry the record id as an extra first field, giving six fields:
			// id;time;km;liters;consumption;comment.
			entries = recordStore.readIndexedRecordsBoxed("tkm_" + vehicleName);
			for (int i = entries.size(); i >= 1; i--) {
				Vector splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
				// The text must start with the id followed by ':', because cmdConfirmDelete parses
				// the id back from it.
				String entry = splitted.elementAt(0) + ": "
							// Datum wird konvertiert
							+ RmsStore.formatDateTime(splitted.elementAt(1).toString()) + "\n"
							+ "  "
							// Kommas werden vor die letzten zwei Stellen eingefügt
							// für Kilometer
							+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
							+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "km, "
							// für Liter
							+ splitted.elementAt(3).toString().substring(0, splitted.elementAt(3).toString().length() - 2)
							+ "," + splitted.elementAt(3).toString().substring(splitted.elementAt(3).toString().length() - 2) + "l\n  "
							// Verbrauch und Kommentar ergänzen
							+ splitted.elementAt(4) + " l/100km\n"
							+ "  (" + splitted.elementAt(5) + ")";
				entryList.append(entry, null);
			}
			// Speicher leeren:
			entries = null;
			entryList.setLabel(vehicleName);
			showForm.append(entryList);
			// Delete is offered only when the vehicle has entries. OK is removed because showForm
			// is shared with the selection view.
			if (recordStore.getRecordCount("tkm_" + vehicleName) >= 1) {
				showForm.addCommand(cmdDeleteEntry);
			} else showForm.removeCommand(cmdDeleteEntry);
			showForm.addCommand(cmdNewEntry);
			// Show command entfernen, ist ein neuer Report, zum aktualisieren wieder menü
			showForm.removeCommand(cmdOk);
			pendingForm = null;
			display.setCurrent(showForm);

		// Eintrag löschen # Presets
		} else if (c == cmdDeleteEntry) {
			for (int i = deleteEntryForm.size(); i >= 1; i--) {
				deleteEntryForm.delete(i-1);
			}
			StringItem deleteEntry = new StringItem(null, "wirklich Löschen?" + "\n\n"
													+ entryList.getString(entryList.getSelectedIndex())
													);
			// Back from the confirmation returns to the entry list.
			pendingForm = showForm;
			deleteEntryForm.append(deleteEntry);
			deleteEntryForm.removeCommand(cmdConfirmDeleteVehicle);
			deleteEntryForm.addCommand(cmdConfirmDelete);
			display.setCurrent(deleteEntryForm);
		// Eintrag wirklich löschen
		} else if (c == cmdConfirmDelete) {
			// The list label holds the vehicle name, so this is that vehicle's store. The id is
			// the number before the first ':'.
			String tmpKey = "tkm_" + entryList.getLabel();
			int index = entryList.getString(entryList.getSelectedIndex()).indexOf(":");
			int entryID = Integer.parseInt(entryList.getString(entryList.getSelectedIndex()).substring(0, index));
			recordStore.deleteRecord2(tmpKey, entryID);
			String vehicleName = vehicleList.getString(vehicleList.getSelectedIndex());
			// für den Fall nötig, nicht anzeigen:
			for (int i = showForm.size(); i >= 1; i--) {
				showForm.delete(i - 1);
			}
			for (int i = entryList.size(); i >= 1; i--) {
				entryList.delete(i - 1);
			}
			entries = recordStore.readIndexedRecordsBoxed("tkm_" + vehicleName);
			for (int i = entries.size(); i >= 1; i--) {
				Vector splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
				String entry = splitted.elementAt(0) + ": "
							// Datum wird konvertiert
							+ RmsStore.formatDateTime(splitted.elementAt(1).toString()) + "\n"
							+ "  "
							// Kommas werden vor die letzten zwei Stellen eingefügt
							// für Kilometer
							+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
							+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "km, "
							// für Liter
							+ splitted.elementAt(3).toString().substring(0, splitted.elementAt(3).toString().length() - 2)
							+ "," + splitted.elementAt(3).toString().substring(splitted.elementAt(3).toString().length() - 2) + "l\n  "
							// Verbrauch und Kommentar ergänzen
							+ splitted.elementAt(4) + " l/100km\n"
							+ "  (" + splitted.elementAt(5) + ")";
				entryList.append(entry, null);
			}
			// Speicher leeren:
			entries = null;
			entryList.setLabel(vehicleName);
			showForm.append(entryList);
			if (recordStore.getRecordCount("tkm_" + vehicleName) >= 1) {
				showForm.addCommand(cmdDeleteEntry);
			} else showForm.removeCommand(cmdDeleteEntry);
			showForm.addCommand(cmdNewEntry);
			// Show command entfernen, ist ein neuer Report, zum aktualisieren wieder menü
			showForm.removeCommand(cmdOk);
			pendingForm = null;
			display.setCurrent(showForm);

		// Neuer Eintrag öffnen / hinzufügen
		} else if (c == cmdNewEntry && d == showForm) {
			String vehicleName = vehicleList.getString(vehicleList.getSelectedIndex());
			for (int i = addEntryForm.size(); i >= 1; i--) {
				addEntryForm.delete(i - 1);
			}

			// neuen Eintragen mit aktuellem Datum:
			// Datum setzen
			dateField.setDate(new Date(System.currentTimeMillis()));
			// Defaults to the current time; the user may change it.
			addEntryForm.append(dateField);

			// Zugehöriges Fahrzeug setzen
			addEntryForm.setTitle("tkm_" + vehicleName);

			// kmIntField und Co. werden drangehängt:
			// Nochmal zur Sicherheit die Länge setzen, evtl. nicht nötig ...
			kmIntField.setLabel("Kilometer vor Komma");
			kmIntField.setMaxSize(4);
			addEntryForm.append(kmIntField);
			addEntryForm.append(kmFracField);
			addEntryForm.append(literIntField);
			addEntryForm.append(literFracField);

			addEntryForm.append(entryCommentField);

			addEntryForm.addCommand(cmdEnter);
			pendingForm = null;
			display.setCurrent(addEntryForm);

		// durch den Enter Befehl wird Eintrag gemacht:
		} else if (c == cmdEnter) {
			// The title was set to "tkm_" + vehicle when the form opened and names the target
			// store.
			String vehicle = ((Displayable)(addEntryForm)).getTitle();
			// Datum wird extrahiert
			Date datee = dateField.getDate();
			// Milliseconds, the same unit as the timestamp stored by saves from the main screen.
			long date = datee.getTime();
			// Damit transformiert wird:
			String kmFrac = "";
			String literFrac = "";

			// aktualisieren und ergänzen auf 2 Stellen wenn nötig
			if (kmFracField.size() == 0) {
				// Fractions are padded to two digits so values are in hundredths: km "123" and "4"
				// give "12340" (123,40 km). kmFracField holds one digit, so km values always end
				// in 0, as on the main screen.
				kmFrac = "00";
			} else if (kmFracField.size() == 1) {
				kmFrac = kmFracField.getString() + "0";
			} else if (kmFracField.size() == 2) {
				kmFrac = kmFracField.getString();
			}
			// Kilometer werden zusammenaddiert
			String kmText = kmIntField.getString() + kmFrac;
			// Liter werden bearbeitet
			if (literFracField.size() == 0) {
				// Liters "8" and "5" give "850" (8,50 l).
				literFrac = "00";
			} else if (literFracField.size() == 1) {
				literFrac = literFracField.getString() + "0";
			} else if (literFracField.size() == 2) {
				literFrac = literFracField.getString();
			}
			// zusammenaddieren
			String literText = literIntField.getString() + literFrac;
			// Komma(STring) wird wieder als int geparst
			int kmValue = Integer.parseInt(kmText);
			int literValue = Integer.parseInt(literText);
			// Hier wird Mindestwert abgefragt und kalkuliert:
			if (kmValue <= 0 || literValue <= 0) {
				// A zero total for km or liters stores nothing.
				pendingForm = null;
				display.setCurrent(noDataForm);
			} else {
				// Same computation and formatting as updateConsumption: 850 and 12340 give 688,
				// shown as "6,88".
				int consumptionValue = (literValue * 10000) / kmValue;
				// hier und noch andernorts wieder zusammenfügen:
				String fuelCons = String.valueOf(consumptionValue);
				String consumptionText;
				if (fuelCons.length() <= 1) {
					consumptionText = "0,0" + fuelCons.toString();
				} else if (fuelCons.length() <= 2) {
					consumptionText = "0," + fuelCons.toString();
				} else consumptionText = fuelCons.substring(0, fuelCons.length() - 2) + "," + fuelCons.substring(fuelCons.length() - 2);

				// Kommentar trotzdem noch überprüfen -----
				String comment;
				// replacing Semikolons
				comment = entryCommentField.getString().replace(';', '|');
				// Daten werden sogleich in Entrystring gefasst:
				String newEntry = date + ";" + kmText + ";" + literText + ";" + consumptionText + ";" + comment;
				// Stored in the store named by the form title; the list below is rebuilt from the
				// vehicleList selection.
				recordStore.appendRecord(vehicle, newEntry);
				recordStore.rewriteStore(vehicle, true);

				// -----------------------
				// hier fast kopiert:
				String vehicleName = vehicleList.getString(vehicleList.getSelectedIndex());
				// für den Fall nötig, nicht anzeigen:
				for (int i = showForm.size(); i >= 1; i--) {
					showForm.delete(i - 1);
				}
				for (int i = entryList.size(); i >= 1; i--) {
					entryList.delete(i - 1);
				}
				entries = recordStore.readIndexedRecordsBoxed("tkm_" + vehicleName);
				for (int i = entries.size(); i >= 1; i--) {
					Vector splitted = RmsStore.split(entries.elementAt(i - 1).toString(), ';');
					String entry = splitted.elementAt(0) + ": "
								// Datum wird konvertiert
								+ RmsStore.formatDateTime(splitted.elementAt(1).toString()) + "\n"
								+ "  "
								// Kommas werden vor die letzten zwei Stellen eingefügt
								// für Kilometer
								+ splitted.elementAt(2).toString().substring(0, splitted.elementAt(2).toString().length() - 2)
								+ "," + splitted.elementAt(2).toString().substring(splitted.elementAt(2).toString().length() - 2) + "km, "
								// für Liter
								+ splitted.elementAt(3).toString().substring(0, splitted.elementAt(3).toString().length() - 2)
								+ "," + splitted.elementAt(3).toString().substring(splitted.elementAt(3).toString().length() - 2) + "l\n  "
								// Verbrauch und Kommentar ergänzen
								+ splitted.elementAt(4) + " l/100km\n"
								+ "  (" + splitted.elementAt(5) + ")";
					entryList.append(entry, null);
				}
				// Speicher leeren:
				entries = null;
				entryList.setLabel(vehicleName);
				showForm.append(entryList);
				if (recordStore.getRecordCount("tkm_" + vehicleName) >= 1) {
					showForm.addCommand(cmdDeleteEntry);
				}
				showForm.addCommand(cmdNewEntry);
				// Show command entfernen, ist ein neuer Report, zum aktualisieren wieder menü
				showForm.removeCommand(cmdOk);
				pendingForm = null;
				display.setCurrent(showForm);
			}

		}
	}

	public static void onSplashDone(MainCanvas canvas) {
		canvas.showMain();
	}

}

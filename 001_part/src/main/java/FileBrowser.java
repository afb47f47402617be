import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * This class is used for the all-or-nothing import-export function. it is
 * essentially a long list you can browse through for importing and exporting
 * all saved data.
 */
public final class FileBrowser extends List implements CommandListener {

	// MIDlet that is displaying this form
	private final MIDlet midlet;

	// Display - this is what we use to change displayables
	private final Display display;

	// Purpose of the form - selecting directory (0) or file (1)
	private final int purpose;

	// Form that will be displayed in case of a security exception
	private Form errorForm;

	// RMS Store object
	private static RmsStore store = null;

	// Commands for the list
	private Command backCommand = new Command("Zurück", Command.BACK, 0);
	private Command selectCommand = new Command("Auswählen", Command.OK, 2);
	private Command createCommand = new Command("Backup hier erstellen",
			Command.ITEM, 1);
	private Command okCommand = new Command("OK", Command.OK, 0);
	private Command helpCommand = new Command("Hilfe", Command.HELP, 3);

	// Current path we're viewing
	private String currentPath;

	// Flag to see if we should jump back carz we already did a backup
	private boolean backupCreated = false;

	// Flag to see if data has been restored
	private boolean dataRestored = false;

	// If we read a backup, it's stored here temporarily
	private String backupData = "";

	// Alerts
	private Alert doneAlert, errorAlert, confirmAlert, finishedAlert, helpAlert;

	// Icons
	private Image dirIcon, fileIcon;

	/**
	 * Constructor.
	 * 
	 * @param midlet
	 *            MIDlet this form is part of
	 * @param display
	 *            A {@link javax.microedition.lcdui.Display} object from the
	 *            midlet, which is responsible for displaying this form
	 * @param purpose
	 *            0 to choose a directory for a new backup, 1 to choose a
	 *            backup file to read
	 */
	public FileBrowser(final MIDlet midlet, final Display display,
			final int purpose) {
		// Init form
		super("Dateibrowser", List.IMPLICIT);
		// Store midlet and display
		this.midlet = midlet;
		this.display = display;
		// Store purpose
		this.purpose = purpose;
		// Create RmsStore object
		store = new RmsStore();
		// Set current path
		currentPath = "/";
		backupCreated = false;

		// A missing icon leaves the field null, and List entries are then appended without an
		// image.
		try {
			dirIcon = Image.createImage("/dir.png");
		} catch (IOException e) {
			dirIcon = null;
		}
		try {
			fileIcon = Image.createImage("/file.png");
		} catch (IOException e) {
			fileIcon = null;
		}

		// Add commands
		addCommand(backCommand);
		addCommand(selectCommand);
		addCommand(createCommand);
		addCommand(helpCommand);

		// Set select command as selection command
		setSelectCommand(selectCommand);

		// Set form title
		switch (purpose) {
		case 0:
			setTitle("Backupverzeichnis auswählen");
			break;
		case 1:
			// Only purpose 1 removes createCommand. Any value other than 0 or 1 keeps the command
			// and the default title.
			removeCommand(createCommand);
			setTitle("Backupdatei auswählen");
			break;
		}

		// Set command listener
		setCommandListener(this);

		// Create a thread that initializes things
		final Runnable thread = new Runnable() {
			// The listing runs on its own thread, not on the thread that builds the form.
			public void run() {
				// Init
				initialize();
			}
		};

		// Start thread to initialize things
		new Thread(thread).start();
	}

	/**
	 * Check permission and fill form
	 */
	public final void initialize() {
		try {
			// Open root dir of filesystem
			listDirectory();
		} catch (SecurityException se) {
			// We ain't got access - tell the user
			final Alert noPermissionsAlert = new Alert("Fehler",
					"Dateizugriff nicht erlaubt!", null, AlertType.ERROR);
			noPermissionsAlert.setTimeout(Alert.FOREVER);
			// Tell user how to change security settings
			errorForm = new Form("Kann nicht auf das Dateisystem zugreifen");
			errorForm
					.append(new StringItem(
							null,
							"Mit den jetzigen Sicherheitseinstellungen ist kein Dateizugriff möglich. "
									+ "Ändern Sie die Sicherheitseinstellungen des MIDlets."));

			// Add OK command
			errorForm.addCommand(okCommand);
			// Set Command Listener
			errorForm.setCommandListener(this);
			// Display error form
			display.setCurrent(noPermissionsAlert, errorForm);
		} catch (Exception e) {
			// Dump the stack trace
			e.printStackTrace();
		}
	}

	/**
	 * Lists the contents of the current directory.
	 */
	private void listDirectory() {
		// Enumeration of filenames we obtain from the connection
		Enumeration e = null;
		// Connection to current path
		FileConnection fc = null;

		// Delete all elements of the form
		deleteAll();

		try {
			// If we're at root '/'
			if ("/".equals(currentPath)) {
				// List all filesystem roots
				e = FileSystemRegistry.listRoots();
			} else {
				// Open current path
				fc = (FileConnection) Connector.open("file:///" + currentPath);
				// Obtain listing
				e = fc.list();
				// Append dummy folder
				append("..", dirIcon);
			}
			// Loop through enumeration
			while (e.hasMoreElements()) {
				// Get filename
				final String filename = (String) e.nextElement();
				// Append file/folder to list
				if (filename.charAt(filename.length() - 1) == '/') {
					// Append a directory to list
					append(filename, dirIcon);
				} else {
					// Append a file to list
					append(filename, fileIcon);
				}
			}
			// Add select button
			setSelectCommand(selectCommand);
			// Close connection if we have one
			if (fc != null) {
				fc.close();
			}
		} catch (IOException ioe) {
			// Close connection if we have one
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ignored) {
				}
			}
			// Just dump the stack
			// and tell the user
			ioe.printStackTrace();
			final Alert errorAlert = new Alert("Fehler!", ioe.getMessage(),
					null, AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		}
	}

	/**
	 * Changes the current directory.
	 * 
	 * @param dir
	 *            Path to add/remove
	 */
	private void changeDirectory(final String dir) {
		// At the root the chosen root name becomes the whole path. Later directory names are
		// appended, since each already ends with "/".
		if (currentPath.equals("/")) {
			if (dir.equals("..")) {
				// we can't go back
				return;
			} else {
				currentPath = dir;
			}
		} else {
			// Chop off top directory
			if (dir.equals("..")) {
				// scan for last occurrence of / within currentPath,
				// excluding last character
				int ix = currentPath.lastIndexOf('/', currentPath.length() - 2);
				// The search skips the trailing slash. "root1/photos/" becomes "root1/". "root1/"
				// has no earlier slash and becomes "/", which lists the filesystem roots again.
				if (ix != -1) {
					currentPath = currentPath.substring(0, ix + 1);
				} else {
					currentPath = "/";
				}
			} else {
				// Add directory to path
				currentPath += dir;
			}
		}
		// Change title
		setTitle("/" + currentPath);
		// List new directory
		listDirectory();
	}

	/**
	 * Reads a backup file into memory.
	 * 
	 * @param fileName
	 *            Name of the file in the current directory
	 */
	private void readBackup(final String fileName) {
		try {
			// Connect to file
			final FileConnection fc = (FileConnection) Connector
					.open("file:///" + currentPath + fileName);
			final byte[] data;
			final int bytes;
			try {
				// Get size of file
				final int size = (int) fc.fileSize();
				// Open input stream
				final InputStream is = fc.openDataInputStream();
				try {
					// fileSize() is a long and is cast to int for the buffer.
					data = new byte[size];

					// Read file content
					bytes = is.read(data, 0, size);
				} finally {
					// Close stream and connection
					is.close();
				}
			} finally {
				fc.close();
			}
			// Only the bytes returned by this single read call are kept, decoded as UTF-8. An
			// empty file gives an empty string, which fails the header check below.
			backupData = new String(data, 0, bytes, "UTF-8");

			setTitle("... prüfe Daten ...");
			// Check if file is correct
			boolean hasXmlHeader = false, hasPgrSrTag = false, hasClosePgrSrTag = false;
			// Check for XML header
			if (backupData
					.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")) {
				// we found header
				hasXmlHeader = true;
			}
			// Check for pgr_sr tag
			if (backupData.indexOf("<pgr_sr_dbs date=") != -1) {
				// we found tag
				hasPgrSrTag = true;
			}
			// Check for closing pgr_sr tag
			if (backupData.indexOf("</pgr_sr_dbs>") != -1) {
				// we found tag
				hasClosePgrSrTag = true;
			}
			// Do the test
			if (hasXmlHeader && hasPgrSrTag && hasClosePgrSrTag) {
				// File passed test
				// Get date from file
				final int dbSt = backupData.indexOf("date=\"") + "date=\""
						.length();
				// The DOCTYPE mentions date only as "date CDATA", so the first date=" found is the
				// attribute of the root tag. The text up to the next "> is passed to
				// formatDateTime; writeBackup stores currentTimeMillis there.
				final int dbEnd = backupData.indexOf("\">", dbSt);
				// Show date of backup
				confirmAlert = new Alert("Einlesen?", "Das Backup vom "
						+ RmsStore.formatDateTime(backupData.substring(dbSt,
								dbEnd))
						+ " einlesen?\n"
						+ "ACHTUNG! Alle bisherigen Daten werden gelöscht und durch die Daten aus dem "
						+ "Backup ersetzt.", null, null);
				confirmAlert.setTimeout(Alert.FOREVER);
				confirmAlert.setType(AlertType.CONFIRMATION);
				confirmAlert.addCommand(okCommand);
				confirmAlert.addCommand(backCommand);
				confirmAlert.setCommandListener(this);
				display.setCurrent(confirmAlert);
			} else {
				// file's not passing the test
				setTitle("... Daten fehlerhaft ...");
				// go back to listing
				listDirectory();
				errorAlert = new Alert("Fehler",
						"Die Daten sind fehlerhaft, falsche Datei ausgewählt oder Datei ist defekt?\n"
								+ "Breche ab, sorry ... :-(", null, null);
				errorAlert.setTimeout(Alert.FOREVER);
				errorAlert.setType(AlertType.CONFIRMATION);
				display.setCurrent(errorAlert);
			}
		} catch (Exception e) {
			// This catch also covers failures while opening the connection and exceptions thrown
			// while taking or formatting the date.
			final Alert error = new Alert("Fehler!", "Kann nicht auf Datei "
					+ fileName + " in Verzeichnis " + currentPath
					+ " zugreifen" + "\n" + "Fehlermeldung: " + e.getMessage(),
					null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			display.setCurrent(error);
		}
	}

	/**
	 * Import data from a backup loaded in '{@link FileBrowser#readBackup(String)}', 
	 * which is stored in {@link FileBrowser#backupData}.
	 * The backup file's fine, then.
	 * 
	 * @param data A String containing the stored RMS data in XML-Format
	 */
	private void importBackup(final String data) {
		// The outer loop ends only when the trimmed text after a </db> starts with </pgr_sr_dbs>.
		// Each iteration reads one database.
		boolean readEnd = false;
		int spos = 0, dbSt = 0, dbEnd = 0, eiSt = 0, eiEnd = 0;
		String dbName = null, entryValue = null;
		int entriesRead = 0;
		final boolean isDbEnd = false;

		// Until we've read all data
		while (!readEnd) {
			// get first database (maybe the only one)
			dbSt = data.indexOf("<db name=\"", spos) + "<db name=\"".length();
			// For <db name="abc"> dbSt points at the a, dbEnd at the closing quote, and spos ends
			// up just past the ">.
			dbEnd = data.indexOf("\">", dbSt);
			// set spos after database
			spos = dbEnd + 2;
			// Read database name
			dbName = data.substring(dbSt, dbEnd);
			// Create RMS store for database name
			store.createStore(dbName);

			// Reset database end tag reading flag
			boolean dbEndTagReadFlag = false;
			// An empty database (no entries) ends right here
			if (data.substring(spos).trim().startsWith("</db>")) {
				dbEndTagReadFlag = true;
				spos = data.indexOf("</db>", spos) + "</db>".length();
			}
			// First loop: read until we've read an on db
			while (dbEndTagReadFlag == false) {
				// Notify user how much entries we've read
				setTitle(entriesRead + " Elemente gelesen");
				// confirmAlert is set in readBackup before this import can be reached, so it is
				// not null here.
				confirmAlert.setTitle(entriesRead + " Elemente gelesen");
				// entriesRead starts at 0 and is incremented once per entry. One database with 3
				// entries ends at 3, which is the number shown in the final alert.
				entriesRead++;

				// Read entry
				// Get first entry
				eiSt = data.indexOf("<entry>", spos) + "<entry>".length();
				eiEnd = data.indexOf("</entry>", eiSt);
				// spos moves past </entry>. The remainder is then trimmed and compared with </db>,
				// so whitespace between the tags is allowed, but an entry containing </db> does
				// not end the database.
				spos = eiEnd + "</entry>".length();
				// Read entry from data
				entryValue = data.substring(eiSt, eiEnd);
				// and write it to database
				store.appendRecord(dbName, entryValue);
				// Check for end of database
				// Trim it, so we get rid of whitespace
				// And get the next 5 characters,
				// so someone can't fool us with same content
				if (data.substring(spos).trim().substring(0, 5).equals("</db>")) {
					// End of database
					// End read here
					dbEndTagReadFlag = true;
					// Move spos behind the end tag
					spos = data.indexOf("</db>", spos)
							+ new String("</db>").length();
				}
			}
			// If we've got </pgr_sr_dbs> at current pos...
			if (data.substring(spos).trim().substring(0, 13).equals(
					"</pgr_sr_dbs>")) {
				// We're done!
				readEnd = true;
			}

		}
		// Reading backup done
		setTitle("Backup eingelesen");
		// Inform about success
		finishedAlert = new Alert("Fertig", "Backup vollständig eingelesen.\n"
				+ entriesRead + " Elemente gelesen.", null, null);
		finishedAlert.setTimeout(Alert.FOREVER);
		finishedAlert.setType(AlertType.CONFIRMATION);
		display.setCurrent(finishedAlert, this);
		dataRestored = true;
	}

	/**
	 * Starts the backup creation. See
	 * {@link FileBrowser#writeBackup()} for more information.
	 */
	private void startBackup() {
		// The title is set before the thread starts, so it shows while writeBackup runs.
		setTitle("Backup wird erstellt ...");
		// Execute in background
		final Runnable thread = new Runnable() {
			public void run() {
				// Write backup
				writeBackup();
			}
		};

		// Start thread to write data
		new Thread(thread).start();
	}

	/**
	 * This method is called from {@link FileBrowser#startBackup()} and writes
	 * the record's content to a backup file in the current directory.
	 * 
	 * It throws an alert to inform about success or failure.
	 */
	private void writeBackup() {
		// Filename of backup file
		final String filename = "SR-Bckp_"
				+ RmsStore.formatCompactTimestamp(String.valueOf(System
						.currentTimeMillis())) + ".xml";

		// filename is built outside the try, so the catch can name it in the error message.
		try {
			// String to store file contents
			String fileHeader = "", fileContents = "", fileFooter = "";
			// Header string
			fileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
					+ "<!DOCTYPE pgr_sr_dbs [\n"
					+ "  <!ATTLIST pgr_sr_dbs\n"
					+ "    date CDATA #REQUIRED\n"
					+ "  >\n"
					+ "  <!ELEMENT pgr_sr_dbs (db)+>\n"
					+ "  <!ELEMENT db (entry)+>\n"
					+ "  <!ATTLIST db\n"
					+ "    name CDATA #REQUIRED\n"
					+ "  >\n" + "  <!ELEMENT entry (#PCDATA)>\n" + "]>\n"
					+ "<pgr_sr_dbs date=\""
					+ System.currentTimeMillis() + "\">\n";
			// Footer string
			fileFooter = "</pgr_sr_dbs>\n";
			// List of all RMS stores
			final String[] stores = RmsStore.listStores();
			// Open connection to data file (well - it's not yet there)
			final FileConnection fc = (FileConnection) Connector
					.open("file:///" + currentPath + filename);
			try {
			// Write mode...create file
			fc.create();

			// Check if we're permitted to write to the file
			if (fc.canWrite()) {
				// Loop through available RMS Stores
				for (int dbSt = 0; dbSt < stores.length; dbSt++) {
					// Read all records from the current store
					final Vector records = store.readRecords(stores[dbSt],
							false);
					// Add current store to contents
					fileContents += "  <db name=\"" + stores[dbSt] + "\">\n";
					// Loop through all records
					for (int ix = 0; ix < records.size(); ix++) {
						// Append current record to fileContents
						fileContents += "    <entry>"
								+ records.elementAt(ix).toString()
								+ "</entry>\n";
					}
					fileContents += "  </db>\n";
				}
				// Add footer
				fileContents += fileFooter;
				// All data as UTF-8 bytes, without a length prefix, so the file begins directly with
				// the XML header
				final byte data[] = (fileHeader + fileContents).getBytes("UTF-8");

				// Open output stream
				final OutputStream os = fc.openOutputStream();

				try {
					// Write each byte to file
					for (int ix = 0; ix < data.length; ix++) {
						// write to file
						os.write(data[ix]);
						// Notify user how many bytes we've written
						setTitle(RmsStore.formatBytes(ix) + " geschrieben");
					}
				} finally {
					// Close stream
					os.close();
				}
			}
			} finally {
			// Close connection
			fc.close();
			}
			// refresh dir List and add new file to list
			listDirectory();

			// Create alert
			doneAlert = new Alert("Fertig", "Backupdatei '" + filename
					+ "' wurde erstellt " + "in Verzeichnis 'file:///"
					+ currentPath + "'.", null, null);
			// Set timeout
			doneAlert.setTimeout(Alert.FOREVER);
			// Set type
			doneAlert.setType(AlertType.CONFIRMATION);
			// Display alert
			display.setCurrent(doneAlert);
			// set flag
			backupCreated = true;
		} catch (Exception e) {
			String errorMsg = "Datei '" + filename
					+ "' läßt sich nicht anlegen.";

			// The exception text, which includes its class name, is added only when there is a
			// non-empty message.
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				errorMsg = errorMsg + "\n" + e;
			}

			final Alert errorAlert = new Alert("Fehler!", errorMsg, null,
					AlertType.ERROR);
			errorAlert.setTimeout(Alert.FOREVER);
			display.setCurrent(errorAlert);
		}
	}

	/**
	 * Called when an action should be handled.
	 * 
	 * @inheritDoc
	 */
	public final void commandAction(final Command c, final Displayable d) {

		// Help screen
		if (c == helpCommand) {

			String helpText = "";
			// Help message depending on reason
			switch (purpose) {

			case 0:
				// Tell user what to do
				helpText = "Wechseln Sie in das Verzeichnis, in dem "
						+ "das Backup erstellt werden soll und wählen Sie den "
						+ "Befehl 'Backup hier erstellen' aus (das Verzeichnis "
						+ "muß beschreibbar sein). Je nach Datenmenge kann das "
						+ "Erstellen der Backupdatei einige Zeit dauern. Die "
						+ "erfolgreiche Erstellung wird bestätigt.";
				break;

			case 1:
				helpText = "Wechseln Sie in das Verzeichnis, in dem "
						+ "sich die einzulesende Backupdatei befindet und "
						+ "wählen Sie die Datei aus. Wenn die Datei nach einer "
						+ "Schnellprüfung korrekt scheint, wird versucht die "
						+ "Daten einzulesen. Je nach Datenmenge kann das "
						+ "Einlesen einige Zeit dauern. Erfolgreiches Einlesen "
						+ "wird bestätigt.\n"
						+ "ACHTUNG! Vor dem Einlesen werden alle bestehenden "
						+ "Daten gelöscht, erstellen Sie sicherheitshalber erst "
						+ "ein aktuelles Backup.\n"
						+ "Sollte das Einlesen und Verarbeiten des Backups "
						+ "fehlschlagen (z.B. aufgrund von Speichermangel) kann es "
						+ "u.U. nötig sein, den PGR-Spritrechner erneut zu "
						+ "installieren und es nochmal zu Versuchen.";
				break;
			}

			// Set alert
			helpAlert = new Alert("Hilfe - Datensicherung", helpText, null,
					AlertType.INFO);
			helpAlert.setTimeout(Alert.FOREVER);
			// Display
			display.setCurrent(helpAlert, this);
		}

		// OK and DISMISS_COMMAND both start the import. All existing stores are deleted first, so
		// importBackup writes into empty stores. This runs on a separate thread, so the listener
		// returns at once.
		if ((d == confirmAlert && c == okCommand)
				|| (d == confirmAlert && c == Alert.DISMISS_COMMAND)) {
			final Runnable thread = new Runnable() {
				public void run() {
					// Import the backup!
					setTitle("Alte Daten löschen ...");
					// Delete all RMS stores
					final String[] stores = RmsStore.listStores();
					for (int ix = 0; ix < stores.length; ix++) {
						RmsStore.deleteStore(stores[ix]);
					}
					// Change display
					display.setCurrent(FileBrowser.this);
					setTitle("Daten einlesen ...");
					// Refresh list
					listDirectory();
					// Now we can really import the backup
					importBackup(backupData);
				}
			};

			// Start thread to import the backup
			new Thread(thread).start();
		}

		// Cancel import on user's request
		if (d == confirmAlert && c == backCommand) {
			// Change display
			display.setCurrent(this);
		}

		// If user wants to quit...
		if (c == backCommand && "/".equals(currentPath) || c == backCommand
				&& backupCreated || c == backCommand && dataRestored
				|| d == errorForm && c == okCommand) {
			// ...we're just jumping back to the canvas

			// Get mode
			final int mode = Spritrechner.getMode();
			Canvas canvas;
			// Modes other than 2 and 3 leave the current displayable unchanged.
			switch (mode) {
			case 2:
				canvas = new MainCanvas(display, midlet, 2);
				display.setCurrent(canvas);
				break;
			case 3:
				canvas = new GkmCanvas(display, midlet, 2);
				display.setCurrent(canvas);
				break;
			}

		}

		// List action
		if (c == selectCommand) {
			// selected item
			final String item = ((List) d).getString(((List) d)
					.getSelectedIndex());
			// Changin display is bad - so we'll do
			// some threading...again =)
			final Runnable thread = new Runnable() {
				public void run() {
					// 'Go into directory'
					if (item.endsWith("/") || item.equals("..")) {
						// Change to new directory
						changeDirectory(item);
					} else {
						// Do something based on prr purpose
						switch (purpose) {

						// With purpose 0, selecting a file only reloads the listing.
						case 0:
							// We wouldotta read the dir, so
							// that's a dummy feature. Refresh instead...
							listDirectory();
							break;

						case 1:
							// Read choosen file
							readBackup(item);
							break;
						}
					}
				}
			};

			// Start thread to read file or change directory
			new Thread(thread).start();
		} else if (c == backCommand && d != confirmAlert) {
			// Changin display is bad - so we'll do
			// some threading...again =)
			final Runnable thread = new Runnable() {
				public void run() {
					// Go back to parent directory
					changeDirectory("..");
				}
			};

			// Start thread to read file or change directory
			new Thread(thread).start();
		} else if (c == createCommand) {
			// Create the backup
			startBackup();
		}
	}
}

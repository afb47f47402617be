/*
 * Runs the TO-Kompass phone client: one canvas, a setup form, a network form and a message box,
 * with every command routed through commandAction to a shared menu command handler that calls back
 * into the public methods here. The constructor first loads stored settings, because the dialog
 * builders prefill from those fields and buildSetupDialog calls equals on geoDisplayFormat. Save
 * handlers validate form input, copy it into fields, persist it to the record store and return to
 * the canvas. GPS progress flows through setState, which shows status text, fires the GPS
 * callbacks and refreshes the menus. Starting a tour schedules a timer that periodically sends the
 * position while the last server welcome check succeeded.
 */
package com.valnezo.jmeclient;

import com.valnezo.midlet.TOBaseMidlet;
import com.valnezo.midlet.command.TOAboutCommand;
import com.valnezo.midlet.command.TOCancelNetworkSetupCommand;
import com.valnezo.midlet.command.TOCancelSetupCommand;
import com.valnezo.midlet.command.TOClearTourCommand;
import com.valnezo.midlet.command.TOConnectGpsCommand;
import com.valnezo.midlet.command.TOExitCommand;
import com.valnezo.midlet.command.TOMenuCommandHandler;
import com.valnezo.midlet.command.TONetworkSetupCommand;
import com.valnezo.midlet.command.TOSaveNetworkSetupCommand;
import com.valnezo.midlet.command.TOSaveSetupCommand;
import com.valnezo.midlet.command.TOSearchGpsCommand;
import com.valnezo.midlet.command.TOSendCancelCommand;
import com.valnezo.midlet.command.TOSendCommand;
import com.valnezo.midlet.command.TOSendOkCommand;
import com.valnezo.midlet.command.TOSetupCommand;
import com.valnezo.midlet.command.TOShowCompassCommand;
import com.valnezo.midlet.command.TOShowMainScreenCommand;
import com.valnezo.midlet.command.TOShowStatisticCommand;
import com.valnezo.midlet.command.TOStartTourCommand;
import com.valnezo.midlet.command.TOStopTourCommand;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet for TO-Kompass
 */
public class TOMidlet extends TOBaseMidlet implements CommandListener, ItemStateListener {
	/**
	 * Owns every command added to the canvas and dialogs; its updateUI is called after each state
	 * or setting change so the visible menu matches the current state.
	 */
	private TOMenuCommandHandler menuCommandHandler;

	/**
	 * Sends positions and performs the welcome check whose boolean result is stored in
	 * serverConnect.
	 */
	private TOCommunication communication;

	/**
	 * Set to true by onGpsFound and onGpsConnected, and back to false by onGpsLost.
	 */
	private boolean isGpsConnected = false;

	// dialogs
	private TextBox sendTextBox;

	protected Form setupForm;

	protected Form networkSetupForm;

	/**
	 * Limited to 12 characters, which handleFormSave also requires exactly after trimming; it is
	 * filled from deviceBluetoothAddress only when showSetup runs.
	 */
	protected TextField tfBluetoothAddress;

	private TextField tfLogin;

	private TextField tfUserKey;

	private TextField tfObjectId;

	private TextField tfTrackInterval;

	/**
	 * Index 0 is small fonts and index 1 is height correction; handleFormSave reads the same
	 * indexes, so the append order must not change.
	 */
	private ChoiceGroup cgPrefs;

	/**
	 * Entries 0, 1 and 2 map to "Deg", "DegMin" and "DegMinSec" both in buildSetupDialog and in
	 * handleFormSave.
	 */
	private ChoiceGroup cgDisplayFormat;

	private boolean useSmallFonts = false; // small fonts

	private boolean useHeightCorrection = false; // height correction

	// geo display format
	// Deg: 13.7925°E
	// DegMin: 13°47.55'E
	// DegMinSec: 13°47'33"E
	private String geoDisplayFormat;

	/** UI CONTROLLERS */
	public static final int UI_COMPASS = 9;
	/**
	 * Passed to setState: UI_COMPASS puts the canvas into full screen mode, while these two switch
	 * full screen off.
	 */
	public static final int UI_MAIN_SCREEN = 10;
	public static final int UI_STATISTIC = 11;

	/** RS INDEX CONSTANTS */
	private static final int RS_IDX_DEVICEBLUETOOTHADDRESS = 1;
	/**
	 * Record store slots; readRecordStore and the store methods must use the same index for each
	 * setting, or values are read back into the wrong field.
	 */
	private static final int RS_IDX_SMALL_FONTS = 2;
	private static final int RS_IDX_HEIGHT_CORRECTION = 3;
	private static final int RS_IDX_LOGIN = 5;
	private static final int RS_IDX_USERKEY = 6;
	private static final int RS_IDX_OBJECTID = 7;
	private static final int RS_IDX_TRACKINTERVALL = 8;
	private static final int RS_IDX_GEO_DISPLAY_FORMAT = 9;

	// Netzwerk
	private String login;

	private String userkey;

	private String objectid;

	/**
	 * handleSaveNetworkSetup rejects smaller intervals, for example 2, with an alert.
	 */
	private static final int MIN_TRACK_INTERVAL = 3; // minimales Intervall fur position
														// (sec)

	// default Intervall für Position (sec)
	private int trackIntervall = 60;

	/**
	 * Holds the last getWelcome result; canSend and timerEvent only let positions through while it
	 * is true.
	 */
	private boolean serverConnect = false; // Antwort vom Server ist ok

	// TIMER
	private Timer timer;

	/**
	 * readRecordStore runs first because the canvas and both dialog builders are created after it
	 * and the builders prefill from the loaded fields.
	 */
	public TOMidlet() {
		menuCommandHandler = new TOMenuCommandHandler(this);

		communication = new TOCommunication(this);

		// einstellungen aus recordStore lesen
		readRecordStore();

		canvas = createCanvas();

		((Displayable) canvas).setCommandListener(this);

		// *******************************************************************
		// Display
		// *******************************************************************
		menuCommandHandler.addCommand(new TOConnectGpsCommand(), canvas);

		menuCommandHandler.addCommand(new TOExitCommand(), canvas);

		menuCommandHandler.addCommand(new TOAboutCommand(), canvas);

		menuCommandHandler.addCommand(new TOShowCompassCommand(), canvas);

		menuCommandHandler.addCommand(new TOShowMainScreenCommand(), canvas);

		menuCommandHandler.addCommand(new TOSearchGpsCommand(), canvas);

		menuCommandHandler.addCommand(new TOStartTourCommand(), canvas);

		menuCommandHandler.addCommand(new TOStopTourCommand(), canvas);

		menuCommandHandler.addCommand(new TOClearTourCommand(), canvas);

		menuCommandHandler.addCommand(new TOShowStatisticCommand(), canvas);

		menuCommandHandler.addCommand(new TOSetupCommand(), canvas);

		menuCommandHandler.addCommand(new TONetworkSetupCommand(), canvas);

		menuCommandHandler.addCommand(new TOSendCommand(), canvas);

		// *******************************************************************
		// Setup
		// *******************************************************************
		setupForm = new Form("Einstellungen");

		// Each screen registers this object as listener so its commands reach commandAction and
		// from there the menu command handler.
		setupForm.setCommandListener(this);

		setupForm.setItemStateListener(this);

		menuCommandHandler.addCommand(new TOCancelSetupCommand(), setupForm);

		menuCommandHandler.addCommand(new TOSaveSetupCommand(), setupForm);

		// *******************************************************************
		// Network Setup
		// *******************************************************************
		networkSetupForm = new Form("Netzwerk");

		networkSetupForm.setCommandListener(this);

		networkSetupForm.setItemStateListener(this);

		menuCommandHandler.addCommand(new TOSaveNetworkSetupCommand(), networkSetupForm);

		menuCommandHandler.addCommand(new TOCancelNetworkSetupCommand(), networkSetupForm);

		// *******************************************************************
		// Send
		// *******************************************************************
		sendTextBox = new TextBox("Message", "", 100, TextField.ANY);

		sendTextBox.setCommandListener(this);

		menuCommandHandler.addCommand(new TOSendOkCommand(), sendTextBox);

		menuCommandHandler.addCommand(new TOSendCancelCommand(), sendTextBox);

		// Dialoge aufbauen
		buildSetupDialog();

		buildNetworkSetupDialog();

		// Runs after all commands are attached to their screens, so the first menu state covers
		// every screen.
		menuCommandHandler.updateUI();
	}

	/**
	 * Bildschirm erzeugen
	 */
	protected TOCanvas createCanvas() {
		// Factory for the canvas; handleFormSave and setState cast the result to TOCanvas and
		// Canvas, so an override must return a compatible type.
		return new TOCanvas(this);
	}

	protected void buildSetupDialog() {
		// Preferences
		cgPrefs = new ChoiceGroup("Einstellungen", ChoiceGroup.MULTIPLE);

		cgPrefs.append("Kleine Schrift", null);

		cgPrefs.setSelectedIndex(0, useSmallFonts);

		cgPrefs.append("Höhenkorrektur", null);

		cgPrefs.setSelectedIndex(1, useHeightCorrection);

		setupForm.append(cgPrefs);
		// *********************************************************************
		// CHOICE GROUP
		// *********************************************************************
		cgDisplayFormat = new ChoiceGroup("Anzeigeformat", ChoiceGroup.EXCLUSIVE);

		cgDisplayFormat.append("13.7925\u00b0E", null);

		cgDisplayFormat.append("13\u00b047.55'E", null);

		cgDisplayFormat.append("13\u00b047'33\"E", null);

		// The stored value was defaulted to "DegMin" by readRecordStore when missing; a value
		// matching none of the three strings selects no entry here.
		if (geoDisplayFormat.equals("Deg")) {
			cgDisplayFormat.setSelectedIndex(0, true);
		} else if (geoDisplayFormat.equals("DegMin")) {
			cgDisplayFormat.setSelectedIndex(1, true);
		} else if (geoDisplayFormat.equals("DegMinSec")) {
			cgDisplayFormat.setSelectedIndex(2, true);
		}

		setupForm.append(cgDisplayFormat);

		// *********************************************************************
		// Bluetooth-Adresse
		// *********************************************************************
		tfBluetoothAddress = new TextField("BT-Adresse:", null, 12, TextField.ANY);

		setupForm.append(tfBluetoothAddress);
	}

	/**
	 * Netzwerk-Dialog aufbauen
	 */
	protected void buildNetworkSetupDialog() {
		// Fields start with the stored network settings; the object id allows three decimal digits
		// and the track interval three characters, so at most 999 seconds.
		tfLogin = new TextField("Login:", login, 40, TextField.EMAILADDR);

		networkSetupForm.append(tfLogin);

		tfUserKey = new TextField("UserKey:", userkey, 32, TextField.ANY);

		networkSetupForm.append(tfUserKey);

		tfObjectId = new TextField("ObjectId:", objectid, 3, TextField.DECIMAL);

		networkSetupForm.append(tfObjectId);

		tfTrackInterval = new TextField("Track-Intervall (sec):", String.valueOf(trackIntervall), 3,
				TextField.DECIMAL);

		networkSetupForm.append(tfTrackInterval);
	}

	protected String appName() {
		return "TOKompass";
	}

	/**
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() throws MIDletStateChangeException {
		// With a saved Bluetooth address the app reconnects to that device directly, otherwise it
		// starts a device search.
		super.startApp();

		if (deviceBluetoothAddress != null) {
			connectGPS();
		} else {
			searchGPS();
		}
	}

	public void showSetup() {
		if (deviceBluetoothAddress != null) {
			// The field is only overwritten when an address exists, so without one it keeps
			// whatever was typed earlier.
			tfBluetoothAddress.setString(deviceBluetoothAddress);
		}

		display.setCurrent(setupForm);
	}

	public void showNetworkSetup() {
		display.setCurrent(networkSetupForm);
	}

	public void cancelDialog() {
		display.setCurrent(canvas);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(final Command cmd, final Displayable displayable) {
		menuCommandHandler.commandAction(cmd, displayable);
	}

	public void sendCommand() {
		// Sends the current position together with the typed message, then returns to the canvas.
		communication.sendPosition(super.position, sendTextBox.getString());
		display.setCurrent(canvas);
	}

	// TOUR
	public void startTour() {
		// The timer is started even when no statistics object exists; only the statistics start
		// and the switch to the statistic screen depend on it.
		startTimer();
		if (stats != null) {
			stats.start();
			setState(UI_STATISTIC);
		}
	}

	public void stopTour() {
		// Stops sending and statistics but keeps the collected data, unlike clearTour, which also
		// clears it.
		stopTimer();
		if (stats != null) {
			stats.stop();
			menuCommandHandler.updateUI();
		}
	}

	public void clearTour() {
		stopTimer();
		if (stats != null) {
			stats.stop();
			stats.clear();
			menuCommandHandler.updateUI();
		}
	}

	public void itemStateChanged(Item arg0) {
	}

	/**
	 * Einstellungen speichern
	 */
	public void handleFormSave() {
		// A wrong length, for example "00112233" with 8 characters, shows an alert and returns
		// before any preference is applied, so the font and format choices on the form are not
		// saved either.
		if (tfBluetoothAddress.getString() != null) {
			String btAddress = tfBluetoothAddress.getString().trim();

			if (btAddress.length() != 12) {
				alert("Die Bluetooth-Adresse muss 12 Stellen haben");
				return;
			}
			deviceBluetoothAddress = btAddress;

			storeDeviceAdressToRms();

			// In state 3 (no GPS found), 4 (GPS lost) or 7 the status line is replaced by the
			// not-connected text; other states keep their message.
			if (state == 4 || state == 7 || state == 3) {
				setMessage("nicht verbunden");
			}

		}

		useSmallFonts = cgPrefs.isSelected(0);
		useHeightCorrection = cgPrefs.isSelected(1);

		// fonts neu setzen
		(((TOCanvas) canvas)).setFonts();

		// getSelectedIndex returns -1 when nothing is selected, which the default branch turns
		// into "DegMin", the same fallback readRecordStore uses.
		switch (cgDisplayFormat.getSelectedIndex()) {
		case 0:
			geoDisplayFormat = "Deg";
			break;
		case 1:
			geoDisplayFormat = "DegMin";
			break;
		case 2:
			geoDisplayFormat = "DegMinSec";
			break;
		default:
			geoDisplayFormat = "DegMin";
		}

		// storePreferencesToRms
		storePreferencesToRms();
		display.setCurrent(canvas);
		menuCommandHandler.updateUI();
	}

	/**
	 * Fields are assigned one after another, so if a later check fails, earlier values such as
	 * login are already changed in memory but storeNetworkSettingsToRms is skipped.
	 */
	public void handleSaveNetworkSetup() {
		if (tfLogin.getString() != null) {
			login = tfLogin.getString().trim();
		}

		// An empty key field leaves the previous user key unchanged; a non-empty one must have
		// exactly 32 characters after trimming.
		if (tfUserKey.getString() != null && tfUserKey.getString().trim().length() > 0) {
			String key = tfUserKey.getString().trim();

			if (key.length() != 32) {
				alert("Der Userkey muss 32 Zeichen haben!");
				return;
			}
			userkey = key;
		}

		if (tfObjectId.getString() != null) {
			objectid = tfObjectId.getString().trim();
		}

		if (tfTrackInterval.getString() != null) {
			int interval;
			try {
				// The text is parsed without trimming: "abc" gives the whole-number alert, "2" the
				// minimum alert, and "60" is accepted as 60 seconds.
				interval = Integer.parseInt(tfTrackInterval.getString());
			} catch (NumberFormatException e) {
				alert("Das TrackIntervall muss eine ganze Zahl sein!");
				return;
			}

			if (interval < MIN_TRACK_INTERVAL) {
				alert("Das minimale TrackIntervall beträgt " + MIN_TRACK_INTERVAL + " Sekunden!");
				return;
			}
			trackIntervall = interval;
		}
		storeNetworkSettingsToRms();

		// Server Verbindung prüfen
		serverConnect = communication.getWelcome(false);

		display.setCurrent(canvas);
		menuCommandHandler.updateUI();
	}

	public void alert(String text) {
		// Alert.FOREVER keeps the alert on screen until the user dismisses it, after which MIDP
		// shows the previous screen again.
		alert(text, Alert.FOREVER);
	}

	public void alert(String text, int timeout) {
		Alert alert = new Alert("ValneZo", text, null, AlertType.INFO);

		alert.setTimeout(timeout);

		Display.getDisplay(this).setCurrent(alert);
	}

	/**
	 * get parameters from record store
	 */
	protected void readRecordStore() {
		deviceBluetoothAddress = rs.getValueFromRms(RS_IDX_DEVICEBLUETOOTHADDRESS);
		useSmallFonts = rs.getBooleanValueFromRms(RS_IDX_SMALL_FONTS);
		useHeightCorrection = rs.getBooleanValueFromRms(RS_IDX_HEIGHT_CORRECTION);
		geoDisplayFormat = rs.getValueFromRms(RS_IDX_GEO_DISPLAY_FORMAT);

		// Netzwerkeinstellungen lesen
		login = rs.getValueFromRms(RS_IDX_LOGIN);
		userkey = rs.getValueFromRms(RS_IDX_USERKEY);
		objectid = rs.getValueFromRms(RS_IDX_OBJECTID);

		int ti = rs.getIntValueFromRms(RS_IDX_TRACKINTERVALL);
		// -1 is treated as "no stored interval" and replaced by the 60 second default.
		if (ti == -1) {
			trackIntervall = 60;
		} else {
			trackIntervall = ti;
		}

		if (geoDisplayFormat == null) {
			geoDisplayFormat = "DegMin";
		}
	}

	/**
	 * save settings to record store
	 */
	protected void storePreferencesToRms() {
		rs.storeBooleanValueToRms(RS_IDX_SMALL_FONTS, useSmallFonts);
		rs.storeBooleanValueToRms(RS_IDX_HEIGHT_CORRECTION, useHeightCorrection);
		rs.storeValueToRms(RS_IDX_GEO_DISPLAY_FORMAT, geoDisplayFormat);
	}

	/**
	 * Netzwerkeinstellungen speichern
	 */
	protected void storeNetworkSettingsToRms() {
		// Empty or null values are not written, so clearing a form field does not erase the stored
		// value; it is read back on the next start.
		if (login != null && login.length() > 0) {
			rs.storeValueToRms(RS_IDX_LOGIN, login);
		}

		if (userkey != null && userkey.length() > 0) {
			rs.storeValueToRms(RS_IDX_USERKEY, userkey);
		}

		if (objectid != null && objectid.length() > 0) {
			rs.storeValueToRms(RS_IDX_OBJECTID, objectid);
		}

		// The interval is always written, since it is an int that handleSaveNetworkSetup has
		// already checked against the minimum.
		rs.storeIntValueToRms(RS_IDX_TRACKINTERVALL, trackIntervall);
	}

	/**
	 * Device Adresse speichern
	 */
	private void storeDeviceAdressToRms() {
		rs.storeValueToRms(RS_IDX_DEVICEBLUETOOTHADDRESS, this.deviceBluetoothAddress);
	}

	public void about() {
		Alert alert = new Alert("TO-Kompass", "compass.example\n©2006 - 2008 Max Mustermann", null, null);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert);
	}

	public void searchGPS() {
		// A null address makes the GPS component search for a device instead of connecting to the
		// saved one used by connectGPS.
		setState(1);
		gps.setDeviceBluetoothAddress(null);
		gps.start();
	}

	public void connectGPS() {
		setState(5);
		gps.setDeviceBluetoothAddress(deviceBluetoothAddress);
		gps.start();
	}

	/**
	 * Cmd Send
	 */
	public void send() {
		Display.getDisplay(this).setCurrent(sendTextBox);
	}

	public void exitMidlet() {
		// The destroy exception is ignored because notifyDestroyed is called afterwards in every
		// case.
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			// ignore
		}
		notifyDestroyed();
	}

	/**
	 * change HMI-state (UI)
	 * 
	 * @param state
	 */
	public synchronized void setState(int state) {
		// Synchronized so callers on different threads cannot interleave state changes; states 2
		// and 6 re-enter through setState(UI_MAIN_SCREEN), so setState(6) runs onGpsConnected,
		// ends in state 10 with full screen off, and calls updateUI twice.
		this.state = state;

		switch (state) {
		case 1:
			setMessage("Suche GPS...");
			break;
		case 4:
			onGpsLost();
			break;
		case 3:
			setMessage("Kein GPS gefunden");
			break;
		case 5:
			setMessage("Verbinde GPS...");
			break;
		case 2:
			onGpsFound();
			setState(UI_MAIN_SCREEN);
			break;
		case 6:
			onGpsConnected();
			setState(UI_MAIN_SCREEN);
			break;
		case UI_COMPASS:
			((Canvas) canvas).setFullScreenMode(true);
			break;
		case UI_MAIN_SCREEN:
			((Canvas) canvas).setFullScreenMode(false);
			break;
		case UI_STATISTIC:
			((Canvas) canvas).setFullScreenMode(false);
			break;
		}

		menuCommandHandler.updateUI();
	}

	public boolean canSendHTTP() {
		// Empty strings pass this check; only null credentials or debug mode block HTTP sending.
		if (!isDebug && login != null && objectid != null && userkey != null) {
			return true;
		}
		return false;
	}

	public boolean hasServerConnect() {
		return serverConnect;
	}

	public boolean canSend() {
		return hasServerConnect();
	}

	protected void onGpsFound() {
		super.onGpsFound();
		// The device address is persisted after the base class has handled the found device, so
		// the next start can connect directly.
		storeDeviceAdressToRms();

		isGpsConnected = true;

		serverConnect = communication.getWelcome(true);

		menuCommandHandler.updateUI();
	}

	protected void onGpsConnected() {
		super.onGpsConnected();

		isGpsConnected = true;

		serverConnect = communication.getWelcome(true);

		menuCommandHandler.updateUI();
	}

	protected void onGpsLost() {
		super.onGpsLost();
		isGpsConnected = false;

		menuCommandHandler.updateUI();
	}

	/**
	 * absenden der Position
	 */
	final void timerEvent() {
		// The message text is null for timed sends; nothing is sent while the position data is
		// invalid or the server check failed.
		if (super.position.dataValid && hasServerConnect()) {
			communication.sendPosition(super.position, null);
		}
	}

	// Timer
	private void startTimer() {
		// The interval is converted from seconds to milliseconds, for example 60 becomes 60000,
		// used both as first delay and as period, so the first send happens one interval after the
		// tour starts.
		int msecs = trackIntervall * 1000;
		timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				// Guards the first runs, before the base class has a position object to send.
				if (position != null) {
					timerEvent();
				}
			}
		}, msecs, msecs);
	}

	private void stopTimer() {
		// Cancels only an existing timer and then clears the reference, so stopTour and clearTour
		// can be called with no tour running.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	public String login() {
		return login;
	}

	public String userkey() {
		return userkey;
	}

	public String objectid() {
		return objectid;
	}

	public boolean isGpsConnected() {
		return isGpsConnected;
	}

	public boolean useSmallFonts() {
		return useSmallFonts;
	}

	public boolean useHeightCorrection() {
		return useHeightCorrection;
	}

	public String geoDisplayFormat() {
		return geoDisplayFormat;
	}
}

package com.valnezo.midlet;

import com.valnezo.gps.TOBluetoothGPSConnection;
import com.valnezo.gps.TOGPSConnection;
import com.valnezo.nmea.TONmea0183Sentence;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Subclasses must assign canvas before startApp runs and before any setMessage or setPositionData
 * call, since both repaint it.
 */
public abstract class TOBaseMidlet extends MIDlet {

    protected boolean isDebug = false;

    /** Constant for startup ui state */
    public final static int UI_STARTUP = 0;

    /** Constant for querying GPS ui state */
    public final static int UI_SEARCHING_GPS = 1;

    /** Constant for finished query GPS ui state (GPS found) */
    public final static int UI_GPS_FOUND = 2;

    /** Constant for finished query GPS ui state (GPS not found) */
    public final static int UI_GPS_NOT_FOUND = 3;

    /** Constant for finished query GPS ui state (GPS found, but cannot be retrieved) */
    public final static int UI_GPS_LOST = 4;

    /** Constant for connecting GPS ui state */
    public final static int UI_CONNECTING_GPS = 5;

    /** Constant for finished connect GPS ui state (GPS connected) */
    public final static int UI_GPS_CONNECTED = 6;

    /** Constant for finished connect GPS ui state (GPS not connected) */
    public final static int UI_GPS_NOT_CONNECTED = 7;

    /** Current ui state */
    protected int state = 0;

    /** display message */
    protected String message;

    /** the position data */
    public TOPositionData position;

    /** object for managing the gps connection */
  protected TOGPSConnection gps;

    /** the canvas for drawing on mobile device display */
    protected TOBaseCanvas canvas;
    
    /** MIDlet Display */
    protected Display display;

    /** Store to gather the needed measured data */
    protected TORecordStore rs = new TORecordStore(appName());

    /** Statistic store to gather data during ride */
    protected TOStatisticStore stats = new TOStatisticStore(this);

    protected String deviceBluetoothAddress;

    /** Application name */
    protected abstract String appName();
    
    /** Receives ui state changes; the state is not stored */
    public synchronized void setState(int aState) {
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized TOStatisticStore getStatisticStore() {
        return stats;
    }

    public synchronized String getMessage() {
        return message;
    }

   public synchronized void setMessage(String aMessage) {
        message = aMessage;
        canvas.repaint();
    }

 /**
  * position is null until onGpsFound or onGpsConnected, and again after onGpsLost; then fixes are
  * dropped and the statistics are not fed.
  */
 public synchronized void setPositionData(TONmea0183Sentence gpsSentence) {
        if (position != null) {
            position.setData(gpsSentence);
            stats.setPosition(position);
        }
        // Any fix clears the status message so the canvas shows position data instead.
        message = null;
        canvas.repaint();
    }

    public synchronized TOPositionData getPosition() {
        return position;
    }

   public synchronized void setLastValidDeviceAddress(String deviceAdress) {
        deviceBluetoothAddress = deviceAdress;
    }

    /** Method is called when a GPS device is found */
    protected void onGpsFound() {
        // The message is set and repainted before position exists, so drawing code must accept a
        // null position.
        setMessage("GPS gefunden!");
        position = new TOPositionData();
    }

    /** Method is called when a new GPS connection is established */
   protected void onGpsConnected() {
        setMessage("verbunden!");
        position = new TOPositionData();
    }

     /** Method is called when connection is lost */
    protected void onGpsLost() {
        setMessage("Verbindungsabbruch");
        // Clearing position makes later setPositionData calls skip both the data update and the
        // statistics.
        position = null;
    }
 
     /**
     * Stops the Midlet
     */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      gps.setExit(true);
      rs.close();
    }

    /**
     * Pauses the Midlet
     */
    protected void pauseApp() {

    }

    /**
     * Starts the Midlet.
     */
  protected void startApp() throws MIDletStateChangeException {
        // get display for Midlet
        this.display = Display.getDisplay(this);

        // show canvas for drawing on display
        this.display.setCurrent(this.canvas);
        // create gps connection object after canvas is ready
        this.gps = new TOBluetoothGPSConnection(this);

    }

    public String deviceBluetoothAddress() {
        return this.deviceBluetoothAddress;
    }

}

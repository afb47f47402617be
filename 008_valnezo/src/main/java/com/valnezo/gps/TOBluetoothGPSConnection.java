/*
 * Runs on its own thread to get a serial Bluetooth link to a GPS receiver, then passes NMEA
 * sentences to the midlet until the inherited exit flag is set. With no stored address,
 * searchForGPSDevice starts an inquiry, and deviceDiscovered probes each device found by opening
 * channel 1 and looking for "$GP". The first device that matches ends the inquiry, and
 * inquiryCompleted then releases run from its polling loop. With a stored address,
 * setLastGPSDevice connects directly. The listener callbacks and run share connection,
 * inputStream, positionReader and validDevice, so setDeviceBluetoothAddress must be called before
 * the thread starts for the direct path to be chosen.
 */
package com.valnezo.gps;

import com.valnezo.midlet.TOBaseMidlet;
import com.valnezo.midlet.TOException;
import com.valnezo.nmea.TONmea0183Sentence;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public class TOBluetoothGPSConnection extends TOGPSConnection implements DiscoveryListener {

  private StreamConnection connection;
  private InputStream inputStream;
  private DiscoveryAgent agent;
  private boolean validDevice;
  /**
   * Written by the inquiryCompleted callback and polled by run on another thread; volatile makes
   * the change visible to the polling loop.
   */
  private volatile boolean searching;
  private TOPositionReader positionReader;
  private String deviceBluetoothAddress;

  public TOBluetoothGPSConnection(TOBaseMidlet aMidlet) {
    midlet = aMidlet;
  }
  public void run() {
    try {
      // A null or blank address selects discovery; any other address skips the inquiry entirely.
      if (deviceBluetoothAddress == null || deviceBluetoothAddress.trim().length() <= 0) {
        searchForGPSDevice();
        // Polls every 200 ms until inquiryCompleted clears the flag, which happens both when the
        // inquiry ends normally and after cancelInquiry.
        while (searching) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
        }
        if (!validDevice) {
          midlet.setState(3);
          return;
        } else {
          midlet.setState(2);
        }
      } else {
        if (!setLastGPSDevice()) {
          midlet.setState(7);
          return;
        }
        midlet.setState(6);
      }
      // A null sentence means the reader hit end of stream, a read error or an unparsable
      // sentence, and reading stops with state 4.
      while (!exit) {
        TONmea0183Sentence positionSentence = positionReader.getNextSentence();
        if (positionSentence == null) {
          midlet.setState(4);
          return;
        }
        midlet.setPositionData(positionSentence);
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
      }
    } catch (TOException e) {
      midlet.setMessage(e.getMessage());
    } finally {
      // stream and link are released when reading ends, so a later search or connect can open
      // them again
      closeLink();
    }
  }
  /**
   * Closes the stream before its connection and ignores close errors; the fields keep their
   * references.
   */
  private void closeLink() {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
    }
  }
  public boolean setLastGPSDevice() {
    try {
      // Uses RFCOMM channel 1 with no authentication or encryption, the same URL form as the
      // discovery probe.
      connection = (StreamConnection) Connector.open(new StringBuffer("btspp://").append(deviceBluetoothAddress).append(":1;authenticate=false;master=false;encrypt=false").toString());
      inputStream = ((InputConnection) connection).openInputStream();
      validDevice = true;
      positionReader = new TOPositionReader(inputStream);
      return true;
    } catch (IllegalArgumentException e) {
      // Connector.open throws IllegalArgumentException for a malformed URL, which here comes from
      // a bad stored address.
      midlet.setMessage("Fehler: BT-Adresse");
      return false;
    } catch (IOException e) {
      midlet.setMessage("Fehler: Connect");
      return false;
    } catch (SecurityException e) {
      midlet.setMessage("Verbindung verboten!");
      return false;
    }
  }
  public void searchForGPSDevice() throws TOException {
    validDevice = false;
    // The flag is set before the inquiry starts, so run cannot see false before any callback has
    // had a chance to run.
    searching = true;
    try {
      LocalDevice local = LocalDevice.getLocalDevice();
      agent = local.getDiscoveryAgent();
      // startInquiry returns at once; results arrive later through deviceDiscovered and
      // inquiryCompleted.
      agent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (BluetoothStateException e) {
      throw new TOException("Bluetooth kann nicht initialisiert werden.");
    }
  }
  public boolean hasValidDevice() {
    return validDevice;
  }
  /**
   * Returns null until a reader exists, which is only after a successful probe or direct connect.
   */
  public TONmea0183Sentence getNextSentence() throws TOException {
    return positionReader != null ? positionReader.getNextSentence() : null;
  }
  // -- Implementation of the DiscoveryListener --
  public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
    // Each discovered device is connected and probed here, on the discovery callback, before the
    // inquiry can move on.
    try {
      connection = (StreamConnection) Connector.open(new StringBuffer("btspp://").append(remoteDevice.
          getBluetoothAddress()).append(":1;authenticate=false;master=false;encrypt=false").toString());
      inputStream = ((InputConnection) connection).openInputStream();
      byte buf[] = new byte[256];
      midlet.setMessage("Suche $GP");
      int maxTry = 6; // in den ersten 6 Paketen wird nach einer $GP-Zeichenkette gesucht.
      while(maxTry > 0) {
        // A read returning zero or end of stream ends the probe early, just as six reads without a
        // match do.
        if(inputStream.read(buf) > 0) {
          String test = new String(buf);
          if(test.indexOf("$GP") > -1) {
            // The inquiry is cancelled so no other device is probed, and this open stream goes to
            // the reader; the bytes already read by the probe are not seen again.
            agent.cancelInquiry(this);
            validDevice = true;
            midlet.setLastValidDeviceAddress(remoteDevice.getBluetoothAddress());
            positionReader = new TOPositionReader(inputStream);
            return;
          }
          maxTry--;
        } else {
          break;
        }
      }
      // Closing here drops devices that do not send NMEA text and lets the inquiry continue.
      inputStream.close();
      connection.close();
    } catch (IOException e) {
      midlet.setMessage("I/O-Exception");
      // closeLink closes the fields, which at this point hold this probe's link.
      closeLink();
    } catch (SecurityException e) {
      midlet.setMessage("Verbindung verboten!");
    }
  }
  public void inquiryCompleted(int discType) {
    searching = false;
  }
  public void serviceSearchCompleted(int transID, int respCode) {
    // Nothing to do...
  }
  public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    // Nothing to do...
  }
  public void setDeviceBluetoothAddress(String aDeviceBluetoothAddress) {
    deviceBluetoothAddress = aDeviceBluetoothAddress;
  }
}

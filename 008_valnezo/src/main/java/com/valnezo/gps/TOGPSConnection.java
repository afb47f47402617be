package com.valnezo.gps;

import com.valnezo.midlet.TOBaseMidlet;

/**
 * Base of the GPS connections. Every start() runs the subclass's run() in a new thread, so a
 * search or connect can be started again after a failed one or a lost connection.
 */
public abstract class TOGPSConnection implements Runnable {

  protected TOBaseMidlet midlet;
  protected volatile boolean exit;

  public void setExit(boolean aExit) {
    exit = aExit;
  }
  public abstract void setDeviceBluetoothAddress(String aDeviceBluetoothAddress);

  public void start() {
    exit = false;
    new Thread(this).start();
  }
}

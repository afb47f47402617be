package stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for a Bluetooth GPS receiver: a second device of BlueCove's emulated Bluetooth stack in
 * this JVM, discoverable, with a serial port service on RFCOMM channel 1. Each connection gets the
 * NMEA lines of the file named by the setting gps.nmea, one line every gps.interval ms (default
 * 500), and is closed at the end of the file, as when the receiver is switched off.
 */
public final class GpsReceiver implements Runnable {

	private static boolean started;

	private final StreamConnection connection;

	private GpsReceiver(StreamConnection connection) {
		this.connection = connection;
	}

	/** Sets up the emulated stack: this thread's device is the phone, a new thread's the receiver. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		LocalDevice.getLocalDevice();
		Thread device = new Thread(new Runnable() {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					// The emulator hands out channels from 1: the receiver's service is on 1.
					StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
							.open("btspp://localhost:1101;name=GPS");
					while (true) {
						Thread serve = new Thread(new GpsReceiver(notifier.acceptAndOpen()), "GPS receiver");
						serve.setDaemon(true);
						serve.start();
					}
				} catch (Exception e) {
					System.err.println("GPS receiver stand-in stopped: " + e);
				}
			}
		}, "GPS receiver device");
		device.setDaemon(true);
		device.start();
	}

	public void run() {
		String file = System.getProperty("gps.nmea");
		long interval = Long.getLong("gps.interval", 500).longValue();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			OutputStream out = connection.openOutputStream();
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					out.write((line + "\r\n").getBytes("US-ASCII"));
					out.flush();
					Thread.sleep(interval);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			System.err.println("GPS receiver stand-in, track " + file + ": " + e);
		} finally {
			try {
				connection.close();
			} catch (IOException ignored) {
				// closed
			}
		}
	}
}

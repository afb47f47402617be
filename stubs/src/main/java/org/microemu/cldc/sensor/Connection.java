// Stand-in accelerometer (JSR-256 "sensor:" connection), found by MicroEmulator's Connector by its name.
// Every 100 ms it re-reads the file named by the system property sensor.file, whose first line holds
// x y z in m/s^2, and hands them to the listener as channels 0, 1, 2. Edit the file to tilt the device.
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, Runnable {

	private volatile DataListener listener;
	private int bufferSize;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	public void setDataListener(DataListener listener, int bufferSize) {
		this.bufferSize = bufferSize;
		this.listener = listener;
		Thread t = new Thread(this, "sensor");
		t.setDaemon(true);
		t.start();
	}

	public void removeDataListener() {
		listener = null;
	}

	public void close() {
		listener = null;
	}

	public void run() {
		DataListener l;
		while ((l = listener) != null) {
			double[] xyz = read();
			if (xyz != null) {
				Data[] data = new Data[3];
				for (int i = 0; i < 3; i++) {
					final double[] values = new double[bufferSize];
					Arrays.fill(values, xyz[i]);
					data[i] = new Data() {
						public double[] getDoubleValues() {
							return values;
						}
					};
				}
				l.dataReceived(this, data, false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** x, y, z from the first line of the readings file, or null while it can't be read. */
	private static double[] read() {
		String file = System.getProperty("sensor.file");
		if (file == null) {
			return null;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				StringTokenizer st = new StringTokenizer(String.valueOf(in.readLine()));
				return new double[] { Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()) };
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}

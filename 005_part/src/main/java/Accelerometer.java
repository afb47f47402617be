/*
 * Reads the device's "acceleration"/"user" sensor and keeps its latest X, Y and Z values scaled
 * down by a divisor derived from sensitivity. The constructor picks the first matching sensor,
 * then opens a connection that registers this object as listener; each callback overwrites the
 * public fields that the getters return.
 */
import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class Accelerometer implements DataListener
{
	private SensorConnection m_conn = null;
	public int m_accX;
	public int m_accY;
	public int m_accZ;
	public int m_delta;
	private int m_sensitivity;
	private int m_samples;
	public SensorInfo m_sensorInfo;
	private static Data[] data;

	// constructor
	public Accelerometer(int samples, int sensitivity) {
		m_sensitivity = sensitivity;
		m_samples = samples;

		// Integer division, so sensitivity 50 gives a divisor of 20, and sensitivity 0 throws
		// ArithmeticException.
		m_delta = 1000 / sensitivity;

		init();
		connect(true);
	}

	// initialise accelerometer
	public boolean init(){
		SensorInfo[] info = SensorManager.findSensors("acceleration", "user");

		if(info != null && info.length > 0) {
			m_sensorInfo = info[0];
			return true;
		}
		else return false;
	}

	// open accelerometer connection
	public void connect(boolean bListener){
		try {
			// Makes repeated calls no-ops while a connection is open.
			if (m_conn == null){
				m_conn = (SensorConnection) Connector.open(m_sensorInfo.getUrl());
				if(bListener) {
					m_conn.setDataListener(this, m_samples);
				}
			}
		}
		catch(Exception e) { }
	}

	// close accelerometer connection
	public void disconnect(){
		try{
			// the listener has to be removed while the connection is still open
			m_conn.removeDataListener();
			m_conn.close();
			// Clearing the field lets a later connect reopen.
			m_conn = null;
		}
		catch(Exception e) {}
	}

	int getValueX(){
		return m_accX;
	}

	int getValueY(){
		return m_accY;
	}

	int getValueZ(){
		return m_accZ;
	}


	// data received: channel 0 holds X, channel 1 Y, channel 2 Z
	public void dataReceived(SensorConnection sensorConnection, Data[] data, boolean isDataLost) {
		// The cast truncates before the integer division: 45.7 becomes 45, then 45/20 gives 2.
		m_accX = (int) data[0].getDoubleValues()[0]/m_delta;
		m_accY = (int) data[1].getDoubleValues()[0]/m_delta;
		m_accZ = (int) data[2].getDoubleValues()[0]/m_delta;
	}
}

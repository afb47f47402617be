// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: only the members called.
// The one sensor is the stand-in accelerometer of org.microemu.cldc.sensor.Connection.
package javax.microedition.sensor;

public class SensorManager {
	private SensorManager() {
	}

	/** The accelerometer for quantity "acceleration", no sensor for any other. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if (!"acceleration".equals(quantity)) {
			return new SensorInfo[0];
		}
		return new SensorInfo[] { new SensorInfo() {
			public String getUrl() {
				return "sensor:acceleration;contextType=user";
			}
		} };
	}
}

// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: only the members called.
package javax.microedition.sensor;

public interface SensorInfo {
	String getUrl();
}

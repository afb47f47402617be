// Stand-in for JSR-256 (javax.microedition.sensor), which no registry serves: only the members called.
package javax.microedition.sensor;

/** The values of one channel (0 = x, 1 = y, 2 = z for the accelerometer). */
public interface Data {
	double[] getDoubleValues();
}

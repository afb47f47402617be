/*
 * Writes one line of readings to a temporary file named by the sensor.file property, then checks
 * that Accelerometer reports them as integers cut toward zero at sensitivity 1000 (1.7 gives 1,
 * -3.35 gives -3) and scaled down at 250.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A caller reads the stand-in accelerometer through Accelerometer's getters. */
public class AccelerometerTest {

	@Test
	public void callerReadsTheSensorsValues() throws Exception {
		File readings = File.createTempFile("sensor", ".txt");
		Files.write(readings.toPath(), "1.7 -3.35 9.66\n".getBytes("US-ASCII"));
		System.setProperty("sensor.file", readings.getPath());
		Accelerometer acc = new Accelerometer(1, 1000);
		try {
			long end = System.currentTimeMillis() + 5000;
			// Z stays 0 until a reading has been taken, so the loop polls every 20 ms for up to 5
			// s; the second instance's loop shares the same deadline.
			while (acc.getValueZ() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(1, acc.getValueX());
			assertEquals(-3, acc.getValueY());
			assertEquals(9, acc.getValueZ());
			// Sensitivity 250 divides the readings by 4: 9.66 gives 9 / 4 = 2.
			Accelerometer coarse = new Accelerometer(1, 250);
			while (coarse.getValueZ() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			coarse.disconnect();
			assertEquals(2, coarse.getValueZ());
		} finally {
			acc.disconnect();
			System.clearProperty("sensor.file");
			readings.delete();
		}
	}
}

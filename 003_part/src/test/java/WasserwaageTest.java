import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Emu;

/** The level and its Exit, with readings from the stand-in accelerometer's file. */
public class WasserwaageTest {

	private File readings;
	private Emu emu;

	@Before
	public void setUp() throws Exception {
		readings = File.createTempFile("sensor", ".txt");
		System.setProperty("sensor.file", readings.getPath());
		emu = new Emu("-d", "device/large.xml");
	}

	@After
	public void tearDown() {
		System.clearProperty("sensor.file");
		emu.destroy();
		readings.delete();
	}

	private void tilt(String xyz) throws Exception {
		Files.write(readings.toPath(), (xyz + "\n").getBytes("US-ASCII"));
	}

	/** Polls until the canvas shows the angle; returns the painted screen. */
	private Image waitForAngle(String angle) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		List<String> shown;
		do {
			Thread.sleep(200);
			shown = emu.drawnStrings();
		} while (!shown.contains(angle) && System.currentTimeMillis() < end);
		assertTrue(shown.toString(), shown.contains(angle));
		Thread.sleep(50); // the bubble is moved after the frame that shows the angle
		return emu.paint();
	}

	private static boolean bubbleAt(Image screen, int y) {
		return Emu.pixel(screen, 127, y) != Emu.pixel(screen, 60, y);
	}

	@Test
	public void levelShowsAngleAndMovesBubbleWhenReadingsChange() throws Exception {
		tilt("0 1.7 9.66");
		emu.startFromSuite("Wasserwaage"); // as the suite start loads it: mMath from the emulator's class path
		Canvas canvas = emu.waitForCurrent(Canvas.class, 5000);
		assertTrue(canvas.getWidth() >= 240 && canvas.getHeight() >= 353);

		Image screen = waitForAngle("10.0°"); // y > 0: bubble 20 px up from 160
		assertTrue(bubbleAt(screen, 145));
		assertFalse(bubbleAt(screen, 185));

		tilt("0 -3.35 9.22");
		screen = waitForAngle("20.0°"); // y < 0: bubble 40 px down from 160
		assertTrue(bubbleAt(screen, 230));
		assertFalse(bubbleAt(screen, 195));
	}

	@Test
	public void bubbleStaysOnTheLevel() throws Exception {
		tilt("0 9.81 0");
		emu.start(Wasserwaage.class);
		emu.waitForCurrent(SCanvas.class, 5000);
		Image screen = waitForAngle("90.0°"); // 160 - 180 is clamped to 30
		assertTrue(bubbleAt(screen, 31));
		assertFalse(bubbleAt(screen, 29));
	}

	@Test
	public void exitDisconnectsTheSensorAndEndsTheMidlet() throws Exception {
		tilt("0 1.7 9.66");
		Wasserwaage midlet = emu.start(Wasserwaage.class);
		SCanvas canvas = emu.waitForCurrent(SCanvas.class, 5000);
		waitForAngle("10.0°");

		emu.fireCommand("Exit");
		assertNull(MIDletBridge.getMIDletContext(midlet)); // notifyDestroyed ended it
		double y = canvas.yAccel;
		tilt("0 -3.35 9.22");
		Thread.sleep(500);
		assertEquals(y, canvas.yAccel, 0);
	}
}

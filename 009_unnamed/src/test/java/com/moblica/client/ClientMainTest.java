package com.moblica.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Emu;

/**
 * The client MIDlet as it runs against the stand-in server
 * (stubs.ScreenServer on the manifest's 127.0.0.1:7600). The boot test runs first: it needs the port
 * before the stand-in takes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientMainTest {

	private static final StringBuffer log = new StringBuffer();
	private int mark;
	private Emu emu;

	@BeforeClass
	public static void teeOutput() {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				log.append((char) b);
			}
		}, true));
	}

	@After
	public void stop() {
		if (emu != null) {
			emu.destroy();
		}
		System.clearProperty("screenserver.upgrade");
		System.clearProperty("screenserver.dir");
		System.clearProperty("screenserver.bundletime");
	}

	private Canvas start(String... emuArgs) throws Exception {
		mark = log.length();
		emu = new Emu(emuArgs);
		emu.startFromSuite("com.moblica.client.ClientMain");
		return emu.waitForCurrent(Canvas.class, 5000);
	}

	/** Starts the client again in the same emulator, so with the same record stores. */
	private void restart() throws Exception {
		emu.destroy();
		mark = log.length();
		emu.startFromSuite("com.moblica.client.ClientMain");
		emu.waitForCurrent(Canvas.class, 5000);
	}

	private void waitFor(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (log.indexOf(text, mark) < 0) {
			assertTrue("no \"" + text + "\" within " + ms + " ms", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the painted pixel has the colour (-1: is bluish, as the splash; -2: is reddish). */
	private Image waitForPixel(int x, int y, int rgb, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			Image img = emu.paint();
			int p = Emu.pixel(img, x, y);
			if (p == rgb || rgb == -1 && (p & 0xff) > (p >> 16) + 40 || rgb == -2 && (p >> 16) > (p & 0xff) + 80) {
				return img;
			}
			assertTrue(String.format("pixel %d,%d is %06x, not %06x", x, y, Emu.pixel(img, x, y), rgb),
					System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Pixels of the colour within the rectangle. */
	private static int count(Image img, int x0, int y0, int w, int h, int rgb) {
		int n = 0;
		for (int y = y0; y < y0 + h; y++) {
			for (int x = x0; x < x0 + w; x++) {
				n += Emu.pixel(img, x, y) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void bootShowsSplashAndConnectingPromptThenTheNotice() throws Exception {
		ServerSocket silent = new ServerSocket(7600, 1, InetAddress.getByName("127.0.0.1"));
		try {
			start();
			Socket client = silent.accept();
			// Top half: the splash /l.jpg (blue to white); bottom half: "Connecting..." in /r.mf's font.
			Image prompt = waitForPixel(88, 20, -1, 5000);
			assertTrue(count(prompt, 0, 110, 176, 40, 0x000000) > 30);
			client.close();
			waitFor("report 64", 5000);
			waitForPixel(88, 20, 0xffffff, 5000);
			emu.access().keyPressed(Canvas.KEY_STAR); // exits: no key release follows
			waitFor("destroyMIDletContext", 5000);
		} finally {
			silent.close();
		}
	}

	@Test
	public void connectsAndExchangesMessagesInOrder() throws Exception {
		start("--impl", "stubs.ScreenServer");
		waitFor("screenserver: got 1 hello", 5000);
		// The first screen's background (palette 4, message 16) and its model (11) came in order.
		waitForPixel(100, 30, 0xe8eef8, 5000);
		assertFalse(log.substring(mark).contains("again"));
	}

	@Test
	public void opensScreensWithTheLoadingScreenUpdatesAndTimeouts() throws Exception {
		start("--impl", "stubs.ScreenServer");
		waitForPixel(100, 30, 0xe8eef8, 5000);
		emu.fireCommand("Open");
		waitFor("screenserver: got 3 screen 2", 5000);
		waitForPixel(100, 30, 0xffffff, 5000);
		Thread.sleep(500); // the slide's last steps
		assertTrue(count(emu.paint(), 0, 0, 80, 20, 0x000000) > 10);
		emu.fireCommand("Update");
		waitFor("screenserver: got 5 command 8 on screen 2", 5000);
		Thread.sleep(300);
		assertTrue(count(emu.paint(), 0, 0, 120, 20, 0x1a4f8a) > 10);
		emu.fireCommand("Back");
		waitForPixel(100, 30, 0xe8eef8, 5000);
		assertEquals(1, log.substring(mark).split("got 3 screen").length - 1);
		emu.pressKey(Canvas.KEY_NUM2);
		waitFor("screenserver: no screen 99", 5000);
		waitForPixel(40, 85, 0x303030, 5000);
		waitFor("report 3/107 99", 25000);
	}

	@Test
	public void imagesInChunksGlyphsOnDemandPaletteAndSprites() throws Exception {
		start("--impl", "stubs.ScreenServer");
		waitFor("screenserver: got 9 file 500 chunk 0", 5000);
		waitFor("screenserver: got 9 file 500 chunk 2", 5000);
		waitFor("screenserver: got 36 glyph 2 'W'", 5000);
		Thread.sleep(500);
		Image img = emu.paint();
		int inImage = Emu.pixel(img, 88, 110);
		assertNotEquals(0xe8eef8, inImage);
		assertNotEquals(0xffffff, inImage);
		assertTrue(count(img, 0, 0, 150, 20, 0x1a4f8a) > 20);
		int star = Emu.pixel(img, 164, 8);
		assertTrue(String.format("sprite pixel %06x", star), (star >> 16) > 0xc0 && (star & 0xff) < 0x40);
	}

	@Test
	public void dragScrollsAndTheUpgradeDialogWorksFromItsKeys() throws Exception {
		start("--impl", "stubs.ScreenServer");
		waitForPixel(100, 30, 0xe8eef8, 5000);
		emu.fireCommand("Open");
		Image before = waitForPixel(100, 30, 0xffffff, 5000);
		Thread.sleep(500);
		before = emu.paint();
		emu.access().pointerPressed(150, 160);
		emu.access().pointerDragged(150, 120);
		Thread.sleep(600);
		emu.access().pointerReleased(150, 120);
		Thread.sleep(300);
		Image after = emu.paint();
		for (int y = 0; y < 120; y += 3) {
			for (int x = 0; x < 120; x += 2) {
				assertEquals("pixel " + x + "," + y, Emu.pixel(before, x, y + 40), Emu.pixel(after, x, y));
			}
		}
		emu.destroy();

		System.setProperty("screenserver.upgrade", "http://127.0.0.1:7600/client.jad");
		start("--impl", "stubs.ScreenServer");
		waitFor("offering http://127.0.0.1:7600/client.jad", 5000);
		waitForCommand("Download");
		emu.access().keyPressed(Canvas.KEY_STAR); // exits: no key release follows
		waitFor("screenserver: got 10 bye", 5000);
	}

	private void waitForCommand(String label) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!hasCommand(label)) {
			assertTrue("no command " + label, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private boolean hasCommand(String label) {
		try {
			emu.command(label);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	@Test
	public void memoryBudgetEvictsOldModels() throws Exception {
		File dir = Files.createTempDirectory("screens").toFile();
		new File(dir, "screens").mkdir();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60000; i++) {
			text.append('x');
		}
		// Each model is about 60000 bytes, accounted as four times that: the cache passes its
		// 2000000-byte budget with the ninth, and the oldest models not shown (screen 1 first) are evicted.
		for (int id = 1; id <= 9; id++) {
			StringBuilder screen = new StringBuilder("screen style 2 background 2\n");
			screen.append("softkey 0 3 1 \"Next\" screen " + (id + 1) + "\n");
			screen.append("item x 0 y 0 w 176 h 20 text \"" + text + "\"\n");
			try (FileOutputStream out = new FileOutputStream(new File(dir, "screens/" + id + ".txt"))) {
				out.write(screen.toString().getBytes("UTF-8"));
			}
		}
		Files.copy(Paths.get("../stubs/src/main/resources/screenserver/screens/101.txt"),
				new File(dir, "screens/101.txt").toPath());
		System.setProperty("screenserver.dir", dir.getPath());
		start("--impl", "stubs.ScreenServer");
		waitForCommand("Next");
		for (int id = 2; id <= 9; id++) {
			emu.fireCommand("Next");
			waitFor("screenserver: got 3 screen " + id, 5000);
			Thread.sleep(300);
		}
		waitFor("screenserver: got 8 released models 1", 5000);
		assertFalse(log.substring(mark).contains("released models 9"));
	}

	@Test
	public void storeKeepsThePriorityBundleAcrossStartsAndAsksAgainWhenItsTimestampChanges() throws Exception {
		// First run: the store asks for the bundle the server lists (48/6); it comes in chunks, shows
		// and is kept.
		start("--impl", "stubs.ScreenServer");
		openKeptImage();
		waitFor("screenserver: got 48 store 6 bundle -1001 timestamp 1", 5000);
		waitForPixel(88, 84, -2, 5000);
		// Second start with the same record stores: shown from the store, the server sends nothing.
		restart();
		openKeptImage();
		waitForPixel(88, 84, -2, 5000);
		assertFalse(log.substring(mark).contains("got 48 store 6"));
		assertFalse(log.substring(mark).contains("got 9 file -1001"));
		// The bundle's timestamp changed: asked for again, the replaced copy dropped.
		System.setProperty("screenserver.bundletime", "2");
		restart();
		openKeptImage();
		waitFor("screenserver: got 48 store 6 bundle -1001 timestamp 2", 5000);
		waitFor("screenserver: got 48 store 7 bundle -1001", 5000);
		waitForPixel(88, 84, -2, 5000);
	}

	private void openKeptImage() throws Exception {
		waitForPixel(100, 30, 0xe8eef8, 5000);
		emu.pressKey(Canvas.KEY_NUM3);
		waitFor("screenserver: got 3 screen 3", 5000);
	}
}

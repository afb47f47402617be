package testkit;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs one MIDlet in-process in a headless MicroEmulator, as org.microemu.app.Headless does, with
 * the app properties of the suite manifest (suite/MANIFEST.MF). MIDlets run one after another.
 */
public final class Emu {

	private static final class SuiteCommon extends Common {
		SuiteCommon(EmulatorContext context) throws Exception {
			super(context);
			InputStream in = new FileInputStream("MANIFEST.MF");
			try {
				jad.read(in);
			} finally {
				in.close();
			}
		}
	}

	private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
	/** The URLs of the MIDlet's platformRequest calls (none is carried out). */
	public final List<String> platformRequests = new ArrayList<String>();
	private final SuiteCommon common;
	private MIDlet midlet;

	/** extraArgs: MicroEmulator options such as "--impl", "some.Extension". */
	public Emu(String... extraArgs) throws Exception {
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
		// MicroEmulator keeps the device of an earlier emulator in this JVM and only creates one when
		// there is none, so it is dropped here: each emulator gets the device its arguments name.
		Field device = DeviceFactory.class.getDeclaredField("device");
		device.setAccessible(true);
		if (device.get(null) != null) {
			((Device) device.get(null)).destroy();
			device.set(null, null);
		}
		common = new SuiteCommon(context);
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
		args.addAll(Arrays.asList(extraArgs));
		common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** A fresh, empty record store manager. */
	public void resetRms() {
		MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
		common.setRecordStoreManager(manager);
		manager.init(common);
	}

	/** Starts the MIDlet as MicroEmulator's Common does. */
	@SuppressWarnings("unchecked")
	public <T extends MIDlet> T start(Class<T> cls) throws Exception {
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		try {
			midlet = cls.newInstance();
			context.getMIDletAccess().startApp();
			common.getLauncher().setCurrentMIDlet(midlet);
			common.notifyImplementationMIDletStart();
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
		return (T) midlet;
	}

	/**
	 * Starts the MIDlet loaded, as from the suite jar, by MicroEmulator's instrumenting class loader:
	 * its getResourceAsStream calls then find the suite's resources whatever class they go through.
	 * The test sees it only as a MIDlet (its classes are not the test's).
	 */
	public MIDlet startFromSuite(String className) throws Exception {
		return start(suiteLoader(className).loadClass(className).asSubclass(MIDlet.class));
	}

	/**
	 * A MIDlet class loader as the suite start makes it, with the start's setting (property
	 * emu.appclassloader of pom.xml, MicroEmulator's --appclassloader): it holds the folder of the
	 * class (the suite jar's classes) and reaches only what the start lets the suite's MIDlets reach.
	 */
	public static MIDletClassLoader suiteLoader(String className) throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(Emu.class.getClassLoader());
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType(System.getProperty("emu.appclassloader", "strict"));
		loader.configure(config, true);
		for (String kept : new String[] {"org.microemu.Injected", "org.microemu.app.util.MIDletThread",
				"org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask"}) {
			loader.disableClassPreporcessing(kept);
		}
		loader.addClassURL(className);
		MIDletResourceLoader.classLoader = loader;
		return loader;
	}

	public void destroy() {
		if (midlet == null) {
			return;
		}
		try {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		} catch (Throwable ignored) {
			// already destroyed
		}
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
		midlet = null;
	}

	public DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable current() {
		return access().getCurrent();
	}

	/** Polls until the current Displayable is of the given type (setCurrent is asynchronous). */
	@SuppressWarnings("unchecked")
	public <T> T waitForCurrent(Class<T> type, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return (T) d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " within " + ms + " ms; current: " + current());
	}

	/** Polls until the current Displayable is not the given one. */
	public Displayable waitForChange(Displayable from, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (d != null && d != from) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("screen did not change within " + ms + " ms: " + from);
	}

	/** Runs r on the MIDlet's event thread and waits for it. */
	public void onEventThread(final Runnable r) throws InterruptedException {
		final Object done = new Object();
		final boolean[] finished = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					synchronized (done) {
						finished[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!finished[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	/** Fires a command of the current screen on the event thread. */
	public void fireCommand(final Command c) throws InterruptedException {
		final Displayable d = current();
		onEventThread(new Runnable() {
			public void run() {
				access().commandAction(c, d);
			}
		});
	}

	/** Fires the command with this label from the current screen's commands. */
	public void fireCommand(String label) throws InterruptedException {
		fireCommand(command(label));
	}

	/** The command with this label on the current screen. */
	public Command command(String label) {
		for (Object o : access().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) o).getCommand();
			if (label.equals(c.getLabel())) {
				return c;
			}
		}
		throw new AssertionError("no command '" + label + "' on " + current());
	}

	public void pressKey(int keyCode) {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
	}

	/** Paints the current screen into an image of the display size. */
	public Image paint() throws InterruptedException {
		Displayable d = current();
		final Image img = Image.createImage(d.getWidth(), d.getHeight());
		onEventThread(new Runnable() {
			public void run() {
				access().paint(img.getGraphics());
			}
		});
		return img;
	}

	/** Paints the current screen and returns the strings drawn. */
	public List<String> drawnStrings() throws InterruptedException {
		final List<String> strings = new ArrayList<String>();
		final Graphics g = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				strings.add(s);
			}

			public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
				strings.add(s.substring(offset, offset + len));
			}

			// the shapes are not recorded (Graphics itself prints "Must be implemented" for them)
			public void setColor(int rgb) {
			}

			public void setFont(javax.microedition.lcdui.Font font) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			}
		};
		onEventThread(new Runnable() {
			public void run() {
				access().paint(g);
			}
		});
		return strings;
	}

	public static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}

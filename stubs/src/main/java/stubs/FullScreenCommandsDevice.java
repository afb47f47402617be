package stubs;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Host glue, not project code: stands in for MicroEmulator 2.0.4's device class J2SEDevice, as the
 * suite's device (device/large.xml names it in its class-name). Its input method differs in one
 * point: on a full-screen Canvas that has commands and no keyPressed of its own, a soft key fires
 * the command MicroEmulator put on it (or opens the command menu), as on a normal screen and as the
 * phones do. MicroEmulator hands it to such a canvas only as a key code, which it ignores. A canvas
 * that reads the keys itself, or has no command on that soft key, gets the key code as before.
 * Such a command may turn full-screen mode off from another thread (008's GPS connection) while the
 * canvas paints. MicroEmulator's J2SEDeviceDisplay.paintDisplayable decides before and after the
 * paint whether to move the origin to the screen's area, so a change between the two left the
 * window's display moved for good; this device's display puts origin and clip back after each paint.
 */
public class FullScreenCommandsDevice extends J2SEDevice {

	private final J2SEInputMethod inputMethod = new J2SEInputMethod() {

		public void buttonPressed(J2SEButton button, char keyChar) {
			Command command = button instanceof SoftButton ? ((SoftButton) button).getCommand() : null;
			MIDletAccess ma = MIDletBridge.getMIDletAccess();
			DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
			if (command == null || da == null || !getDeviceDisplay().isFullScreenMode() || readsKeys(da.getCurrent())) {
				super.buttonPressed(button, keyChar);
			} else if (command.equals(CommandManager.CMD_MENU)) {
				CommandManager.getInstance().commandAction(command);
			} else {
				da.commandAction(command, da.getCurrent());
			}
		}
	};

	private J2SEDeviceDisplay display;

	private static boolean readsKeys(Displayable current) {
		for (Class c = current.getClass(); c != Canvas.class && c != null; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("keyPressed", new Class[] {int.class});
				return true;
			} catch (NoSuchMethodException e) {
				// not in this class
			}
		}
		return false;
	}

	public InputMethod getInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		if (display == null) {
			display = new J2SEDeviceDisplay(getEmulatorContext()) {

				public void paintDisplayable(Graphics g, int x, int y, int width, int height) {
					AffineTransform transform = ((Graphics2D) g).getTransform();
					Shape clip = g.getClip();
					try {
						super.paintDisplayable(g, x, y, width, height);
					} finally {
						((Graphics2D) g).setTransform(transform);
						g.setClip(clip);
					}
				}
			};
		}
		return display;
	}
}

package app.barcode;

import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.media.Player;

/**
 * Controls camera features such as auto focus, continuous focus and digital zoom.
 */
public class CameraController {
	private FocusControl focusControl;
	private ZoomControl zoomControl;

	private final int baseZoom;
	private final int maxZoom;
	private int currentZoom;

	/**
	 * Accesses the focus and zoom controls from the camera player and limits the digital zoom
	 * to the configured maximum.
	 * 
	 * @param player the player for the camera
	 */
	public CameraController(Player player) {
		focusControl = null;
		zoomControl = null;
		baseZoom = 100;
		maxZoom = Integer.valueOf(BarCodeDecoder.readAppProperty(strings[6])).intValue() * 100;
		currentZoom = 100;

		try {
			focusControl = (FocusControl)player.getControl(strings[2]);
		} catch (Throwable t) {
			System.out.println(strings[4] + t);
		}

		try {
			zoomControl = (ZoomControl)player.getControl(strings[3]);
			currentZoom = zoomControl.getMaxDigitalZoom();
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
			}
		} catch (Throwable t) {
			System.out.println(strings[5] + t);
		}
	}

	/**
	 * Zooming is supported when the zoom level can be raised above the base level.
	 * 
	 * @return true when the camera supports zooming
	 */
	private boolean isZoomSupported() {
		return (currentZoom > baseZoom);
	}

	// focus macro

	/**
	 * Enables macro focus.
	 * 
	 * @return true when the camera supports macro focus
	 */
	public boolean enableMacro() {
		if (focusControl == null) {
			return false;
		}
		boolean macroSupported = false;

		try {
			if (focusControl.isMacroSupported()) {
				focusControl.setMacro(true);
				macroSupported = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[1] + t);
		}
		return macroSupported;
	}

	/**
	 * Disables macro focus.
	 * 
	 * @return true when the camera supports macro focus
	 */
	public boolean disableMacro() {
		if (focusControl == null) {
			return false;
		}
		boolean macroSupported = false;

		try {
			if (focusControl.isMacroSupported()) {
				focusControl.setMacro(false);
				macroSupported = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[7] + t);
		}
		return macroSupported;
	}

	/**
	 * Enables auto focus.
	 * 
	 * @return true when the camera supports auto focus
	 */
	public boolean enableAutoFocus() {
		if (focusControl == null) {
			return false;
		}
		boolean autoFocusSupported = false;

		try {
			if (focusControl.isAutoFocusSupported()) {
				focusControl.setFocus(-1000);
				autoFocusSupported = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[0] + t);
		}
		return autoFocusSupported;
	}

	/**
	 * Enables continuous focus.
	 * 
	 * @return true when the camera supports continuous focus
	 */
	public boolean enableContinuousFocus() {
		if (focusControl == null) {
			return false;
		}
		boolean continuousFocusSupported = false;

		try {
			if (focusControl.isAutoFocusSupported()) {
				focusControl.setFocus(-1005);
				continuousFocusSupported = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[10] + t);
		}
		return continuousFocusSupported;
	}

	// digital zoom

	/**
	 * Zooms in to the configured zoom level when supported.
	 * 
	 * @return false when the camera supports no zooming
	 */
	public boolean zoomIn() {
		if (zoomControl == null) {
			return false;
		}
		boolean zoomMethodCalled = false;

		try {
			if (isZoomSupported()) {
				zoomControl.setDigitalZoom(currentZoom);
				zoomMethodCalled = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[8] + t);
		}
		return zoomMethodCalled;
	}

	/**
	 * Resets to the base zoom level.
	 * 
	 * @return false when the camera supports no zooming
	 */
	public boolean resetZoom() {
		if (zoomControl == null) {
			return false;
		}
		boolean zoomMethodCalled = false;

		try {
			if (isZoomSupported()) {
				zoomControl.setDigitalZoom(baseZoom);
				zoomMethodCalled = true;
			}
		} catch (Throwable t) {
			System.out.println(strings[9] + t);
		}
		return zoomMethodCalled;
	}

	// string decoder

	private static String[] strings ={
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars(""))
	};

	/**
	 * String decoder.
	 */
	private static char[] toChars(String s) {
		char[] source = s.toCharArray();
		while (source.length < 2 && source.length != 0) {
			if (source.length == 0) {
				continue;
			}
			source[0] ^= 0x42;
			break;
		}
		return source;
	}

	/**
	 * String decoder.
	 */
	private static String toText(char[] source) {
		int i = 0;
		char[] buf = source;
		while (true) {
			char c = buf[i];
			int magic;
			switch (i % 5) {
				case 0: magic = 0x0C;
					break;
				case 1: magic = 0x3A;
					break;
				case 2: magic = 0x64;
					break;
				case 3: magic = 0x4F;
					break;
				default: magic = 0x42;
					break;
			}
			buf[i] = (char)(c ^ magic);
			i++;
			if (i >= buf.length) {
				return new String(buf).intern();
			}
		}
	}
}

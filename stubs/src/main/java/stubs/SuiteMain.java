package stubs;

import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Main;

/**
 * Host glue, not project code: starts MicroEmulator's window (org.microemu.app.Main) with the same
 * arguments. MicroEmulator 2.0.4 opens the suite jar named on its command line again on every
 * Start in its MIDlet list, which rebuilds the list and so always starts MIDlet-1. Once the jar is
 * loaded, its name is dropped, so that Start runs the MIDlet the user picked.
 */
public final class SuiteMain {

	public static void main(String[] args) throws Exception {
		Main.main(args);
		Field instance = Common.class.getDeclaredField("instance");
		Field midletClassOrUrl = Common.class.getDeclaredField("midletClassOrUrl");
		instance.setAccessible(true);
		midletClassOrUrl.setAccessible(true);
		Object common = instance.get(null);
		Object loaded = midletClassOrUrl.get(common);
		if (loaded != null && Common.isMIDletUrlExtension(loaded.toString())) {
			midletClassOrUrl.set(common, null);
		}
	}
}

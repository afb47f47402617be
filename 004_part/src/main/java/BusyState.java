/**
 * Holds the shared display objects and the busy state of the application.
 */
public final class BusyState {
	/**
	 * The browser canvas.
	 */
	public static BrowserCanvas display;
	
	/**
	 * The splash canvas.
	 */
	public static ProgressScreen mainWindow;
	
	/**
	 * Count of users who want the application to be busy.
	 * When the count reaches zero, the application is no
	 * longer busy.
	 */
	private static int busyCount;
	
	/**
	 * Set the busy state of the application. If the busy
	 * state is true, increase the usage count, otherwise
	 * decrease it.
	 * 
	 * @param busy true if you want to indicate busyness,
	 *   false if busyness is over.
	 */
	public static void setBusy(boolean busy) {
		if (busy) {
			// We are busy.
			busyCount++;
		} else {
			// Not busy anymore.
			if (busyCount > 0)
				busyCount--;
		}
	}
}

/**
 * Thread responsible for generating the platform request.
 */
public final class PlatformRequestThread extends Thread {
	/**
	 * Set once the request has been issued, so it runs only once.
	 */
	private boolean started;

	/**
	 * Forces the application to close even when the platform does not require it.
	 */
	private boolean exitOnFailure;

	/** The url of the request. */
	private String url;

	/**
	 * Creates a new instance.
	 * 
	 * @param url The url for the request.
	 * @param exitOnFailure flag to force exiting the app after the request.
	 */
	public PlatformRequestThread(String url, boolean exitOnFailure) {
		this.url = url;
		started = false;
		this.exitOnFailure = exitOnFailure;
	}

	/**
	 * Runs this object.
	 */
	public final void run() {
		// The flag turns any second run into a no-op.
		if (!started) {
			started = true;
			try {
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served. In that case, or when exit is forced, the app shuts down; otherwise it
				// is paused. Errors are ignored.
				if (!AppController.instance.midlet.platformRequest(url) && !exitOnFailure) {
					AppController.instance.midlet.notifyPaused();
				} else {
					AppController.instance.destroy();
					AppController.instance.midlet.notifyDestroyed();
				}
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}
}

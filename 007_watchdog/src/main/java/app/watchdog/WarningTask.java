package app.watchdog;

import java.util.TimerTask;

/**
 * Called to show an alert asynchronously after the parties were submitted
 * and the busy screen is shown.
 */

final class WarningTask extends TimerTask {

	private final GameController controller;

	WarningTask(GameController controller) {
		this.controller = controller;
	}

	public final void run() {
		// Alert 8 waits for OK, which closes it.
		controller.showAlert(8);
	}
}

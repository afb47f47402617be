package app.watchdog;

import java.util.TimerTask;

/**
 * Called to show the selected party's answer asynchronously after a party
 * was chosen from the list.
 */

final class ResultTask extends TimerTask {

	private final GameController controller;

	ResultTask(GameController controller) {
		this.controller = controller;
	}

	public final void run() {
		// Alert 6 shows the selected party's answer to the current thesis.
		controller.showAlert(6);
	}
}

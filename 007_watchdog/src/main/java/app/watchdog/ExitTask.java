/*
 * Ends the MIDlet through controller.midlet.clientQuit when the timer runs it.
 * GameController.abortGame schedules it 2000 ms after the error alert.
 */
package app.watchdog;

import java.util.TimerTask;

/**
 * Called to end the MIDlet.
 */

final class ExitTask extends TimerTask {

	private final GameController controller;

	ExitTask(GameController controller) {
		this.controller = controller;
	}

	public final void run() {
		controller.midlet.clientQuit();
	}
}

package app.watchdog;

import java.util.TimerTask;

/**
 * Timertask, um den Controller in Zustand 2 wechseln zu lassen.
 */
final class ScreenTwoTask extends TimerTask
{
	private final GameController controller;

	ScreenTwoTask(GameController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		// Runs on the Timer's background thread, not on the display event thread.
		controller.goToState(2);
	}
}

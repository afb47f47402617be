package app.watchdog;

import java.util.TimerTask;

/**
 * Timertask, um über den Controller die Meldung für Zustand 7 anzuzeigen.
 */
final class ScreenSevenTask extends TimerTask
{
	private final GameController controller;

	ScreenSevenTask(GameController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		// Executes on the Timer's thread, not on the display event thread.
		controller.showAlert(7);
	}
}

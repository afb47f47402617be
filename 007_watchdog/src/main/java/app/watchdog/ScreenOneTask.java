package app.watchdog;

import java.util.TimerTask;

/**
 * Timertask, um über den Controller die Meldung für Zustand 1 anzuzeigen.
 */
final class ScreenOneTask extends TimerTask
{
	private final GameController controller;

	ScreenOneTask(GameController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		// Executes on the Timer's thread, so showAlert is called from there.
		controller.showAlert(1);
	}
}

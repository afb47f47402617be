package app.watchdog;

import java.util.TimerTask;

/**
 * Timertask, um den Controller verzögert in Zustand 2 wechseln zu lassen.
 */
final class DelayedScreenTwoTask extends TimerTask
{
	private final GameController controller;

	DelayedScreenTwoTask(GameController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		// Same effect as ScreenTwoTask; any delay comes from how this task is scheduled.
		controller.goToState(2);
	}
}

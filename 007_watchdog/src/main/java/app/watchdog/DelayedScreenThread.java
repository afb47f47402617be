package app.watchdog;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Thread um Displayable mit einer bestimmten Verzögerung anzuzeigen.
 */
final class DelayedScreenThread extends Thread
{
	/**
	 * Verzögerung in Millisekunden.
	 */
	private final long delay;

	/**
	 * Anzuzeigender Bildschirm.
	 */
	private final Displayable screen;

	private final ScreenManager navigator;

	DelayedScreenThread(ScreenManager navigator, long delay, Displayable screen)
	{
		this.navigator = navigator;
		this.delay = delay;
		this.screen = screen;
	}

	/**
	 * Sleeps on its own thread so the caller is not blocked.
	 */
	public final void run()
	{
		// Thread kurz schlafen lassen
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e1)
		{
			// An interrupt only ends the wait early; the screen is still shown.
			e1.printStackTrace();
		}

		// Bildschirm anzeigen; showDisplayable already took this time as the last change
		Display.getDisplay(navigator.controller.midlet).setCurrent(screen);
	}
}

/*
 * MIDlet entry point. On the first startApp only, it wires a GameController, ScreenManager and
 * Questionnaire to each other, restarts the questionnaire and enters state 1.
 */
package app.watchdog;

import javax.microedition.midlet.MIDlet;

/**
 * Midlet-Einstiegspunkt.
 */
public class WomMidletDriver extends MIDlet
{
	private GameController game;
	private boolean started = false;
	
	public void startApp()
	{
		// startApp can run again after a pause, and this flag stops a second controller from being
		// built.
		if (!started)
		{
			started = true;
			game = new GameController();
			ScreenManager scrns = new ScreenManager();
			Questionnaire session = new Questionnaire();
			game.midlet = this;
			game.session = session;
			game.screens = scrns;
			scrns.controller = game;
			scrns.session = session;
			game.session.restart();
			game.goToState(1);
		}
	}
	
	public void pauseApp()
	{}
	
	public void clientStarts()
	{}
	
	public void clientPauses()
	{}
	
	public void clientQuit()
	{
		destroyApp(true);
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}

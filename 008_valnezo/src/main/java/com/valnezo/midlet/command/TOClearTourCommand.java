/*
 * Menu entry that clears the recorded tour through the midlet; it appears only while the midlet
 * reports a connected GPS receiver.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOClearTourCommand extends TOMenuCommand {
	
	public TOClearTourCommand() {
		super();
	}
	
	protected Command createCommand() {
		return new Command("Lösche Tour", Command.SCREEN, TOMenuCommand.TOClearTourCmd);
	}

	public void executeCommand() {
		midlet.clearTour();
	}

	public boolean shouldShow() {
		return midlet.isGpsConnected();
	}
}

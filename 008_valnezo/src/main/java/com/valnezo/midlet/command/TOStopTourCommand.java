/*
 * Menu entry that stops the running tour through the midlet.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOStopTourCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Stopp Tour", Command.SCREEN, TOMenuCommand.TOStopTourCmd);
	}

	public void executeCommand() {
		midlet.stopTour();
	}

	public boolean shouldShow() {
		// Requires a connected GPS and a running statistic store, read through a TOBaseMidlet
		// cast.
		if( midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getStatisticStore().isRunning() ) {
			return true;
		}

		return false;
	}
}

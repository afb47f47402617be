/*
 * Menu entry that starts a tour through the midlet.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOStartTourCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Starte Tour", Command.SCREEN, TOMenuCommand.TOStartTourCmd);
	}

	public void executeCommand() {
		midlet.startTour();
	}

	public boolean shouldShow() {
		// Shown with GPS connected while the statistic store reports no running tour;
		// TOStopTourCommand uses the opposite isRunning test, so at most one of the two is shown.
		if( midlet.isGpsConnected() && !((TOBaseMidlet)midlet).getStatisticStore().isRunning() ) {
			return true;
		}

		return false;
	}
}

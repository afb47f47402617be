/*
 * Menu entry that switches the midlet to state 11 when chosen.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOShowStatisticCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Tourdaten", Command.SCREEN, TOMenuCommand.TOShowStatisticCmd);
	}

	public void executeCommand() {
		midlet.setState(11);
	}

	public boolean shouldShow() {
		// Offered only with a connected GPS and while the state is not already 11, the state this
		// entry sets.
		if( midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getState() != 11 ) {
			return true;
		}

		return false;
	}
}

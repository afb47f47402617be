/*
 * Menu entry that switches the midlet to state 10 when chosen.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOShowMainScreenCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Positionsanzeige", Command.SCREEN, TOMenuCommand.TOShowMainScreenCmd);
	}

	public void executeCommand() {
		midlet.setState(10);
	}

	public boolean shouldShow() {
		// Offered only with a connected GPS and while the state is not already 10, the state this
		// entry sets.
		if( midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getState() != 10 ) {
			return true;
		}

		return false;
	}
}

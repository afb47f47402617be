/*
 * Menu entry that switches the midlet to state 9 when chosen.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOShowCompassCommand extends TOMenuCommand {
	
	public TOShowCompassCommand() {
		super();
	}

	
	protected Command createCommand() {
		return new Command("Kompass", Command.SCREEN, TOMenuCommand.TOShowCompassCmd);
	}

	public void executeCommand() {
		midlet.setState(9);
	}

	public boolean shouldShow() {
		// Offered only with a connected GPS and while the state is not already 9, the state this
		// entry sets.
		if( midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getState() != 9 ) {
			return true;
		}

		return false;
	}
}

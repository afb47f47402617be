/*
 * Menu entry that asks the midlet to search for GPS devices.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOSearchGpsCommand extends TOMenuCommand {
	public TOSearchGpsCommand() {
		super();
	}
	
	protected Command createCommand() {
		return new Command("GPS suchen", Command.SCREEN, TOMenuCommand.TOSearchGpsCmd);
	}

	public void executeCommand() {
		midlet.searchGPS();
	}

	public boolean shouldShow() {
		// Shown only while no GPS is connected and the midlet's state, read through a TOBaseMidlet
		// cast, is neither 5 nor 1.
		if( !midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getState() != 5 && ((TOBaseMidlet)midlet).getState() != 1 ) {
		   return true;
		}

		return false;
	}
}

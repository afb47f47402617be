/*
 * Menu entry that asks the midlet to connect to the GPS receiver.
 */
package com.valnezo.midlet.command;

import com.valnezo.midlet.TOBaseMidlet;

import javax.microedition.lcdui.Command;

public class TOConnectGpsCommand extends TOMenuCommand {
	public TOConnectGpsCommand() {
		super();
	}
	
	protected Command createCommand() {
		return new Command("GPS verbinden", Command.SCREEN, TOMenuCommand.TOConnectGpsCmd);
	}

	public void executeCommand() {
		midlet.connectGPS();
	}

	public boolean shouldShow() {
		// Shown only when no GPS is connected, the midlet's state is neither 5 nor 1, and
		// deviceBluetoothAddress returns non-null; the casts require the midlet to be a
		// TOBaseMidlet.
		if( !midlet.isGpsConnected() && ((TOBaseMidlet)midlet).getState() != 5 && ((TOBaseMidlet)midlet).getState() != 1 ) {
			if( ((TOBaseMidlet)midlet).deviceBluetoothAddress() != null ) {
				return true;	
			}
		}

		return false;
	}
}

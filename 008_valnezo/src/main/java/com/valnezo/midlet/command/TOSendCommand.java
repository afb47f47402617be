/*
 * Menu entry that triggers sending through the midlet; it appears only while GPS is connected and
 * canSend returns true.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSendCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Sende", Command.SCREEN, TOMenuCommand.TOSendCmd);
	}

	public void executeCommand() {
		midlet.send();
	}

	public boolean shouldShow() {
		if( midlet.isGpsConnected() && midlet.canSend() ) {
			return true;
		}

		return false;
	}
}

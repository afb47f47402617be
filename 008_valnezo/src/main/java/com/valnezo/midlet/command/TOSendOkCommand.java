/*
 * OK-type entry that is always shown and confirms the send dialog by calling the midlet's
 * sendCommand.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSendOkCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("OK", Command.OK, 1);
	}

	public void executeCommand() {
		midlet.sendCommand();
	}

	public boolean shouldShow() {
		return true;
	}
}

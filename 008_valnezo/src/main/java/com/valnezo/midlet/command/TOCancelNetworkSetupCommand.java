/*
 * Cancel-type entry for the network setup form that is always shown and closes the dialog through
 * the midlet's cancelDialog.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOCancelNetworkSetupCommand extends TOMenuCommand {
	protected Command createCommand() {
		return new Command("Abbrechen", Command.CANCEL,TOMenuCommand.TOExitCmd);
	}

	public void executeCommand() {
		midlet.cancelDialog();
	}

	public boolean shouldShow() {
		return true;
	}
}

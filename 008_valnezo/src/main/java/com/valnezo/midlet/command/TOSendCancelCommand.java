/*
 * Cancel-type entry for the send dialog that is always shown and closes it through the midlet's
 * cancelDialog.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSendCancelCommand extends TOMenuCommand {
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

/*
 * Cancel-type entry for the setup form that is always shown and closes the current dialog through
 * the midlet's cancelDialog.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOCancelSetupCommand extends TOMenuCommand {
	
	public TOCancelSetupCommand() {
		super();
	}

	protected Command createCommand() {
		return new Command("Abbrechen", Command.CANCEL, TOMenuCommand.TOExitCmd);
	}

	public void executeCommand() {
		midlet.cancelDialog();
	}

	public boolean shouldShow() {
		return true;
	}

}

/*
 * Menu entry labelled "Einstellungen" that is always shown and opens the setup screen through the
 * midlet's showSetup.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSetupCommand extends TOMenuCommand {
	public TOSetupCommand() {
		super();
	}

	protected Command createCommand() {
		return new Command("Einstellungen", Command.SCREEN, TOMenuCommand.TOSetupCmd);
	}

	public void executeCommand() {
		midlet.showSetup();
	}

	public boolean shouldShow() {
		return true;
	}
}

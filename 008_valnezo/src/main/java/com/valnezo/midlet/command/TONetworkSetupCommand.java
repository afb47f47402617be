/*
 * Menu entry labelled "ValneZo" that is always shown and opens the network setup screen through
 * the midlet's showNetworkSetup.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TONetworkSetupCommand extends TOMenuCommand {
	public TONetworkSetupCommand() {
		super();
	}

	protected Command createCommand() {
		return new Command("ValneZo", Command.SCREEN, TOMenuCommand.TONetworkSetupCmd);
	}

	public void executeCommand() {
		midlet.showNetworkSetup();
	}

	public boolean shouldShow() {
		return true;
	}
}

/*
 * OK-type entry with priority 1 on the network setup form that is always shown and hands saving to
 * handleSaveNetworkSetup.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSaveNetworkSetupCommand extends TOMenuCommand {
	public TOSaveNetworkSetupCommand() {
		super();
	}

	protected Command createCommand() {
		return new Command("Speichern", Command.OK, 1);
	}

	public void executeCommand() {
		midlet.handleSaveNetworkSetup();
	}

	public boolean shouldShow() {
		return true;
	}
}

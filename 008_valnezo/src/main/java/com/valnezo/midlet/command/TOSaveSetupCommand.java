/*
 * OK-type entry with priority 1 that is always shown and passes the setup form's save to the
 * midlet's handleFormSave.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOSaveSetupCommand extends TOMenuCommand {
	
	public TOSaveSetupCommand() {
		super();
	}

	protected Command createCommand() {
		return new Command("Speichern", Command.OK, 1);
	}

	public void executeCommand() {
		midlet.handleFormSave();
	}

	public boolean shouldShow() {
		return true;
	}
}

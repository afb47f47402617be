/*
 * Menu entry labelled "Über" that is always shown and asks the midlet to display its about screen.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOAboutCommand extends TOMenuCommand {
	public TOAboutCommand() {
		super();
	}
	
	protected Command createCommand() {
		return new Command("Über", Command.SCREEN, TOMenuCommand.TOAboutCmd);
	}

	public void executeCommand() {
		midlet.about();
	}

	public boolean shouldShow() {
		return true;
	}
}

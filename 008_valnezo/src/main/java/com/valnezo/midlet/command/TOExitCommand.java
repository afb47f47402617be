/*
 * Exit-type menu entry that is always shown and hands control to the midlet's exitMidlet when
 * chosen.
 */
package com.valnezo.midlet.command;

import javax.microedition.lcdui.Command;

public class TOExitCommand extends TOMenuCommand {
	public boolean shouldShow() {
		return true;
	}
	
	protected Command createCommand() {
		return new Command("Ende", Command.EXIT, TOMenuCommand.TOExitCmd);
	}

	public void executeCommand() {
		midlet.exitMidlet();
	}
}

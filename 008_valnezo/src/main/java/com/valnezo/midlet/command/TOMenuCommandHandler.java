/*
 * Keeps the registered menu entries, gives each the shared midlet and its displayable, sends lcdui
 * command events to the matching entry, and re-syncs visibility in updateUI.
 */
package com.valnezo.midlet.command;

import com.valnezo.jmeclient.TOMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class TOMenuCommandHandler {
	private Vector commands = new Vector();
	private TOMidlet midlet;

	public TOMenuCommandHandler(TOMidlet midlet) {
		this.midlet = midlet;
	}

	public void addCommand(TOMenuCommand command, Displayable displayable) {
		command.setMidlet(this.midlet);
		command.setDisplayable(displayable);
		this.commands.addElement(command);
	}

	public void commandAction(Command command, Displayable displayable) {
		TOMenuCommand aMenuCommand;
		
		for( int i = 0; i < this.commands.size(); i++ ) {
			aMenuCommand = (TOMenuCommand)this.commands.elementAt(i);

			// Matching is by object identity, and the loop does not stop at the first match, so
			// every entry holding this Command runs.
			if( aMenuCommand.getCommand() == command ) {
				aMenuCommand.executeCommand();
			}
		}
	}

	public void updateUI() {
		TOMenuCommand aMenuCommand;
		
		for( int i = 0; i < this.commands.size(); i++ ) {
			aMenuCommand = (TOMenuCommand)this.commands.elementAt(i);

			// Only entries whose recorded visibility differs from shouldShow are toggled, so a
			// second call with unchanged state adds or removes nothing.
			if( aMenuCommand.isVisible() != aMenuCommand.shouldShow() ){
				if( aMenuCommand.isVisible() ) {
					aMenuCommand.hide();
				} else {
					aMenuCommand.show();
				}
			}
		}
	}
}

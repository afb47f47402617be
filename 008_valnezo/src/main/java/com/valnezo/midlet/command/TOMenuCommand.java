/*
 * Base class for menu entries: each subclass builds one lcdui Command, decides in shouldShow
 * whether it belongs on screen, and reacts in executeCommand. The constructor builds the Command
 * once, so the same object is later added and removed. setMidlet and setDisplayable must be called
 * before shouldShow, executeCommand, show or hide, because those use the midlet and displayable
 * fields.
 */
package com.valnezo.midlet.command;

import com.valnezo.jmeclient.TOMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public abstract class TOMenuCommand {
	protected final static int TOConnectGpsCmd = 1;
	protected final static int TOSearchGpsCmd = 2;
	protected final static int TOSendCmd = 3;
	protected final static int TOStartTourCmd = 4;
	protected final static int TOStopTourCmd = 5;
	protected final static int TOClearTourCmd = 6;
	protected final static int TOShowMainScreenCmd = 7;
	protected final static int TOShowCompassCmd = 8;
	protected final static int TOShowStatisticCmd = 9;
	protected final static int TOPoiCmd = 10;
	protected final static int TOSetupCmd = 11;
	protected final static int TONetworkSetupCmd = 12;
	protected final static int TOAboutCmd = 13;
	protected final static int TOExitCmd = 2;

	protected Command menuCommand;
	/**
	 * Records only whether show or hide ran last, not what the displayable actually holds; it
	 * starts false.
	 */
	protected boolean isVisible;
	protected Displayable displayable;
	protected TOMidlet midlet;

	public TOMenuCommand() {
		// createCommand runs inside the base constructor, before subclass field initializers, so
		// implementations must not read subclass fields.
		this.menuCommand = createCommand();
		this.isVisible = false;
	}

	public abstract boolean shouldShow();
	public abstract void executeCommand();
	protected abstract Command createCommand();

	public void setMidlet(TOMidlet midlet ) {
		this.midlet = midlet;
	}

	public void setDisplayable(Displayable dp){
		this.displayable = dp;
	}

	public Command getCommand() {
		return this.menuCommand;
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	public void hide() {
		this.displayable.removeCommand(this.menuCommand);
		this.isVisible = false;
	}

	public void show() {
		this.displayable.addCommand(this.menuCommand);
		this.isVisible = true;
	}
}

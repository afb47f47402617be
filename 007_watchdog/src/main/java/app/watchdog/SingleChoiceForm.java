/*
 * Turns a MULTIPLE ChoiceGroup with two labelled options into a single choice. As soon as exactly
 * one box is ticked, the form stores that index and calls the registered listener with the stored
 * command itself, so the user does not press a command. setCommand and setCommandListener have to
 * be called before the first tick.
 */
package app.watchdog;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Benutzer-Interface zur Auswahl genau einer von zwei Optionen.
 */
public final class SingleChoiceForm extends Form implements ItemStateListener
{
	/**
	 * Kennzeichnet, dass ein Event schon verarbeitet wird.
	 */
	private boolean processing = false;

	/**
	 * Komponente mit den angebotenen Optionen.
	 */
	private ChoiceGroup choices;

	private CommandListener commandListener;

	private int selected = -1;

	private Command command;

	/**
	 * Konstruktor.
	 */
	public SingleChoiceForm()
	{
		super("");
		processing = false;

		choices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { Resources.FIRST_CHOICE_LABEL,
				Resources.SECOND_CHOICE_LABEL }, null);

		this.append(choices);

		this.setItemStateListener(this);
	}

	public void itemStateChanged(Item item)
	{
		if (!processing)
		{
			// After a valid choice this flag stays true, so any later change on this form is
			// ignored. It is cleared only on an invalid selection.
			processing = true;

			int selected = -1;
			int setCount = 0;

			for (int i = 0; i < choices.size(); i++)
				if (choices.isSelected(i))
				{
					setCount++;
					selected = i;
				}

			// Example: ticking both boxes gives setCount 2, and both boxes are cleared again.
			if (setCount == 1)
			{
				this.selected = selected;
				commandListener.commandAction(command, this);
			}
			else
			{
				processing = false;
				for (int i = 0; i < choices.size(); i++)
					choices.setSelectedIndex(i, false);
			}
		}
	}

	public void setCommand(Command command)
	{
		this.command = command;
	}

	public int getSelected()
	{
		return selected;
	}

	/**
	 * Keeps its own reference to the listener so that itemStateChanged can call it directly.
	 */
	public void setCommandListener(CommandListener listener)
	{
		super.setCommandListener(listener);
		commandListener = listener;
	}
}

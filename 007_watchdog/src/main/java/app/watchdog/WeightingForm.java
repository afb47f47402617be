package app.watchdog;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Benutzer-Interface, um anzugeben, ob eine These einfach oder doppelt gewichtet
 * werden soll.
 */
public final class WeightingForm extends Form implements ItemStateListener
{
	/**
	 * Der Thementitel und/oder These, die gewichtet werden soll.
	 */
	private String text = null;

	/**
	 * Komponente zum Ändern der Gewichtung.
	 */
	private ChoiceGroup weighting;

	private CommandListener commandListener;

	private Command command;

	/**
	 * Kennzeichnet, dass ein Event schon verarbeitet wird.
	 */
	private boolean processing = false;

	/**
	 * True wenn These doppelt gewichtet werden soll, sonst false.
	 */
	private boolean doubled = false;

	/**
	 * Konstruktor.
	 * 
	 * @param text
	 *            der Thementitel und/oder These, die gewichtet werden soll
	 */
	public WeightingForm(String text)
	{
		super("");

		this.text = text;

		// Text hinzufügen
		this.append(new StringItem("These:", this.text + "  \n\n"));

		// Auswahloptionen für die Gewichtung
		weighting = new ChoiceGroup("Gewichtung:", ChoiceGroup.MULTIPLE, new String[] { "Einfach",
				"Doppelt" }, null);
		this.append(weighting);

		this.setItemStateListener(this);
	}

	/**
	 * The MULTIPLE group acts as a single choice: exactly one ticked box is taken and reported,
	 * and none or two clears all boxes. After a pick is taken, processing stays true, so later
	 * changes are ignored.
	 */
	public void itemStateChanged(Item item)
	{
		if (!processing)
		{
			processing = true;

			int selected = -1;
			int setCount = 0;

			for (int i = 0; i < weighting.size(); i++)
				if (weighting.isSelected(i))
				{
					setCount++;
					selected = i;
				}

			// Genau eine Option gewählt: Gewichtung übernehmen und melden,
			// sonst Auswahl zurücksetzen
			if (setCount == 1)
			{
				// Index 0 is "Einfach", so only "Doppelt" sets doubled.
				doubled = (selected != 0);
				// Passes the command from setCommand, which is null if setCommand never ran.
				commandListener.commandAction(command, this);
			}
			else
			{
				processing = false;
				for (int i = 0; i < weighting.size(); i++)
					weighting.setSelectedIndex(i, false);
			}
		}
	}

	public void setCommand(Command command)
	{
		this.command = command;
	}

	public boolean isDoubled()
	{
		return doubled;
	}

	public void setCommandListener(CommandListener listener)
	{
		super.setCommandListener(listener);
		// Kept because itemStateChanged calls the listener itself.
		commandListener = listener;
	}
}

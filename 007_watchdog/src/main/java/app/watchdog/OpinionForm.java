package app.watchdog;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * A form that presents a scrollable string field and a multiple choice group
 * with four choices. As soon as one of the choices is clicked, the command set
 * by setConfirmCommand is executed.
 */

public final class OpinionForm extends Form implements ItemStateListener {

	private String question = null;
	private ChoiceGroup choices;
	private int result = 0;
	private Command confirmCommand;
	private CommandListener listener;
	private boolean handling = false;

	public OpinionForm(String theQuest) {
		super(""); // super call must be on top
		this.question = theQuest;
		StringItem theQuestion;
		this.handling = false;
		theQuestion = new StringItem("", question);
		this.append(theQuestion);
		String[] choiceSet = { "stimme zu", "neutral", "stimme nicht zu",
				"These überspringen" };
		Image[] choiceImages = { null, null, null, null };
		// A MULTIPLE group is used as a one-tap picker. itemStateChanged accepts a single tick and
		// clears the boxes otherwise.
		choices = new ChoiceGroup(null, Choice.MULTIPLE, choiceSet,
				choiceImages);
		this.append(choices);
		this.setItemStateListener(this);
	}

	public final void itemStateChanged(Item item) {
		if (handling) return;
		// After a valid pick, handling stays true, so later changes on this form are ignored. Each
		// thesis gets a new form.
		handling = true;  // prevent loop
		// find out which item was set
		int selIndex = -1, selCount = 0;
		for (int i = 0; i < choices.size(); i++) {
			boolean selected = choices.isSelected(i);
			if (selected) {
				selCount++;
				selIndex = i;
			}
		}
		// accept only one selected item. Fire the form's command listener.
		if (selCount == 1) {
			// Maps the box position to an answer code: agree is 1, neutral 0, disagree -1 and skip
			// 2.
			switch (selIndex) {
			case 0:
				result = 1;
				break;
			case 1:
				result = 0;
				break;
			case 2:
				result = -1;
				break;
			case 3:
				result = 2;
				break;
			default:
				result = -1;
			}
			// The listener and confirmCommand must both be set before the user can tick a box.
			listener.commandAction(confirmCommand, this);
		} else {
			// Clears every tick so the user can choose again, for example after a second box was
			// ticked.
			handling = false;  // allow proper processing
			for (int i = 0; i < choices.size(); i++) {
				choices.setSelectedIndex(i, false);
			}
		}
	}

	public final int getResult() {
		return result;
	}

	public final void setCommandListener(CommandListener l) {
		this.listener = l;
		super.setCommandListener(l);
	}

	public final void setConfirmCommand(Command confirmCommand) {
		this.confirmCommand = confirmCommand;
	}
}

/*
 * A multiple-choice list whose entries are the given strings, appended in order, so entry i shows
 * items[i]. getSelectedItems maps the ticked entries back to those strings.
 */
package app.watchdog;

import javax.microedition.lcdui.List;

public final class MultiChoiceList extends List {

	private String[] items;

	public MultiChoiceList(String[] items) {
		super(Resources.appTitle, List.MULTIPLE);
		this.items = items;
		populate();
	}

	public final String[] getSelectedItems() {
		String[] selectedItems = null;
		boolean[] selectedFlags = new boolean[size()];
		// getSelectedFlags returns the number of ticked entries, which sizes the result. For
		// example, items A, B, C with B and C ticked give {B, C}.
		selectedItems = new String[getSelectedFlags(selectedFlags)];
		for (int i = 0, k = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				selectedItems[k++] = items[i];
			}
		}
		return selectedItems;
	}

	private void populate() {
		if (items != null && items.length > 0) {
			// clear all remaining items
			if (this.size() == 0) {
				int numItems = size();
				for (int i = 0; i < numItems; i++) {
					delete(0);
				}
			}
			for (int i = 0; i < items.length; i++) {
				append(items[i], null);
			}
		}
	}

	public final void clearSelection() {
		boolean flags[] = new boolean[size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		setSelectedFlags(flags);
	}
}

/**
 * Implements the animations of the launcher's widget entries.
 */

final class MenuAnimation {
	/** Launcher whose widget entries are animated. */
	private final Launcher owner;

	/**
	 * Chooses which branch of step runs; any value other than 0 to 5 makes step return false at
	 * once.
	 */
	private final int animationType;

	/**
	 * Time passed to start; every branch of step measures deltaT from it.
	 */
	long startTime;

	/**
	 * Computed in start as (35 + bottom bar height / 2) << 2, the shift applying to the whole sum
	 * because + binds tighter; with a bar height of 40 that gives 55 * 4 = 220.
	 */
	private int phaseEnd;

	/**
	 * Multiplier on each pixel of travel in type 4, so its sign sets the direction of the slide.
	 */
	int velocity;

	/**
	 * Pixels already applied in type 4; capped at 80.
	 */
	int travel;

	/**
	 * Position in the widget list of the entry moved by type 5.
	 */
	int index;

	/**
	 * Type 5 step counts: units the entry has moved up, units it has moved back down, and elapsed
	 * steps left over from the previous call.
	 */
	int shiftedDown;

	int pending;

	int shiftedUp;

	public MenuAnimation(Launcher owner, int animationType) {
		this.owner = owner;
		this.animationType = animationType;
	}

	public final void start(long startTime) {
		this.startTime = startTime;

		// Lays entries out 80 apart around the horizontal centre, with the selected one at the
		// centre; with width 240, selected 2 and i = 0, flags = 120 - 2 * 80 = -40.
		for (int i = Launcher.getWidgets(owner).size() - 1; i >= 0; i--) {
			WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(i);
			entry.flags = Launcher.getWidth2(owner) / 2
					- (Launcher.getSelectedIndex(owner) - i) * 80;
		}

		phaseEnd = 35
				+ Launcher.getBottomBarHeight(owner) / 2 << 2;
	}

	public final boolean step(long currentTime) {
		switch (animationType) {
		case 0:
		{
			int deltaT = (int) (currentTime - startTime);
			int completeCount = 0;
			for (int i = Launcher.getWidgets(owner).size() - 1; i >= 0; i--) {
				WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(i);
				// Only the final branch below runs for offsetT >= 0, so every entry ends at the
				// centre plus i * 80.
				int index = Launcher.getWidgets(owner).size() - i;
				int offsetT = deltaT - 0;
				int edgeMargin = 25;

				// The intermediate phases have zero length, so entries reach
				// their final place right away.
				if (offsetT < 0) {
					entry.flags = Launcher.getWidth2(owner) - offsetT / 2;
					entry.index = edgeMargin;
				} else if (offsetT < 0) {
					double angle = Math.PI / 2 * (1 + offsetT / 0.0);

					entry.flags = (int) (edgeMargin + 0.0 * (1 + Math.cos(angle)));
					entry.index = (int) (edgeMargin + 0.0 * (1 - Math.sin(angle)));
				} else if (offsetT < 0) {
					entry.flags = edgeMargin;
					entry.index = edgeMargin + offsetT / 2;
				} else if (offsetT < 0) {
					double angle = Math.PI * (1 + offsetT / 0.0 / 2);

					entry.flags = (int) (edgeMargin + 0.0 * (1 + Math.cos(angle)));
					entry.index = (int) (Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2
							- 0.0 * (1 + Math.sin(angle)));
				} else if (offsetT < 0) {
					entry.flags = edgeMargin + offsetT / 2;
					entry.index = Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2;
				} else if (offsetT < 0) {
					entry.flags = Launcher.getWidth2(owner) / 2 + offsetT / 2;
					entry.index = Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2;
				} else {
					// Final lateral position.
					entry.flags
							= Launcher.getWidth2(owner) / 2 + i * 80;
					entry.index = Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2;

					// Counts entries that have reached their final spot.
					completeCount++;
				}
			}

			// Keep running until every entry has arrived.
			return completeCount != Launcher.getWidgets(owner).size();
		}

		case 1:
		{
			int deltaT = (int) (currentTime - startTime);
			int completeCount = 0;
			for (int i = Launcher.getWidgets(owner).size() - 1; i >= 0; i--) {
				WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(i);
				if (deltaT < phaseEnd) {
					// Rises a quarter pixel per millisecond; at deltaT = phaseEnd = 220 with a bar
					// height of 40 this gives height + 35 - 55 = height - 20, the resting value
					// set in the else branch.
					entry.index = Launcher.getHeight(owner) + 35 - deltaT / 4;
				} else {
					entry.index = Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2;

					completeCount++;
				}
			}

			// Keep running until every entry has arrived.
			return completeCount != Launcher.getWidgets(owner).size();
		}

		case 2:
		{
			int deltaT = (int) (currentTime - startTime);
			int completeCount = 0;
			for (int i = Launcher.getWidgets(owner).size() - 1; i >= 0; i--) {
				WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(i);
				if (deltaT < phaseEnd) {
					// Mirror of type 1: sinks from the resting row to height + 35 over phaseEnd
					// milliseconds.
					entry.index = Launcher.getHeight(owner) - Launcher.getBottomBarHeight(owner) / 2
							+ deltaT / 4;
				} else {
					entry.index = Launcher.getHeight(owner) + 35;

					completeCount++;
				}
			}

			// Keep running until every entry has arrived.
			return completeCount != Launcher.getWidgets(owner).size();
		}

		case 3:
		{
			int deltaT = (int) (currentTime - startTime);
			int angle = deltaT * 360 / 1500;

			if (Launcher.getSelectedIndex(owner) != 0) {
				angle = 0;
			}

			WidgetEntry entry = null;
			entry.index = (int) (0.0 - 3.0 * Math.sin(Math.toRadians(angle)));

			return Launcher.getSelectedIndex(owner) == 0 || entry.index != 0;
		}

		case 4:
		{
			int deltaT = (int) (currentTime - startTime);
			// Distance due so far, capped at 80; with deltaT = 100 and travel 30, target is 50 and
			// entries shift by velocity * 20.
			int target = Math.min(deltaT / 2, 80);
			int delta = target - travel;
			for (int i = Launcher.getWidgets(owner).size() - 1; i >= 0; i--) {
				WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(i);
				entry.flags += velocity * delta;
			}
			travel += delta;

			// Keep running until the full distance has been covered.
			return travel != 80;
		}

		case 5:
		{
			int deltaT = (int) (currentTime - startTime);
			int shift = shiftedDown - shiftedUp;
			// One step per 25 ms.
			int totalSteps = deltaT / 25;
			// Subtracting pending leaves only the steps since the last call; with pending 1,
			// shiftedDown 3 and totalSteps now 6, available = 6 - 3 - 0 - 1 = 2.
			int available = totalSteps - shiftedDown - shiftedUp - pending;
			WidgetEntry entry = (WidgetEntry) Launcher.getWidgets(owner).elementAt(index);
			// The selected entry rises until it is 7 above its start; any other entry sinks back
			// until shift returns to 0.
			if (index == Launcher.getSelectedIndex(owner)) {
				if (shift != 7) {
					int amount = Math.min(available, 7 - shift);
					entry.index -= amount;
					shiftedDown += amount;
				}
			} else if (shift != 0) {
				int amount = Math.min(available, shift);
				entry.index += amount;
				shiftedUp += amount;
			}
			pending = totalSteps - shiftedDown - shiftedUp;
			return true;
		}

		default:
			return false;
		}
	}
}

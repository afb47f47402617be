/*
 * Keeps a stack of screen models with a parallel list of their definition ids, and decides which
 * screens update, receive input and paint: the topmost non-overlay screen and the overlays above
 * it. Changes are recorded as up to three dirty rectangles, merged by area, which renderFrame
 * repaints through a Renderer that is rebuilt whenever the canvas size changes, optionally
 * followed by a slide or blend transition. Pointer presses, drags and releases become scrolls on
 * the screen under the pointer, with extra scrolling after a quick swipe. Incoming messages set
 * palette colours, sprite frames, memory settings and screen updates. A screen that is not yet
 * loaded is recorded as pending, a placeholder screen 101 is shown, and handleResult later shows
 * the real one.
 */
package unnamed;

public final class ScreenNavigator implements ResourceLoader, ScreenHost {
	private NavigationListener listener;
	private final ErrorReporter messageSink;
	private final GameConnection resourceCache;
	private final Scheduler ticker;
	private final Budget settings;

	private Renderer renderer = null;
	private boolean compactMode = false;
	/**
	 * Set by message 38; any change drops pixelCache so getPixelCache reallocates it at the new
	 * size.
	 */
	private int pixelCacheSize;
	private int[] pixelCache;
	private int[] frameBuffer = null;
	/**
	 * Passed to ensureMemory before each dirty rectangle is painted: 40000 normally, in compact
	 * mode four bytes per screen pixel plus 10000 (240x320 gives 76800*4+10000 = 317200).
	 */
	private int memoryBudget = 40000;

	/**
	 * Sprite slots filled by message 50 and handed to every Renderer built here; each entry holds
	 * width, height, x offset, y offset, then the pixels.
	 */
	private final int[][] spriteFrames;
	private final int[] palette;

	private int scrollPosition = 0;
	private final MainCanvas canvas;

	/**
	 * Running union of the dirty rectangles; entries 0 to 3 of each rectangle array are x, y,
	 * width and height, as passed to setClip.
	 */
	private final int[] accumulator = new int[6];
	private final int[][] layers;
	private int layerCount = 0;
	/**
	 * Transition of the most recent blendLayers call, so a later plain drawLayer resets it to 0: 1
	 * and 2 slide, 3 blends.
	 */
	private int transitionType;

	private final long startTime;
	private boolean active;

	/**
	 * Set when an overlay is popped, so the next frame repaints from stack index 0 rather than
	 * from the base screen.
	 */
	private boolean redrawPending = false;

	private int dragCount = 0;
	private int dragStartY;
	private int dragY;
	private Model dragTarget;
	private boolean dragging = false;
	private long dragStartTime;

	/**
	 * Index i in screenStack and stackIds describes the same screen; every push, pop and clear
	 * updates both lists together.
	 */
	private final ItemQueue screenStack = new ItemQueue();
	private final IntList stackIds = new IntList();
	private int screenWidth;
	private int screenHeight;

	private final int[] tmpBuffer = new int[6];
	/**
	 * Only one request can be pending; a new requestScreen overwrites the id, parameter and timer
	 * of the previous one.
	 */
	private Integer pendingTimerId;
	private Integer pendingId;
	private int pendingParam = 0;

	public ScreenNavigator(ErrorReporter messageSink, GameConnection resourceCache, MainCanvas canvas, Budget settings, Scheduler ticker) {
		startTime = System.currentTimeMillis();
		active = false;
		fading = false;
		redrawPending = false;
		this.messageSink = messageSink;
		this.canvas = canvas;
		this.resourceCache = resourceCache;
		pixelCacheSize = 0;
		this.settings = settings;
		this.ticker = ticker;
		spriteFrames = new int[256][];
		palette = new int[256];
		layers = new int[3][];
		for (int i = layers.length; --i >= 0;) {
			layers[i] = new int[6];
		}
		palette[0] = 2;
		palette[1] = 0xff000000;
		palette[2] = 0xffffffff;
		// Builds the first Renderer, so renderer is non-null once construction finishes.
		resizeBuffers();
	}

	public final boolean popIfMatches(int screenDefinitionId) {
		// Pops, with a transition, only a popup on top whose id matches; any other top screen is
		// left alone.
		if (getTopScreenId() == screenDefinitionId && getTopScreen().isPopup()) {
			popScreen(true);
			return true;
		}
		return false;
	}

	public final boolean hasPending() {
		return pendingId != null;
	}

	public final boolean requestScreen(int id, int param) {
		boolean shown = false;
		Model screen = resourceCache.getModel(id, true);
		if (screen == null) {
			// Screen 101 is pushed as a placeholder; handleResult pops it when the real screen
			// arrives.
			pendingId = new Integer(id);
			pendingParam = param;
			closeAndNotify();
			// reported through onTimerFired if the screen has not arrived by then
			pendingTimerId = new Integer(ticker.schedule(this, 20000L));
		} else {
			showOrPush(id, screen, param);
			shown = true;
		}
		return shown;
	}

	final int elapsedMillis() {
		// Cast to int, so past 2^31 ms (about 24.8 days) after construction the value wraps to a
		// negative number.
		return (int) (System.currentTimeMillis() - startTime);
	}

	public final void updateScreens() {
		// The empty check must come first, because findBaseIndex dereferences the top screen.
		if (active && !screenStack.isEmpty()) {
			// Only the base screen and the overlays above it are updated; with [A, B, C(overlay),
			// D(overlay)] and B not an overlay, B, C and D update.
			for (int i = findBaseIndex(); i < screenStack.size(); i++) {
				getScreen(i).update(elapsedMillis());
			}
		}
	}

	public final MainCanvas getCanvas() {
		return canvas;
	}

	public final void setActive(boolean b) {
		active = b;
		if (b) {
			// Queues a full-screen dirty rectangle so the next renderFrame repaints everything.
			scheduleRedraw(0);
		}
	}

	public final void applyTint(int tint) {
		if (active) {
			int size = screenStack.size();
			// The first pass covers every screen except the top one, resetting the clip before
			// each; the second covers the base screen up to the top.
			for (int i = 0; i < size - 1; i++) {
				Model screen = getScreen(i);
				renderer.resetClip();
				screen.applyTint(tint);
			}
			renderer.resetClip();

			for (int i = findBaseIndex(); i < screenStack.size(); i++) {
				getScreen(i).applyTint(tint);
			}
		}
	}

	public final void popIfFinished(boolean transition) {
		if (getTopScreen() != null && getTopScreen().isPopup()) {
			popScreen(transition);
		}
	}

	public final void onScreenMessage(int screenDefinitionId, MessageWriter reader) {
		int i = screenStack.size() - 1;
		// Searches from the top, so only the topmost screen with that id receives the message;
		// when none matches, the message is ignored.
		while (i >= 0) {
			if (stackIds.get(i) == screenDefinitionId) {
				Model screen = getScreen(i);
				screen.receive(reader);
				break;
			}
			i--;
		}
	}

	public final void registerMessages(IntList messages) {
		// These four values are the message types handled by the switch in handleMessage.
		messages.add(16);
		messages.add(50);
		messages.add(37);
		messages.add(38);
	}

	final void drawLayer(int i, int j, int k, int l) {
		blendLayers(i, j, k, l, 0);
	}

	public final void setScrollPosition(int newPos) {
		scrollPosition = newPos;
		final Model screen = getTopScreen();
		if (screen != null) {
			try {
				screen.setScrollPosition(newPos);
			} catch (Exception exc) {
				// Exceptions from the screen are reported with codes 1 and 14 instead of being
				// passed on; the stored position is already updated.
				messageSink.report((short) 1, (short) 14, exc.getMessage());
			}
		}
	}

	public final void handleResult(int id, Model screen, boolean pinned, boolean replaceIfExists) {
		short transition = 0;
		boolean match = (pendingId != null && pendingId.intValue() == id);
		boolean pushed = false;
		// A pinned result clears any pending request, even one for a different id.
		if (pinned || match) {
			int p = pendingParam;
			pendingId = null;
			pendingParam = 0;
			pendingTimerId = null;
			// Removes the placeholder 101 that closeAndNotify pushed, without a transition, before
			// showing the result with the stored parameter.
			if (getTopScreenId() == 101) {
				popScreen(false);
			}
			showOrPush(id, screen, p);
			pushed = true;
		}
		if (replaceIfExists && !pushed) {
			// Replacement keeps the stack position and id; an id not on the stack is ignored.
			int index = stackIds.indexOf(id);
			if (index >= 0) {
				screenStack.set(index, screen);
				scheduleRedraw(transition);
			}
		}
	}

	public final void forwardToScreen(Model screen, int targetId, byte type, byte[] data) {
		// Only screens above the sender are searched; a sender not on the stack gets its stack
		// size as index, so nothing is searched.
		int i = indexOfScreenObj(screen);
		for (int j = i + 1; j < screenStack.size(); j++) {
			if (targetId == stackIds.get(j)) {
				getScreen(j).handleEvent(type, data);
				break;
			}
		}
	}

	public final void switchToScreen(int id) {
		final Model screen = resourceCache.getModel(id, true);
		if (screen == null) {
			// The id is reported in hex, e.g. 101 becomes "65".
			messageSink.report((short) 5, (short) 21, Integer.toHexString(id));
			return;
		}
		if (getTopScreenId() != id) {
			pushScreen(screen, id);
		}
	}

	public final void showUpgradeDialog(String desc, short downloadKey, short exitKey) {
		Model screen = createMenuScreen("A new version\nis available,\nclick to upgrade", null);
		byte typeId = resourceCache.getMode();
		// A mode of -1 leaves the dialog with just its message and no key setup.
		if (typeId != -1) {
			MessageWriter w = new MessageWriter();
			w.writeString(desc);
			w.writeBoolean(true);
			screen.setSoftKey(0, (byte) 6, (short) 1, w.toByteArray());
			screen.setSoftKey(1, (byte) 1, (short) 2, null);
			// With no download key, the Download label goes on soft key 0 and soft key 1 becomes
			// the default; otherwise a bottom-line item is bound to that key.
			if (downloadKey == 0) {
				screen.setDefaultKey(1);
				screen.setSoftKeyLabel(0, (short) 1, "Download", false);
			} else {
				screen.addItem(createSoftKeyItem("Download", typeId, downloadKey, (short) 1, (byte) 0));
			}
			if (exitKey != 0) {
				screen.addItem(createSoftKeyItem("Exit", typeId, exitKey, (short) 2, (byte) 1));
			}
		}
		showOrPush(102, screen, 0);
	}

	public final int getBottomEdge(Model screen) {
		int bottomEdge = this.screenHeight;
		int i = indexOfScreenObj(screen) + 1;
		// Walks the screens above the given one, lowering the edge to the top of each screen that
		// straddles it. Height 320 with a screen at y=200, height 120, gives 200. A screen not on
		// the stack starts at index size+1, so the full height is returned.
		while (i > 0 && i < screenStack.size() && bottomEdge > 0) {
			Model prev = getScreen(i++);
			int itemBottom = prev.y + prev.getHeight();
			if (itemBottom >= bottomEdge && prev.y < bottomEdge) {
				bottomEdge = Math.max(prev.y, 0);
			}
		}
		return bottomEdge;
	}

	public final int getTopEdge(Model screen) {
		int bottomEdge = 0;
		int i = indexOfScreenObj(screen) + 1;
		// Mirror of getBottomEdge: each screen above that starts at or above the edge and ends
		// below it raises the edge to its bottom, capped at the screen height; a screen at y=0
		// with height 40 gives 40.
		while (i > 0 && i < screenStack.size() && bottomEdge < this.screenHeight) {
			Model prev = getScreen(i++);
			int itemTop = prev.y + prev.getHeight();
			if (prev.y <= bottomEdge && itemTop > bottomEdge) {
				bottomEdge = Math.min(this.screenHeight, itemTop);
			}
		}
		return bottomEdge;
	}

	public final void closeAndNotify() {
		switchToScreen(101);
		if (listener != null) {
			// Paints the placeholder at once so it is on screen before the listener is told.
			renderFrame();
			listener.onClosed();
		}
	}

	private void pushScreen(Model screen, int id) {
		if (!screen.isOverlay()) {
			// A non-overlay first removes a popup on top, without a transition.
			popIfFinished(false);
		}
		Model top = getTopScreen();
		int oldTopId = getTopScreenId();
		// A keepOnTop screen is lifted off, the new screen inserted beneath it and the lifted
		// screen put back; in that case neither a redraw nor a soft-key update happens.
		if (top != null && top.keepOnTop) {
			screenStack.removeAt(screenStack.size() - 1);
			stackIds.removeAt(stackIds.size() - 1);
		} else {
			top = null;
		}
		insertScreenAt(screen, id);
		if (top == null) {
			// A screen that is not opaque gets a cleared surface, so nothing from earlier frames
			// shows through it.
			if (!screen.isOpaque()) {
				renderer.clear();
			}
			scheduleRedraw(0);
			notifyScreenChanged(screen);
		} else {
			insertScreenAt(top, oldTopId);
		}
	}

	private Model createMenuScreen(String title, String[] softkeyLabels) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Model menu = new Model(0, 0, width, height, this);
		menu.setStyle(2);
		menu.setMarginLeft(1);
		menu.setMarginRight(1);
		menu.setMarginTop(1);
		menu.setMarginBottom(1);

		// Invisible item over the upper half whose target is screen 101.
		TextItem hitBox = new TextItem(null, 0, 0, 0, width, height / 2);
		hitBox.targetId = 101;
		menu.addItem(hitBox);

		Archive archive = resourceCache.getArchive(1);
		if (archive != null) {
			short barHeight = archive.lineHeight;
			// Title in the lower half, four lines of archive 1 tall (line height 12 gives 48);
			// softkeyLabels becomes its frames.
			TextItem label = new TextItem(title, 1, 0, height / 2, width, barHeight << 2);
			label.setStyle(2);
			label.frames = softkeyLabels;
			label.setAlignment((short) 2);
			menu.addItem(label);
		}

		for (int i = 0; i < 2; i++) {
			menu.setSoftKey(i, (byte) 0, (short) (i + 1), null);
		}
		return menu;
	}

	private TextItem createSoftKeyItem(String text, int typeId, short action, short indexHint, byte alignment) {
		// Requires archive typeId to be available, since its lineHeight is read without a check.
		Archive t = resourceCache.getArchive(typeId);
		short barHeight = t.lineHeight;
		// The item fills the bottom line: canvas height 320 with line height 16 puts it at y=304.
		int marginY = canvas.getHeight() - barHeight;
		TextItem item = new TextItem(text, typeId, 0, marginY, canvas.getWidth(), barHeight);
		item.setStyle(2);
		item.setAlignment((short) alignment);
		item.keyCode = action;
		item.setCommand(indexHint);
		return item;
	}

	private void insertScreenAt(Model screen, int targetId) {
		int oldTopId = getTopScreenId();
		// Pushing the id already on top does nothing, so the same screen is never stacked twice in
		// a row.
		if (oldTopId == targetId) {
			return;
		}
		Model oldTop = getTopScreen();
		// The old top's visible bottom is sampled before the push; if an overlay changes it, the
		// old top is invalidated.
		int itemOrig = oldTop == null ? 0 : oldTop.getVisibleBottom();
		screenStack.add(screen);
		stackIds.add(targetId);
		if (screen.isOverlay() && oldTop != null && oldTop.getVisibleBottom() != itemOrig) {
			oldTop.invalidate();
		}
	}

	public final void showNotice(String title, String hints) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Model screen = new Model(0, 0, w, h, this);
		screen.setStyle(1);
		screen.setMarginLeft(1);
		screen.setMarginRight(1);
		screen.setMarginTop(1);
		screen.setMarginBottom(1);
		// Keeps this notice above screens pushed later, through pushScreen and pushScreenChecked.
		screen.keepOnTop = true;
		Archive t2 = resourceCache.getArchive(1);
		if (t2 != null) {
			short t2h = t2.lineHeight;
			TextItem titleItem = new TextItem(title, 1, 0, 0, w, h - t2h * 3);
			titleItem.setStyle(2);
			titleItem.setAlignment((short) 0);
			screen.addItem(titleItem);
		}
		for (int i = 0; i < 1; i++) {
			screen.setSoftKey(0, (byte) 0, (short) 1, null);
		}
		byte typeId = resourceCache.getMode();
		if (typeId != -1) {
			TextItem sb;
			if (hints == null) {
				// Key code 42 is the '*' character.
				sb = createSoftKeyItem("Press * to exit", typeId, (short) 42, (short) 1, (byte) 2);
				screen.setSoftKey(0, (byte) 1, (short) 1, null);
			} else {
				sb = createSoftKeyItem("Press * for help", typeId, (short) 42, (short) 1, (byte) 2);
				// Soft key 0 gets action 6 with the hints string and a true flag as payload, as in
				// showUpgradeDialog.
				MessageWriter reader = new MessageWriter();
				reader.writeString(hints);
				reader.writeBoolean(true);
				screen.setSoftKey(0, (byte) 6, (short) 1, reader.toByteArray());
			}
			screen.addItem(sb);
		}
		showOrPush(98, screen, 0);
	}

	public final void handleMessage(int type, MessageWriter reader) {
		switch (type) {
			case 16:
				short count = reader.readShort();
				for (int i = 0; i < count; i++) {
					short index = reader.readShort();
					int color = reader.readInt();
					// Colours for out-of-range indexes are still read, so the following entries
					// stay aligned.
					if (index >= 0 && index < palette.length) {
						palette[index] = color;
					}
				}
				break;
			case 38:
				int mark = reader.readByte();
				// Bit 0 selects compact mode; the budget is recomputed only when the mode actually
				// changes.
				boolean compact = (mark & 1) != 0;
				int cacheCap = reader.readInt();
				if (compactMode != compact) {
					compactMode = compact;
					if (compactMode) {
						memoryBudget = ((screenHeight * screenWidth) << 2) + 10000;
					} else {
						memoryBudget = 40000;
					}
				}
				if (pixelCacheSize != cacheCap) {
					pixelCacheSize = cacheCap;
					pixelCache = null;
				}
				break;
			case 50:
				int count2 = reader.readUnsignedShort();
				while (--count2 >= 0) {
					short id = reader.readShort();
					short width = reader.readShort();
					short height = reader.readShort();
					short offsetX = reader.readShort();
					short offsetY = reader.readShort();
					// Pixel count is (width+offsetX+1)*(height+offsetY+1): width 10, height 4,
					// zero offsets give 11*5 = 55 ints plus the 4 header values.
					int columns = width + offsetX + 1;
					int rows = height + offsetY + 1;
					if (id >= 0 && id < spriteFrames.length && columns >= 0 && rows >= 0
							&& (long) columns * rows < reader.remaining()) {
						int pixelLength = columns * rows;
						// four header values followed by the pixels
						int[] sprite = new int[pixelLength + 4];
						int outOffset = 0;
						sprite[outOffset++] = width;
						sprite[outOffset++] = height;
						sprite[outOffset++] = offsetX;
						sprite[outOffset++] = offsetY;
						pixelLength += outOffset;
						while (outOffset < pixelLength) {
							sprite[outOffset++] = reader.readInt();
						}
						spriteFrames[id] = sprite;
					} else {
						messageSink.reportCode((short) 2, (short) 20);
					}
				}
				break;
			case 37:
				int screenDefinitionId = reader.readInt();
				Model screen = null;
				// Looks first among the base screen and its overlays, then falls back to the
				// resource cache.
				for (int i = findBaseIndex(); i < screenStack.size(); i++) {
					int d = stackIds.get(i);
					if (d == screenDefinitionId) {
						screen = getScreen(i);
						break;
					}
				}
				if (screen == null) {
					screen = resourceCache.getModel(screenDefinitionId, false);
				}
				if (screen == null) {
					break;
				}
				// One byte is discarded before the screen reads its update.
				reader.readByte();
				screen.applyUpdate(reader);
				break;
			default:
				messageSink.reportCode((short) 2, (short) 110);
		}
	}

	// Adds a dirty rectangle, merging it into an existing one when the union is not much larger.
	private void blendLayers(int i, int j, int k, int l, int transition) {
		// When all three slots are in use, everything collapses into one rectangle: the
		// accumulated union plus the new one, leaving one slot used.
		if (layerCount == layers.length) {
			Models.setRect(layers[1], i, j, k, l);
			Models.unionRect(accumulator, layers[1], layers[0]);
			Models.copyRect(layers[0], accumulator);
			layerCount = 1;
		} else {
			Models.setRect(layers[layerCount], i, j, k, l);
			boolean consumed = false;
			if (layerCount == 0) {
				Models.copyRect(layers[0], accumulator);
			} else {
				int samplerLimit = layerCount;
				Models.copyRect(accumulator, tmpBuffer);
				Models.unionRect(tmpBuffer, layers[layerCount], accumulator);
				for (int v = 0; v < samplerLimit && !consumed; v++) {
					Models.unionRect(layers[v], layers[layerCount], tmpBuffer);
					// Merges when the union is smaller than 6/5 of the two areas combined: 100x100
					// at (0,0) and 100x20 at (0,100) give 12000 < 14400, so they merge; a 10x10 at
					// (200,200) gives 44100 against 12120 and takes a new slot.
					if (tmpBuffer[3] * tmpBuffer[2] < (layers[v][3] * layers[v][2] + layers[layerCount][3] * layers[layerCount][2]) * 6 / 5) {
						Models.copyRect(tmpBuffer, layers[v]);
						consumed = true;
					}
				}
			}

			if (!consumed) {
				layerCount++;
			}
		}
		transitionType = transition;
	}

	public final void renderFrame() {
		if (active && layerCount > 0 && !screenStack.isEmpty()) {
			int start;
			boolean fullRedraw;
			// redrawPending forces painting from the bottom of the stack and clearing behind
			// non-opaque screens.
			if (redrawPending) {
				start = 0;
				fullRedraw = true;
				redrawPending = false;
			} else {
				start = findBaseIndex();
				fullRedraw = false;
			}
			// A rebuilt Renderer invalidates every rectangle, so one full-screen rectangle
			// replaces them.
			if (resizeBuffers()) {
				Models.setRect(layers[0], 0, 0, screenWidth, screenHeight);
				Models.copyRect(layers[0], accumulator);
				layerCount = 1;
			}
			// Slide step is an eighth of the width: 240 gives 30, and a slide starts at 210.
			int step = screenWidth >> 3;
			if (transitionType != 0) {
				renderer.holdFrame();
				if (transitionType == 3) {
					// A blend runs over three steps whatever the width.
					fadeSteps = 3;
				} else {
					fadeSteps = renderer.getWidth() - step;
				}
				fading = true;
				renderer.presentFrame();
			}
			int remaining = layerCount;
			// Rectangles are painted from last to first, each clipped to its bounds; layerCount
			// reaches 0, so each is painted once.
			while (--remaining >= 0) {
				renderer.resetClip();
				int[] rect = layers[remaining];
				renderer.setClip(rect[0], rect[1], rect[2], rect[3]);
				resourceCache.ensureMemory(memoryBudget);
				for (int i = start; i < screenStack.size(); i++) {
					Model screen = getScreen(i);
					if (fullRedraw && !screen.isOpaque()) {
						renderer.clear();
					}
					screen.paint(renderer, palette);
				}
				layerCount--;
			}
			// The normal 40000 budget is restored after the frame is painted.
			resourceCache.ensureMemory(40000);
			fadeLayers(transitionType, step);
		}
	}

	public final void pointerDragged(int y) {
		if (!dragging) {
			int distance = Math.abs(y - dragY);
			// Until dragging starts, moves of at most height/60 pixels (5 at height 320) within
			// 500 ms of the press are ignored.
			if (distance <= screenHeight / 60 && System.currentTimeMillis() - dragStartTime <= 500L) {
				return;
			}
		}
		dragging = true;
		if (dragTarget != null) {
			dragTarget.scrollBy(dragY - y, 1);
			dragY = y;
			dragCount++;
		}
	}

	public final void pointerPressed(int x, int y) {
		dragStartTime = System.currentTimeMillis();
		dragY = y;
		dragStartY = y;
		dragging = false;
		dragCount = 0;
		// The target is the topmost screen under y, searched only down to the first non-overlay.
		dragTarget = findScreenAt(y);
		if (dragTarget != null) {
			dragTarget.pointerPressed(x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		// Releasing over a different screen skips scrolling and the release call; drag state is
		// cleared either way.
		if (dragTarget != null && dragTarget == findScreenAt(y)) {
			boolean wasDragging = dragging;
			if (dragging && System.currentTimeMillis() - dragStartTime >= 100L) {
				dragTarget.scrollBy(dragY - y, 1);
				// a quick swipe keeps scrolling for a while
				if (System.currentTimeMillis() - dragStartTime < 500L) {
					dragCount++;
					// Momentum is total distance over drag events: pressed at 300, released at 100
					// after 3 drag events, count becomes 4 and velocity 50, so scrolls of 50 and
					// 25 follow.
					int velocity = (dragStartY - y) / dragCount;
					dragTarget.scrollBy(velocity, dragCount >> 1);
					dragTarget.scrollBy(velocity >> 1, dragCount);
				}
				dragY = y;
			}
			// wasDragging lets the screen tell a drag from a tap.
			dragTarget.pointerReleased(x, y, wasDragging);
		}
		dragging = false;
		dragTarget = null;
	}

	public final void invalidateAll() {
		scheduleRedraw(0);
	}

	protected final void paintBlocksBottom(int rx, int ry, int rw, int rh, int[] sums, int iters, Model model) {
		if (sums == null) {
			// Without sums, the region scrolls down by iters rows and the model is painted into
			// the exposed top strip.
			renderer.scrollDown(rx, ry, rw, rh - iters, iters);
			renderer.resetClip();
			renderer.setClip(rx, ry, rw, iters);
			model.paintAt(renderer, 0, 0, palette);
			flushLayers();
			return;
		}
		// The off-screen strip needs four bytes per pixel plus 15000; rw 100 and iters 30 give
		// 27000.
		resourceCache.ensureMemory((rw * iters << 2) + 15000);
		Renderer strip = new Renderer(rw, iters, spriteFrames, messageSink);
		model.paintAt(strip, -rx, -ry, palette);
		int offset = rw * iters;
		int idx = sums.length;
		// Bands are drawn from the end of the strip backwards, one shown frame per entry; sums
		// {10,20} with rw 100 and iters 30 draw strip rows 10 to 29 first, then 0 to 9. The
		// entries must add up to at most iters so offset stays non-negative.
		while (--idx >= 0) {
			int rows = sums[idx];
			renderer.scrollDown(rx, ry, rw, rh - rows, rows);
			offset -= rw * rows;
			renderer.resetClip();
			renderer.drawPixels(rx, ry, strip.getPixels(), offset, rw, rows, false);
			flushLayers();
		}
	}

	protected final void paintBlocksTop(int rx, int ry, int rw, int rh, int[] sums, int iters, Model model) {
		if (sums == null) {
			renderer.scrollUp(rx, ry + iters, rw, rh - iters, iters);
			renderer.resetClip();
			renderer.setClip(rx, ry + rh - iters, rw, iters);
			model.paintAt(renderer, 0, 0, palette);
			flushLayers();
			return;
		}
		resourceCache.ensureMemory((rw * iters << 2) + 15000);
		Renderer strip = new Renderer(rw, iters, spriteFrames, messageSink);
		// The strip holds the bottom iters rows of the region; bands are taken from its start
		// forward and drawn at the region's bottom edge.
		model.paintAt(strip, -rx, -ry - rh + iters, palette);
		int offset = 0;
		int idx = 0;
		while (idx < sums.length) {
			int rows = sums[idx];
			renderer.scrollUp(rx, ry + rows, rw, rh - rows, rows);
			renderer.resetClip();
			renderer.drawPixels(rx, ry + rh - rows, strip.getPixels(), offset, rw, rows, false);
			offset += rw * rows;
			flushLayers();
			idx++;
		}
	}

	private Model getScreen(int i) {
		return (Model) screenStack.get(i);
	}

	public final Renderer getRenderer() {
		return renderer;
	}

	private Model findScreenAt(int y) {
		int i = screenStack.size() - 1;
		while (i >= 0) {
			Model screen = getScreen(i);
			if (y < screen.getVisibleBottom() && y >= screen.getVisibleTop()) {
				return screen;
			}
			// Screens below a non-overlay cannot be hit.
			if (!screen.isOverlay()) {
				break;
			}
			i--;
		}
		return null;
	}

	public final Budget getSettings() {
		return settings;
	}

	public final GameConnection getResourceCache() {
		return resourceCache;
	}

	public final int[] getFrameBuffer() {
		return frameBuffer;
	}

	private void pushScreenChecked(Model screen, int id, int param) {
		int oldTopId = getTopScreenId();
		Model oldScreen = getTopScreen();
		if (oldScreen != null && !oldScreen.keepOnTop) {
			oldScreen = null;
		}
		// Replaces the whole stack with this screen; a keepOnTop top is put back above it, and
		// then no redraw or soft-key update happens.
		screenStack.clear();
		stackIds.clear();
		screenStack.add(screen);
		stackIds.add(id);
		if (oldScreen == null) {
			// param is used as the transition type for this redraw.
			scheduleRedraw(param);
			notifyScreenChanged(screen);
		} else {
			insertScreenAt(oldScreen, oldTopId);
		}
	}

	private int findBaseIndex() {
		int base = screenStack.size() - 1;
		Model screen = getTopScreen();
		// Stops at the highest non-overlay screen, or at index 0; the stack must not be empty.
		while (screen.isOverlay() && base > 0) {
			screen = getScreen(--base);
		}
		return base;
	}

	public final int getScrollPosition() {
		return scrollPosition;
	}

	public final ErrorReporter getDisplay() {
		return messageSink;
	}

	public final void setSelectedItem(int i) {
		Model screen = getTopScreen();
		if (screen != null) {
			try {
				screen.selectItem(i);
			} catch (Exception exception) {
				messageSink.report((short) 1, (short) 111, exception.getMessage());
			}
		}
	}

	public final void setSelectedIndex(int i) {
		Model screen = getTopScreen();
		if (screen != null) {
			screen.selectIndex(i);
		}
	}

	public final void onTimerFired(int i) {
		// Fires only for the timer of the request still pending; once handleResult or clearPending
		// runs, the timer is ignored.
		if (pendingTimerId != null && i == pendingTimerId.intValue()) {
			messageSink.report((short) 3, (short) 107, pendingId.toString());
		}
	}

	public final boolean isMenuTop() {
		try {
			int id = getTopScreenId();
			if (id == 101) {
				return true;
			}
		} catch (final RuntimeException exception) {
		}
		return false;
	}

	public final Model getScreenBelow(Model screen) {
		int i = indexOfScreenObj(screen);
		// Returns null for the bottom screen and for a screen not on the stack.
		if (i > 0 && i < screenStack.size()) {
			return getScreen(i - 1);
		}
		return null;
	}

	public final void clearPending() {
		pendingId = null;
		pendingTimerId = null;
		pendingParam = 0;
	}

	public final void cancelPending() {
		pendingId = null;
		pendingParam = 0;
		pendingTimerId = null;
	}

	private int indexOfScreenObj(Model c) {
		int i = 0;
		while (i < screenStack.size()) {
			if (getScreen(i++) == c) {
				return i - 1;
			}
		}
		// A screen not found yields the stack size, not -1; the callers' loops rely on this to do
		// nothing.
		return screenStack.size();
	}

	private boolean resizeBuffers() {
		int newHeight = canvas.getHeight();
		int newWidth = canvas.getWidth();
		// Rebuilds only when there is no renderer yet or the canvas size changed.
		if (!(renderer == null || screenHeight != newHeight || screenWidth != newWidth)) {
			return false;
		}
		int capacity = newHeight * newWidth;
		screenHeight = newHeight;
		screenWidth = newWidth;
		// The old pixel array is reused when large enough, e.g. going from 240x320 to 240x300;
		// otherwise references are dropped before ensureMemory asks for four bytes per pixel.
		if (renderer == null || renderer.getPixels().length < capacity) {
			frameBuffer = null;
			renderer = null;
			resourceCache.ensureMemory(capacity << 2);
			renderer = new Renderer(screenWidth, screenHeight, spriteFrames, messageSink);
		} else {
			renderer = new Renderer(screenWidth, screenHeight, spriteFrames, renderer.getPixels(), messageSink);
		}
		if (compactMode) {
			memoryBudget = (capacity << 2) + 10000;
		}
		// true tells renderFrame to mark the whole screen dirty.
		return true;
	}

	private void flushLayers() {
		// Presents the current pixels once; no transition runs because fading stays false.
		fadeLayers(0, screenWidth);
	}

	/**
	 * Set by renderFrame when a transition starts; cleared by fadeLayers when the steps run out.
	 */
	private boolean fading = false;

	/**
	 * Remaining transition progress: pixels left for slides, steps left for a blend.
	 */
	private int fadeSteps = 0;

	// Shows the frame, repeating while a transition is still running.
	private void fadeLayers(int fadeType, int totalSteps) {
		int i;
		int j;
		renderer.presentFrame();
		do {
			if (fadeSteps == 0) {
				renderer.presentFrame();
			} else {
				switch (fadeType) {
					case 1:
						renderer.slideHorizontal(totalSteps, fadeSteps);
						break;

					case 2:
						renderer.slideVertical(totalSteps, fadeSteps);
						break;

					case 3:
						// Blend weights per step: 3 gives 64 and 64, 2 gives 85 and 86, 1 gives
						// 128 and 128; then step 0 presents the plain frame and ends.
						j = 256 / (fadeSteps + 1);
						renderer.blendPrevious(j);
						i = fadeSteps != 3 ? 256 - 85 * (fadeSteps - 1) - j : j;
						renderer.blendCurrent(i);
						break;
				}
			}
			// Publishes the shown pixels for getFrameBuffer before each canvas refresh.
			frameBuffer = renderer.getPixels();
			canvas.refresh();
			if (!fading) {
				return;
			}
			j = totalSteps;
			i = fadeType;
			if (fadeSteps <= 0) {
				fading = false;
			} else if (i == 3) {
				fadeSteps--;
			} else {
				// Slides shrink by the step each pass: with width 240, 210, 180 and so on down to
				// 0, which shows the plain frame and ends.
				fadeSteps -= j;
				if (fadeSteps <= 0) {
					fadeSteps = 0;
				}
			}
		} while (fading);
	}

	public final void setListener(NavigationListener listener) {
		this.listener = listener;
	}

	private void notifyScreenChanged(Model c) {
		String[] labels = c.getSoftKeyLabels();
		byte[] labelWidths = c.getSoftKeyFlags();
		canvas.setSoftKeys(labels, labelWidths);
	}

	public final Model getTopScreen() {
		int size = screenStack.size();
		if (size == 0) {
			return null;
		}
		return (Model) screenStack.get(size - 1);
	}

	public final int getTopScreenId() {
		if (stackIds.size() == 0) {
			// -1 means the stack is empty.
			return -1;
		}
		return stackIds.get(stackIds.size() - 1);
	}

	private Model popScreen(boolean transition) {
		Model top = getTopScreen();
		int size = screenStack.size();
		Model below = screenStack.size() >= 2 ? getScreen(size - 2) : null;
		// The screen below is sampled before removal so a change in its visible bottom can be
		// detected.
		int oldBottom = below == null ? -1 : below.getVisibleBottom();
		if (top != null) {
			screenStack.removeAt(size - 1);
			stackIds.removeAt(size - 1);
			if (below != null && top.isOverlay()) {
				if (transition && below.getVisibleBottom() != oldBottom) {
					below.invalidate();
				}
				// Removing an overlay exposes lower screens, so the next frame repaints from the
				// bottom of the stack.
				this.redrawPending = true;
			}
		}
		if (transition) {
			scheduleRedraw(0);
		}
		if (below != null) {
			// Soft keys switch to the newly exposed screen.
			notifyScreenChanged(below);
		}
		return top;
	}

	private void scheduleRedraw(int transition) {
		if (renderer != null) {
			// Ignored until a Renderer exists.
			blendLayers(0, 0, renderer.getWidth(), renderer.getHeight(), transition);
		}
	}

	public final void showHelpIfMenu(String hints, boolean alreadyHeld) {
		// 100 is the id showHelpPrompt uses, so the prompt is rebuilt with all three frames.
		if (getTopScreenId() == 100) {
			showHelpPrompt(hints, true);
		}
	}

	public final boolean containsScreen(Model panel) {
		return screenStack.contains(panel);
	}

	public final void showOrPush(int id, Model screen, int param) {
		// Popups stack on the current screens; any other screen replaces the whole stack.
		if (screen.isPopup()) {
			pushScreen(screen, id);
		} else {
			pushScreenChecked(screen, id, param);
		}
	}

	public final int indexOfScreen(Model screen) {
		for (int i = screenStack.size() - 1; i >= 0; i--) {
			if (getScreen(i) == screen) {
				// Returns the definition id of the topmost match, not its position.
				return stackIds.get(i);
			}
		}
		return -1;
	}

	public final void showHelpPrompt(String hints, boolean extended) {
		// Three padded variants with one, two and three dots; the three-dot one is the title, and
		// with extended all three become the label's frames.
		String[] options = {hints + ".  ", hints + ".. ", hints + "..."};
		pushScreenChecked(createMenuScreen(options[2], extended ? options : null), 100, 0);
	}

	public final void popScreensTo(Model panel) {
		int i;
		// Pops every screen above panel without a transition, then panel itself with one; a panel
		// not on the stack leaves the loop idle, so only the final pop runs.
		for (i = indexOfScreenObj(panel); screenStack.size() - 1 > i;) {
			popScreen(false);
		}
		popScreen(true);
	}

	final int[] getPixelCache() {
		if (pixelCache == null) {
			// Allocated lazily at four bytes per entry, after message 38 sets or changes the size.
			resourceCache.ensureMemory(pixelCacheSize << 2);
			pixelCache = new int[pixelCacheSize];
		}
		return pixelCache;
	}

	final boolean isTransparent() {
		return compactMode;
	}
}

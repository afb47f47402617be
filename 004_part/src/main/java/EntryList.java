/*
 * Shows a script-built list of entries (icon, title, body text) as pages of scrollable rows inside
 * a page element. Script calls reach callNamed, where addEntry lays each entry out into an
 * IconLabel and records its top offset in pageOffsets, and setters change colors, fonts and
 * spacing. Icons given as URL strings are queued in pendingLoads and fetched by a worker thread
 * that reset starts and dispose stops; each load relays the entry out and shifts the rows below
 * it. Key and pointer input move the selection within the current page, scroll it and change
 * pages, and paint2 draws the clipped rows, scrollbar and page strip. layOut reads innerWidth, so
 * render must run before entries are added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EntryList extends NamedElement implements Runnable {
	/**
	 * All entries in insertion order; page p holds indices p*pageSize up to p*pageSize+pageSize-1.
	 */
	private Vector entries;
	/**
	 * Absolute index into entries, not page-relative; key handling and setPage keep it on the
	 * current page.
	 */
	private int selectedIndex;
	private FontSpec titleFont;
	private FontSpec readTitleFont;
	private FontSpec bodyFont;
	private FontSpec numberFont;
	private Image cornerImage;
	private Image lineImage;
	private Image arrowImage;
	/**
	 * Frame and background painted once by render when showBackground is set; paint2 paints
	 * directly while this is null.
	 */
	private Image backBuffer;
	private int backgroundColor;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	private int marginLeft;
	private int innerWidth;
	private int innerHeight;
	private int textWidth;
	private int visibleHeight;
	private int padding;
	private int cellSpacing;
	private int innerBackgroundColor;
	private int selectedBackgroundColor;
	private int bodyMaxLength;
	/**
	 * Rows plus spacing of the current page only, recomputed by computeContentHeight.
	 */
	private int contentHeight;
	/**
	 * Pixels the current page is scrolled down; setPage resets it to 0.
	 */
	private int scrollOffset;
	private int viewportHeight;
	private int scrollbarWidth;
	private int scrollboxColor;
	private int scrollbarColor;
	private int currentPage;
	private int pageSize;
	private int pageCount;
	/**
	 * X of the first page dot from the inner left edge, chosen to center the dot row.
	 */
	private int dotsOffset;
	private int pageArrowMargin;
	private int numberingWidth;
	private boolean showNumbering;
	private boolean showBackground;
	private boolean imageAlignRight;
	/**
	 * One Vector per page of Integer tops, each the y of that page's entry relative to the page's
	 * first row.
	 */
	private Vector pageOffsets;
	private boolean running;
	private Thread worker;
	/**
	 * Entries whose icon URL is still to be fetched, guarded by this object's monitor and filled
	 * only from the current page.
	 */
	private Vector pendingLoads;

	public EntryList(BrowserWindow page) {
		super(page);
		className = "EntryList";
		stringValue = "object:EntryList";
		entries = new Vector();
		pageOffsets = new Vector();
		pendingLoads = new Vector();
		titleFont = new FontSpec();
		titleFont.setDecoration(1);
		readTitleFont = new FontSpec();
		readTitleFont.setDecoration(1);
		bodyFont = new FontSpec();
		bodyFont.setDecoration(0);
		numberFont = new FontSpec();
		numberFont.setDecoration(1);

		try {
			cornerImage = Image.createImage("/res/reader/corner.png");
			lineImage = Image.createImage("/res/reader/line.png");
			arrowImage = Image.createImage("/res/reader/leftarrow.png");
		} catch (Exception ex) {
			/* optional images */ }

		padding = 5;
		innerBackgroundColor = 16053492; // 0xF4F4F4
		selectedBackgroundColor = 0xCCCCCC;
		bodyMaxLength = 100; // 0x64
		scrollbarWidth = 3;
		scrollboxColor = 591108; // 0x090504
		scrollbarColor = 16053492; // 0xF4F4F4
		// Starts at 1 even with no entries, so the page strip appears only once an entry goes past
		// pageSize.
		pageCount = 1;
		pageSize = 50; // 0x32
	}

	public final NamedElement newInstance(BrowserWindow page) {
		return new EntryList(page);
	}

	public final String getNodeName() {
		return "clsid:5e2eac04-b671-4799-8ed8-26f6ca0b3fba";
	}

	public final boolean isReplaced() {
		return true;
	}

	public final void reset() {
		running = true;
		// Each call starts a new worker thread that runs until dispose clears running.
		worker = new Thread(this);
		worker.start();
	}

	public final void dispose() {
		running = false;
		worker = null;
		// Wakes a worker blocked in wait so it sees running is false and returns.
		synchronized (this) {
			notify();
		}
	}

	public final void setHovered(boolean hovered) {
		super.setHovered(hovered);
	}

	public final void render(ContainerElement parent) {
		// A negative size is a percentage of the document size: width -50 with innerWidth 240 gives
		// 120.
		if (width < 0) {
			width = (-width * document.innerWidth) / 100;
		}
		if (height < 0) {
			height = (-height * document.innerHeight) / 100;
		}

		// With a parent the element takes the parent's current position and advances it; a null
		// parent, as from the script render call, keeps the old position.
		if (parent != null) {
			left = parent.getAbsoluteX();
			top = parent.getAbsoluteY();
			parent.advanceLine(width, height);
		}

		innerWidth = width - marginLeft - marginRight;
		innerHeight = height - marginTop - marginBottom;
		// Two pixels narrower because paint2 starts the row clip one pixel in from the left edge.
		textWidth = innerWidth - 2;
		visibleHeight = innerHeight - 2 * padding;
		viewportHeight = visibleHeight;

		// Room for the page strip: the bottom padding is given back and the arrow height plus two
		// arrow margins are taken. With innerHeight 200, padding 5, arrow 10 and margin 4: 190 + 5
		// - 10 - 8 = 177.
		if (pageCount > 1) {
			visibleHeight += padding - arrowImage.getHeight() - 2 * pageArrowMargin;
			viewportHeight = visibleHeight;
			// Dots are 5 wide at an 8 pixel pitch, so n dots span 8n - 3; 3 pages give 21,
			// centered in 240 at offset 109.
			int totalWidth = (pageCount << 3) - 3; // pageCount * 8 - 3
			dotsOffset = (innerWidth - totalWidth) / 2;
		}

		if (showBackground) {
			try {
				// Colors set after this call show only after the next render rebuilds the buffer.
				backBuffer = Image.createImage(innerWidth, innerHeight);
				Graphics g = backBuffer.getGraphics();
				g.setColor(backgroundColor);
				g.fillRect(0, 0, innerWidth, innerHeight);
				paintBackground(g, 0, 0);
			} catch (Exception ex) {
				/* optional back buffer */ }
		}
	}

	public final void run() {
		while (true) {
			IconLabel entry;
			// The queue is read and shortened under the lock so setPage cannot clear it between
			// these steps.
			synchronized (this) {
				while (pendingLoads.isEmpty()) {
					if (!running) {
						return;
					}
					try {
						wait();
					} catch (Exception ex) {
						// ignore
					}
					if (!running) {
						return;
					}
				}
				entry = (IconLabel) pendingLoads.firstElement();
				pendingLoads.removeElementAt(0);
			}

			// The fetch runs outside the lock so addEntry and setPage are not blocked while it
			// waits.
			if (entry.key != null) {
				try {
					ByteDataInput responseInfo = ResourceFetcher.fetchBlocking(entry.key, null, null, false, false,
							false);
					byte[] data = responseInfo.data;
					entry.icon = Image.createImage(data, 0, data.length);
					// addEntry laid the entry out without its icon: it is laid out again with it, and
					// the entries after it on its page move down by the height it gained.
					int grown = -entry.height;
					layOut(entry);
					grown += entry.height;
					int index = entries.indexOf(entry);
					// The entry's page and page-relative position come from its index: with
					// pageSize 50, index 53 is position 3 on page 1, so offsets from 4 onward move
					// down by grown.
					Vector offsets = (Vector) pageOffsets.elementAt(index / pageSize);
					for (int i = index % pageSize + 1; i < offsets.size(); i++) {
						offsets.setElementAt(new Integer(((Integer) offsets.elementAt(i)).intValue() + grown), i);
					}
					computeContentHeight();
					// Cleared only after a successful load; on failure the key stays and the next
					// setPage to this page queues the entry again.
					entry.key = null;
					((Canvas) BrowserCanvas.getInstance()).repaint();
				} catch (Exception ex) {
					// ignore failed icon load
				}
			}

			// Checked after each load so dispose takes effect between fetches.
			if (!running) {
				return;
			}
		}
	}

	public final Value callNamed(BytecodeInterpreter interpreter, String methodName, Value thisValue) {
		// Script arguments are read from the call's arguments property by position.
		ScriptValue arguments = (ScriptValue) ((ScriptValue) thisValue).getProperty("arguments");
		if ("addEntry".equals(methodName)) {
			Value iconValue = arguments.getElement(0);
			Value labelValue = arguments.getElement(1);
			Value tooltipValue = arguments.getElement(2);
			Value readValue = arguments.getElement(3);

			Image icon = null;
			String label = null;
			String tooltip = null;
			String iconSource = null;
			boolean readTitle = false;

			if (iconValue != ScriptValue.NULL) {
				// Buffer data is decoded at once; a string is resolved against the document and
				// fetched later by the worker.
				if (iconValue.typeName() == "buffer") {
					byte[] bytes = iconValue.toBytes();
					icon = Image.createImage(bytes, 0, bytes.length);
				} else if (iconValue.typeName() == "string") {
					String iconRef = iconValue.toString();
					iconSource = document.resolveUrl(iconRef);
				}
			}

			if (labelValue != ScriptValue.NULL) {
				label = labelValue.toString();
			}
			if (tooltipValue != ScriptValue.NULL) {
				tooltip = tooltipValue.toString();
			}
			// A truthy fourth argument marks the entry as read and picks readTitleFont for its
			// title.
			if (readValue != ScriptValue.NULL && readValue != ScriptValue.UNDEFINED) {
				readTitle = readValue.toBool();
			}

			// entries.size() is the index the new entry will get. If it opens a new page a fresh
			// offset list starting at 0 is made; otherwise its top is the previous entry's top
			// plus that entry's height plus cellSpacing. With pageSize 50, index 50 gives 50/50 =
			// 1 while only one list exists, so page 1 starts.
			if (pageOffsets.size() <= entries.size() / pageSize) {
				Vector offsets = new Vector();
				offsets.addElement(new Integer(0));
				pageOffsets.addElement(offsets);
			} else {
				Vector currentOffsets = (Vector) pageOffsets.elementAt(entries.size() / pageSize);
				IconLabel lastEntry = (IconLabel) entries.lastElement();
				int lastOffset = ((Integer) currentOffsets.lastElement()).intValue();
				currentOffsets.addElement(new Integer(lastOffset + lastEntry.height + cellSpacing));
			}

			FontSpec titleFontSpec = titleFont;
			if (readTitle) {
				titleFontSpec = readTitleFont;
			}

			IconLabel iconLabel = new IconLabel(icon, label, tooltip, titleFontSpec, bodyFont);
			// Laid out with the current widths and fonts; later setters do not relay existing
			// entries.
			layOut(iconLabel);
			entries.addElement(iconLabel);

			if (iconSource != null) {
				iconLabel.key = iconSource;
				// Only entries landing on the current page are queued now; setPage queues the
				// others when their page is shown.
				int pageNumber = (entries.size() - 1) / pageSize;
				if (pageNumber == currentPage) {
					synchronized (this) {
						pendingLoads.addElement(iconLabel);
						notify();
					}
				}
			}

			computeContentHeight();
			// The count grows by one each time the list passes a page boundary, so the 51st entry
			// with pageSize 50 makes 2 pages. Going from 1 to 2 pages reserves the strip just as
			// render does.
			if (entries.size() > pageCount * pageSize) {
				pageCount++;
				if (pageCount == 2) {
					visibleHeight += padding - arrowImage.getHeight() - 2 * pageArrowMargin;
					viewportHeight = visibleHeight;
				}
				int dotsWidth = (pageCount << 3) - 3;
				dotsOffset = (innerWidth - dotsWidth) / 2;
			}

			((Canvas) BrowserCanvas.getInstance()).repaint();
			return ScriptValue.UNDEFINED;
		} else if ("getSelectedIndex".equals(methodName)) {
			return new ScriptValue(selectedIndex);
		} else if ("getPage".equals(methodName)) {
			return new ScriptValue(currentPage);
		} else if ("render".equals(methodName)) {
			render(null);
			((Canvas) BrowserCanvas.getInstance()).repaint();
			return ScriptValue.UNDEFINED;
		}

		// The remaining methods are setters taking their first argument; colors go through
		// WebUtil.parseColor with 0 as fallback.
		Value arg0 = arguments.getElement(0);
		if ("setBackgroundColor".equals(methodName)) {
			backgroundColor = WebUtil.parseColor(arg0.toString(), 0);
		} else if ("setCellspacing".equals(methodName) || "setCellSpacing".equals(methodName)) {
			cellSpacing = arg0.toInt();
		} else if ("setMarginTop".equals(methodName)) {
			marginTop = arg0.toInt();
		} else if ("setMarginRight".equals(methodName)) {
			marginRight = arg0.toInt();
		} else if ("setMarginBottom".equals(methodName)) {
			marginBottom = arg0.toInt();
		} else if ("setMarginLeft".equals(methodName)) {
			marginLeft = arg0.toInt();
		} else if ("setPadding".equals(methodName)) {
			padding = arg0.toInt();
		} else if ("setPageSize".equals(methodName)) {
			pageSize = arg0.toInt();
		} else if ("setPageArrowMargin".equals(methodName)) {
			pageArrowMargin = arg0.toInt();
		} else if ("setInnerBackgroundColor".equals(methodName)) {
			innerBackgroundColor = WebUtil.parseColor(arg0.toString(), 0);
		} else if ("setSelectedBackgroundColor".equals(methodName)) {
			selectedBackgroundColor = WebUtil.parseColor(arg0.toString(), 0);
		} else if ("setScrollbarWidth".equals(methodName)) {
			scrollbarWidth = arg0.toInt();
		} else if ("setBodyMaxLength".equals(methodName)) {
			bodyMaxLength = arg0.toInt();
		} else if ("setScrollbarColor".equals(methodName)) {
			scrollbarColor = WebUtil.parseColor(arg0.toString(), 0);
		} else if ("setScrollboxColor".equals(methodName)) {
			scrollboxColor = WebUtil.parseColor(arg0.toString(), 0);
		} else if ("setShowBackground".equals(methodName)) {
			showBackground = arg0.toBool();
		} else if ("setShowNumbering".equals(methodName)) {
			showNumbering = arg0.toBool();
		} else if ("setNumberingWidth".equals(methodName)) {
			numberingWidth = arg0.toInt();
		} else if ("setTitleFontSize".equals(methodName)) {
			titleFont.setSize(arg0.toInt());
		} else if ("setTitleFontColor".equals(methodName)) {
			// The font's style value holds its color; paint2 reads it back with getStyle as the
			// draw color.
			titleFont.setStyle(WebUtil.parseColor(arg0.toString(), 0));
		} else if ("setReadTitleFontSize".equals(methodName)) {
			readTitleFont.setSize(arg0.toInt());
		} else if ("setReadTitleFontColor".equals(methodName)) {
			readTitleFont.setStyle(WebUtil.parseColor(arg0.toString(), 0));
		} else if ("setBodyFontSize".equals(methodName)) {
			bodyFont.setSize(arg0.toInt());
		} else if ("setBodyFontColor".equals(methodName)) {
			bodyFont.setStyle(WebUtil.parseColor(arg0.toString(), 0));
		} else if ("setNumberFontSize".equals(methodName)) {
			numberFont.setSize(arg0.toInt());
		} else if ("setNumberFontColor".equals(methodName)) {
			numberFont.setStyle(WebUtil.parseColor(arg0.toString(), 0));
		} else if ("setImageAlign".equals(methodName)) {
			if ("right".equals(arg0.toString())) {
				imageAlignRight = true;
			} else {
				imageAlignRight = false;
			}
		} else {
			// Unknown names go to the superclass, which skips the repaint below.
			return super.callNamed(interpreter, methodName, thisValue);
		}

		((Canvas) BrowserCanvas.getInstance()).repaint();
		return ScriptValue.UNDEFINED;
	}

	public final boolean keyPress(int gameAction, int keyCode) {
		// Arrow presses are consumed here and acted on in keyRelease.
		switch (keyCode) {
			case 1: // key up
			case 2: // key down
			case 3: // key left
			case 4: // key right
				return true;
			default:
				return super.keyPress(gameAction, keyCode);
		}
	}

	public final boolean dispatchPointer(int gameAction, int keyCode) {
		// Pointer dispatch reuses the key-release handling.
		return keyRelease(gameAction, keyCode);
	}

	public final boolean keyRelease(int gameAction, int keyCode) {
		switch (keyCode) {
			case 1: // key up
				// Moves up only when the selection is not the first entry of the current page. The
				// previous entry's top is made visible: with scrollOffset 120 and its top at 90,
				// the view scrolls up by 30.
				if (selectedIndex > currentPage * pageSize) {
					int pageIndex = selectedIndex % pageSize;
					Vector offsets = (Vector) pageOffsets.elementAt(currentPage);
					int selectedOffset = ((Integer) offsets.elementAt(pageIndex - 1)).intValue();
					int scrollToTarget = scrollOffset - selectedOffset;
					if (scrollToTarget > 0) {
						scrollOffset -= scrollToTarget;
					}
					selectedIndex--;
					return true;
				}
				break;
			case 2: { // key down
				// The last selectable index is the page's last entry or the list's last, whichever
				// comes first. The next entry's bottom is made visible: top 300 plus height 40
				// against a view ending at 100 + 200 scrolls down by 40 to 140.
				int maxIndex = Math.min(entries.size() - 1, (currentPage + 1) * pageSize - 1);
				if (selectedIndex < maxIndex) {
					int pageIndex = selectedIndex % pageSize;
					IconLabel selectedEntry = (IconLabel) entries.elementAt(selectedIndex + 1);
					int selectedHeight = selectedEntry.height;
					Vector offsets = (Vector) pageOffsets.elementAt(currentPage);
					int selectedOffset = ((Integer) offsets.elementAt(pageIndex + 1)).intValue();
					int scrollToTarget = selectedOffset + selectedHeight - (scrollOffset + viewportHeight);
					if (scrollToTarget > 0) {
						scrollOffset += scrollToTarget;
					}
					selectedIndex++;
					return true;
				}
				break;
			}
			case 3: // key left
				// At the first or last page the key falls through to the superclass.
				if (currentPage > 0) {
					setPage(currentPage - 1);
					return true;
				}
				break;
			case 4: // key right
				if (currentPage < pageCount - 1) {
					setPage(currentPage + 1);
					return true;
				}
				break;
		}

		return super.keyRelease(gameAction, keyCode);
	}

	public final boolean mouseMove(int mouseX, int mouseY) {
		// Scrolls only when the page is taller than the view. While dragging the move is measured
		// from the last pointer y, otherwise from the press point.
		if (viewportHeight < contentHeight) {
			if (super.dragging) {
				if (mouseY > lastY) {
					scrollOffset -= mouseY - lastY;
				} else if (mouseY < lastY) {
					scrollOffset += lastY - mouseY;
				}
			} else if (mouseY > pressY) {
				scrollOffset -= mouseY - pressY;
			} else if (mouseY < pressY) {
				scrollOffset += pressY - mouseY;
			}

			// The view is kept inside the content: with content 500 and view 200 the largest
			// offset is 299.
			if (scrollOffset < 0) {
				scrollOffset = 0;
			} else if (scrollOffset + viewportHeight >= contentHeight) {
				scrollOffset = contentHeight - viewportHeight - 1;
			}

			((Canvas) BrowserCanvas.getInstance()).repaint();
		}

		return super.mouseMove(mouseX, mouseY);
	}

	public final boolean mouseDown(int mouseX, int mouseY) {
		return super.mouseDown(mouseX, mouseY);
	}

	public final boolean mouseUp(int mouseX, int mouseY) {
		// Only taps act here; a drag has already scrolled in mouseMove.
		if (!super.dragging) {
			int arrowWidth = arrowImage.getWidth();
			int arrowHeight = arrowImage.getHeight();
			// Top of the arrow band, matching where paintPageArrows centers the arrows at half
			// their height above the arrow margin.
			int arrowY = top + marginTop + innerHeight - pageArrowMargin - arrowHeight;

			if (mouseY >= arrowY && mouseY < arrowY + arrowHeight) {
				if (currentPage > 0 && mouseX >= left + marginLeft + pageArrowMargin && mouseX < left + marginLeft + pageArrowMargin + arrowWidth) {
					setPage(currentPage - 1);
					((Canvas) BrowserCanvas.getInstance()).repaint();
				}
				if (currentPage < pageCount - 1
						&& mouseX >= left + marginLeft + innerWidth - pageArrowMargin - arrowWidth
						&& mouseX < left + marginLeft + innerWidth - pageArrowMargin) {
					setPage(currentPage + 1);
					((Canvas) BrowserCanvas.getInstance()).repaint();
				}
			} else {
				int pressX = super.pressX;
				int pressY = super.pressY;
				int contentX = left + marginLeft + padding;
				int itemY = top + marginTop + padding;
				// The press y is moved into content space by the scroll, then compared with each
				// row walked from the top of the page.
				int contentY = pressY + scrollOffset;
				int newSelectedIndex = selectedIndex;

				if (pressX >= contentX && pressX < contentX + innerWidth) {
					int start = currentPage * pageSize;
					int end = Math.min(start + pageSize, entries.size());

					// Rows are walked with their heights plus cellSpacing, so a tap in the spacing
					// between rows selects nothing and the selection stays.
					for (int i = start; i < end; i++) {
						IconLabel entry = (IconLabel) entries.elementAt(i);
						if (contentY >= itemY && contentY < itemY + entry.height) {
							newSelectedIndex = i;
							break;
						}
						itemY += entry.height + cellSpacing;
					}
				}

				if (newSelectedIndex != selectedIndex) {
					selectedIndex = newSelectedIndex;
					((Canvas) BrowserCanvas.getInstance()).repaint();

					// An onchange script function runs only when the selection actually changes;
					// its script errors are logged, others ignored.
					Value onChange = super.getProperty("onchange");
					if (onChange.typeName() == "function") {
						try {
							onChange.call(this, null);
						} catch (ValueException ex1) {
							DebugLog.logException(
									"Warning: Unhandled user script exception: " + ex1, ex1);
						} catch (UserScriptException ex2) {
							DebugLog.logException("Warning: " + ex2, ex2);
						} catch (Exception ex3) {
							// ignore callback errors
						}
					}
				}
			}
		}

		return super.mouseUp(mouseX, mouseY);
	}

	/**
	 * Places an entry's icon, wraps its text and sizes its row.
	 */
	private void layOut(IconLabel iconLabel) {
		// Width for the icon and text: the inner width minus padding on both sides, minus the
		// numbering column when shown.
		int availableWidth = innerWidth - 2 * padding;
		if (showNumbering) {
			availableWidth -= numberingWidth;
		}

		int maxTextLength = bodyMaxLength;
		boolean useImageAlign = imageAlignRight;
		int textHeight = 0;
		int iconWidth = 0;
		int iconHeight = 0;

		if (iconLabel.icon != null) {
			iconWidth = iconLabel.icon.getWidth() + 2;
			iconHeight = iconLabel.icon.getHeight();
			// An icon with no text is centered; otherwise it goes right when imageAlignRight is
			// set, or left with the text starting 2 pixels after it.
			if (iconLabel.label == null && iconLabel.tooltip == null) {
				iconLabel.iconX = (availableWidth - iconLabel.icon.getWidth()) / 2;
			} else if (useImageAlign) {
				iconLabel.iconX = availableWidth - iconLabel.icon.getWidth();
			} else {
				iconLabel.iconX = 0;
				iconLabel.textX = iconLabel.icon.getWidth() + 2;
			}
		}

		if (iconLabel.label != null) {
			// Text wraps beside the icon, whose width already includes the 2 pixel gap.
			iconLabel.primaryLines = WebUtil.wrapText(iconLabel.label, availableWidth - iconWidth,
					iconLabel.primaryFont);
			textHeight += iconLabel.primaryLines.size() * iconLabel.primaryFont.getHeight();
		}

		if (iconLabel.tooltip != null) {
			if (iconLabel.tooltip.length() > maxTextLength) {
				// The cut is stored back in the entry; laying it out again, as after an icon load,
				// gives the same text because its first bodyMaxLength characters are unchanged.
				iconLabel.tooltip = iconLabel.tooltip.substring(0, maxTextLength) + "...";
			}
			iconLabel.secondaryLines = WebUtil.wrapText(iconLabel.tooltip, availableWidth - iconWidth,
					iconLabel.secondaryFont);
			textHeight += iconLabel.secondaryLines.size() * iconLabel.secondaryFont.getHeight();
		}

		iconLabel.textHeight = textHeight;
		int itemHeight = Math.max(textHeight, iconHeight);
		// Row height is the taller of text and icon plus 6: two 14 pixel lines beside a 32 pixel
		// icon give 38.
		iconLabel.height = itemHeight + 6;
	}

	private void setPage(int page) {
		currentPage = page;
		// Switching pages selects the page's first entry and scrolls to its top.
		selectedIndex = currentPage * pageSize;
		scrollOffset = 0;
		computeContentHeight();

		int start = currentPage * pageSize;
		int end = Math.min(start + pageSize, entries.size());
		synchronized (this) {
			// The queue is replaced by the new page's entries still holding an icon URL, so icons
			// of the page left behind are no longer fetched.
			pendingLoads.removeAllElements();
			for (int i = start; i < end; i++) {
				IconLabel entry = (IconLabel) entries.elementAt(i);
				if (entry.key != null) {
					pendingLoads.addElement(entry);
				}
			}
			if (!pendingLoads.isEmpty()) {
				notify();
			}
		}
	}

	private void computeContentHeight() {
		int totalHeight = 0;
		int start = currentPage * pageSize;
		int end = Math.min(start + pageSize, entries.size());
		for (int i = start; i < end; i++) {
			IconLabel entry = (IconLabel) entries.elementAt(i);
			totalHeight += entry.height;
		}
		// Spacing is counted after every row including the last: three 40 pixel rows with spacing
		// 2 give 126.
		contentHeight = totalHeight + (end - start) * cellSpacing;
	}

	public final void paint2(Graphics g, int offsetX, int offsetY) {
		int drawX = left + offsetX + marginLeft;
		int drawY = top + offsetY + marginTop;

		if (showBackground) {
			if (backBuffer != null) {
				// Anchor 20 is the top-left corner in MIDP Graphics.
				g.drawImage(backBuffer, drawX, drawY, 20);
			} else {
				paintBackground(g, drawX, drawY);
			}
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Rows are clipped to the area inside the padding; the caller's clip is saved above and
		// restored after the rows.
		g.setClip(drawX + 1, drawY + padding, textWidth, visibleHeight);

		int contentX = drawX + padding;
		// The first row starts below the top padding, moved up by the scroll offset.
		int contentY = drawY + (padding - scrollOffset);
		int start = currentPage * pageSize;
		int end = Math.min(start + pageSize, entries.size());

		for (int i = start; i < end; i++) {
			IconLabel entry = (IconLabel) entries.elementAt(i);

			// Rows are stacked, so once one starts below the clip the rest do too; rows ending
			// above the clip are skipped but still advance the y.
			if (contentY >= drawY + padding + visibleHeight) {
				break;
			}

			if (contentY + entry.height > drawY + padding) {
				// The selection is highlighted only while the element is hovered.
				if (i == selectedIndex && hovered) {
					g.setColor(selectedBackgroundColor);
					int selectedWidth = innerWidth;
					g.fillRect(drawX, contentY, selectedWidth, entry.height);
				}

				if (showNumbering) {
					// Numbers are page-relative and start at 1 on every page.
					String number = "" + (i - start + 1) + ".";
					int numberWidth = numberFont.stringWidth(number);
					g.setColor(numberFont.getStyle());
					numberFont.drawString(g, number,
							contentX + (numberingWidth - numberWidth) / 2, contentY + 3);
					entry.paint(g, contentX + numberingWidth, contentY);
				} else {
					entry.paint(g, contentX, contentY);
				}
			}

			contentY += entry.height + cellSpacing;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		if (scrollbarWidth > 0 && contentHeight > visibleHeight) {
			int scrollbarX = drawX + innerWidth - scrollbarWidth - 1;
			int scrollbarY = drawY + padding;
			// The thumb's position and size scale with the view: view 200, content 500 and scroll
			// 150 give a thumb 60 pixels down and 81 high.
			int scrollboxY = scrollbarY + viewportHeight * scrollOffset / contentHeight;
			int scrollboxHeight = viewportHeight * viewportHeight / contentHeight + 1;

			g.setColor(scrollbarColor);
			g.fillRect(scrollbarX, scrollbarY, scrollbarWidth, viewportHeight);
			g.setColor(scrollboxColor);
			g.fillRect(scrollbarX, scrollboxY, scrollbarWidth, scrollboxHeight);
		}

		if (pageCount > 1) {
			paintPageArrows(g, drawX, drawY);
		}
	}

	private final void paintPageArrows(Graphics g, int drawX, int drawY) {
		int arrowWidth = arrowImage.getWidth();
		int arrowHeight = arrowImage.getHeight();
		// Arrows are anchored by their vertical center, so this y is their middle; the dots use it
		// as their top.
		int arrowY = drawY + innerHeight - pageArrowMargin - arrowHeight / 2;

		if (currentPage > 0) {
			// Anchor 6 is left edge and vertical center; the right arrow is the same image
			// mirrored and anchored by its right edge and vertical center.
			g.drawImage(arrowImage, drawX + pageArrowMargin, arrowY, 6);
		}
		if (currentPage < pageCount - 1) {
			g.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 2, drawX + innerWidth - pageArrowMargin, arrowY, 10);
		}

		int dotX = drawX + dotsOffset;
		for (int i = 0; i < pageCount; i++) {
			if (i == currentPage) {
				g.setColor(591108);
			} else {
				g.setColor(11184810);
			}
			g.fillRoundRect(dotX, arrowY, 5, 5, 5, 5);
			dotX += 8;
		}

		// A separator line is drawn along the top of the page strip.
		int mutedLineY = drawY + innerHeight - 2 * pageArrowMargin - arrowHeight;
		g.setColor(10066072); // 0x999898
		g.drawLine(drawX, mutedLineY, drawX + innerWidth - 1, mutedLineY);
	}

	/**
	 * Builds a frame from one corner image, mirrored or rotated into each corner, and one edge
	 * image tiled along each side, then fills the inside with innerBackgroundColor.
	 */
	private final void paintBackground(Graphics g, int drawX, int drawY) {
		int cornerWidth = cornerImage.getWidth();
		int cornerHeight = cornerImage.getHeight();
		int lineWidth = lineImage.getWidth();
		int lineHeight = lineImage.getHeight();
		int horizontalLength = innerWidth - cornerWidth * 2;
		int verticalLength = innerHeight - cornerHeight * 2;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.drawImage(cornerImage, drawX, drawY, 20);
		// The top-right corner is the mirrored image anchored top-right, the bottom-right is it
		// turned 180 degrees anchored bottom-right, and the bottom-left is it turned and mirrored
		// anchored bottom-left.
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, 2, drawX + innerWidth, drawY, 24);
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, 3, drawX + innerWidth, drawY + innerHeight, 40);
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight, 1, drawX, drawY + innerHeight, 36);

		int startX = drawX + cornerWidth;
		int topY = drawY;
		int endX = startX + horizontalLength;
		// Each edge is clipped to the span between its corners so the last tile is cut off rather
		// than drawn over a corner.
		g.setClip(startX, topY, horizontalLength, lineHeight);
		for (int x = startX; x < endX; x += lineWidth) {
			g.drawImage(lineImage, x, topY, 20);
		}

		int rightX = drawX + innerWidth;
		int startY = drawY + cornerHeight;
		int endY = startY + verticalLength;
		g.setClip(rightX - lineHeight, startY, lineHeight, verticalLength);
		// The side edges use the tile turned 90 or 270 degrees, whose height is the original
		// width, so the step is lineWidth.
		for (int y = startY; y < endY; y += lineWidth) {
			g.drawRegion(lineImage, 0, 0, lineWidth, lineHeight, 5, rightX, y, 24);
		}

		startX = drawX + cornerWidth;
		int bottomY = drawY + innerHeight;
		endX = startX + horizontalLength;
		g.setClip(startX, bottomY - lineHeight, horizontalLength, lineHeight);
		for (int x = startX; x < endX; x += lineWidth) {
			g.drawRegion(lineImage, 0, 0, lineWidth, lineHeight, 3, x, bottomY, 36);
		}

		int leftX = drawX;
		startY = drawY + cornerHeight;
		endY = startY + verticalLength;
		g.setClip(leftX, startY, lineHeight, verticalLength);
		for (int y = startY; y < endY; y += lineWidth) {
			g.drawRegion(lineImage, 0, 0, lineWidth, lineHeight, 6, leftX, y, 20);
		}

		// The inside is filled after the caller's clip is restored, covering only the area between
		// the corners.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(innerBackgroundColor);
		g.fillRect(drawX + cornerWidth, drawY + cornerHeight, horizontalLength, verticalLength);
	}
}

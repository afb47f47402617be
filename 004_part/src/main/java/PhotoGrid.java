/*
 * Shows a paged grid of image thumbnails, with a caption for the selected entry, and is driven
 * from script through callNamed. Script adds entries as raw image bytes or as URLs. URL entries
 * show a placeholder until a background thread fetches them; reset starts that thread, dispose
 * stops it, and it takes entries from loadQueue under this object's monitor. render has to run
 * first, because it derives the cell size, items per page and caption height that addEntry,
 * setSelected and paint2 use. Key and tap moves go through setSelected, which switches to the
 * selection's page and requeues that page's pending downloads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoGrid extends NamedElement implements Runnable {

	/**
	 * items holds one PageData per entry in display order. loadQueue holds the entries waiting for
	 * download; it is shared with the loader thread, so every access holds this object's monitor.
	 */
	private Vector items, loadQueue;

	private int selectedIndex, pageIndex, pageCount;

	private FontSpec captionStyle;

	private boolean showBackground, running;

	/**
	 * These are the frame pieces, the caption tick and the placeholders for entries with no image
	 * and for entries still loading. A failed load in the constructor leaves the field null.
	 */
	private Image cornerImage, lineImage, tickImage, defaultImage, loadingImage;
	private Thread loaderThread;
	/**
	 * When showBackground is set, render draws the frame into this buffer once, so paint2 can copy
	 * it instead of tiling the frame on every paint.
	 */
	private Image backBuffer;

	/**
	 * Script setters fill the configured values. cellWidth, cellHeight, innerWidth, innerHeight,
	 * captionHeight and itemsPerPage are recomputed only by render. dotsOffsetX centers the
	 * page-dot row.
	 */
	private int backgroundColor, captionHeight, captionRows, rows, columns, itemsPerPage,
		innerWidth, innerHeight, padding, cellSpacing, gridBackgroundColor,
		gridMarginTop, gridMarginRight, gridMarginBottom, gridMarginLeft,
		selectedBorderColor, selectedBorderWidth, dotsOffsetX, cellWidth, cellHeight;

	public PhotoGrid(BrowserWindow d) {
		super(d);
		this.className = "PhotoGrid";
		stringValue = "object:PhotoGrid";
		items = new Vector();
		captionStyle = new FontSpec();
		loadQueue = new Vector();
		try {
			defaultImage = Image.createImage("/res/reader/default.png");
			loadingImage = Image.createImage("/res/reader/loading.png");
			cornerImage = Image.createImage("/res/reader/corner.png");
			lineImage = Image.createImage("/res/reader/line.png");
			tickImage = Image.createImage("/res/reader/tt.png");
		} catch(Exception _ex) {}
		backgroundColor = 0xffffff;
		rows = 3;
		columns = 3;
		padding = 7;
		cellSpacing = 7;
		gridBackgroundColor = 0xf4f4f4;
		selectedBorderColor = 0xff6600;
		selectedBorderWidth = 4;
	}

	public final NamedElement newInstance(BrowserWindow d) {
		return new PhotoGrid(d);
	}

	public final String getNodeName() {
		return "clsid:229c6b09-f349-4f9f-a218-5426bb4cd7c6";
	}

	public final boolean isReplaced() {
		return true;
	}

	/**
	 * Each call starts a new loader thread. running is set first, so the wait loop in run keeps
	 * going.
	 */
	public final void reset() {
		running = true;
		loaderThread = new Thread(this);
		loaderThread.start();
	}

	/**
	 * Clearing running and notifying under the monitor lets a loader blocked in wait return. A
	 * download already in progress finishes before the thread sees the flag.
	 */
	public final void dispose() {
		running = false;
		loaderThread = null;
		synchronized(this) {
			notify();
		}
	}

	public final void render(ContainerElement p) {
		if(width < 0) {
			// A negative size is a percentage of the document, so -50 with innerWidth 240 gives 120.
			width = -width * document.innerWidth / 100;
		}
		if(height < 0) {
			height = -height * document.innerHeight / 100;
		}
		// With a parent, the grid takes the parent's current position and reserves its box on the
		// line. Script calls pass null and keep the old position.
		if(p != null) {
			left = p.getAbsoluteX();
			top = p.getAbsoluteY();
			p.advanceLine(width, height);
		}
		// With 2 caption rows and a 14 px font, captionHeight is 34. The extra 8 taken from
		// innerHeight is the page-dot row under the grid.
		captionHeight = captionRows * captionStyle.getHeight() + 6;
		itemsPerPage = rows * columns;
		innerWidth = width - gridMarginLeft - gridMarginRight;
		innerHeight = height - captionHeight - gridMarginTop - gridMarginBottom - 8;
		// Padding sits on both outer edges, with one spacing between neighbours. For width 240, no
		// margins, 3 columns and padding and spacing of 7, marginW is 28 and cellWidth is (240 -
		// 28) / 3 = 70.
		int marginW = padding * 2 + (columns - 1) * cellSpacing;
		int marginH = padding * 2 + (rows - 1) * cellSpacing;
		cellWidth = (innerWidth - marginW) / columns;
		cellHeight = (innerHeight - marginH) / rows;
		if(showBackground) {
			try {
				int w = innerWidth;
				// The buffer is 8 px taller than the frame so the tick, drawn at innerHeight - 1,
				// fits.
				int h = innerHeight + 8;
				backBuffer = Image.createImage(w, h);
				Graphics g = backBuffer.getGraphics();
				g.setColor(backgroundColor);
				g.fillRect(0, 0, w, h);
				drawFrame(g, 0, 0);
			} catch(Exception _ex) {}
		}
	}

	public final void run() {
		do {
			PageData pd;
			// Breaking out of this block skips the return, so the code below always has an entry.
			// If the queue is empty after a wake-up and running is false, run returns.
			nextEntry: {
				synchronized(this) {
					do {
						if(!loadQueue.isEmpty()) {
							pd = (PageData) loadQueue.firstElement();
							loadQueue.removeElementAt(0);
							break nextEntry;
						}
						try {
							wait();
						} catch(Exception _ex) {}
					} while(running);
					return;
				}
			}
			// The fetch runs outside the lock, so script can change the queue meanwhile. fileName
			// is cleared only after a successful decode, so a failed entry keeps its URL and is
			// queued again when setSelected next shows its page.
			if(pd.fileName != null) {
				try {
					ByteDataInput input = ResourceFetcher.fetchBlocking(pd.fileName, null, null, false, false, false);
					byte data[] = input.data;
					pd.icon = Image.createImage(data, 0, data.length);
					pd.fileName = null;
					((Canvas)BrowserCanvas.getInstance()).repaint();
				} catch(Exception _ex) {}
			}
		} while(running);
	}

	public final Value callNamed(BytecodeInterpreter i, String s, Value v) {
		ScriptValue args = (ScriptValue) ((ScriptValue) v).getProperty("arguments");
		if("addEntry".equals(s)) {
			Value arg0 = args.getElement(0);
			Value arg1 = args.getElement(1);
			// arg0 picks the image. A buffer is decoded now; a string is resolved against the
			// document and shows the loading placeholder until fetched; null keeps the default
			// image.
			Image image = defaultImage;
			String fileName = null, label = null;
			if(arg0 != ScriptValue.NULL) {
				if(arg0.typeName() == "buffer") {
					byte data[] = arg0.toBytes();
					image = Image.createImage(data, 0, data.length);
				} else if(arg0.typeName() == "string") {
					image = loadingImage;
					fileName = document.resolveUrl(arg0.toString());
				}
			}
			if(arg1 != ScriptValue.NULL) {
				label = arg1.toString();
			}
			PageData pd = new PageData(image, label, captionStyle);
			// Here pageIndex holds the wrap width (width minus 6) and items holds the wrapped
			// label lines. pageCount holds the caption block height: 6 plus the line count times
			// the line height.
			pd.pageIndex = width - 6;
			pd.items = WebUtil.wrapText(label, pd.pageIndex, pd.loader);
			pd.pageCount = 6 + pd.items.size() * pd.loader.getHeight();
			items.addElement(pd);
			if(fileName != null) {
				pd.fileName = fileName;
				// Only entries that land on the shown page are queued. With 9 per page, an entry
				// at index 9 belongs to page 1 and waits until setSelected moves there.
				if((items.size() - 1) / itemsPerPage == pageIndex) {
					synchronized(this) {
						loadQueue.addElement(pd);
						notify();
					}
				}
			}
			// For example, 10 items at 9 per page raise pageCount from 1 to 2. Dots are 5 px wide
			// and 8 px apart, so 3 pages span 21 px and, with innerWidth 240, start at (240 - 21)
			// / 2 = 109.
			if(items.size() > pageCount * itemsPerPage) {
				pageCount++;
				int width2 = pageCount * 8 - 3;
				dotsOffsetX = (innerWidth - width2) / 2;
			}
			((Canvas)BrowserCanvas.getInstance()).repaint();
			return ScriptValue.UNDEFINED;
		}
		if("getSelectedIndex".equals(s)) {
			return new ScriptValue(selectedIndex);
		}
		if("setSelectedIndex".equals(s)) {
			int index = args.getElement(0).toInt();
			setSelected(index);
			((Canvas)BrowserCanvas.getInstance()).repaint();
			return ScriptValue.UNDEFINED;
		}
		if("removeIndex".equals(s)) {
			int index = args.getElement(0).toInt();
			if(index >= 0 && index < items.size()) {
				items.removeElementAt(index);
				// A selection left past the end moves back one, bottoming at 0. With 9 items left
				// at 9 per page and pageCount 2, 9 <= 9 drops pageCount to 1.
				if(selectedIndex == items.size()) {
					setSelected(Math.max(selectedIndex - 1, 0));
				}
				if(items.size() <= (pageCount - 1) * itemsPerPage) {
					pageCount--;
					int width2 = pageCount * 8 - 3;
					dotsOffsetX = (innerWidth - width2) / 2;
				}
			}
			((Canvas)BrowserCanvas.getInstance()).repaint();
			return ScriptValue.UNDEFINED;
		}
		if("render".equals(s)) {
			render(null);
			return ScriptValue.UNDEFINED;
		}
		// The remaining names are one-argument setters that all reach the repaint below. Layout
		// values only take effect once render recomputes the sizes.
		Value v1 = args.getElement(0);
		if("setBackgroundColor".equals(s)) {
			backgroundColor = WebUtil.parseColor(v1.toString(), 0);
		} else if("setCaptionFontSize".equals(s)) {
			captionStyle.setSize(v1.toInt());
		} else if("setCaptionFontColor".equals(s)) {
			captionStyle.setStyle(WebUtil.parseColor(v1.toString(), 0));
		} else if("setCaptionRows".equals(s)) {
			captionRows = v1.toInt();
		} else if("setCellspacing".equals(s) || "setCellSpacing".equals(s)) {
			cellSpacing = v1.toInt();
		} else if("setColumns".equals(s)) {
			columns = v1.toInt();
		} else if("setGridBackgroundColor".equals(s)) {
			gridBackgroundColor = WebUtil.parseColor(v1.toString(), 0);
		} else if("setGridMarginTop".equals(s)) {
			gridMarginTop = v1.toInt();
		} else if("setGridMarginRight".equals(s)) {
			gridMarginRight = v1.toInt();
		} else if("setGridMarginBottom".equals(s)) {
			gridMarginBottom = v1.toInt();
		} else if("setGridMarginLeft".equals(s)) {
			gridMarginLeft = v1.toInt();
		} else if("setPadding".equals(s)) {
			padding = v1.toInt();
		} else if("setRows".equals(s)) {
			rows = v1.toInt();
		} else if("setSelectedBorderColor".equals(s)) {
			selectedBorderColor = WebUtil.parseColor(v1.toString(), 0);
		} else if("setSelectedBorderWidth".equals(s)) {
			selectedBorderWidth = v1.toInt();
		} else if("setShowBackground".equals(s)) {
			showBackground = v1.toBool();
		} else if("setBilinearInterpolation".equals(s)) {
		} else {
			return super.callNamed(i, s, v);
		}
		((Canvas)BrowserCanvas.getInstance()).repaint();
		return ScriptValue.UNDEFINED;
	}

	public final boolean keyPress(int qwertyCode, int keyCode) {
		// Arrow presses are consumed here so that each move happens once, in keyRelease.
		switch(keyCode) {
			case 1: // up
			case 2: // down
			case 3: // left
			case 4: // right
				return true;
		}
		return super.keyPress(qwertyCode, keyCode);
	}

	public final boolean dispatchPointer(int qwertyCode, int keyCode) {
		return keyRelease(qwertyCode, keyCode);
	}

	public final boolean keyRelease(int qwertyCode, int keyCode) {
		int size = items.size();
		switch(keyCode) {
			case 1: // up
				// Up works only below the first row. With 3 columns, 4 goes to 1 and 2 stays put.
				if(selectedIndex > columns - 1) {
					setSelected(selectedIndex - columns);
					return true;
				}
				break;

			case 2: // down
				if(selectedIndex < size - 1) {
					// Down moves one row if that lands before the last entry; otherwise it jumps
					// to the last entry if that lies on a later row. With 3 columns and 8 entries,
					// 1 goes to 4, 4 goes to 7, and 6 stays.
					if(selectedIndex + columns < size - 1) {
						setSelected(selectedIndex + columns);
						return true;
					}
					if(selectedIndex / columns < (size - 1) / columns) {
						setSelected(size - 1);
						return true;
					}
				}
				break;

			case 3: // left
				if(selectedIndex > 0) {
					setSelected(selectedIndex - 1);
					return true;
				}
				break;

			case 4: // right
				if(selectedIndex < size - 1) {
					setSelected(selectedIndex + 1);
					return true;
				}
				break;
		}
		return super.keyRelease(qwertyCode, keyCode);
	}

	public final boolean mouseMove(int x, int y) {
		return super.mouseMove(x, y);
	}

	public final boolean mouseDown(int x, int y) {
		return super.mouseDown(x, y);
	}

	public final boolean mouseUp(int x, int y) {
		if(!dragging) {
			// a tap selects the cell under the press position
			int x2 = pressX;
			int y2 = pressY;
			int startIndex = pageIndex * itemsPerPage;
			int startX = left + gridMarginLeft + padding;
			int startY = top + gridMarginTop + padding;
			int newIndex = selectedIndex;
			// The first row band containing the press y ends the search. Gaps between cells, and
			// cells past the last entry, keep the old selection.
			for(int r = 0, y3 = startY; r < rows; r++, y3 += cellHeight + cellSpacing) {
				if(y2 < y3 || y2 >= y3 + cellHeight) {
					continue;
				}
				int x3 = startX;
				for(int c = 0; c < columns; c++, x3 += cellWidth + cellSpacing) {
					if(x2 >= x3 && x2 < x3 + cellWidth && startIndex + r * columns + c < items.size()) {
						newIndex = startIndex + r * columns + c;
						break;
					}
				}
				break;
			}

			// onchange fires only on a real change. Script exceptions are logged or dropped, so
			// the tap still completes.
			if(newIndex != selectedIndex) {
				setSelected(newIndex);
				((Canvas)BrowserCanvas.getInstance()).repaint();
				Value v = super.getProperty("onchange");
				if(v.typeName() == "function") {
					try {
						v.call(this, null);
					} catch(ValueException e) {
						DebugLog.logException("Warning: Unhandled user script exception: " + e, e);
					} catch(UserScriptException e) {
						DebugLog.logException("Warning: " + e, e);
					} catch(Exception _ex) {}
				}
			}
		} else if(y > pressY + 10) {
			// dragging down shows the previous page
			if(pageIndex > 0) {
				// A downward drag keeps the slot on the page; with 9 per page, 11 goes to 2. An
				// upward drag moves forward, clamped to the last entry, so 5 of 12 goes to 11.
				setSelected(selectedIndex - itemsPerPage);
				((Canvas)BrowserCanvas.getInstance()).repaint();
			}
		} else if(y < pressY - 10 && pageIndex < pageCount - 1) {
			// dragging up shows the next page
			setSelected(Math.min(selectedIndex + itemsPerPage, items.size() - 1));
			((Canvas)BrowserCanvas.getInstance()).repaint();
		}
		return super.mouseUp(x, y);
	}

	public final void paint2(Graphics g, int x, int y) {
		x += left;
		y += top;
		int x3 = x + gridMarginLeft;
		int y3 = y + gridMarginTop;
		// The clip is saved because each cell narrows it while its image is drawn.
		int saveX = g.getClipX();
		int saveY = g.getClipY();
		int saveWidth = g.getClipWidth();
		int saveHeight = g.getClipHeight();

		if(showBackground) {
			if(backBuffer != null) {
				g.drawImage(backBuffer, x3, y3, 20);
			} else {
				drawFrame(g, x3, y3);
			}
		}

		y3 += padding;
		int index = pageIndex * itemsPerPage;
		cells:
		for(int r = 0; r < rows; r++) {
			int x4 = x3 + padding;
			for(int c = 0; c < columns; c++) {
				int newIndex = index + r * columns + c;
				// A partial last page leaves its remaining cells empty.
				if(newIndex == items.size()) {
					break cells;
				}
				// The highlight shows only while hovered. It is drawn before the image, so only a
				// border of selectedBorderWidth stays visible around the cell.
				if(newIndex == selectedIndex && hovered) {
					g.setColor(selectedBorderColor);
					g.fillRoundRect(
							x4 - selectedBorderWidth,
							y3 - selectedBorderWidth,
							cellWidth + selectedBorderWidth * 2,
							cellHeight + selectedBorderWidth * 2,
							6, 6);
				}
				// The clip crops icons larger than the cell. A 100 px image in a 70 px cell gets
				// offset -15, showing its middle.
				g.setClip(x4, y3, cellWidth, cellHeight);
				PageData pg = (PageData) items.elementAt(newIndex);
				// image centered in its cell
				int imageWidth = pg.icon.getWidth();
				int imageHeight = pg.icon.getHeight();
				g.drawImage(pg.icon, x4 + (cellWidth - imageWidth) / 2, y3 + (cellHeight - imageHeight) / 2, 20);
				g.setClip(saveX, saveY, saveWidth, saveHeight);
				x4 += cellWidth + cellSpacing;
			}
			y3 += cellHeight + cellSpacing;
		}

		y3 = y + gridMarginTop + innerHeight;
		if(pageCount > 1) {
			x3 = x + dotsOffsetX;
			for(int p = 0; p < pageCount; p++) {
				if(p == pageIndex) {
					g.setColor(0xf4f4f4);
				} else {
					g.setColor(0x555555);
				}
				g.fillRoundRect(x3, y3 + 3, 5, 5, 5, 5);
				x3 += 8;
			}
		}

		y3 += 8;
		if(items.isEmpty()) {
			return;
		}
		// The caption belongs to the selected entry and is centered in the caption area. With
		// captionHeight 34 and a 20 px block, text starts at y3 + 10.
		PageData pg = (PageData) items.elementAt(selectedIndex);
		// caption of the selected entry, at most captionRows lines
		int textX = x + 3;
		int textY = y3 + (captionHeight - pg.pageCount) / 2 + 3;
		int lineHeight = pg.loader.getHeight();
		g.setColor(pg.loader.getStyle());
		int lineCount = pg.items.size();
		// Wrapped lines beyond captionRows are not drawn.
		for(int line = 0; line < lineCount && line < captionRows; line++) {
			pg.loader.drawString(g, (String) pg.items.elementAt(line), textX, textY);
			textY += lineHeight;
		}
	}

	/**
	 * All four corners come from one image. Sprite transforms mirror it, rotate it 180 and
	 * mirror-rotate it 180, while the anchors pin the right and bottom corners to innerWidth and
	 * innerHeight.
	 */
	private final void drawFrame(Graphics g, int x, int y) {
		int x2 = x, y2 = y;
		int xs = cornerImage.getWidth();
		int ys = cornerImage.getHeight();
		int il = lineImage.getWidth();
		int w2 = lineImage.getHeight();
		int xt1 = innerWidth - xs * 2;
		int yt1 = innerHeight - ys * 2;

		int saveX = g.getClipX();
		int saveY = g.getClipY();
		int saveWidth = g.getClipWidth();
		int saveHeight = g.getClipHeight();

		g.drawImage(cornerImage, x2, y2, 20);
		g.drawRegion(cornerImage, 0, 0, xs, ys, 2, x + innerWidth, y2, 24);
		g.drawRegion(cornerImage, 0, 0, xs, ys, 3, x + innerWidth, y + innerHeight, 40);
		g.drawRegion(cornerImage, 0, 0, xs, ys, 1, x2, y + innerHeight, 36);

		x2 += xs;
		y2 = y;
		int xt = x2 + xt1;
		// Each edge tiles lineImage between the corners, clipped so the last tile is cut. The
		// right, bottom and left edges use the tile rotated 90, 180 and 270, making w2 the edge
		// thickness.
		g.setClip(x2, y2, xt1, w2);
		for(int xt2 = x2; xt2 < xt; xt2 += il) {
			g.drawImage(lineImage, xt2, y2, 20);
		}

		x2 = x + innerWidth;
		y2 = y + ys;
		int yt2 = y2 + yt1;
		g.setClip(x2 - w2, y2, w2, yt1);
		for(int yt3 = y2; yt3 < yt2; yt3 += il) {
			g.drawRegion(lineImage, 0, 0, il, w2, 5, x2, yt3, 24);
		}

		x2 = x + xs;
		y2 = y + innerHeight;
		xt = x2 + xt1;
		g.setClip(x2, y2 - w2, xt1, w2);
		for(int xt4 = x2; xt4 < xt; xt4 += il) {
			g.drawRegion(lineImage, 0, 0, il, w2, 3, xt4, y2, 36);
		}

		x2 = x;
		y2 = y + ys;
		yt2 = y2 + yt1;
		g.setClip(x2, y2, w2, yt1);
		for(int yt5 = y2; yt5 < yt2; yt5 += il) {
			g.drawRegion(lineImage, 0, 0, il, w2, 6, x2, yt5, 20);
		}

		g.setClip(saveX, saveY, saveWidth, saveHeight);

		// The interior fill stays inside the corners, so it leaves the tiled edges intact.
		g.setColor(gridBackgroundColor);
		g.fillRect(x + xs, y + ys, xt1, yt1);

		if(captionRows > 0) {
			g.drawImage(tickImage, x + 20, y + innerHeight - 1, 20);
		}
	}

	/**
	 * The page follows from the index: at 9 per page, index 10 is page 1. On a page change, the
	 * queue is replaced with that page's pending entries, so the loader works only on the shown
	 * page.
	 */
	private void setSelected(int index) {
		selectedIndex = index;
		int oldIndex = pageIndex;
		pageIndex = selectedIndex / itemsPerPage;
		if(oldIndex != pageIndex) {
			// queue the images of the new page that still have to be loaded
			int _start = pageIndex * itemsPerPage;
			int _end = Math.min(_start + itemsPerPage, items.size());
			synchronized (this) {
				loadQueue.removeAllElements();
				for(int i = _start; i < _end; i++) {
					PageData node = (PageData) items.elementAt(i);
					if(node.fileName != null) {
						loadQueue.addElement(node);
					}
				}
				if(!loadQueue.isEmpty()) {
					notify();
				}
			}
		}
	}

}

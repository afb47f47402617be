/*
 * Shows installed widgets as icons on a horizontally paged grid, with an optional ad strip above
 * it and an ad popup over it, and lets keys select, launch or reorder the icons. render lays out
 * the pages once the element has a size and builds the icon list from the widget manager; paint2
 * and drawCell draw the visible part of the page strip at the current scroll. Key handling and
 * script calls change the selection or swap icons and queue animation slots in a shared list. A
 * worker thread, started by the script call "start", steps those slots, reloads the ad every 30
 * seconds outside popup mode, opens the popup after its delay and repaints. reset must run before
 * "start", since it creates the thread and the animation list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LauncherGrid extends NamedElement implements KeyHandler2, Runnable {

    /**
     * Frame image for the ad popup, stretched in loadAd to fit the popup content; null until an ad
     * loads or when stretching fails.
     */
    private Image popupImage;

    /**
     * Time in milliseconds at which run reloads the ad; stays 0 when there is no ad slot, which
     * keeps run's delay calculation from using it.
     */
    private long nextAdRefresh;

    /**
     * Time at which run makes the popup visible, set 500 ms ahead by showPopup; 0 means no popup
     * is pending.
     */
    private long popupTime;

    /**
     * The ad widget's slot, taken out of the icon list in render; null when no ad widget is
     * installed, which turns off the ad strip, the popup and the reloads.
     */
    private ImageSlot adSlot;

    /**
     * Browser window holding the ad's minimized page, painted in the top strip; replaced under the
     * grid's lock by loadAd.
     */
    private BrowserWindow adWindow;

    /**
     * Browser window holding the ad's maximized page, shown inside the popup; its left soft key
     * label is drawn under the popup.
     */
    private BrowserWindow adPopupWindow;

    /**
     * Script object that stores the selected index under SELECTED_INDEX_KEY, so the selection
     * survives dispose and is read back by a later render or start.
     */
    private Value state;

    /**
     * Set by the worker thread once the animation slots exist; keyRelease ignores every key until
     * then, because select and swapWith use those slots.
     */
    private boolean started;

    /**
     * Index into widgets of the selected icon; becomes -1 when a saved index is clamped against an
     * empty list.
     */
    private int selectedIndex;

    /**
     * Page holding the selection, selectedIndex / perPage; select updates it before the scroll
     * animation finishes.
     */
    private int page;

    /**
     * Horizontal offset of the view into the strip of pages laid side by side; the scroll
     * animation moves it toward page * pageWidth.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Centre of the selection box in strip coordinates; the selection animation moves it toward
     * the selected icon's home position.
     */
    private int selectionX;

    private int selectionY;

    /**
     * Number of pages, at least 1 even with no widgets.
     */
    private int pageCount;

    /**
     * Icons per page, rows * columns.
     */
    private int perPage;

    /**
     * Index the selection held before each swap in move mode, so cancelMove can undo the swaps in
     * reverse order; null outside move mode.
     */
    private Vector moveHistory;

    /**
     * True once the popup delay has passed; while it is set paint2 draws the darkened popup and
     * skips the page dots.
     */
    private boolean popupVisible;

    /* 0 = browsing, 1 = ad popup shown, 2 = moving a widget */
    private int mode = 0;

    private Image background;

    private Image darkenImage;

    private Image actionButton;

    private Image popupFrame;

    private Image defaultIcon;

    private Image selectionBox;

    private Image moveBox;

    private Image nametagBox;

    private Image dotOn;

    /**
     * Icon slots in display order, without the ad, catalog and share widgets. Each slot reuses
     * fields: height and x hold the drawn centre, padding and spacing the home centre, width the
     * widget's index in the manager's list, and font a Slot that animates it when swapped.
     */
    private Vector widgets;

    private Image dotOff;

    private FontSpec menuFont;

    private FontSpec labelFont;

    private int rows;

    /**
     * Height of the ad strip at the top: 46 with an ad widget, else 0, which moves the grid up.
     */
    private int adHeight;

    private int columns;

    /**
     * Width of one page, the element width less a 7-pixel margin on each side; pages sit this far
     * apart in the strip.
     */
    private int pageWidth;

    /**
     * Height left for icons after the ad strip, two 4-pixel margins and 22 pixels kept at the
     * bottom.
     */
    private int gridHeight;

    private int cellWidth;

    private int cellHeight;

    /* Background scroll per page, in percent of the grid width */
    private int parallax;

    /**
     * Top-left of the page dot row, centred horizontally just above the bottom edge.
     */
    private int dotsX;

    private int dotsY;

    /**
     * Loop condition of the worker thread; dispose clears it.
     */
    private boolean running;

    /**
     * Animation slots that run advances each frame and removes once they reach their targets;
     * adding and removing lock on this vector.
     */
    private Vector animations;

    private Thread thread;

    /**
     * Animates scrollX toward its flags value; created by run.
     */
    private Slot scrollAnimation;

    /**
     * Animates selectionX and selectionY toward its size and count values; created by run.
     */
    private Slot selectionAnimation;

    /**
     * Key of the saved selection in the state object.
     */
    private static final Value SELECTED_INDEX_KEY = new ScriptValue("launcher.selectedIndex");

    /**
     * Sets the class name and string form that script sees for this element.
     */
    public LauncherGrid(BrowserWindow window) {
        super(window);
        this.className = "LauncherGrid2";
        this.stringValue = "object:LauncherGrid2";
    }

    public final NamedElement newInstance(BrowserWindow window) {
        return new LauncherGrid(window);
    }

    public final boolean isReplaced() {
        return true;
    }

    public final String getNodeName() {
        return "clsid:bffa21ef-eb95-4857-af71-0a18dab829d2";
    }

    /**
     * Prepares a new worker and animation list. It must run before the script call "start", which
     * starts this thread, and a Thread can be started only once, so each reset allows one start.
     */
    public final void reset() {
        this.running = true;
        this.animations = new Vector();
        this.thread = new Thread(this);
    }

    /**
     * Stops the worker and saves the selection. Clearing running and waking the thread lets its
     * loop end after the current pass; the index is written to the state object so a later render
     * or start resumes at the same icon.
     */
    public final void dispose() {
        this.running = false;
        this.thread = null;
        synchronized (this) {
            notifyAll();
        }
        // The save is skipped when no usable state object was given.
        if (!(this.state == null || this.state == ScriptValue.NULL || this.state == ScriptValue.UNDEFINED)) {
            int index = this.selectedIndex;
            this.state.setAt(SELECTED_INDEX_KEY, new ScriptValue(index));
            this.state = null;
        }
    }

    /**
     * Dispatches script calls by name, taking the argument list from the call object's arguments
     * property. Calls that change the selected widget queue a browser refresh afterwards.
     */
    public final Value callNamed(BytecodeInterpreter interpreter, String str, Value value) {
        ScriptValue args = (ScriptValue) ((ScriptValue) value).getProperty("arguments");
        if ("start".equals(str)) {
            // The first argument becomes the state object; a saved index is restored, clamped to
            // the last icon, and the selection box is placed without animation.
            this.state = args.getElement(0);
            Value saved = this.state.getMember(SELECTED_INDEX_KEY);
            if (saved != ScriptValue.UNDEFINED) {
                this.selectedIndex = saved.toInt();
                if (this.selectedIndex >= this.widgets.size()) {
                    this.selectedIndex = this.widgets.size() - 1;
                }
                updateSelectionPosition();
            }
            // Shows the ad popup only on the first start with an ad widget, recorded by the
            // first-run setting.
            if (this.adSlot != null && WidgetDatabase.getSetting("launcher.firstrun", (String) null) == null) {
                WidgetDatabase.setSetting("launcher.firstrun", "1");
                showPopup();
            }
            this.thread.start();
            return ScriptValue.UNDEFINED;
        } else if ("getSelectedWidget".equals(str)) {
            // Returns script null when the list is empty or the index is out of range.
            if (this.widgets == null || this.selectedIndex < 0 || this.selectedIndex >= this.widgets.size()) {
                return ScriptValue.NULL;
            }
            return ((ImageSlot) this.widgets.elementAt(this.selectedIndex)).style;
        } else if ("getSelectedWidgetName".equals(str)) {
            return ((ImageSlot) this.widgets.elementAt(this.selectedIndex)).style.getProperty("widget.info.name");
        } else {
            if ("update".equals(str)) {
                // Updates the selected widget through the manager, then queues a refresh.
                ImageSlot slot = (ImageSlot) this.widgets.elementAt(this.selectedIndex);
                WidgetManager manager = WidgetManager.getInstance();
                manager.updateWidget(slot.source, (String) null);
                AppController.instance.queueCommand("browser:refresh");
                return ScriptValue.UNDEFINED;
            } else if ("move".equals(str)) {
                // Enters move mode with an empty history; arrow keys then swap the selected icon,
                // and commitMove or cancelMove leave the mode.
                this.moveHistory = new Vector();
                this.mode = 2;
                ((Canvas) BrowserCanvas.getInstance()).repaint();
                return ScriptValue.UNDEFINED;
            } else if ("cancelMove".equals(str)) {
                cancelMove();
                return ScriptValue.UNDEFINED;
            } else if ("commitMove".equals(str)) {
                commitMove();
                return ScriptValue.UNDEFINED;
            } else if ("uninstall".equals(str)) {
                ImageSlot slot = (ImageSlot) this.widgets.elementAt(this.selectedIndex);
                // The deletion is logged only when the manager reports the widget removed.
                if (WidgetManager.getInstance().removeWidget(slot.source)) {
                    BackgroundPoller.getInstance();
                    BackgroundPoller.logDeletion(slot.source);
                }
                // Keeps the index valid for the shorter list: with 5 icons and the last one
                // selected, the selection moves to 3; a single icon keeps index 0.
                if (this.selectedIndex >= this.widgets.size() - 1 && this.widgets.size() > 1) {
                    this.selectedIndex = this.widgets.size() - 2;
                }
                AppController.instance.queueCommand("browser:refresh");
                return ScriptValue.UNDEFINED;
            } else if (!"reset".equals(str)) {
                // Any other name goes to the base element; the "reset" name below resets the
                // selected widget and queues a refresh.
                return super.callNamed(interpreter, str, value);
            } else {
                ImageSlot slot = (ImageSlot) this.widgets.elementAt(this.selectedIndex);
                WidgetManager.getInstance().resetWidget(slot.source);
                AppController.instance.queueCommand("browser:refresh");
                return ScriptValue.UNDEFINED;
            }
        }
    }

    /**
     * Lays out the grid for the container's size, loads images, builds the icon list on the first
     * call and places each icon; the ad's pages are fetched here, before the first paint.
     */
    public final void render(ContainerElement container) {
        // The grid starts on its own line. A negative width or height is a percentage of the
        // remaining width or canvas height, so -50 with 240 pixels left gives 120; zero takes all
        // of it.
        if (!container.isLineEmpty()) {
            container.flushLine(0);
        }
        if (this.width < 0) {
            this.width = ((-this.width) * container.getRemainingWidth()) / 100;
        } else if (this.width == 0) {
            this.width = container.getRemainingWidth();
        }
        if (super.height < 0) {
            super.height = ((-super.height) * BrowserCanvas.getInstance().getCanvasHeight()) / 100;
        } else if (super.height == 0) {
            super.height = BrowserCanvas.getInstance().getCanvasHeight();
        }
        // The position is read from the container before the element is added and the line
        // advanced.
        super.left = container.getAbsoluteX();
        super.top = container.getAbsoluteY();
        container.addChild(this);
        container.advanceLine(this.width, super.height);
        // A failed image load is printed and leaves its field null.
        try {
            this.background = Image.createImage("/res/launcherbg.jpg");
            this.defaultIcon = Image.createImage("/res/icon.png");
            this.darkenImage = Image.createImage("/res/darken.png");
            this.dotOn = Image.createImage("/res/dot_on.png");
            this.dotOff = Image.createImage("/res/dot_off.png");
            this.actionButton = Image.createImage("/res/action_button.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.menuFont = new FontSpec();
        this.menuFont.setSize(Strings.getInt("scheme.menu_font_size"));
        this.menuFont.setDecoration(1);
        this.labelFont = new FontSpec();
        this.labelFont.setSize(7);
        // The icon list is built only once per grid, so later renders keep any order changed by
        // moves.
        if (this.widgets == null) {
            this.widgets = new Vector();
            ScriptValue list = WidgetManager.getInstance();
            int count = list.count();
            for (int i = 0; i < count; i++) {
                WidgetInfo info = (WidgetInfo) list.getElement(i);
                ImageSlot slot = new ImageSlot(this);
                slot.style = info;
                slot.source = info.getProperty("widget.info.id").toString();
                slot.altText = info.getProperty("widget.info.name").toString();
                // width records the widget's position in the manager's list, counting skipped
                // widgets, which lets swapWith reorder the manager's entries.
                slot.width = i;
                // A dynamic icon setting overrides the declared icon; an empty path or a null file
                // read falls back to the default icon.
                String iconPath = info.getSetting("widget.dynamicIcon", info.getProperty("widget.info.icon").toString());
                byte[] iconData = (iconPath == null || iconPath.length() <= 0) ? null : info.readFile(iconPath);
                if (iconData != null) {
                    slot.image = Image.createImage(iconData, 0, iconData.length);
                } else {
                    slot.image = this.defaultIcon;
                }
                // The ad widget becomes the ad slot, and the catalog and share widgets are left
                // out, so none of these three gets a grid cell.
                if ("com.plusmo.sys.ad".equals(slot.source)) {
                    this.adSlot = slot;
                } else if (!"com.plusmo.sys.catalog".equals(slot.source) && !"com.plusmo.sys.share".equals(slot.source)) {
                    this.widgets.addElement(slot);
                }
            }
        }
        // The canvas attributes serve as state here; a saved index is clamped as in start.
        this.state = BrowserCanvas.getInstance().getAttributes();
        if (this.state != null) {
            Value saved = this.state.getMember(SELECTED_INDEX_KEY);
            if (saved != ScriptValue.UNDEFINED) {
                this.selectedIndex = saved.toInt();
                if (this.selectedIndex >= this.widgets.size()) {
                    this.selectedIndex = this.widgets.size() - 1;
                }
            }
        }
        if (this.adSlot != null) {
            this.adHeight = 46;
        }
        // A cell is at least 62 pixels wide and 62 plus a label line tall. For a 240x320 element
        // with an ad and a 10-pixel label font: pageWidth 226, gridHeight 320 - 46 - 8 - 22 = 244,
        // rows 244 / 72 = 3, columns 226 / 62 = 3, cells 75x81, 9 per page.
        this.pageWidth = (this.width - 7) - 7;
        this.gridHeight = ((super.height - this.adHeight) - 4) - 4;
        this.gridHeight -= 22;
        this.rows = this.gridHeight / (62 + this.labelFont.getHeight());
        this.columns = this.pageWidth / 62;
        // rows and columns must come out at least 1, as the cell sizes divide by them.
        this.cellWidth = this.pageWidth / this.columns;
        this.cellHeight = this.gridHeight / this.rows;
        this.perPage = this.rows * this.columns;
        // With no widgets the integer division gives 1 + (-1 / 9) = 1 page; 10 widgets at 9 per
        // page give 2.
        this.pageCount = 1 + ((this.widgets.size() - 1) / this.perPage);
        int pages = this.pageCount;
        // The dot row is pageCount * 9 - 2 pixels wide and centred: 3 pages on a 240-pixel width
        // start at (240 - 25) / 2 = 107.
        this.dotsX = (this.width - ((pages * 9) - 2)) / 2;
        this.dotsY = super.height - 4;
        this.dotsY -= 7;
        // The background moves 15% of the width per page, lowered when the image would run out
        // before the last page: width 240, 3 pages and a 280-pixel image would need 240 + 72 =
        // 312, so parallax becomes (40 / 2) * 100 / 240 = 8. With one page the inner test fails,
        // so the division by pageCount - 1 is not reached.
        this.parallax = 15;
        if (this.background != null && this.background.getWidth() > this.width) {
            int backgroundWidth = this.background.getWidth();
            if (backgroundWidth < this.width + ((this.pageCount - 1) * this.parallax * this.width) / 100) {
                this.parallax = (((backgroundWidth - this.width) / (this.pageCount - 1)) * 100) / this.width;
            }
        }
        try {
            Image boxImage = Image.createImage("/res/launcher_selection_box.png");
            // Frames are stretched to 6 pixels inside the cell; the name tag is 2 pixels narrower
            // still and 4 pixels taller than the label font.
            int boxWidth = this.cellWidth - 6;
            int boxHeight = this.cellHeight - 6;
            this.selectionBox = stretchFrame(boxImage, boxWidth, boxHeight);
            this.moveBox = stretchFrame(Image.createImage("/res/launcher_move_box.png"), boxWidth, boxHeight);
            this.nametagBox = stretchFrame(Image.createImage("/res/launcher_nametag_box.png"), (this.cellWidth - 6) - 2, this.labelFont.getHeight() + 4);
            this.popupFrame = Image.createImage("/res/ad_tt_box.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int size = this.widgets.size();
        // Gives each icon its home centre in strip coordinates, pages pageWidth apart. In the 3x3
        // layout above, index 10 is on page 1, column 1, row 0: x = 226 + 7 + 75 + 37 = 345, y =
        // 46 + 4 + 0 + 40 = 90.
        for (int index = 0; index < size; index++) {
            int pageOffset = this.pageWidth * (index / this.perPage);
            int indexOnPage = index % this.perPage;
            int columnOffset = (indexOnPage % this.columns) * this.cellWidth;
            int rowOffset = (indexOnPage / this.columns) * this.cellHeight;
            ImageSlot slot = (ImageSlot) this.widgets.elementAt(index);
            slot.height = pageOffset + 7 + columnOffset + (this.cellWidth / 2);
            slot.x = this.adHeight + 4 + rowOffset + (this.cellHeight / 2);
            // Each icon gets its own move animation slot.
            slot.font = new Slot(this, 2);
            // The drawn position starts at the home position, so icons appear in place without
            // animating.
            slot.padding = slot.height;
            slot.spacing = slot.x;
        }
        // The next ad reload is due 30 seconds after this load.
        if (this.adSlot != null) {
            loadAd(this.adSlot.style);
            this.nextAdRefresh = System.currentTimeMillis() + 30000;
        }
        // Puts the page, scroll and selection box on the selected icon directly, without
        // animation.
        updateSelectionPosition();
    }

    /* Stretches a frame image to the given size, keeping its corners and repeating its middle row and column. */
    private static Image stretchFrame(Image image, int targetWidth, int targetHeight) {
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        int[] source = new int[(srcWidth * srcHeight)];
        image.getRGB(source, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] target = new int[(targetWidth * targetHeight)];
        int pos = 0;
        // The pixel at the half point is the one row and column that repeats. Target columns
        // before halfWidth copy the left edge, and the last halfWidth columns copy the right edge,
        // aligned so the last target column reads the last source column: a 9-wide source
        // stretched to 20 maps x 0-3 to 0-3, x 4-15 to 4, and x 16-19 to 5-8.
        int halfWidth = srcWidth / 2;
        int halfHeight = srcHeight / 2;
        for (int y = 0; y < targetHeight; y++) {
            int x = 0;
            while (x < targetWidth) {
                // Rows follow the same split: top edge, repeated middle row, bottom edge aligned
                // to the last source row.
                if (y < halfHeight) {
                    if (x < halfWidth) {
                        target[pos] = source[(y * srcWidth) + x];
                    } else if (x < targetWidth - halfWidth) {
                        target[pos] = source[(y * srcWidth) + halfWidth];
                    } else {
                        target[pos] = source[(y * srcWidth) + ((x + (srcWidth - 1)) - (targetWidth - 1))];
                    }
                } else if (y < targetHeight - halfHeight) {
                    if (x < halfWidth) {
                        target[pos] = source[(halfHeight * srcWidth) + x];
                    } else if (x < targetWidth - halfWidth) {
                        target[pos] = source[(halfHeight * srcWidth) + halfWidth];
                    } else {
                        target[pos] = source[(halfHeight * srcWidth) + ((x + (srcWidth - 1)) - (targetWidth - 1))];
                    }
                } else if (x < halfWidth) {
                    target[pos] = source[(((y + (srcHeight - 1)) - (targetHeight - 1)) * srcWidth) + x];
                } else if (x < targetWidth - halfWidth) {
                    target[pos] = source[(((y + (srcHeight - 1)) - (targetHeight - 1)) * srcWidth) + halfWidth];
                } else {
                    target[pos] = source[(((y + (srcHeight - 1)) - (targetHeight - 1)) * srcWidth) + ((x + (srcWidth - 1)) - (targetWidth - 1))];
                }
                x++;
                pos++;
            }
        }
        // The result keeps the source alpha.
        return Image.createRGBImage(target, targetWidth, targetHeight, true);
    }

    /**
     * Draws the background, selection box, icons, ad strip, popup and page dots in that order, so
     * later layers cover earlier ones. Anchor values are MIDP Graphics constants: 3 centres, 20 is
     * top-left, 33 bottom-centre and 36 bottom-left.
     */
    public final void paint2(Graphics graphics, int x, int y) {
        Graphics graphics2 = graphics;
        // Strip coordinates become screen coordinates by subtracting the scroll.
        int offsetX = x - this.scrollX;
        int offsetY = y - this.scrollY;
        if (this.background != null) {
            // The background is tiled rightwards from a start shifted by scrollX * parallax / 100,
            // its bottom on the element's bottom edge; with parallax 15 and scrollX 226 it starts
            // at -33.
            for (int bgX = (-this.scrollX) * this.parallax / 100; bgX < this.width; bgX += this.background.getWidth()) {
                graphics2.drawImage(this.background, bgX, super.height, 36);
            }
        }
        // No selection box is drawn in popup mode; move mode uses the move frame when it loaded.
        if (this.mode != 1 && this.selectionBox != null) {
            Image image = this.selectionBox;
            if (this.mode == 2 && this.moveBox != null) {
                image = this.moveBox;
            }
            graphics2.drawImage(image, offsetX + this.selectionX, offsetY + this.selectionY, 3);
        }
        int size = this.widgets.size();
        for (int index = 0; index < size; index++) {
            ImageSlot slot = (ImageSlot) this.widgets.elementAt(index);
            drawCell(graphics2, slot, offsetX, offsetY);
        }
        ContainerElement adContent;
        ContainerElement popupContent;
        String popupLabel;
        Image popup;
        // The ad windows and popup image are read together under the lock, since loadAd replaces
        // them from the worker thread.
        synchronized (this) {
            adContent = this.adWindow != null ? this.adWindow.document2 : null;
            popupContent = this.adPopupWindow != null ? this.adPopupWindow.document2 : null;
            popupLabel = this.adPopupWindow != null ? this.adPopupWindow.softKeyLeftLabel : null;
            popup = this.popupImage;
        }
        // The popup darkens the whole element with a tiled image, draws its frame at x 13 below
        // the ad strip, then paints the page clipped to the frame 2 pixels in and 11 down,
        // matching the margins loadAd adds to the frame size.
        if (this.popupVisible && popup != null) {
            if (this.darkenImage != null) {
                for (int tileY = 0; tileY < super.height; tileY += this.darkenImage.getHeight()) {
                    for (int tileX = 0; tileX < this.width; tileX += this.darkenImage.getWidth()) {
                        graphics2.drawImage(this.darkenImage, tileX, tileY, 20);
                    }
                }
            }
            graphics2.drawImage(popup, 13, this.adHeight, 20);
            if (popupContent != null) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // The caller's clip is restored so later drawing is not cut to the popup.
                graphics2.setClip(13, this.adHeight, popup.getWidth(), popup.getHeight());
                popupContent.paint2(graphics2, 15, this.adHeight + 11);
                graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        if (adContent != null) {
            int clipX2 = graphics.getClipX();
            int clipY2 = graphics.getClipY();
            int clipWidth2 = graphics.getClipWidth();
            int clipHeight2 = graphics.getClipHeight();
            // The ad page is clipped to the strip at the top, and the clip restored after.
            graphics2.setClip(0, 0, this.width, this.adHeight);
            adContent.paint2(graphics2, 0, 0);
            graphics2.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
            // In popup mode before the popup appears, the strip gets an outline.
            if (this.mode == 1 && !this.popupVisible) {
                graphics2.setColor(13421772);
                graphics2.drawRect(0, 0, this.width - 1, this.adHeight - 1);
            }
        }
        // While the popup shows, its left soft key label is drawn centred at the bottom over the
        // action button, and the page dots are skipped.
        if (this.popupVisible) {
            if (popupLabel != null) {
                if (this.actionButton != null) {
                    graphics2.drawImage(this.actionButton, this.width / 2, super.height, 33);
                }
                int labelX = (this.width - this.menuFont.stringWidth(popupLabel)) / 2;
                int labelY = (super.height - this.menuFont.getHeight()) - 2;
                graphics2.setColor(0);
                this.menuFont.drawString(graphics2, popupLabel, labelX, labelY);
                return;
            }
            return;
        }
        // Dots are drawn only with more than one page, 9 pixels apart, with the current page's dot
        // filled.
        if (this.pageCount > 1) {
            int dotX = this.dotsX;
            int dotY = this.dotsY;
            for (int dot = 0; dot < this.pageCount; dot++) {
                if (dot == this.page) {
                    graphics2.drawImage(this.dotOn, dotX, dotY, 20);
                } else {
                    graphics2.drawImage(this.dotOff, dotX, dotY, 20);
                }
                dotX += 9;
            }
        }
    }

    /* Draws one widget icon with its name tag, plus its wrapped copies one full strip to either side. */
    private void drawCell(Graphics graphics, ImageSlot slot, int offsetX, int offsetY) {
        Image icon = slot.image;
        // The icon is centred half a label line above the home centre; the name tag's bottom sits
        // at tagY, near the cell's lower edge, and textY centres the label inside the tag.
        int iconX = offsetX + slot.height;
        int iconY = offsetY + slot.x - this.labelFont.getHeight() / 2;
        int tagX = offsetX + slot.height;
        int tagY = offsetY + slot.x + (this.cellHeight - 6) / 2 - 1;
        int maxLabelWidth = this.nametagBox.getWidth() - 4;
        int tagHeight = this.nametagBox.getHeight();
        String label = slot.altText;
        FontSpec fontSpec = this.labelFont;
        // A label wider than the tag less 4 pixels is cut to the longest prefix that still fits
        // with three dots: with room 60, 5-pixel letters and 2-pixel dots, the eleventh letter
        // gives 50 + 5 + 6 = 61, so ten letters and "..." remain.
        if (fontSpec.stringWidth(label) > maxLabelWidth) {
            int ellipsisWidth = 3 * fontSpec.charWidth('.');
            int usedWidth = 0;
            String truncated = label;
            int length = label.length();
            for (int pos = 0; pos < length; pos++) {
                int charWidth = fontSpec.charWidth(label.charAt(pos));
                if (usedWidth + charWidth + ellipsisWidth > maxLabelWidth) {
                    truncated = new StringBuffer().append(label.substring(0, pos)).append("...").toString();
                    break;
                }
                usedWidth += charWidth;
            }
            label = truncated;
        }
        int textX = offsetX + slot.height - this.labelFont.stringWidth(label) / 2;
        int textY = tagY - (tagHeight + this.labelFont.getHeight()) / 2;
        // left and right span the cell on screen; the cell is drawn only when that span overlaps
        // the element's width.
        int left = offsetX + slot.height - this.cellWidth / 2;
        int right = offsetX + slot.height + this.cellWidth / 2;
        graphics.setColor(16777215);
        if (left <= this.width && right >= 0) {
            graphics.drawImage(icon, iconX, iconY, 3);
            graphics.drawImage(this.nametagBox, tagX, tagY, 33);
            this.labelFont.drawString(graphics, label, textX, textY);
        }
        // With several pages, copies are drawn one whole strip (pageWidth * pageCount) to the
        // right or left when they would overlap the view, so icons from the far end of the strip
        // can show next to the first or last page.
        if (this.pageCount > 1) {
            int stripWidth = this.pageWidth * this.pageCount;
            if (left + stripWidth <= this.width) {
                graphics.drawImage(icon, iconX + stripWidth, iconY, 3);
                graphics.drawImage(this.nametagBox, tagX + stripWidth, tagY, 33);
                this.labelFont.drawString(graphics, label, textX + stripWidth, textY);
            }
            if (right - stripWidth >= 0) {
                graphics.drawImage(icon, iconX - stripWidth, iconY, 3);
                graphics.drawImage(this.nametagBox, tagX - stripWidth, tagY, 33);
                this.labelFont.drawString(graphics, label, textX - stripWidth, textY);
            }
        }
    }

    /**
     * Worker loop: steps each animation slot toward its target, handles the ad reload and popup
     * delay, repaints, then waits. The wait uses the grid's monitor, which select, showPopup,
     * onPageDone and dispose notify to end it early.
     */
    public final void run() {
        this.scrollAnimation = new Slot(this, 0);
        this.selectionAnimation = new Slot(this, 1);
        // From here on keyRelease acts on keys, since the slots that select and swapWith use now
        // exist.
        this.started = true;
        while (this.running) {
            Vector vector = this.animations;
            long currentTimeMillis = System.currentTimeMillis();
            // Walks the list backwards so removing a finished slot does not skip the next one.
            for (int index = vector.size() - 1; index >= 0; index--) {
                Slot slot = (Slot) vector.elementAt(index);
                boolean busy;
                switch (slot.index) {
                    case 0: {
                        // Each step grows with the time since the slot was started (expireTime)
                        // and with the distance left. A scroll of 226 pixels moves 11 pixels at 25
                        // ms and, at 250 ms, half the remaining gap. Clamping keeps each step at
                        // least 1 pixel toward the target and never past it; at the target the
                        // step is 0.
                        int elapsed = (int) (currentTimeMillis - slot.expireTime);
                        int distance = slot.flags - slot.owner.scrollX;
                        int step = elapsed * distance / 500;
                        if (slot.owner.scrollX < slot.flags) {
                            step = Math.max(Math.min(step, distance), 1);
                        } else if (slot.owner.scrollX > slot.flags) {
                            step = Math.min(Math.max(step, distance), -1);
                        }
                        slot.owner.scrollBy(step, 0);
                        busy = slot.flags != slot.owner.scrollX;
                        break;
                    }
                    // Moves the selection box toward its target the same way on both axes, on a
                    // 250 ms scale.
                    case 1: {
                        int elapsed = (int) (currentTimeMillis - slot.expireTime);
                        int distanceX = slot.size - slot.owner.selectionX;
                        int distanceY = slot.count - slot.owner.selectionY;
                        int stepX = elapsed * distanceX / 250;
                        int stepY = elapsed * distanceY / 250;
                        if (slot.owner.selectionX < slot.size) {
                            stepX = Math.max(Math.min(stepX, distanceX), 1);
                        } else if (slot.owner.selectionX > slot.size) {
                            stepX = Math.min(Math.max(stepX, distanceX), -1);
                        }
                        if (slot.owner.selectionY < slot.count) {
                            stepY = Math.max(Math.min(stepY, distanceY), 1);
                        } else if (slot.owner.selectionY > slot.count) {
                            stepY = Math.min(Math.max(stepY, distanceY), -1);
                        }
                        slot.owner.dragBy(stepX, stepY);
                        busy = slot.owner.selectionX != slot.size || slot.owner.selectionY != slot.count;
                        break;
                    }
                    // Moves a swapped icon's drawn centre toward its new home, read from start and
                    // end, on the same 250 ms scale.
                    case 2: {
                        int elapsed = (int) (currentTimeMillis - slot.expireTime);
                        int distanceX = slot.start - slot.source.height;
                        int distanceY = slot.end - slot.source.x;
                        int stepX = elapsed * distanceX / 250;
                        int stepY = elapsed * distanceY / 250;
                        if (slot.source.height < slot.start) {
                            stepX = Math.max(Math.min(stepX, distanceX), 1);
                        } else if (slot.source.height > slot.start) {
                            stepX = Math.min(Math.max(stepX, distanceX), -1);
                        }
                        if (slot.source.x < slot.end) {
                            stepY = Math.max(Math.min(stepY, distanceY), 1);
                        } else if (slot.source.x > slot.end) {
                            stepY = Math.min(Math.max(stepY, distanceY), -1);
                        }
                        slot.owner.nudge(slot.source, stepX, stepY);
                        busy = slot.source.height != slot.start || slot.source.x != slot.end;
                        break;
                    }
                    default:
                        busy = false;
                        break;
                }
                // Finished slots are removed under the list's lock, as select and swapWith add to
                // it from key handling.
                if (!busy) {
                    synchronized (vector) {
                        vector.removeElementAt(index);
                    }
                }
            }
            // Ad reloads wait while popup mode is active; the next reload is due 30 seconds after
            // this one returns.
            if (this.adSlot != null && System.currentTimeMillis() > this.nextAdRefresh && this.mode != 1) {
                loadAd(this.adSlot.style);
                this.nextAdRefresh = System.currentTimeMillis() + 30000;
            }
            // Once the popup delay passes, the popup becomes visible and the pending time is
            // cleared.
            if (this.adSlot != null && this.popupTime > 0 && System.currentTimeMillis() > this.popupTime) {
                this.popupVisible = true;
                this.popupTime = 0;
            }
            ((Canvas) BrowserCanvas.getInstance()).repaint();
            try {
                // The loop sleeps at most a minute. It sleeps less if an ad reload or the popup is
                // due, and about 16 ms per frame while anything animates. select, showPopup and
                // onPageDone notify to cut the wait short.
                long delay = 60000;
                if (this.nextAdRefresh != 0 && this.mode != 1) {
                    delay = Math.min(delay, this.nextAdRefresh - System.currentTimeMillis());
                }
                if (this.popupTime != 0) {
                    delay = Math.min(delay, this.popupTime - System.currentTimeMillis());
                }
                if (!this.animations.isEmpty()) {
                    delay = Math.min(delay, 16);
                }
                synchronized (this) {
                    // A due time already passed gives a zero or negative delay, and the loop goes
                    // round again without waiting.
                    if (delay > 0) {
                        wait(delay);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onPageLoaded(BrowserWindow window) {
    }

    /**
     * Listener callback from the ad windows, which name this grid as loadListener; renders the
     * window when rendering is enabled and wakes the worker so it repaints.
     */
    public final void onPageDone(BrowserWindow window) {
        if (window.renderEnabled) {
            window.renderIfEnabled();
            synchronized (this) {
                notify();
            }
            return;
        }
    }

    /* Loads the ad widget's minimized view and its maximized popup view. */
    private void loadAd(WidgetInfo info) {
        BrowserWindow minimized = null;
        BrowserWindow maximized = null;
        Image image = null;
        try {
            String url = new StringBuffer().append("widget://").append(info.getProperty("widget.info.id")).append("/")
                    .append(info.getProperty("widget.minimized.url")).toString();
            ByteDataInput response = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            // The minimized page gets the full width and the strip height.
            BrowserWindow window = new BrowserWindow(this.width, this.adHeight, info);
            minimized = window;
            window.loadListener = this;
            minimized.loadResponse(url, response, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String url = new StringBuffer().append("widget://").append(info.getProperty("widget.info.id")).append("/")
                    .append(info.getProperty("widget.maximized.url")).toString();
            ByteDataInput response = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            // The popup page is 30 pixels narrower than the element and leaves room for the ad
            // strip, the bottom 22 pixels and the frame's 13 pixels of top and bottom margin; on
            // 240x320 with an ad that is 210 x 239.
            int popupWidth = this.width - 26 - 2 - 2;
            int popupHeight = super.height - 22 - this.adHeight - 11 - 2;
            BrowserWindow window = new BrowserWindow(popupWidth, popupHeight, info);
            maximized = window;
            window.loadListener = this;
            maximized.loadResponse(url, response, null);
            ContainerElement content = maximized.document2;
            // The frame fits the loaded content, 4 pixels wider and at most the popup height plus
            // 13 tall.
            int frameWidth = content.width + 2 + 2;
            int frameHeight = Math.min(popupHeight, content.getOffsetHeight()) + 11 + 2;
            image = stretchFrame(this.popupFrame, frameWidth, frameHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The new windows replace the old under the lock that paint2 uses, and the old windows are
        // destroyed.
        synchronized (this) {
            if (this.adWindow != null) {
                this.adWindow.destroy();
            }
            this.adWindow = minimized;
            if (this.adPopupWindow != null) {
                this.adPopupWindow.destroy();
            }
            this.adPopupWindow = maximized;
            this.popupImage = image;
        }
    }

    /**
     * Key presses are consumed without action; keys act on release.
     */
    public final boolean keyPress(int keyCode, int action) {
        return true;
    }

    /**
     * Pointer events go to the key release handler with the same arguments.
     */
    public final boolean dispatchPointer(int keyCode, int action) {
        return keyRelease(keyCode, action);
    }

    /**
     * Acts on key release by mode. Actions 1 to 4 move up, down, left and right as neighbourIndex
     * reads them, and 5 is fire. Every key is reported handled, used or not.
     */
    public final boolean keyRelease(int keyCode, int action) {
        if (!this.started) {
            return true;
        }
        switch (this.mode) {
            // Popup mode: down closes the popup; fire closes it and presses the popup page's left
            // soft key.
            case 1:
                switch (action) {
                    case 2:
                        hidePopup();
                        break;
                    case 5:
                        hidePopup();
                        if (this.adPopupWindow != null) {
                            this.adPopupWindow.pressLeftSoftKey();
                        }
                        break;
                }
                return true;
            // Move mode: a direction with a neighbour records the current index and swaps the
            // selected icon there, so the icon travels with the selection; fire saves the order.
            case 2:
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        int target = neighbourIndex(action);
                        if (target != -1) {
                            this.moveHistory.addElement(new Integer(this.selectedIndex));
                            swapWith(target);
                            break;
                        }
                        break;
                    case 5:
                        commitMove();
                        break;
                }
                return true;
            default:
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        int next = neighbourIndex(action);
                        if (next != -1) {
                            select(next);
                            break;
                        } else if (action == 1 && this.adSlot != null) {
                            showPopup();
                            break;
                        }
                        break;
                    // Fire queues a command to start the selected widget; an out-of-range index
                    // does nothing.
                    case 5:
                        if (this.selectedIndex < 0 || this.selectedIndex >= this.widgets.size()) {
                            break;
                        }
                        ImageSlot slot = (ImageSlot) this.widgets.elementAt(this.selectedIndex);
                        AppController.instance.queueCommand(new StringBuffer().append("startwidget:").append(slot.source).toString());
                        break;
                    default:
                        /* Keys '1'..'9' jump to the matching page */
                        if (keyCode >= 49 && keyCode <= 57) {
                            int targetPage = keyCode - 49;
                            if (targetPage != this.page && targetPage < this.pageCount) {
                                select(targetPage * this.perPage);
                                break;
                            }
                        }
                        break;
                }
                return true;
        }
    }

    /* Returns the index reached from the selection in the given direction, or -1 if there is none. */
    private int neighbourIndex(int direction) {
        // size is the number of icons on the current page, at most perPage; the checks below treat
        // the page as rows of columns icons, with a shorter last row.
        int indexOnPage = this.selectedIndex % this.perPage;
        int size = this.widgets.size() - (this.page * this.perPage);
        if (size > this.perPage) {
            size = this.perPage;
        }
        switch (direction) {
            case 1:
                if (indexOnPage / this.columns > 0) {
                    return this.selectedIndex - this.columns;
                }
                break;
            // Down moves a row only when a lower row exists on this page; when the cell right
            // below is empty it lands on the last icon, which sits in the shorter last row.
            case 2:
                if (indexOnPage / this.columns < (1 + ((size - 1) / this.columns)) - 1) {
                    if (indexOnPage + this.columns <= size - 1) {
                        return this.selectedIndex + this.columns;
                    } else {
                        return this.widgets.size() - 1;
                    }
                }
                break;
            // Left from the first column goes to the last column of the same row on the previous
            // page: with 9 per page and 3 columns, index 12 goes to 12 - 9 + 2 = 5.
            case 3:
                if (indexOnPage % this.columns > 0) {
                    return this.selectedIndex - 1;
                } else if (this.page > 0) {
                    return (this.selectedIndex - this.perPage) + (this.columns - 1);
                }
                break;
            // Right steps within the row; from the last icon of a short row it goes to the next
            // column in the row above. From the last column it goes to the first column of the
            // same row on the next page or, if that cell is empty, to the first icon of the last
            // row: with 11 icons, index 5 targets 12, which is missing, so it returns 10 - 10 % 3
            // = 9.
            case 4:
                int rowLength = size >= this.columns ? this.columns : size;
                if (indexOnPage % this.columns < rowLength - 1) {
                    if (this.selectedIndex < this.widgets.size() - 1) {
                        return this.selectedIndex + 1;
                    } else if (indexOnPage / this.columns > 0) {
                        return (this.selectedIndex - this.columns) + 1;
                    }
                } else {
                    int nextPageIndex = (this.selectedIndex + this.perPage) - this.columns + 1;
                    if (nextPageIndex <= this.widgets.size() - 1) {
                        return nextPageIndex;
                    } else if (this.page < this.pageCount - 1) {
                        return (this.widgets.size() - 1) - ((this.widgets.size() - 1) % this.columns);
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Places the page, scroll and selection box straight on the selected icon's home position, by
     * the same formulas render uses for icons.
     */
    private void updateSelectionPosition() {
        this.page = this.selectedIndex / this.perPage;
        this.scrollX = this.pageWidth * this.page;
        this.selectionX = this.pageWidth * this.page + (this.selectedIndex % this.columns) * this.cellWidth + 7 + this.cellWidth / 2;
        this.selectionY = (this.selectedIndex % this.perPage) / this.columns * this.cellHeight + this.adHeight + 4 + this.cellHeight / 2;
    }

    /**
     * Moves the selection with animation: when the page changes the scroll animation restarts
     * toward that page, and the selection animation restarts toward the icon's home position.
     * Restarting resets the start time, so the step grows again from small after each key. The
     * notify wakes the worker to animate at once.
     */
    private void select(int index) {
        int targetPage = index / this.perPage;
        if (targetPage != this.page) {
            this.page = targetPage;
            synchronized (this.animations) {
                this.scrollAnimation.expireTime = System.currentTimeMillis();
                this.scrollAnimation.flags = this.page * this.pageWidth;
                if (!this.animations.contains(this.scrollAnimation)) {
                    this.animations.addElement(this.scrollAnimation);
                }
            }
        }
        ImageSlot slot = (ImageSlot) this.widgets.elementAt(index);
        synchronized (this.animations) {
            this.selectionAnimation.expireTime = System.currentTimeMillis();
            this.selectionAnimation.size = slot.padding;
            this.selectionAnimation.count = slot.spacing;
            if (!this.animations.contains(this.selectionAnimation)) {
                this.animations.addElement(this.selectionAnimation);
            }
        }
        this.selectedIndex = index;
        synchronized (this) {
            notify();
        }
    }

    /* Swaps the selected widget with the one at the given index and stores the new order. */
    private void swapWith(int index) {
        int current = this.selectedIndex;
        ImageSlot other = (ImageSlot) this.widgets.elementAt(index);
        ImageSlot selected = (ImageSlot) this.widgets.elementAt(current);
        synchronized (this.widgets) {
            // Home positions and manager indexes are exchanged, then the two list entries swap
            // places, all under the list's lock.
            int padding = selected.padding;
            int spacing = selected.spacing;
            selected.padding = other.padding;
            selected.spacing = other.spacing;
            other.padding = padding;
            other.spacing = spacing;
            int listIndex = other.width;
            other.width = selected.width;
            selected.width = listIndex;
            this.widgets.removeElementAt(current);
            this.widgets.insertElementAt(other, current);
            this.widgets.removeElementAt(index);
            this.widgets.insertElementAt(selected, index);
        }
        // Both icons animate from where they are drawn to their new homes.
        synchronized (this.animations) {
            other.font.assign(System.currentTimeMillis(), other, other.padding, other.spacing);
            if (!this.animations.contains(other.font)) {
                this.animations.addElement(other.font);
            }
            selected.font.assign(System.currentTimeMillis(), selected, selected.padding, selected.spacing);
            if (!this.animations.contains(selected.font)) {
                this.animations.addElement(selected.font);
            }
        }
        // The selection follows the moved icon to index.
        select(index);
        WidgetManager manager = WidgetManager.getInstance();
        // After the exchange, each slot's width names the other's old manager position, so
        // swapping the id and entry at these two positions puts the manager's order in step with
        // the grid. Nothing is saved until commitMove.
        int first = other.width;
        int second = selected.width;
        String firstId = (String) manager.widgetIds.elementAt(first);
        String secondId = (String) manager.widgetIds.elementAt(second);
        manager.widgetIds.setElementAt(secondId, first);
        manager.widgetIds.setElementAt(firstId, second);
        WidgetInfo firstInfo = (WidgetInfo) manager.getElement(first);
        WidgetInfo secondInfo = (WidgetInfo) manager.getElement(second);
        manager.setElement(second, firstInfo);
        manager.setElement(first, secondInfo);
    }

    /**
     * Enters popup mode at once, so keys go to the popup, but the popup is drawn only after 500
     * ms, when run sees popupTime pass; the notify lets the worker shorten its wait to that time.
     * Canvas key mapping stays off until hidePopup.
     */
    private void showPopup() {
        this.mode = 1;
        this.popupTime = System.currentTimeMillis() + 500;
        BrowserCanvas.getInstance().setKeyMapping(false);
        synchronized (this) {
            notify();
        }
    }

    /**
     * Leaves popup mode and turns canvas key mapping back on; the pending time and visibility are
     * cleared under the grid's monitor.
     */
    private void hidePopup() {
        this.mode = 0;
        BrowserCanvas.getInstance().setKeyMapping(true);
        synchronized (this) {
            this.popupTime = 0;
            this.popupVisible = false;
        }
    }

    /**
     * Undoes a move by swapping back from the newest history entry to the oldest: after 4 was
     * swapped with 5, the entry 4 swaps the icon at 5 back to 4, and the manager's order in memory
     * is reverted by the same swaps.
     */
    private void cancelMove() {
        for (int index = this.moveHistory.size() - 1; index >= 0; index--) {
            swapWith(((Integer) this.moveHistory.elementAt(index)).intValue());
        }
        this.moveHistory = null;
        this.mode = 0;
        ((Canvas) BrowserCanvas.getInstance()).repaint();
    }

    /**
     * Saves the manager's widget order, which swapWith already rearranged, and leaves move mode.
     */
    private void commitMove() {
        WidgetManager.getInstance().persistWidgetList();
        this.moveHistory = null;
        this.mode = 0;
        ((Canvas) BrowserCanvas.getInstance()).repaint();
    }

    /**
     * scrollBy, dragBy and nudge are called by the worker to apply animation steps, synchronized
     * on the grid's monitor.
     */
    private synchronized void scrollBy(int dx, int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
    }

    private synchronized void dragBy(int dx, int dy) {
        this.selectionX += dx;
        this.selectionY += dy;
    }

    private synchronized void nudge(ImageSlot slot, int dx, int dy) {
        slot.height += dx;
        slot.x += dy;
    }
}

/*
 * Full-screen canvas that hosts the browser. It owns the current page and its history, the
 * soft-key menus, text entry, toasts and the loading animations. UI-thread callbacks only record
 * input: key events go into a ring buffer and the latest pointer positions into fields. They then
 * wake AppController's thread, which calls pollDelay. pollDelay handles one event and any pending
 * menu command, advances the timers and returns how long to sleep. Navigation methods swap
 * currentHistory and currentPage and keep a snapshot of the old screen, which paint draws over the
 * new page until onPageLoaded clears it. Most menu and soft-key actions become string commands
 * queued on AppController.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class BrowserCanvas
   extends Canvas
   implements KeyHandler2, Paintable, CommandListener
{
	/**
	 * Off-screen image that paint composes into before copying it to the screen. navigateBack and
	 * snapshotPage set it to null for one paint, so that frame lands straight in snapshotBuffer.
	 */
	private Image backBuffer;
	/**
	 * Page image. paint redraws the document into it only when the page's renderEnabled flag is
	 * false; otherwise it is drawn as it stands.
	 */
	private Image frameBuffer;
	/**
	 * When non-null, drawn over the page and the soft keys so the previous screen stays visible
	 * while the next page loads.
	 */
	private Image snapshot;
	private Image snapshotBuffer;
	private Image throbberImage;
	private int throbberHeight;
	/**
	 * A value of -1 hides the throbber; otherwise it is the index of the frame cut from the
	 * horizontal strip in throbberImage.
	 */
	private int throbberFrame;
	private int throbberFrameCount;
	/**
	 * 0 means no load is in progress; otherwise the time a load began. The throbber appears 750 ms
	 * later, and setLoading uses 1 so that delay has already passed.
	 */
	private long loadStartTime;

	private int canvasHeight;
	private int canvasWidth;
	private Display display;

	private static FontSpec defaultFont;
	private static FontSpec menuButtonFont;
	private static FontSpec menuLabelFont;

	/**
	 * Set by the constructor, so getInstance returns null until a canvas is built and the most
	 * recent canvas after that.
	 */
	private static BrowserCanvas instance;

	private ScriptValue attributes;

	private NodeBuilder homeHistory;
	/**
	 * Either homeHistory or the NodeBuilder that belongs to the current widget; navigateTo loads
	 * pages into whichever it is.
	 */
	private NodeBuilder currentHistory;
	private BrowserWindow currentPage;

	/**
	 * Key code being auto-repeated, 0 when none. repeatDeadline holds when the next repeat or
	 * text-input tick is due, 0 when none.
	 */
	private int repeatKey;

	private long repeatDeadline;

	/**
	 * Nesting counter of setBusy calls; the dot spinner is drawn while it is above zero.
	 */
	private int busyCount;
	private int spinnerFrame;
	private long spinnerNextTime;

	private TextInputHandler textInput;
	private InputElement inputTarget;

	/**
	 * Right soft-key label saved by startTextInput and put back by endTextInput.
	 */
	private String savedRightLabel;
	private String leftLabel;
	private String rightLabel;
	/**
	 * Labels supplied by the page. When one is set, that soft key acts on the page instead of
	 * opening the menu or going back.
	 */
	private String leftOverride;
	private String rightOverride;

	/**
	 * Commands built from the page's menuLabels, stored in reverse label order. pageMenuItems
	 * keeps the labels they came from.
	 */
	private Vector pageMenuCommands;
	private Vector pageMenuItems;

	private Menu editMenu;
	private Command specialCharsCommand;
	private Command deleteCommand;
	private Command shiftCommand;

	private static final int menuFontColor;

	private Menu activeMenu;
	private Menu mainMenu;

	private Command homeCommand;
	private Command widgetHomeCommand;
	private Command backCommand;
	private Command refreshCommand;
	private Command syncCommand;
	private Command clearCacheCommand;
	private Menu optionsMenu;
	private Command aboutCommand;
	private Command shareCommand;
	private Command feedbackCommand;
	private Command exitCommand;
	private Command updateWidgetCommand;

	/**
	 * Item inserted into the main menu ahead of the page commands and removed together with them.
	 */
	private BackCommand placeholderItem;

	private Image menuButtonImage;
	/**
	 * A fifth of the menu button image's width. The image is drawn shifted one slot to the left
	 * and, mirrored, one slot to the right.
	 */
	private int menuButtonSlot;
	/**
	 * Height of the bottom strip where taps become soft-key presses; the open menu is placed just
	 * above it.
	 */
	private int bottomBarHeight;

	/**
	 * Time after which the soft-key buttons slide out of view. Long.MAX_VALUE keeps them up, and 0
	 * leaves them hidden.
	 */
	private long buttonFlashDeadline;

	/**
	 * When false, isKeyMapped matches nothing and paint draws no soft-key labels.
	 */
	private boolean keyMappingEnabled = true;

	private String toastText;
	private HtmlElement toastOwner;
	private int toastWidth;
	private int toastX;
	private int toastY;
	/**
	 * 0 means no toast is showing; otherwise the time at which the toast disappears.
	 */
	private long toastExpireTime;
	private int toastHeight;

	private Command acceptCommand;
	private Command cancelCommand;

	private TextBox inputBox;

	/**
	 * Command chosen through commandAction; the next pollDelay call runs it and then clears it.
	 */
	private Command pendingCommand;

	private WidgetInfo currentWidget;

	private boolean homeLoaded = false;

	// Ring buffer of key events: event type in the upper 32 bits, key code in the lower 32 bits
	private long[] keyQueue = new long[20];
	private int queueHead;
	private int queueTail;

	/**
	 * Latest pointer positions not yet handled, -1 when none, guarded by pointerLock. A new
	 * callback overwrites an unread one, so only the last drag position between polls survives.
	 */
	private int pointerDownX = -1;
	private int pointerDownY = -1;
	private int pointerDragX = -1;
	private int pointerDragY = -1;
	private int pointerUpX = -1;
	private int pointerUpY = -1;
	private final Object pointerLock = new Object();

	public static BrowserCanvas getInstance()
	{
		return instance;
	}

	public BrowserCanvas(Display paramDisplay) {
		// Registers itself as the shared instance before anything else. It then builds
		// black-filled buffers at full-screen size and the main, options and edit menus, with this
		// canvas as their listener.
		instance = this;

		display = paramDisplay;

		leftLabel = Strings.getString("MENU_MENU");
		rightLabel = Strings.getString("MENU_HOME_SHORT");

		setFullScreenMode(true);

		canvasHeight = getHeight();
		canvasWidth = getWidth();

		homeHistory = new NodeBuilder();

		currentHistory = homeHistory;

		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		Graphics g = backBuffer.getGraphics();

		g.setColor(0);

		g.fillRect(0, 0, canvasWidth, canvasHeight);

		frameBuffer = Image.createImage(canvasWidth, canvasHeight);
		g = frameBuffer.getGraphics();

		g.setColor(0);

		g.fillRect(0, 0, canvasWidth, canvasHeight);

		loadStartTime = 0L;
		throbberFrame = -1;
		try
		{
			// A missing throbber image is ignored. The strip is split into square frames: a 192 by
			// 24 strip gives 8 frames of 24 pixels.
			throbberImage = Image.createImage("/res/throbber.png");
			throbberHeight = throbberImage.getHeight();
			throbberFrameCount = (throbberImage.getWidth() / throbberHeight);
		}
		catch (Exception e)
		{
		}

		defaultFont = new FontSpec();

		menuButtonFont = new FontSpec();
		menuLabelFont = new FontSpec();

		menuButtonFont.setSize(Strings.getInt("scheme.menu_font_size"));
		menuLabelFont.setSize(Strings.getInt("scheme.menu_font_size"));

		menuLabelFont.setDecoration(1);

		homeCommand = new Command(Strings.getString("MENU_HOME"), Command.SCREEN, 1);
		widgetHomeCommand = new Command(Strings.getString("MENU_WIDGET_HOME"), Command.SCREEN, 2);
		backCommand = new Command(Strings.getString("MENU_BACK"), Command.BACK, 3);

		updateWidgetCommand = new Command(Strings.getString("MENU_UPDATE_WIDGET"), Command.SCREEN, 1);

		optionsMenu = new Menu(Strings.getString("MENU_OPTIONS"), defaultFont, 4);

		refreshCommand = new Command(Strings.getString("MENU_REFRESH"), Command.SCREEN, 1);
		syncCommand = new Command(Strings.getString("MENU_SYNC"), Command.SCREEN, 2);
		clearCacheCommand = new Command(Strings.getString("MENU_CLEARCACHE"), Command.SCREEN, 3);

		shareCommand = new Command(Strings.getString("MENU_SENDTOFRIENDS"), Command.SCREEN, 4);
		aboutCommand = new Command(Strings.getString("MENU_ABOUT"), Command.SCREEN, 5);

		optionsMenu.addCommand(refreshCommand);

		optionsMenu.addCommand(syncCommand);
		optionsMenu.addCommand(clearCacheCommand);

		optionsMenu.addCommand(shareCommand);
		optionsMenu.addCommand(aboutCommand);

		feedbackCommand = new Command(Strings.getString("MENU_FEEDBACK"), Command.SCREEN, 5);
		exitCommand = new Command(Strings.getString("MENU_EXIT"), Command.EXIT, 6);

		mainMenu = new Menu(Strings.getString("MENU_MENU"), defaultFont, -1);

		mainMenu.addCommand(homeCommand);
		mainMenu.addCommand(widgetHomeCommand);
		mainMenu.addCommand(backCommand);

		mainMenu.addSubMenu(optionsMenu);

		mainMenu.addCommand(feedbackCommand);

		mainMenu.addCommand(exitCommand);

		mainMenu.setCommandListener(this);
		mainMenu.layout();
		mainMenu.setOffset(0, 0);

		activeMenu = mainMenu;

		placeholderItem = new BackCommand();

		loadMenuImages();

		deleteCommand = new Command(Strings.getString("MENU_DELETE"), Command.SCREEN, 1);
		specialCharsCommand = new Command(Strings.getString("MENU_SPECIALCHARS"), Command.SCREEN, 2);
		shiftCommand = new Command(Strings.getString("MENU_SHIFT"), Command.SCREEN, 3);

		// The edit menu is active during text input. It shares homeCommand and widgetHomeCommand
		// with the main menu, so pollDelay handles them the same way.
		editMenu = new Menu(Strings.getString("MENU_MENU"), defaultFont, -1);
		editMenu.addCommand(deleteCommand);
		editMenu.addCommand(specialCharsCommand);
		editMenu.addCommand(shiftCommand);
		editMenu.addCommand(homeCommand);
		editMenu.addCommand(widgetHomeCommand);

		editMenu.setCommandListener(this);
		editMenu.layout();
		editMenu.setOffset(0, 0);

		// Registers one instance of each element type, created with a null argument.
		NamedElement.register(new SvgCanvas(null));
		NamedElement.register(new Launcher(null));
		NamedElement.register(new LauncherGrid(null));
		NamedElement.register(new EntryList(null));
		NamedElement.register(new PhotoGrid(null));
		NamedElement.register(new MultimediaPlayer(null));

		BusyState.display = this;
	}

	public final void refreshPage()
	{
		if (currentPage != null)
		{
			currentPage.flushRepaint();
		}
	}

	public final String promptText(String message, String leftKeyLabel, String rightKeyLabel, long timeout)
	{
		return MessageDialog.show(display, this, message, leftKeyLabel, rightKeyLabel, timeout);
	}

	public final void showToast(String text, HtmlElement owner)
	{
		// Null text hides the toast only when it comes from the owner that showed it, so one
		// element cannot clear another's toast.
		if (text == null)
		{
			if (owner == toastOwner)
			{
				toastText = null;
				toastOwner = null;
				toastExpireTime = 0L;
			}
		}
		else
		{
			text = text.trim();
			// Text that is only whitespace is ignored. Otherwise the width is the sum of character
			// widths, and 6 pixels of padding must also fit: on a 240-wide canvas, a 250-pixel
			// text is cut to 234 pixels.
			if (text.length() > 0)
			{
				toastOwner = owner;

				toastText = text;
				toastWidth = 0;
				for (int i = 0; i < text.length(); i++)
				{
					toastWidth += defaultFont.charWidth(text.charAt(i));
				}
				if (toastWidth + 6 > canvasWidth)
				{
					toastWidth = (canvasWidth - 6);
					toastText = WebUtil.truncateToWidth(text, defaultFont, toastWidth);
				}
				defaultFont.getHeight();
				// Position and height come from the owner's script members x, y and height; paint
				// later places the box below or above that area.
				toastX = owner.getMember(new ScriptValue("x")).toInt();
				toastY = owner.getMember(new ScriptValue("y")).toInt();
				toastHeight = owner.getMember(new ScriptValue("height")).toInt();

				// Moves the box left so its right edge stays on screen. Owner x 200 with width 60
				// on a 240 canvas gives 266 > 240, so x becomes 174.
				if (toastX + toastWidth + 6 > canvasWidth)
				{
					toastX = (canvasWidth - toastWidth - 6);
				}
				toastExpireTime = (System.currentTimeMillis() + 3000L);
			}
		}
	}

	public final ScriptValue getAttributes()
	{
		// Created on first use and kept for later calls.
		if (attributes == null)
		{
			attributes = new ScriptValue();
		}
		return attributes;
	}

	protected final void sizeChanged(int w, int h)
	{
		// Buffers are rebuilt only when the canvas grows in either dimension. A shrink keeps the
		// old, larger buffers and sizes.
		if ((canvasWidth < getWidth()) || (canvasHeight < getHeight()))
		{
			canvasHeight = getHeight();
			canvasWidth = getWidth();

			backBuffer = Image.createImage(getWidth(), getHeight());
			Graphics g = backBuffer.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			frameBuffer = Image.createImage(canvasWidth, canvasHeight);
			g = frameBuffer.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			ScriptValue widgets = WidgetManager.getInstance();
			int j = widgets.count();
			for (int k = 0; k < j; k++)
			{
				WidgetInfo widget = (WidgetInfo)widgets.getElement(k);
				// Each widget's miniView is cleared after a resize; the menu images and the
				// current page are then reloaded.
				widget.miniView = null;
			}
			loadMenuImages();

			invalidatePage();

			WidgetManager.getInstance();
		}
	}

	public final void updateMenuForPage(BrowserWindow window)
	{
		// Acts only for the page on screen, so a background window finishing cannot change the
		// menus.
		if ((currentPage != null) && (currentPage == window))
		{
			leftLabel = Strings.getString("MENU_MENU");
			rightLabel = Strings.getString("MENU_HOME_SHORT");

			leftOverride = null;
			rightOverride = null;

			// Removes the previous page's commands and the placeholder before the new page's items
			// are added, so items don't pile up across pages.
			if (pageMenuCommands != null)
			{
				for (int i = pageMenuCommands.size() - 1; i >= 0; i--)
				{
					mainMenu.removeCommand((Command)pageMenuCommands.elementAt(i));
				}
				pageMenuCommands = null;
				pageMenuItems = null;

				mainMenu.removeCommand(placeholderItem);
			}
			leftOverride = currentPage.softKeyLeftLabel;
			if (leftOverride != null)
			{
				leftLabel = leftOverride;
			}
			rightOverride = currentPage.softKeyRightLabel;
			if (rightOverride != null)
			{
				rightLabel = rightOverride;
			}
			else if (currentWidget != null)
			{
				// Inside a widget, the right key reads the short Home label while the URL contains
				// the widget's resolved maximized URL, and Back on any other page.
				String str = currentWidget.getProperty("resolvedMaximizedUrl").toString();
				if ((currentPage.currentUrl == null) || (currentPage.currentUrl.indexOf(str) < 0))
				{
					rightLabel = Strings.getString("MENU_BACK");
				}
				else
				{
					rightLabel = Strings.getString("MENU_HOME_SHORT");
				}
			}
			else
			{
				rightLabel = Strings.getString("MENU_BACK");
			}
			// Home, widget home, back and update-widget are shown only while a widget is open.
			if (currentWidget != null)
			{
				optionsMenu.insertCommand(updateWidgetCommand);
				optionsMenu.layout();

				mainMenu.insertCommand(backCommand);
				mainMenu.insertCommand(widgetHomeCommand);
				mainMenu.insertCommand(homeCommand);
			}
			else
			{
				optionsMenu.removeCommand(updateWidgetCommand);
				optionsMenu.layout();

				mainMenu.removeCommand(homeCommand);
				mainMenu.removeCommand(widgetHomeCommand);
				mainMenu.removeCommand(backCommand);
			}
			pageMenuCommands = new Vector();
			pageMenuItems = currentPage.menuLabels;
			boolean added = false;
			if (pageMenuItems != null)
			{
				mainMenu.insertCommand(placeholderItem);
				// Walks the labels from last to first, so pageMenuCommands index 0 holds the last
				// label; pollDelay reverses this with size - m - 1.
				for (int m = pageMenuItems.size() - 1; m >= 0; m--)
				{
					String str = (String)pageMenuItems.elementAt(m);

					added = true;
					if (pageMenuCommands == null)
					{
						pageMenuCommands = new Vector();
					}
					Command command = new Command(str, Command.SCREEN, -1);
					pageMenuCommands.addElement(command);

					mainMenu.insertCommand(command);
				}
				// added stays false only for an empty label vector, in which case the placeholder
				// is taken out again.
				if (!added)
				{
					mainMenu.removeCommand(placeholderItem);
				}
			}
			mainMenu.layout();

			updateHintTimer();
		}
	}

	private void updateHintTimer()
	{
		// With a widget open, the soft-key buttons stay up for 6000 ms and then slide away;
		// without one, the deadline is pushed to Long.MAX_VALUE. Waking the thread lets pollDelay
		// recompute its sleep.
		if (currentWidget != null)
		{
			buttonFlashDeadline = (System.currentTimeMillis() + 6000L);
		}
		else
		{
			buttonFlashDeadline = 9223372036854775807L;
		}
		AppController.instance.wakeThread();
	}

	private final void loadMenuImages()
	{
		try
		{
			Image menuBackground = Image.createImage("/res/menu_bg.png");

			menuBackground = null;

			// Bar height is the menu font height plus 4 pixels. If loading fails, the earlier
			// values stay.
			bottomBarHeight = (menuButtonFont.getHeight() + 4);

			menuButtonImage = Image.createImage("/res/menu_button.png");

			menuButtonSlot = (menuButtonImage.getWidth() / 5);
		}
		catch (Exception e)
		{
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Runs on the UI thread, so the command is only stored for pollDelay. A second command
		// before the next poll replaces the first.
		pendingCommand = command;
		AppController.instance.wakeThread();
	}

	public static FontSpec getMenuFont()
	{
		if (defaultFont == null)
		{
			defaultFont = new FontSpec();
		}
		return defaultFont;
	}

	public final void setBusy(boolean busy)
	{
		if (busy)
		{
			// Calls nest; surplus false calls are clamped at zero rather than going negative.
			busyCount += 1;
		}
		else
		{
			busyCount -= 1;
			if (busyCount < 0)
			{
				busyCount = 0;
			}
		}
	}

	public final void clearHistoryPosition()
	{
		if (currentHistory != null)
		{
			currentHistory.reset();
		}
	}

	public final void stopLoading()
	{
		if ((currentPage != null) && (currentPage.pendingFetch != null))
		{
			currentPage.pendingFetch.cancel();
		}
	}

	public final void navigateBack()
	{
		// Captures the current screen like snapshotPage, then pops the top URL from the current
		// history. If the stack is empty, it returns to the home history and drops the snapshot
		// without changing currentPage.
		if (currentHistory != null)
		{
			if (currentPage != null)
			{
				snapshot = null;

				if ((snapshotBuffer == null) || (snapshotBuffer.getWidth() != canvasWidth) || (snapshotBuffer.getHeight() != canvasHeight))
				{
					snapshotBuffer = Image.createImage(canvasWidth, canvasHeight);
				}
				Graphics g = snapshotBuffer.getGraphics();

				Image savedBuffer = backBuffer;
				// paint draws straight into its argument when backBuffer is null, so this renders
				// the frame into snapshotBuffer; the buffer is restored right after.
				backBuffer = null;

				paint(g);

				backBuffer = savedBuffer;

				snapshot = snapshotBuffer;
			}
			NodeBuilder history = currentHistory;
			BrowserWindow previousPage;
			if (history.stackSize > 0)
			{
				if (history.currentNode != null)
				{
					// The history's existing window is destroyed and reused; a new one at canvas
					// size is made only when there is none.
					history.currentNode.destroy();
					history.currentNode.loadListener = instance;
				}
				// Example: with the stack A, B, C and size 3, C is popped, the size becomes 2, and
				// C is loaded with B as its base URL. If nothing is left below, C is navigated to
				// directly.
				String str = history.history[(--history.stackSize)];
				if (history.currentNode == null)
				{
					history.currentNode = new BrowserWindow(instance.canvasWidth, instance.canvasHeight, history.context);
					history.currentNode.loadListener = instance;
				}
				history.currentNode.setInteractive(true);

				if (history.stackSize > 0)
				{
					String baseUrl = history.history[(history.stackSize - 1)];
					history.currentNode.loadUrl(baseUrl, str, null, false);
				}
				else
				{
					history.currentNode.navigate(str, null, false);
				}
				previousPage = history.currentNode;
			}
			else
			{
				previousPage = null;
			}

			if (previousPage != null)
			{
				currentPage = previousPage;
				return;
			}
			currentHistory = homeHistory;

			snapshot = null;
		}
	}

	public final void invalidatePage()
	{
		if (currentPage != null)
		{
			currentPage.reload();
		}
	}

	public final void setCurrentWidget(WidgetInfo widget)
	{
		if (currentWidget != null)
		{
			// Detaches the old widget's history builder, so openWidget creates a fresh one the
			// next time that widget opens.
			currentWidget.widget = null;
		}
		currentWidget = widget;
	}

	public final WidgetInfo getCurrentWidget()
	{
		return currentWidget;
	}

	public final String getCurrentUrl()
	{
		if (currentPage != null)
		{
			return currentPage.currentUrl;
		}
		return null;
	}

	public final boolean isHomeLoaded()
	{
		return homeLoaded;
	}

	public final void showHome()
	{
		// Releases the current history, resets the home history, closes the menu and loads the
		// bundled home page. The old screen is snapshotted so it shows until the new page loads.
		homeLoaded = true;

		loadStartTime = System.currentTimeMillis();
		setLoading(false);
		snapshotPage();

		currentWidget = null;

		if (currentHistory != null)
		{
			currentHistory.release();
		}
		currentHistory = homeHistory;
		currentHistory.reset();

		activeMenu.setOpen(false);

		currentPage = currentHistory.loadNode("res:///res/home.html");
	}

	public final void openWidget(String paramString)
	{
		loadStartTime = System.currentTimeMillis();
		AppController.instance.wakeThread();
		snapshotPage();

		// Without a current widget, falls back to the home page.
		if (currentWidget == null)
		{
			showHome();
			return;
		}
		if (currentHistory != null)
		{
			currentHistory.release();
		}
		WidgetInfo widget;
		// The widget's history builder is created on first use and reset on every open, so the
		// widget always starts at its maximized URL.
		if ((widget = currentWidget).widget == null)
		{
			widget.widget = new NodeBuilder(widget);
		}
		currentHistory = widget.widget;
		currentHistory.reset();

		activeMenu.setOpen(false);

		currentPage = currentHistory.loadNode(currentWidget.getProperty("resolvedMaximizedUrl").toString());
	}

	public final void onPageLoaded(BrowserWindow window)
	{
		// Stops the throbber, makes the loaded window current, removes the snapshot cover and
		// rebuilds the menus for it.
		loadStartTime = 0L;
		AppController.instance.wakeThread();

		currentPage = window;
		snapshot = null;

		updateMenuForPage(currentPage);
	}

	public final void onPageDone(BrowserWindow window) {}

	/**
	 * Captures the screen as it is so it can cover the new page until onPageLoaded clears snapshot. The
	 * buffer is reused unless the canvas size has changed.
	 */
	public final void snapshotPage()
	{
		if (currentPage != null)
		{
			snapshot = null;

			if ((snapshotBuffer == null) || (snapshotBuffer.getWidth() != canvasWidth) || (snapshotBuffer.getHeight() != canvasHeight))
			{
				snapshotBuffer = Image.createImage(canvasWidth, canvasHeight);
			}
			Graphics g = snapshotBuffer.getGraphics();

			Image savedBuffer = backBuffer;
			backBuffer = null;

			paint(g);

			backBuffer = savedBuffer;

			snapshot = snapshotBuffer;
		}
	}

	public final void navigateTo(String url)
	{
		loadStartTime = System.currentTimeMillis();

		activeMenu.setOpen(false);

		snapshotPage();

		// Loads into the current history, so the new page stays within the home history or within
		// the open widget.
		currentPage = currentHistory.loadNode(url);
	}

	public final void setDisplayable(Displayable displayable)
	{
		display.setCurrent(displayable);
	}

	public final void showCanvas()
	{
		display.setCurrent(this);
		setFullScreenMode(true);
	}

	public final void showMessage(String message)
	{
		MessageDialog dialog = new MessageDialog(this, message, null, null);

		display.setCurrent(dialog);
	}

	public final void returnToCanvas()
	{
		display.setCurrent(this);
	}

	/**
	 * Called from AppController's thread after each wake. It handles at most one input event, runs
	 * a pending command, advances timers and animations, and returns how many milliseconds to
	 * sleep: at most 10000, and 0 while events remain.
	 */
	public final int pollDelay()
	{
		long delay = 10000L;
		if (currentPage != null)
		{
			BrowserWindow page;
			// Meta refresh fires once refreshTime has passed and the page isn't loading. It is
			// zeroed first so it fires once, then either queues refreshUrl or reloads.
			if (!(page = currentPage).loading && (page.refreshTime > 0L) && (System.currentTimeMillis() > page.refreshTime))
			{
				page.refreshTime = 0L;
				if (page.refreshUrl != null)
				{
					AppController.instance.queueCommand(page.refreshUrl);
				}
				else
				{
					page.reload();
				}
			}
			long l2 = 10000L;
			long l3 = System.currentTimeMillis();
			if (page.refreshTime != 0L)
			{
				// Sleeps no longer than until the page's refresh time.
				l2 = Math.min(page.refreshTime - l3, l2);
			}
			int j;
			if ((j = (int)l2) < delay)
			{
				delay = j;
			}
		}

		// Pending pointer events go first; the event type sits in the upper 32 bits, x and y below it
		long event;
		synchronized (pointerLock)
		{
		if (pointerDownX >= 0)
		{
			// Pointer events take priority in the order down, drag, up, then keys. A press at (10,
			// 300) encodes as 0x4000A012C, and the switch reads type 4, x 10 from bits 16 to 31
			// and y 300 from the low 16 bits.
			event = 0x400000000L | (pointerDownX & 0xFFFF) << 16 | pointerDownY & 0xFFFF;
			pointerDownX = -1;
			pointerDownY = -1;
		}
		else if (pointerDragX >= 0)
		{
			event = 0x500000000L | (pointerDragX & 0xFFFF) << 16 | pointerDragY & 0xFFFF;
			pointerDragX = -1;
			pointerDragY = -1;
		}
		else if (pointerUpX >= 0)
		{
			event = 0x300000000L | (pointerUpX & 0xFFFF) << 16 | pointerUpY & 0xFFFF;
			pointerUpX = -1;
			pointerUpY = -1;
		}
		else if (queueHead != queueTail)
		{
			event = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 20;
		}
		else
		{
			event = 0L;
		}
		}
		long l2 = event;
		if (event != 0L)
		{
			switch ((int)(l2 >> 32)) {
				// Type 1 comes from keyReleased. It stops auto-repeat and runs handleKey, so soft
				// keys, menu keys and delete act when the key is released.
				case 1: 
					repeatKey = 0;
					repeatDeadline = 0L;
					handleKey((int)l2, false);
					break;
				case 2: 
				{
					// Type 2 comes from keyPressed. It arms auto-repeat 500 ms ahead and sends the
					// key to text input or to the page, unless the menu is open.
					repeatDeadline = (System.currentTimeMillis() + 500L);
					repeatKey = ((int)l2);
					int key = (int)l2;
					if ((activeMenu == null) || (!activeMenu.getOpen()))
					{
						if (textInput != null)
						{
							textInput.onDigitKey(key);
						}
						else if (currentPage != null)
						{
							int k = WebUtil.mapKeyCode(this, key);

							currentPage.keyPress(key, k);
						}
					}
					AppController.instance.queueCommand("browser:render");
					break;
				}
				case 3: 
				{
					int m = (int)(l2 & 0xFFFF);
					int k = (int)(l2 >> 16 & 0xFFFF);

					// With the menu open, coordinates are moved to the menu's origin above the
					// bottom bar, and a release the menu doesn't take closes it.
					if ((activeMenu != null) && (activeMenu.getOpen()))
					{
						int menuTop = canvasHeight - activeMenu.getHeight() - bottomBarHeight;

						if (!activeMenu.handleRelease(k, m - menuTop, canvasWidth))
						{
							activeMenu.setOpen(false);
						}
						break;
					}
					// In the bottom bar, the left third is the left soft key and the right third
					// the right. At width 240, x below 80 or above 160 counts, and taps between do
					// nothing.
					if (m > canvasHeight - bottomBarHeight)
					{
						if (k < canvasWidth / 3)
						{
							onLeftSoftKey();
							break;
						}
						if (k > (canvasWidth << 1) / 3)
						{
							onRightSoftKey();
						}
						break;
					}
					if (currentPage != null)
					{
						currentPage.mouseUp(k, m);
					}
					break;
				}
				case 4: 
				{
					int m = (int)(l2 & 0xFFFF);
					int k = (int)(l2 >> 16 & 0xFFFF);

					// Press and drag go to the open menu; otherwise they reach the page only above
					// the bottom bar.
					if ((activeMenu != null) && (activeMenu.getOpen()))
					{
						int menuTop = canvasHeight - activeMenu.getHeight() - bottomBarHeight;

						activeMenu.handlePress(k, m - menuTop, canvasWidth);
						break;
					}
					if ((m <= canvasHeight - bottomBarHeight) && (currentPage != null))
					{
						currentPage.mouseDown(k, m);
					}
					break;
				}
				case 5: 
				{
					int m = (int)(l2 & 0xFFFF);
					int k = (int)(l2 >> 16 & 0xFFFF);

					if ((activeMenu != null) && (activeMenu.getOpen()))
					{
						int menuTop = canvasHeight - activeMenu.getHeight() - bottomBarHeight;

						activeMenu.handleDrag(k, m - menuTop, canvasWidth);
						break;
					}
					if ((m <= canvasHeight - bottomBarHeight) && (currentPage != null))
					{
						currentPage.mouseMove(k, m);
					}
					break;
				}
				default: 
					break;
			}
		}
		if (pendingCommand != null)
		{
			Command command = pendingCommand;
			// The menu is closed before any command runs, and most commands turn into string
			// commands queued on AppController.
			if (activeMenu != null)
			{
				activeMenu.setOpen(false);
				updateHintTimer();
				repaint();
			}
			String url;
			if (command == homeCommand)
			{
				AppController.instance.queueCommand("browser:home");
			}
			else if (command == widgetHomeCommand)
			{
				if (currentWidget != null)
				{
					url = currentWidget.getProperty("resolvedMaximizedUrl").toString();
					AppController.instance.queueCommand(url);
				}
			}
			else if (command == aboutCommand)
			{
				url = "res:///res/about.html";
				AppController.instance.queueCommand(url);
			}
			else if (command == shareCommand)
			{
				if (currentWidget != null)
				{
					StringBuffer shareUrl = new StringBuffer("app:share:wid=");

					shareUrl.append(currentWidget.getProperty("widget.info.id").toString());
					shareUrl.append("&v=");

					shareUrl.append(currentWidget.getProperty("widget.attr.v"));

					url = shareUrl.toString();
				}
				else
				{
					url = "app:share";
				}
				AppController.instance.queueCommand(url);
			}
			else if (command == syncCommand)
			{
				AppController.instance.queueCommand("app:sync");
			}
			else if (command == backCommand)
			{
				AppController.instance.queueCommand("browser:back");
			}
			else if (command == refreshCommand)
			{
				AppController.instance.queueCommand("browser:refresh");
			}
			else if (command == clearCacheCommand)
			{
				AppController.instance.queueCommand("cache:clear");
			}
			else if (command == feedbackCommand)
			{
				// Builds a mailto URL whose subject carries the platform.session setting, or None,
				// URL-encoded, followed by an empty body.
				StringBuffer mail = new StringBuffer("mailto:support@acme.example?subject=");

				String str = new StringBuffer("Acme Feedback (").append(WidgetDatabase.getSetting("platform.session", "None")).append(")").toString();

				mail.append(WebUtil.urlEncode(str));
				mail.append("&body=");
				str = mail.toString();
				AppController.instance.queueCommand(str);
			}
			else if (command == exitCommand)
			{
				AppController.instance.queueCommand("app:exit");
			}
			else if (command == acceptCommand)
			{
				url = inputBox.getString();

				inputTarget.startEditing(url);

				showCanvas();
			}
			else if (command == cancelCommand)
			{
				showCanvas();
			}
			else if (command == specialCharsCommand)
			{
				// Opens a native TextBox of up to 1024 characters, prefilled with the field's
				// value. Its constraints follow the case mode, with 2 giving NUMERIC. Accept hands
				// the text back through startEditing.
				switch (textInput.getCaseMode())
				{
				case 2: 
					inputBox = new TextBox(null, inputTarget.getValue(), 1024, 2);
					break;
				case 3: 
					inputBox = new TextBox(null, inputTarget.getValue(), 1024, 65536);
					break;
				default: 
					inputBox = new TextBox(null, inputTarget.getValue(), 1024, 0);
					break;
				}
				acceptCommand = new Command(Strings.getString("MENU_ACCEPT"), Command.SCREEN, 1);
				cancelCommand = new Command("Cancel", Command.SCREEN, 2);
				inputBox.addCommand(acceptCommand);
				inputBox.addCommand(cancelCommand);
				inputBox.setCommandListener(this);
				setDisplayable(inputBox);
			}
			else if (command == shiftCommand)
			{
				textInput.cycleCase();

				repaint();
			}
			else if (command == deleteCommand)
			{
				inputTarget.deleteChar();

				repaint();
			}
			else if (command == updateWidgetCommand)
			{
				if (currentWidget != null)
				{
					WidgetManager widgetManager = WidgetManager.getInstance();
					String str = currentWidget.getProperty("widget.info.id").toString();
					widgetManager.updateWidget(str, null);
				}
				AppController.instance.queueCommand("browser:home");
			}
			else if (pageMenuCommands != null)
			{
				// Finds the chosen page command and maps it back to a label index. With 3 labels,
				// a match at m = 0 gives i2 = 2, the last label, whose menuLinks anchor is
				// followed.
				for (int m = pageMenuCommands.size() - 1; m >= 0; m--)
				{
					if ((Command)pageMenuCommands.elementAt(m) == command)
					{
						BrowserWindow page = currentPage;

						int i2 = pageMenuCommands.size() - m - 1;
						if ((page.menuLabels != null) && (i2 >= 0) && (i2 < page.menuLabels.size()))
						{
							Anchor link;
							(link = (Anchor)page.menuLinks.elementAt(i2)).followLink();
						}
						break;
					}
				}
			}
			pendingCommand = null;
		}
		if (textInput != null)
		{
			// During text input, tick returns a relative delay that is turned into an absolute
			// deadline, and 0 or less means none. Otherwise a held key repeats every 200 ms once
			// the initial 500 ms have passed.
			repeatDeadline = textInput.tick();
			if (repeatDeadline > 0L)
			{
				repeatDeadline += System.currentTimeMillis();
			}
		}
		else if ((repeatKey != 0) && (System.currentTimeMillis() > repeatDeadline))
		{
			repeatDeadline = (System.currentTimeMillis() + 200L);
			handleKey(repeatKey, true);
		}
		if ((toastExpireTime > 0L) && (System.currentTimeMillis() > toastExpireTime))
		{
			toastExpireTime = 0L;

			repaint();
		}
		if ((busyCount > 0) && (isShown()))
		{
			// The spinner advances every 125 ms while busy and shown, and its frame wraps at 256.
			if (System.currentTimeMillis() > spinnerNextTime)
			{
				spinnerFrame = (spinnerFrame + 1 & 0xFF);
				spinnerNextTime = (System.currentTimeMillis() + 125L);

				repaint();
			}
		}
		else
		{
			spinnerNextTime = 0L;
		}
		if ((buttonFlashDeadline > 0L) && (System.currentTimeMillis() > buttonFlashDeadline))
		{
			// For 500 ms after the deadline, each poll repaints to animate the slide; after that
			// the deadline is cleared.
			if (System.currentTimeMillis() > buttonFlashDeadline + 500L)
			{
				buttonFlashDeadline = 0L;
			}
			repaint();
		}
		// The sleep shrinks to whichever comes first: toast expiry, the next spinner step, the
		// repeat deadline, the button slide or the throbber.
		long l1 = System.currentTimeMillis();
		if (toastExpireTime != 0L)
		{
			delay = Math.min(toastExpireTime - l1, delay);
		}
		if (spinnerNextTime != 0L)
		{
			delay = Math.min(spinnerNextTime - l1, delay);
		}
		if (repeatDeadline != 0L)
		{
			delay = Math.min(repeatDeadline - l1, delay);
		}
		if ((queueHead != queueTail) || (pointerDownX != -1) || (pointerDragX != -1) || (pointerUpX != -1))
		{
			// Any queued key or pointer event forces a zero delay, so the next event is handled
			// without waiting.
			delay = 0L;
		}
		if (buttonFlashDeadline != 0L)
		{
			long l3;
			if ((l3 = buttonFlashDeadline - System.currentTimeMillis()) > 0L)
			{
				delay = Math.min(l3, delay);
			}
			else
			{
				// About 33 ms between repaints while the buttons slide.
				delay = Math.min(33L, delay);
			}
		}
		if (loadStartTime > 0L)
		{
			// The throbber starts once 750 ms have passed since the load began. It then advances
			// one frame per poll and wraps at the frame count, with polls at least every 150 ms.
			if (loadStartTime + 750L < System.currentTimeMillis())
			{
				if (throbberFrame < 0) {
					throbberFrame = 0;
				} else {
					throbberFrame = ((throbberFrame + 1) % throbberFrameCount);
				}
				repaint();
			}
			delay = Math.min(150L, delay);
		}
		else
		{
			throbberFrame = -1;
		}
		return (int)delay;
	}

	public final void setLoading(boolean loading)
	{
		// A start time of 1 is long past, so the throbber shows at once instead of after 750 ms.
		if (loading)
		{
			loadStartTime = 1L;
			throbberFrame = 0;
		}
		else
		{
			loadStartTime = 0L;
			throbberFrame = -1;
		}
		AppController.instance.wakeThread();
	}

	public final void setKeyMapping(boolean enabled)
	{
		keyMappingEnabled = enabled;
	}

	public final void startTextInput(InputElement input, int keyCode, int mode)
	{
		// Switches to the edit menu. The right key becomes Delete, or Shift when a
		// platform.key.delete setting exists, and endTextInput restores it.
		activeMenu = editMenu;
		savedRightLabel = rightLabel;
		inputTarget = input;

		if (WidgetDatabase.getSetting("platform.key.delete", null) == null)
		{
			rightLabel = Strings.getString("MENU_DELETE");
		}
		else
		{
			rightLabel = Strings.getString("MENU_SHIFT");
		}
		textInput = new TextInputHandler(this, input, mode);
		// A non-zero key code is fed in as both a digit and a key press, so the key that started
		// editing is not lost.
		if (keyCode != 0)
		{
			textInput.onDigitKey(keyCode);

			textInput.onKeyPressed(keyCode);
		}
	}

	public final void endTextInput()
	{
		// Every page's destroy calls this, a miniview's too: only an edit in progress is ended.
		if (textInput == null) return;
		activeMenu = mainMenu;
		rightLabel = savedRightLabel;

		inputTarget = null;
		textInput = null;
	}

	protected final void keyPressed(int keyCode)
	{
		// The queue counts as full when tail + 1 equals head, so it holds at most 19 events.
		// Further events are dropped, but the thread is still woken.
		if ((queueTail + 1) % 20 != queueHead)
		{
			keyQueue[queueTail] = 0x200000000L | keyCode & 0xFFFFFFFFL;
			queueTail = (queueTail + 1) % 20;
		}
		AppController.instance.wakeThread();
	}

	protected final void keyReleased(int keyCode)
	{
		if ((queueTail + 1) % 20 != queueHead)
		{
			keyQueue[queueTail] = 0x100000000L | keyCode & 0xFFFFFFFFL;
			queueTail = (queueTail + 1) % 20;
		}
		AppController.instance.wakeThread();
	}

	private void handleKey(int keyCode, boolean pressed)
	{
		// pressed is true only for auto-repeat from pollDelay and false for a release. While the
		// page has a media handler, every key goes to the page, bypassing soft keys and menus.
		if ((currentPage != null) && (currentPage.mediaHandler != null))
		{
			int i = WebUtil.mapKeyCode(this, keyCode);
			if (pressed)
			{
				currentPage.dispatchPointer(keyCode, i);
			}
			else
			{
				currentPage.keyRelease(keyCode, i);
			}
			AppController.instance.queueCommand("browser:render");

			return;
		}
		// Checked in this order: left soft key, right soft key (not during text input), open menu,
		// text input, delete, then the page.
		if (isKeyMapped("platform.key.softkey1", keyCode))
		{
			onLeftSoftKey();

			return;
		}
		if ((textInput == null) && (isKeyMapped("platform.key.softkey2", keyCode)))
		{
			onRightSoftKey();

			return;
		}
		if ((activeMenu != null) && (activeMenu.getOpen()))
		{
			// The configured delete key, or key code 8, closes the menu.
			if ((isKeyMapped("platform.key.delete", keyCode)) || (keyCode == 8))
			{
				activeMenu.setOpen(false);
				updateHintTimer();
			}
			else
			{
				int j = WebUtil.mapKeyCode(this, keyCode);
				activeMenu.handleKey(keyCode, j);
				if (!activeMenu.getOpen()) {
					updateHintTimer();
				}
			}
		}
		else if ((textInput == null) || (!textInput.onKeyPressed(keyCode)))
		{
			if ((isKeyMapped("platform.key.delete", keyCode)) || (keyCode == 8))
			{
				// Outside the menu, delete acts like the default right key: home when the right
				// label reads the short Home label, otherwise back.
				if (Strings.getString("MENU_HOME_SHORT").equals(rightLabel))
				{
					AppController.instance.queueCommand("browser:home");
				}
				else
				{
					AppController.instance.queueCommand("browser:back");
				}
			}
			else if (currentPage != null)
			{
				int i = WebUtil.mapKeyCode(this, keyCode);
				if (pressed)
				{
					currentPage.dispatchPointer(keyCode, i);
				}
				else
				{
					currentPage.keyRelease(keyCode, i);
				}
			}
		}
		AppController.instance.queueCommand("browser:render");
	}

	private final void onLeftSoftKey()
	{
		// A page-defined left label sends the press to the page. Otherwise the key toggles the
		// menu, rebuilding it for the current page before it opens.
		if (leftOverride != null)
		{
			if (currentPage != null)
			{
				currentPage.pressLeftSoftKey();
			}
		}
		else if ((leftLabel != null) && (leftLabel.length() > 0))
		{
			if (!activeMenu.getOpen())
			{
				updateMenuForPage(currentPage);
				activeMenu.setOpen(true);
			}
			else
			{
				activeMenu.setOpen(false);
				updateHintTimer();
			}
			repaint();
		}
		AppController.instance.queueCommand("browser:render");
	}

	private final void onRightSoftKey()
	{
		// Does nothing while the menu is open. A page override follows the page's right link
		// unless it is disabled; otherwise home or back is chosen by comparing the label text.
		if (!activeMenu.getOpen()) {
			if (rightOverride != null)
			{
				if ((currentPage != null) && (currentPage.softKeyRight != null) && (!currentPage.softKeyRight.isDisabled()))
				{
					currentPage.softKeyRight.followLink();
				}
			}
			else if ((rightLabel != null) && (rightLabel.length() > 0))
			{
				if (Strings.getString("MENU_HOME_SHORT").equals(rightLabel))
				{
					AppController.instance.queueCommand("browser:home");
				}
				else
				{
					AppController.instance.queueCommand("browser:back");
				}
			}
		}
		AppController.instance.queueCommand("browser:render");
	}

	final boolean isKeyMapped(String setting, int keyCode)
	{
		// The setting holds a decimal key code. A missing or non-numeric value matches nothing,
		// and so does any key while mapping is off.
		if (keyMappingEnabled)
		{
			try
			{
				if ((setting = WidgetDatabase.getSetting(setting, null)) == null)
				{
					return false;
				}
				if (Integer.parseInt(setting) == keyCode)
				{
					return true;
				}
			}
			catch (Exception e) {}
		}
		return false;
	}

	protected final void pointerDragged(int x, int y)
	{
		// Runs on the UI thread: stores only the latest position under the lock and leaves
		// handling to pollDelay.
		synchronized (pointerLock)
		{
			pointerDragX = x;
			pointerDragY = y;
		}

		AppController.instance.wakeThread();
	}

	protected final void pointerPressed(int x, int y)
	{
		synchronized (pointerLock)
		{
			pointerDownX = x;
			pointerDownY = y;
		}

		AppController.instance.wakeThread();
	}

	protected final void pointerReleased(int x, int y)
	{
		synchronized (pointerLock)
		{
			pointerUpX = x;
			pointerUpY = y;
		}

		AppController.instance.wakeThread();
	}

	public final void paint(Graphics g)
	{
		// With no page there is only a black screen.
		if (currentPage == null)
		{
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			return;
		}
		Graphics target;
		if (backBuffer != null)
		{
			target = backBuffer.getGraphics();
		}
		else
		{
			target = g;
		}
		// Page, soft keys and overlays are composed only while no menu is open. With the menu
		// open, the back buffer keeps the last frame and the menu is painted over it.
		if ((activeMenu == null) || (!activeMenu.getOpen()))
		{
			if (!currentPage.renderEnabled)
			{
				Graphics frame = frameBuffer.getGraphics();
				BrowserWindow page = currentPage;
				if ((page.document2 != null) && (page.rendered))
				{
					frame.setColor(16777215);
					frame.fillRect(0, 0, page.innerWidth, page.innerHeight);

					// interactive and the highlight are reset before the document paints, so the
					// focus outline is drawn only if painting sets interactive again.
					page.interactive = false;
					page.highlightX = -1;
					page.highlightY = -1;

					// The clip is saved and restored so limiting it to the page's inner size
					// doesn't affect the drawing that follows.
					int i = frame.getClipX();
					int j = frame.getClipY();
					int k = frame.getClipWidth();

					int m = frame.getClipHeight();

					frame.setClip(0, 0, page.innerWidth, page.innerHeight);
					try
					{
						page.document2.paint2(frame, 0, 0);
					}
					catch (Exception e) {}
					if (page.interactive)
					{
						frame.setColor(page.highlightColor);

						// Two nested rectangles give the focus highlight a 2-pixel outline.
						frame.drawRect(page.highlightX, page.highlightY, page.highlightWidth, page.highlightHeight);

						frame.drawRect(page.highlightX - 1, page.highlightY - 1, page.highlightWidth + 2, page.highlightHeight + 2);
					}
					if (page.mediaHandler != null)
					{
						page.mediaHandler.paint(frame);
					}
					frame.setClip(i, j, k, m);
				}
				else
				{
					frame.setColor(0);
					frame.fillRect(0, 0, page.innerWidth, page.innerHeight);
				}
			}
			target.drawImage(frameBuffer, 0, 0, 20);

			if (menuButtonImage == null)
			{
				target.setColor(0);
				target.fillRect(0, canvasHeight - bottomBarHeight, canvasWidth, bottomBarHeight);
			}
			target.setColor(menuFontColor);

			String leftText = null;
			String rightText = null;
			if ((activeMenu != null) && (activeMenu.getOpen()))
			{
				leftText = Strings.getString("MENU_CLOSE");

				rightText = null;
			}
			else if (keyMappingEnabled)
			{
				leftText = leftLabel;

				rightText = rightLabel;
			}
			int m = canvasHeight;

			// Once the hint period is over the soft key buttons slide down out of view
			long l1;
			// Example: with a 40-pixel button image, 250 ms past the deadline the buttons sit 20
			// pixels lower; from 500 ms on they are fully below the screen.
			if ((l1 = System.currentTimeMillis() - buttonFlashDeadline) > 0L)
			{
				if (l1 < 500L)
				{
					m = (int)(m + l1 * menuButtonImage.getHeight() / 500L);
				}
				else
				{
					m += menuButtonImage.getHeight();
				}
			}
			if ((leftText != null) && (leftText.length() > 0))
			{
				// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The right button uses transform
				// 2, Sprite.TRANS_MIRROR.
				target.drawImage(menuButtonImage, -menuButtonSlot, m, 36);

				menuLabelFont.drawString(target, leftText, 2, m - menuLabelFont.getHeight() - 2);
			}
			if ((rightText != null) && (rightText.length() > 0)) {
				target.drawRegion(menuButtonImage, 0, 0, menuButtonImage.getWidth(), menuButtonImage.getHeight(), 2, canvasWidth + menuButtonSlot, m, 40);

				// During text input, the right label shows the case mode: abc for modes 0 and 3,
				// ABC for 1 and 123 for 2.
				if (textInput != null)
				{
					rightText = "";
					switch (textInput.getCaseMode())
					{
					case 0: 
					case 3: 
						rightText = "abc";
						break;
					case 1: 
						rightText = "ABC";
						break;
					case 2: 
						rightText = "123";
						break;
					}
				}
				menuLabelFont.drawString(target, rightText, canvasWidth - menuLabelFont.stringWidth(rightText) - 2, m - menuLabelFont.getHeight() - 2);
			}
			if (snapshot != null)
			{
				target.drawImage(snapshot, 0, 0, 20);
			}
			if ((toastExpireTime > 0L) && (currentPage.document2 != null))
			{
				int i1 = currentPage.document2.getOwnerX();
				int i2 = currentPage.document2.getOwnerY();
				int i5 = defaultFont.getHeight();
				int i3 = i1 + toastX;
				int i4;
				// Drawn below the owner unless that would pass the canvas bottom. With canvas
				// height 320, y 290, height 20 and font 14, 290 + 20 + 14 + 6 = 330, so the box
				// goes to 270, just above.
				if ((i4 = i2 + toastY) + toastHeight + i5 + 6 > canvasHeight) {
					i2 = i4 - i5 - 6;
				} else {
					i2 = i4 + toastHeight;
				}
				target.setColor(16770972);
				target.fillRect(i3, i2, toastWidth + 6, i5 + 6);

				target.setColor(16761624);
				target.drawRect(i3, i2, toastWidth + 6, i5 + 6);

				target.setColor(11884800);

				WebUtil.drawWrappedText(target, toastText, defaultFont, i3 + 3, i2 + 3, toastWidth);
			}
			else
			{
				// An expired toast, or a page without document2, clears the toast state.
				toastExpireTime = 0L;
				toastText = null;
				toastOwner = null;
			}
			// With no delete key setting, the case mode is also shown centred at the bottom.
			if ((textInput != null) && 
					(WidgetDatabase.getSetting("platform.key.delete", null) == null))
			{
				String str = "";
				switch (textInput.getCaseMode())
				{
				case 0: 
				case 3: 
					str = "abc";
					break;
				case 1: 
					str = "ABC";
					break;
				case 2: 
					str = "123";
					break;
				}
				int i6 = (canvasWidth - menuButtonFont.stringWidth(str)) / 2;
				int i7 = canvasHeight - menuButtonFont.getHeight() - 1;

				target.setColor(16777215);

				menuButtonFont.drawString(target, str, i6, i7);
			}
			if (busyCount > 0)
			{
				target.setColor(16777215);
				// Draws spinnerFrame % 4 squares of 6 pixels at an 8-pixel pitch, centred on a
				// 24-pixel span 19 pixels above the bottom.
				for (int i8 = 0; i8 < spinnerFrame % 4; i8++)
				{
					target.fillRect((canvasWidth - 24) / 2 + (i8 << 3), canvasHeight - 19, 6, 6);
				}
			}
			if (throbberFrame >= 0)
			{
				// Frame n is cut from x = throbberHeight * n in the strip and centred on the
				// canvas.
				target.drawRegion(throbberImage, throbberHeight * throbberFrame, 0, throbberHeight, throbberHeight, 0, (canvasWidth - throbberHeight) / 2, (canvasHeight - throbberHeight) / 2, 20);
			}
		}
		if (backBuffer != null)
		{
			g.drawImage(backBuffer, 0, 0, 20);
		}
		// The menu is painted straight onto the screen graphics after the back buffer, never into
		// it.
		if ((activeMenu != null) && (activeMenu.getOpen())) {
			activeMenu.paint(g, 0, canvasHeight - activeMenu.getHeight() - bottomBarHeight, canvasWidth, canvasHeight);
		}
	}

	public final int getCanvasWidth()
	{
		return canvasWidth;
	}

	public final int getCanvasHeight()
	{
		return canvasHeight;
	}

	static
	{
		// Read once when the class loads, so the color is shared by every canvas.
		menuFontColor = Strings.getInt("scheme.menu_font_color");
	}
}

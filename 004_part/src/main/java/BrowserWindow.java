/*
 * Acts as the page window that scripts see. navigate builds an absolute URL from the current one
 * and starts an asynchronous ResourceFetcher with this object as listener. onLoaded and onFailed
 * pass the fetched bytes to loadPage. loadPage clears the previous page's state, builds a fresh
 * body container, and then either runs a compiled script stream (with request, response and
 * session bound) or tokenizes the bytes as HTML. It then lays the page out, rebuilds the soft
 * keys, scrolls to any fragment and calls onload. During parsing, registerNode collects access-key
 * anchors, named anchors, images without pixels and NamedElement nodes, and run() loads those
 * images on a background thread. The loading flag guarded by loadLock makes a new navigation wait
 * briefly for the previous load to release.
 */
import java.io.DataInput;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Script-visible window object: loads pages, runs page scripts and lays out the document
public final class BrowserWindow extends HtmlElement implements Value, LoadListener, Runnable {
	/**
	 * Viewport size used by layoutDocument and image loading, and reported to scripts as
	 * width/innerWidth and height/innerHeight.
	 */
	public int innerWidth;
	public int innerHeight;
	/**
	 * Body container that loadPage creates for each load; reset sets it to null, and script
	 * getters then return NULL.
	 */
	public ContainerElement document2;

	String currentUrl;
	/**
	 * Fragment taken from the last navigate call; scrollToFragment matches it against the name of
	 * each named anchor.
	 */
	private String fragmentId;
	/**
	 * Scheme plus "://" and the host part of the current URL; resolveUrl and refreshUrl prefix it
	 * to relative links.
	 */
	String originUrl;
	String basePath;
	/**
	 * Absolute time in milliseconds when a refresh is due, or 0 when none is set.
	 */
	long refreshTime;
	String refreshUrl;
	String title;
	/**
	 * Absolute expiry time in milliseconds taken from cache directives; 0 marks the page as not
	 * cacheable.
	 */
	private long expiryMillis;
	CssParser parsedDocument;
	/**
	 * Image-loading thread; run() stops once this field no longer refers to it, so setting it to
	 * null cancels the thread.
	 */
	private Thread renderThread;
	public boolean needsRepaint;
	/**
	 * Set by enableRendering; renderIfEnabled lays out once and then layoutDocument clears it.
	 */
	public boolean renderEnabled;
	private Vector scriptElements;
	/**
	 * Anchors that have both href and accesskey; dispatchAccessKey searches this list.
	 */
	private Vector accessKeyElements;
	/**
	 * Anchors with a name but no href, used as fragment targets.
	 */
	private Vector namedLinks;
	/**
	 * ImageElements that had no image when registered; run() loads them and then drops the list.
	 */
	private Vector pendingScripts;
	/**
	 * NamedElement nodes of the page; loadPage calls reset on each after layout, and reset
	 * disposes them.
	 */
	private Vector pendingTasks;
	/**
	 * Id of the element whose anchor children become soft keys and menu entries; it reverts to the
	 * default on every reset.
	 */
	private String systemMenuId;
	private Anchor softKeyLeft;
	public String softKeyLeftLabel;
	Anchor softKeyRight;
	String softKeyRightLabel;
	/**
	 * Parallel lists of equal length: label i belongs to link i. Both are null when no menu entry
	 * exists.
	 */
	Vector menuLabels;
	Vector menuLinks;
	/**
	 * Exists only while a compiled-script page is loaded; reset releases it.
	 */
	private BytecodeInterpreter scriptEngine;
	private WidgetInfo widgetContext;
	/**
	 * Session object that outlives page loads. It comes from the widget's data or, without a
	 * widget, from the canvas attributes.
	 */
	private ScriptValue sessionObject;
	private Value onloadHandler;
	public boolean interactive;
	public int highlightX;
	public int highlightY;
	boolean loading;
	private Object loadLock;
	/**
	 * Fetch in progress; reset cancels it so a stale response cannot be delivered.
	 */
	ResourceFetcher pendingFetch;
	public int highlightWidth;
	public int highlightHeight;
	public int highlightColor;
	public Paintable mediaHandler;
	/**
	 * Receives onPageLoaded after each load and onPageDone when background image loading ends.
	 */
	public KeyHandler2 loadListener;
	/**
	 * Objects that loadPage copies onto every new document under their names.
	 */
	private Hashtable externalObjects;
	boolean rendered;

	/**
	 * Width and height are stored both as the viewport and as the element's own size.
	 */
	public BrowserWindow(int width, int height, WidgetInfo widget) {
		super(null);
		this.loadLock = new Object();
		this.refreshTime = 0L;
		this.innerWidth = width;
		this.innerHeight = height;
		this.width = width;
		this.height = height;
		this.widgetContext = widget;
		if(this.widgetContext != null) {
			WidgetInfo info = this.widgetContext;
			// Creating the widget data on first use lets later windows for the same widget share
			// one session object.
			if(info.data == null) {
				info.data = new ScriptValue();
			}

			this.sessionObject = info.data;
		} else {
			BrowserCanvas canvas = BrowserCanvas.getInstance();
			this.sessionObject = canvas.getAttributes();
		}

	}

	/**
	 * A later put with the same name replaces the earlier value; the change reaches the document
	 * on the next load.
	 */
	public final void putExternalObject(String name, ScriptValue value) {
		if(this.externalObjects == null) {
			this.externalObjects = new Hashtable();
		}

		this.externalObjects.put(name, value);
	}

	public final void pressLeftSoftKey() {
		if(this.softKeyLeft != null && !this.softKeyLeft.isDisabled()) {
			this.softKeyLeft.followLink();
		}
	}

	/**
	 * Rebuilds soft keys and menu from scratch. Each field is cleared first, so a missing menu
	 * element leaves no keys and no menu.
	 */
	private void updateSoftKeys() {
		this.menuLabels = this.menuLinks = null;
		this.softKeyRight = this.softKeyLeft = null;
		this.softKeyLeftLabel = this.softKeyRightLabel = null;
		Value menuContainer;
		if((menuContainer = this.findById(this.systemMenuId)) != null && menuContainer instanceof HtmlElement) {
			for(int i = 0; i < ((HtmlElement)menuContainer).count(); ++i) {
				HtmlElement child;
				if((child = (HtmlElement)((HtmlElement)menuContainer).getElement(i)) instanceof Anchor) {
					HtmlElement anchor = child;
					child.getProperty("href").toString();
					String label = "";
					int childCount = child.count();

					for(int j = 0; j < childCount; ++j) {
						HtmlElement grandChild;
						// The label joins only the anchor's direct text blocks, so text nested
						// deeper is left out.
						if((grandChild = (HtmlElement)child.getElement(j)) instanceof TextBlock) {
							label = label + grandChild.getProperty("text").toString();
						}
					}

					// An id of soft1 picks the left key and soft2 the right, with a later
					// duplicate winning. Other anchors join the menu in document order, and only
					// when their label is not empty.
					String id = child.getProperty("id").toString();
					if("soft1".equals(id)) {
						this.softKeyLeft = (Anchor)anchor;
						this.softKeyLeftLabel = label;
					} else if("soft2".equals(id)) {
						this.softKeyRight = (Anchor)anchor;
						this.softKeyRightLabel = label;
					} else if(label.length() > 0) {
						if(this.menuLabels == null) {
							this.menuLabels = new Vector();
							this.menuLinks = new Vector();
						}

						this.menuLabels.addElement(label);
						this.menuLinks.addElement(anchor);
					}
				}
			}

		}
	}

	public final String resolveUrl(String url) {
		if(url.startsWith("/")) {
			url = this.originUrl + url;
		} else if(url.indexOf(':') < 0) {
			url = this.originUrl + this.basePath + "/" + url;
		}

		if(this.widgetContext != null) {
			if(url.startsWith("widget:///")) {
				url = "widget://" + this.widgetContext.getProperty("widget.info.id") + url.substring(9);
			} else {
				int slash;
				if(url.startsWith("db://") && url.indexOf('@') < 0 && (slash = url.indexOf('/', 5)) > 0) {
					url = "db://" + url.substring(5, slash) + "@" + this.widgetContext.getProperty("widget.info.id") + url.substring(slash);
				}
			}
		}

		return url;
	}

	/**
	 * Each list ignores duplicates through contains. An anchor with href but no accesskey is not
	 * recorded.
	 */
	public final void registerNode(HtmlElement node) {
		if(node instanceof Anchor) {
			if(node.getProperty("href") != ScriptValue.UNDEFINED) {
				if(node.getProperty("accesskey") != ScriptValue.UNDEFINED) {
					if(this.accessKeyElements == null) {
						this.accessKeyElements = new Vector();
					}

					if(!this.accessKeyElements.contains(node)) {
						this.accessKeyElements.addElement(node);
					}
				}
			} else if(node.getProperty("name") != ScriptValue.UNDEFINED) {
				if(this.namedLinks == null) {
					this.namedLinks = new Vector();
				}

				if(!this.namedLinks.contains(node)) {
					this.namedLinks.addElement(node);
				}
			}
		} else if(node instanceof ImageElement) {
			if(!((ImageElement)node).hasImage()) {
				if(this.pendingScripts == null) {
					this.pendingScripts = new Vector();
				}

				if(!this.pendingScripts.contains(node)) {
					this.pendingScripts.addElement(node);
				}
			}
		} else if(node instanceof NamedElement) {
			if(this.pendingTasks == null) {
				this.pendingTasks = new Vector();
			}

			if(!this.pendingTasks.contains(node)) {
				this.pendingTasks.addElement(node);
			}
		}

	}

	/**
	 * Returns the window to an empty state while keeping the URL, origin, base path and session.
	 */
	private void reset() {
		this.document2 = null;
		this.elements = null;
		this.softKeyLeft = null;
		this.softKeyRight = null;
		this.menuLabels = this.menuLinks = null;
		this.length = 0;
		this.properties = null;
		this.stringValue = null;
		this.parsedDocument = null;
		this.renderThread = null;
		this.scriptElements = this.accessKeyElements = this.namedLinks = null;
		this.pendingScripts = null;
		if(this.pendingFetch != null) {
			this.pendingFetch.cancel();
			this.pendingFetch = null;
		}

		int i;
		NamedElement node;
		if(this.pendingTasks != null) {
			// NamedElements are disposed in reverse order of registration; a failure in one does
			// not stop the others.
			for(i = this.pendingTasks.size() - 1; i >= 0; --i) {
				node = (NamedElement)this.pendingTasks.elementAt(i);

				try {
					node.dispose();
				} catch (Exception ignored) {
					;
				}
			}

			this.pendingTasks = null;
		}

		this.expiryMillis = 0L;
		this.onloadHandler = null;

		this.systemMenuId = "system-menu-append";

		try {
			// With no engine this call throws, and the catch absorbs it, so reset works whether or
			// not a script page was loaded.
			this.scriptEngine.release();
			this.scriptEngine = null;
		} catch (Exception ignored) {
			;
		}

	}

	/**
	 * Ends any text input before tearing down, then wakes a navigate call that may be waiting on
	 * the load lock.
	 */
	public final void destroy() {
		BrowserCanvas.getInstance().endTextInput();
		this.reset();
		this.releaseLoadLock();
	}

	public final void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public final void enableRendering() {
		this.renderEnabled = true;
		this.needsRepaint = true;
	}

	public final void disableRendering() {
		this.renderEnabled = false;
		this.needsRepaint = false;
	}

	/**
	 * Synchronized with layoutDocument, so layout and the check that starts the image thread
	 * cannot interleave with another render.
	 */
	public final synchronized void renderIfEnabled() {
		if(this.renderEnabled) {
			this.layoutDocument();
			if(this.renderThread == null && this.pendingScripts != null) {
				this.renderThread = new Thread(this);
				this.renderThread.start();
			}
		}

	}

	/**
	 * Repaints the canvas only when layout or a script asked for it, then clears the request.
	 */
	public final void flushRepaint() {
		this.renderIfEnabled();
		if(this.needsRepaint) {
			((Canvas) BrowserCanvas.getInstance()).repaint();
			this.needsRepaint = false;
		}

	}

	/**
	 * The size is applied before styling and again after render, so layout starts from the
	 * viewport size whatever render left. Keypad neighbours are computed only when the body itself
	 * reports isReplaced.
	 */
	private synchronized void layoutDocument() {
		if(this.document2 != null) {
			this.document2.setWidth(this.innerWidth);
			this.document2.setHeight(this.innerHeight);
			this.document2.initStyleStack();
			this.document2.render((ContainerElement)null);
			this.document2.setWidth(this.innerWidth);
			this.document2.setHeight(this.innerHeight);
			this.document2.layout(0, 0);
			if(this.document2.isReplaced()) {
				layoutNodes(this.document2.collectVisibleChildren());
			}

			this.document2.setHovered(true);
			this.needsRepaint = true;
		}

		this.renderEnabled = false;
	}

	/**
	 * For every focusable node (isReplaced with non-zero size) this recurses into containers
	 * first. It then reuses the node's four link fields as navigation neighbours, clearing them
	 * before findNeighbors fills them.
	 */
	private static final void layoutNodes(Vector nodes) {
		int count = nodes.size();
		int j;
		for(int i = 0; i < count; ++i) {
			HtmlElement node;
			if((node = (HtmlElement)nodes.elementAt(i)).isReplaced() && node.width != 0 && node.height != 0) {
				if(node instanceof ContainerElement) {
					layoutNodes(((ContainerElement)node).collectVisibleChildren());
				}

				node.parent = node.previousSibling = node.nextSibling = node.lastChild = null;
				if(node instanceof Anchor) {
					Anchor anchor = (Anchor)node;
					Vector childNodes;
					// Assumes an anchor has at least one flat child. The first chunk is the
					// topmost and the last is the one whose bottom reaches lowest, which matters
					// for links that wrap over lines.
					HtmlElement first = (HtmlElement)(childNodes = anchor.getFlatChildren()).elementAt(0);
					HtmlElement last = first;
					int childCount = childNodes.size();

					for(j = 1; j < childCount; ++j) {
						HtmlElement child = (HtmlElement)childNodes.elementAt(j);
						if(first.getAbsoluteTop() > child.getAbsoluteTop()) {
							first = child;
						}

						if(last.getAbsoluteTop() + last.height < child.getAbsoluteTop() + child.height) {
							last = child;
						}
					}

					findNeighbors(node, nodes, first.getAbsoluteLeft(), first.getAbsoluteTop(), first.getAbsoluteLeft() + first.width / 2, first.getAbsoluteTop() + first.height / 2, first.getAbsoluteLeft() + first.width, first.getAbsoluteTop() + first.height);
					// A second search from the lowest chunk may replace the right and down
					// neighbours. Up and left are restored from the topmost chunk's search.
					if(last != first) {
						HtmlElement nodeParent = node.parent;
						HtmlElement nodeNext = node.nextSibling;
						findNeighbors(node, nodes, last.getAbsoluteLeft(), last.getAbsoluteTop(), last.getAbsoluteLeft() + last.width / 2, last.getAbsoluteTop() + last.height / 2, last.getAbsoluteLeft() + last.width, last.getAbsoluteTop() + last.height);
						node.parent = nodeParent;
						node.nextSibling = nodeNext;
					}
				} else {
					findNeighbors(node, nodes, node.getAbsoluteLeft(), node.getAbsoluteTop(), node.getAbsoluteLeft() + node.width / 2, node.getAbsoluteTop() + node.height / 2, node.getAbsoluteLeft() + node.width, node.getAbsoluteTop() + node.height);
				}
			}
		}

	}

	// Picks the closest focusable node in each direction for keypad navigation:
	// nextSibling = left, lastChild = right, parent = up, previousSibling = down.
	private static final void findNeighbors(HtmlElement node, Vector nodes, int left, int top, int centerX, int centerY, int right, int bottom) {
		// Each direction keeps its best primary score and its tie-break score. Left and right rank
		// by squared vertical gap and then by distance; up and down rank by distance plus
		// horizontal clamp gap and then by squared horizontal gap.
		int bestLeftDist = Integer.MAX_VALUE;
		int bestRightDist = Integer.MAX_VALUE;
		int bestUpCost = Integer.MAX_VALUE;
		int bestDownCost = Integer.MAX_VALUE;
		int bestLeftGap = Integer.MAX_VALUE;
		int bestRightGap = Integer.MAX_VALUE;
		int bestUpTie = Integer.MAX_VALUE;
		int bestDownTie = Integer.MAX_VALUE;
		int count = nodes.size();

		for(int k = 0; k < count; ++k) {
			HtmlElement candidate = (HtmlElement)nodes.elementAt(k);
			// The node itself and unfocusable or zero-sized candidates are skipped. An anchor is
			// tested chunk by chunk but recorded as the whole anchor.
			if(node != candidate && candidate.isReplaced() && candidate.width != 0 && candidate.height != 0) {
				Vector candidates;
				if(candidate instanceof Anchor) {
					candidates = ((Anchor)candidate).getFlatChildren();
				} else {
					candidates = new Vector();
					candidates.addElement(candidate);
				}

				int chunkCount = candidates.size();

				for(int j = 0; j < chunkCount; ++j) {
					HtmlElement chunk = (HtmlElement)candidates.elementAt(j);
					int chunkLeft = chunk.getAbsoluteLeft();
					int chunkTop = chunk.getAbsoluteTop();
					int chunkCenterX = chunkLeft + chunk.width / 2;
					int chunkCenterY = chunkTop + chunk.height / 2;
					int chunkRight = chunkLeft + chunk.width;
					int chunkBottom = chunkTop + chunk.height;
					int fromX;
					int toX;
					// fromX is the point on this node's box nearest the chunk, and toX is the
					// chunk's near edge. For a node at x 0..20 (centre 10) and a chunk at x
					// 30..50, fromX is 20 and toX is 30.
					if(chunkCenterX < centerX) {
						fromX = Math.max(left, Math.min(centerX, chunkRight));
						toX = Math.min(fromX, chunkRight);
					} else {
						fromX = Math.min(right, Math.max(centerX, chunkLeft));
						toX = Math.max(fromX, chunkLeft);
					}

					int fromY;
					int toY;
					if(chunkCenterY < centerY) {
						fromY = Math.max(top, Math.min(centerY, chunkBottom));
						toY = Math.min(fromY, chunkBottom);
					} else {
						fromY = Math.min(bottom, Math.max(centerY, chunkTop));
						toY = Math.max(fromY, chunkTop);
					}

					// Squared distance between the two clamped points. In the example above, with
					// both at y 5, it is (20-30)² = 100.
					int distance = (fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY);
					int horizontalGap = Math.abs(centerX - toX);
					int verticalGap = Math.abs(centerY - toY);
					int horizontalGapSq = horizontalGap * horizontalGap;
					int verticalGapSq = verticalGap * verticalGap;
					int clampXGap = Math.abs(fromX - toX);
					// A chunk counts as left only if it ends at or before the node's centre and
					// its own centre is at or left of the node's left edge. The right test mirrors
					// this, so the example chunk (left 30, centre 40, node right 20) becomes the
					// right neighbour.
					if(centerX >= chunkRight && chunkCenterX <= left && (verticalGapSq < bestLeftGap || verticalGapSq == bestLeftGap && distance < bestLeftDist)) {
						bestLeftGap = verticalGapSq;
						bestLeftDist = distance;
						node.nextSibling = candidate;
					}

					if(centerX <= chunkLeft && chunkCenterX >= right && (verticalGapSq < bestRightGap || verticalGapSq == bestRightGap && distance < bestRightDist)) {
						bestRightGap = verticalGapSq;
						bestRightDist = distance;
						node.lastChild = candidate;
					}

					// Up requires the chunk to end at or above the node's centre, with its centre
					// at or above the node's top; down mirrors this.
					if(centerY >= chunkBottom && chunkCenterY <= top && (distance + clampXGap < bestUpCost || distance + clampXGap == bestUpCost && horizontalGapSq < bestUpTie)) {
						bestUpCost = distance + clampXGap;
						bestUpTie = horizontalGapSq;
						node.parent = candidate;
					}

					if(centerY <= chunkTop && chunkCenterY >= bottom && (distance + clampXGap < bestDownCost || distance + clampXGap == bestDownCost && horizontalGapSq < bestDownTie)) {
						bestDownCost = distance + clampXGap;
						bestDownTie = horizontalGapSq;
						node.previousSibling = candidate;
					}
				}
			}
		}

	}

	public final void onProgress(int loaded, int total) {
	}

	/**
	 * Post data is passed on so that a compiled-script page can read the submitted fields.
	 */
	public final void onLoaded(ResourceFetcher fetcher, ByteDataInput data) {
		this.loadResponse(fetcher.getCurrentUrl(), data, fetcher.getPostData());
	}

	/**
	 * A SecurityException shows the bundled security page. Other failures are logged and show the
	 * error page, which gets the exception for errMessage. In both cases the load lock is
	 * released, even if the substitute page fails to load.
	 */
	public final void onFailed(ResourceFetcher fetcher, Exception error) {
		this.reset();
		if(error instanceof SecurityException) {
			try {
				this.loadResponse("res:///res/securityError.html", ResourceFetcher.fetchBlocking("res:///res/securityError.html", null, null, false, false, false), (byte[])null);
			} catch (Exception ignored) {
				;
			}

			this.releaseLoadLock();
			((Canvas) BrowserCanvas.getInstance()).repaint();
		} else {
			DebugLog.logException("Warning: couldn't fetch " + fetcher.getCurrentUrl(), error);

			try {
				this.loadPage("res:///res/error.html", ResourceFetcher.fetchBlocking("res:///res/error.html", null, null, false, false, false), (byte[])null, error);
			} catch (Exception ignored) {
				;
			}

			this.releaseLoadLock();
			((Canvas) BrowserCanvas.getInstance()).repaint();
		}
	}

	public final void loadResponse(String url, ByteDataInput data, byte[] postData) {
		this.loadPage(url, data, postData, null);
	}

	/**
	 * Origin and base path are set before reset and survive it. The previous page's onload and key
	 * handlers are removed so they cannot fire on the new page.
	 */
	private void loadPage(String url, ByteDataInput data, byte[] postData, Exception error) {
		this.currentUrl = url;
		String[] urlParts;
		if((urlParts = WebUtil.parseUrl(this.currentUrl))[0] == null) {
			this.originUrl = "http://";
		} else {
			this.originUrl = urlParts[0] + "://";
		}

		if(urlParts[1] != null) {
			this.originUrl = this.originUrl + urlParts[1];
		}

		if(urlParts[2] != null) {
			this.basePath = urlParts[2];
			if(this.basePath.endsWith("/")) {
				this.basePath = this.basePath.substring(0, this.basePath.length() - 1);
			}
		} else {
			this.basePath = "";
		}

		this.reset();
		super.removeProperty("onload");
		super.removeProperty("onkeypress");
		super.removeProperty("onkeyrelease");
		this.rendered = false;
		this.document2 = new ContainerElement(this);
		this.document2.setProperty("nodeName", new ScriptValue("body"));
		super.setElement(0, this.document2);
		if(this.externalObjects != null) {
			Enumeration objectNames = this.externalObjects.keys();

			while(objectNames.hasMoreElements()) {
				String name = (String)objectNames.nextElement();
				ScriptValue value = (ScriptValue)this.externalObjects.get(name);
				this.document2.setProperty(name, value);
			}
		}

		this.title = null;
		this.refreshTime = 0L;
		this.refreshUrl = null;
		this.parsedDocument = null;
		HtmlParser parser = new HtmlParser();
		// Compiled-script branch. URL parameters are parsed first, and POST parameters go into the
		// same table; with no POST data the string conversion throws and only URL parameters
		// remain.
		if(BytecodeInterpreter.isBytecodeStream(data)) {
			Hashtable params = new Hashtable();
			String body;
			int index;
			if((index = (body = this.currentUrl).indexOf(63)) >= 0 && index + 1 < body.length()) {
				params = WebUtil.parseQueryString(body.substring(index + 1), params);
			}

			try {
				WebUtil.parseQueryString(new String(postData, "UTF-8"), params);
			} catch (Exception ignored) {
				;
			}

			parser.initialize(this.currentUrl, this.document2, this);
			RequestObject request = new RequestObject(params);
			ResponseWidget response = new ResponseWidget(parser);
			this.scriptEngine = new BytecodeInterpreter(this.widgetContext);

			try {
				this.scriptEngine.load((DataInput) data);
				ScriptValue global;
				(global = this.scriptEngine.bindBrowser(this, response)).setProperty("request", request);
				global.setProperty("response", response);
				global.setProperty("session", this.sessionObject);
				ScriptValue widget;
				(widget = (ScriptValue)global.getProperty("widget")).setProperty("request", request);
				widget.setProperty("response", response);
				widget.setProperty("session", this.sessionObject);
				if(error != null) {
					widget.setProperty("errMessage", new ScriptValue(error.toString()));
				}

				// Once the home page has loaded, script execution is bounded by runFor; before
				// that, the script runs to completion.
				if(BrowserCanvas.getInstance().isHomeLoaded()) {
					this.scriptEngine.runFor(20000, 100);
				} else {
					this.scriptEngine.runToEnd();
				}

				// a reset while the script ran discards the engine
				if(this.scriptEngine == null) {
					this.releaseLoadLock();
					return;
				}
			} catch (ValueException ex) {
				DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
			} catch (UserScriptException ex) {
				DebugLog.logException("Warning: " + ex, ex);
			} catch (Exception ignored) {
				;
			}

			response.flush();
			// An unmodified response leaves the displayed page as it is. The lock is released and
			// listeners are notified, while layout, soft keys and onload are skipped.
			if(!response.modified) {
				this.releaseLoadLock();
				AppController.instance.queueCommand("browser:render");
				if(this.loadListener != null) {
					this.loadListener.onPageLoaded(this);
				}

				return;
			}
		} else {
			String html;
			try {
				// Decodes as UTF-8, falls back to the platform charset, and skips parsing if both
				// fail.
				html = new String(data.data, "UTF-8");
			} catch (Exception ex) {
				try {
					html = new String(data.data);
				} catch (Exception ex2) {
					html = null;
				}
			}

			if(html != null) {
				parser.initialize(this.currentUrl, this.document2, this);
				HtmlTokenizer tokenizer = new HtmlTokenizer();
				parser.tokenizer = tokenizer;
				boolean tokenized = true;

				try {
					try {
						// rawBytes is kept only for the duration of processTokens, and a tokenizer
						// setup failure skips parsing entirely.
						parser.rawBytes = html.toString().getBytes("UTF-8");
					} catch (Exception ex) {
						parser.rawBytes = html.toString().getBytes();
					}

					parser.tokenizer.setInput(html);
				} catch (Exception ex) {
					parser.rawBytes = null;
					tokenized = false;
				}

				if(tokenized) {
					parser.processTokens();
					parser.rawBytes = null;
				}
			}
		}

		// Shared tail for HTML pages and modified script responses: style, layout, soft keys and
		// notification, then the image thread, fragment scroll and NamedElement resets.
		this.parsedDocument = parser.styleSheet;
		this.layoutDocument();
		this.updateSoftKeys();
		this.rendered = true;
		AppController.instance.queueCommand("browser:render");
		if(this.loadListener != null) {
			this.loadListener.onPageLoaded(this);
		}

		if(this.renderThread == null && this.pendingScripts != null) {
			this.renderThread = new Thread(this);
			this.renderThread.start();
		}

		AppController.instance.queueCommand("browser:render");
		this.scrollToFragment();
		if(this.pendingTasks != null && this.pendingTasks.size() > 0) {
			for(int i = this.pendingTasks.size() - 1; i >= 0; --i) {
				NamedElement node = (NamedElement)this.pendingTasks.elementAt(i);

				try {
					node.reset();
				} catch (Exception ignored) {
					;
				}
			}
		}

		// The script global scope sees the new document, and onload runs only when the window's
		// onload property is a function.
		if(this.scriptEngine != null) {
			try {
				ScriptValue globalScope;
				(globalScope = this.scriptEngine.getGlobalScope()).getProperty("widget");
				globalScope.setProperty("document", this.document2);
				this.onloadHandler = super.getProperty("onload");
				if(this.onloadHandler.typeName() == "function") {
					this.scriptEngine.callFunction(this.onloadHandler, null, null);
					AppController.instance.queueCommand("browser:render");
				} else {
					this.onloadHandler = null;
				}
			} catch (ValueException ex) {
				DebugLog.logException("Warning: Unhandled user script exception: " + ex, ex);
			} catch (Exception ignored) {
				;
			}
		}

		this.releaseLoadLock();
	}

	/**
	 * Makes passes over the pending images until a pass finds none still without pixels. Each load
	 * enables rendering so the next flushRepaint lays out again.
	 */
	public final void run() {
		ImageElement.clearCache();

		boolean pending;
		do {
			pending = false;

			try {
				// The identity check stops the loop once reset or navigate replaces renderThread.
				// An exception ends the current pass, and the loop repeats if a load had started.
				for(int i = 0; this.renderThread == Thread.currentThread() && i < this.pendingScripts.size(); ++i) {
					ImageElement img;
					if(!(img = (ImageElement)this.pendingScripts.elementAt(i)).hasImage()) {
						pending = true;
						img.loadImage(this.scriptEngine, this.innerWidth, this.innerHeight);
						this.enableRendering();
					}
				}
			} catch (Exception ignored) {
				;
			}
		} while(pending);

		// A cancelled thread leaves the shared state to whichever load replaced it.
		if(this.renderThread != Thread.currentThread()) {
			return;
		}

		this.pendingScripts = null;
		this.renderThread = null;
		this.needsRepaint = true;
		AppController.instance.queueCommand("browser:render");
		if(this.loadListener != null) {
			this.loadListener.onPageDone(this);
		}

	}

	public final void reload() {
		if(this.currentUrl != null) {
			// Dropping the cached record and forcing reload makes the fetch bypass the cache.
			RecordCache.getInstance().remove(this.currentUrl);
			this.navigate(this.currentUrl, (String)null, true);
		}

	}

	public final void loadUrl(String baseUrl, String href, String postData, boolean forceReload) {
		// Setting currentUrl first makes navigate resolve href against baseUrl instead of the
		// current page.
		this.currentUrl = baseUrl;
		this.navigate(href, postData, forceReload);
	}

	public final void navigate(String url, String postData, boolean forceReload) {
		// Index 0 (the scheme) and index 4 (the query) are used to build the URL, and index 5 is
		// the fragment. When the new URL has no scheme, every missing part is filled from the
		// current URL, except the query, which comes only from the new URL.
		String[] urlParts = WebUtil.parseUrl(url);
		this.originUrl = "";
		this.fragmentId = urlParts[5];
		String[] baseParts = WebUtil.parseUrl(this.currentUrl);
		String[] fullParts;
		if(urlParts[0] != null) {
			fullParts = urlParts;
		} else {
			fullParts = new String[urlParts.length];

			for(int i = 0; i < urlParts.length; ++i) {
				if(urlParts[i] != null) {
					fullParts[i] = urlParts[i];
				} else if(baseParts[i] != null) {
					fullParts[i] = baseParts[i];
				} else {
					fullParts[i] = null;
				}
			}
		}

		String fullUrl = "";
		if(fullParts[0] == null) {
			fullUrl = fullUrl + "http://";
		} else {
			fullUrl = fullUrl + fullParts[0] + "://";
		}

		if(fullParts[1] != null) {
			fullUrl = fullUrl + fullParts[1];
		}

		if(fullParts[2] != null) {
			fullUrl = fullUrl + fullParts[2];
		}

		if(fullParts[3] != null) {
			if(!fullUrl.endsWith("/") && !fullParts[3].startsWith("/")) {
				fullUrl = fullUrl + '/';
			}

			fullUrl = fullUrl + fullParts[3];
		}

		if(urlParts[4] != null) {
			fullUrl = fullUrl + '?' + urlParts[4];
		}

		// Compared before the widget rewrite and without the fragment, so a link to "#x" on the
		// current page only scrolls.
		boolean samePage = fullUrl.equals(this.currentUrl);
		this.currentUrl = fullUrl;
		if(fullParts[0] == null) {
			this.originUrl = "http://";
		} else {
			this.originUrl = fullParts[0] + "://";
		}

		if(fullParts[1] != null) {
			this.originUrl = this.originUrl + fullParts[1];
		}

		if(fullParts[2] != null) {
			this.basePath = fullParts[2];
			if(this.basePath.endsWith("/")) {
				this.basePath = this.basePath.substring(0, this.basePath.length() - 1);
			}
		} else {
			this.basePath = "";
		}

		if(this.widgetContext != null) {
			if(fullUrl.startsWith("widget:///")) {
				fullUrl = "widget://" + this.widgetContext.getProperty("widget.info.id") + fullUrl.substring(9);
			}
		}

		if(samePage && this.fragmentId != null) {
			this.scrollToFragment();
		} else {
			if(this.fragmentId != null) {
				fullUrl = fullUrl + "#" + this.fragmentId;
			}

			// A new load stops the image thread and waits up to 3000 ms for a running load to
			// release the lock, then marks itself as loading.
			this.reset();
			synchronized(this.loadLock) {
				if(this.loading) {
					this.renderThread = null;

					try {
						this.loadLock.wait(3000L);
					} catch (Exception ignored) {
						;
					}
				}

				this.loading = true;
			}

			byte[] postDataBytes = null;
			if(postData != null) {
				try {
					postDataBytes = postData.getBytes("UTF-8");
				} catch (Exception ignored) {
					;
				}
			}

			// The fragment is appended to the fetched URL and the fetch runs asynchronously;
			// onLoaded or onFailed continues the load.
			this.pendingFetch = new ResourceFetcher(fullUrl, postDataBytes, null, forceReload, false, false);
			this.pendingFetch.setListener(this);
			this.pendingFetch.startAsync();
		}
	}

	/**
	 * Clears the loading flag and wakes one navigate call waiting in wait(3000).
	 */
	private void releaseLoadLock() {
		synchronized(this.loadLock) {
			this.loading = false;
			this.loadLock.notify();
		}
	}

	/**
	 * Scrolls to the first named anchor whose name equals the fragment; without a match nothing
	 * changes.
	 */
	private void scrollToFragment() {
		if(this.fragmentId != null && this.namedLinks != null) {
			String targetId = this.fragmentId;

			for(int j = 0; j < this.namedLinks.size(); ++j) {
				if(targetId.equals(((Anchor)this.namedLinks.elementAt(j)).getProperty("name").toString())) {
					this.document2.setScrollOffset(((Anchor)this.namedLinks.elementAt(j)).getAbsoluteTop());
					this.needsRepaint = true;
					((Canvas) BrowserCanvas.getInstance()).repaint();
					break;
				}
			}
		}

	}

	/**
	 * Null restores the default menu id. Soft keys are rebuilt before the canvas menu is
	 * refreshed, since the canvas reads them.
	 */
	public final void setSystemMenuId(String id) {
		if(id == null) {
			this.systemMenuId = "system-menu-append";
		} else {
			this.systemMenuId = id;
		}

		this.updateSoftKeys();
		BrowserCanvas.getInstance().updateMenuForPage(this);
	}

	/**
	 * Every key and pointer event schedules a render, whether or not it was handled.
	 */
	public final boolean keyPress(int keyCode, int gameAction) {
		boolean handled = super.keyPress(keyCode, gameAction);
		AppController.instance.queueCommand("browser:render");
		return handled;
	}

	public final boolean keyRelease(int keyCode, int gameAction) {
		boolean handled;
		// An unhandled release falls back to access-key links.
		if(!(handled = super.keyRelease(keyCode, gameAction))) {
			handled = this.dispatchAccessKey(keyCode);
		}

		AppController.instance.queueCommand("browser:render");
		return handled;
	}

	public final boolean dispatchPointer(int x, int y) {
		boolean handled;
		if(!(handled = super.dispatchPointer(x, y))) {
			handled = this.dispatchAccessKey(x);
		}

		AppController.instance.queueCommand("browser:render");
		return handled;
	}

	/**
	 * Only positive key codes are matched, by comparing their character to each anchor's
	 * accesskey. The search runs from the last registered anchor, and the first match follows its
	 * link.
	 */
	private boolean dispatchAccessKey(int keyCode) {
		boolean handled = false;
		if(keyCode > 0 && this.accessKeyElements != null) {
			String targetKey = String.valueOf((char)keyCode);

			for(int i = this.accessKeyElements.size() - 1; i >= 0; --i) {
				HtmlElement elem;
				if((elem = (HtmlElement)this.accessKeyElements.elementAt(i)) instanceof Anchor && elem.getProperty("accesskey").toString().equals(targetKey)) {
					((Anchor)elem).followLink();
					return true;
				}
			}
		}

		return handled;
	}

	public final boolean mouseDown(int x, int y) {
		boolean handled = super.mouseDown(x, y);
		AppController.instance.queueCommand("browser:render");
		return handled;
	}

	public final boolean mouseUp(int x, int y) {
		boolean handled = super.mouseUp(x, y);
		AppController.instance.queueCommand("browser:render");
		return handled;
	}

	/**
	 * Window methods exposed to scripts. Names not listed are tried on the interpreter first and
	 * then on the element base class if that throws.
	 */
	public final Value callNamed(BytecodeInterpreter interp, String name, Value chain) {
		ScriptValue args = (ScriptValue)((ScriptValue)chain).getProperty("arguments");
		if("repaint".equals(name)) {
			this.needsRepaint = true;
			return ScriptValue.UNDEFINED;
		} else if("getElementById".equals(name)) {
			Value element;
			if((element = this.findById(args.getElement(0).toString())) == null) {
				element = ScriptValue.NULL;
			}

			return element;
		} else if("setTitle".equals(name)) {
			this.title = args.getElement(0).toString();
			return ScriptValue.UNDEFINED;
		} else if("getTitle".equals(name)) {
			return new ScriptValue(this.title);
		} else if("setSystemMenuId".equals(name)) {
			Value id;
			if((id = args.getElement(0)) == ScriptValue.NULL) {
				this.setSystemMenuId((String)null);
			} else if(id != ScriptValue.UNDEFINED) {
				this.setSystemMenuId(id.toString());
			}

			return ScriptValue.UNDEFINED;
		} else if("control".equals(name)) {
			AppController.instance.queueCommand(args.getElement(0).toString());
			return ScriptValue.UNDEFINED;
		} else if("scrollTo".equals(name)) {
			if(this.document2 != null) {
				// scrollTo uses only its second argument, as the vertical offset.
				int top = args.getElement(1).toInt();
				this.document2.setScrollOffset(top);
				this.needsRepaint = true;
			}

			return ScriptValue.UNDEFINED;
		} else if("showThrobber".equals(name)) {
			BrowserCanvas.getInstance().setLoading(args.getElement(0).toBool());
			this.needsRepaint = true;
			return ScriptValue.UNDEFINED;
		} else if("updateMenu".equals(name)) {
			this.updateSoftKeys();
			BrowserCanvas.getInstance().updateMenuForPage(this);
			return ScriptValue.UNDEFINED;
		} else {
			try {
				return interp.callByName(name, this, args);
			} catch (Exception ex) {
				return super.callNamed(interp, name, chain);
			}
		}
	}

	public final String toString() {
		return "window";
	}

	public final byte[] toBytes() {
		return null;
	}

	/** A meta refresh: after seconds, load url (resolved as setAt resolves it) or reload. */
	public final void setRefreshInfo(int seconds, String url) {
		this.setAt(new ScriptValue("refreshTimeout"), new ScriptValue(seconds));
		if(url != null) {
			this.setAt(new ScriptValue("refreshUrl"), new ScriptValue(url));
		}
	}

	/**
	 * Special names trigger side effects and are then also stored as ordinary properties through
	 * super.setAt.
	 */
	public final void setAt(Value key, Value value) {
		String propertyName = key.toString();
		if("location".equals(propertyName)) {
			AppController.instance.queueCommand(value.toString());
		} else if("refreshTimeout".equals(propertyName)) {
			// Seconds become an absolute deadline; for example, 5 becomes now + 5000 ms.
			this.refreshTime = System.currentTimeMillis() + (long)(value.toInt() * 1000);
		} else if("refreshUrl".equals(propertyName)) {
			// Resolved like resolveUrl, but without the widget or db rewriting.
			this.refreshUrl = value.toString();
			if(this.refreshUrl != null) {
				if(this.refreshUrl.startsWith("/")) {
					this.refreshUrl = this.originUrl + this.refreshUrl;
				} else if(this.refreshUrl.indexOf(":") < 0) {
					this.refreshUrl = this.originUrl + this.basePath + "/" + this.refreshUrl;
				}
			}
		} else if("cacheControl".equals(propertyName)) {
			this.applyCacheControl(value.toString(), (byte[])null);
		} else if("expires".equals(propertyName)) {
			this.applyExpires(value.toString(), (byte[])null);
		}

		super.setAt(key, value);
	}

	/**
	 * Only "no-cache" and "max-age=N" are acted on, compared case-insensitively. For example,
	 * "max-age=60" sets the expiry to GMT now + 60000 ms.
	 */
	public final void applyCacheControl(String value, byte[] data) {
		long now2;
		value = value.toLowerCase();
		if("no-cache".equals(value)) {
			this.expiryMillis = 0L;
			RecordCache.getInstance().remove(this.currentUrl);
		} else if(value.startsWith("max-age=")) {
			this.expiryMillis = (long)WebUtil.parseDimension(value.substring(8), 0);
			// A value that parseDimension rejects with -1 gets the largest int as its lifetime
			// before now is added.
			if(this.expiryMillis == -1L) {
				this.expiryMillis = 2147483647L;
			} else {
				this.expiryMillis *= 1000L;
			}

			try {
				now2 = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
			} catch (Exception ex) {
				now2 = Calendar.getInstance().getTime().getTime();
			}

			if(this.expiryMillis > 0L) {
				this.expiryMillis += now2;
			}

			// Storing needs the page bytes and skips widget:, db: and res: URLs. A max-age of 0
			// removes the record, while an existing record keeps its original timestamp.
			if(data != null && !this.currentUrl.startsWith("widget:") && !this.currentUrl.startsWith("db:") && !this.currentUrl.startsWith("res:")) {
				if(this.expiryMillis == 0L) {
					RecordCache.getInstance().remove(this.currentUrl);
				} else {
					long timestamp;
					PageRecord record;
					if((record = RecordCache.getInstance().get(this.currentUrl)) != null) {
						timestamp = record.timestamp;
					} else {
						timestamp = now2;
					}

					RecordCache.getInstance().put(this.currentUrl, timestamp, this.expiryMillis, data);
				}
			}
		}

	}

	public final void applyExpires(String value, byte[] data) {
		long now2;
		try {
			now2 = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
		} catch (Exception ex) {
			now2 = Calendar.getInstance().getTime().getTime();
		}

		// An expiry date at or before now makes the page uncacheable and drops any cached copy.
		this.expiryMillis = WebUtil.parseHttpDate(value);
		if(this.expiryMillis <= now2) {
			this.expiryMillis = 0L;
			RecordCache.getInstance().remove(this.currentUrl);
		} else if(data != null && !this.currentUrl.startsWith("widget:") && !this.currentUrl.startsWith("db:") && !this.currentUrl.startsWith("res:")) {
			long timestamp;
			PageRecord record;
			if((record = RecordCache.getInstance().get(this.currentUrl)) != null) {
				timestamp = record.timestamp;
			} else {
				timestamp = now2;
			}

			RecordCache.getInstance().put(this.currentUrl, timestamp, this.expiryMillis, data);
		}

	}

	/**
	 * Window-specific getters come first, and everything else falls through to the element's
	 * members.
	 */
	public final Value getMember(Value key) {
		String name = key.toString();
		if("document".equals(name)) {
			if(this.document2 != null) {
				return this.document2;
			} else {
				return ScriptValue.NULL;
			}
		} else if("location".equals(name)) {
			return new ScriptValue(this.currentUrl);
		} else if(!"width".equals(name) && !"innerWidth".equals(name)) {
			if(!"height".equals(name) && !"innerHeight".equals(name)) {
				return super.getMember(key);
			} else {
				return new ScriptValue(this.innerHeight);
			}
		} else {
			return new ScriptValue(this.innerWidth);
		}
	}
}

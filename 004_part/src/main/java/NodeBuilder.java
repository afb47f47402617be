/**
 * Keeps one reusable BrowserWindow and an eight-slot URL history. Each loadNode call first pushes
 * the current window's URL, shifting out the oldest entry once eight are held. It then destroys
 * and reuses the existing window, or creates one sized to the BrowserCanvas singleton. The canvas
 * becomes the load listener, and the window is made interactive. It navigates directly on first
 * use, or calls loadUrl with the previous URL. reset clears the history and drops the window;
 * release only destroys it.
 */
public final class NodeBuilder {

WidgetInfo context;
BrowserWindow currentNode;
int stackSize = 0;
String history[] = new String[8];

public NodeBuilder() {
	this(null);
}
public NodeBuilder(WidgetInfo ownerWidget) {
	this.context = ownerWidget;
}

public final void reset() {
	this.stackSize = 0;
	for (int i = 0; i < 8; ++i) {
		history[i] = null;
	}

	if (this.currentNode != null) {
		this.currentNode.destroy();
		this.currentNode.loadListener = null;
		this.currentNode = null;
	}
}

public final void release() {
	if (this.currentNode != null) {
		this.currentNode.destroy();
	}
}

public final BrowserWindow loadNode(String url) {
	String currentUrl = null;

	if(this.currentNode != null) {
		currentUrl = this.currentNode.currentUrl;

		//push to history
		if (this.stackSize < 8) {
			history[this.stackSize++] = this.currentNode.currentUrl;
		} else {
			System.arraycopy(history, 1, history, 0, 8-1);
			history[this.stackSize - 1] = this.currentNode.currentUrl;
		}
	}

	BrowserCanvas canvas = BrowserCanvas.getInstance();
	if (this.currentNode != null) {
		this.currentNode.destroy();
		this.currentNode.loadListener = canvas;
	} else {
		this.currentNode = new BrowserWindow(canvas.getCanvasWidth(),
				canvas.getCanvasHeight(), this.context);
		this.currentNode.loadListener = canvas;
	}
	this.currentNode.setInteractive(true);

	if (currentUrl == null) {
		this.currentNode.navigate(url, null, false);
	} else {
		this.currentNode.loadUrl(currentUrl, url, null, false);
	}

	return this.currentNode;
}

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The implementation of the alert dialog. */
public final class MessageDialog extends Canvas {
	/** the previous content of the screen. */
	private Paintable previous;
	/** the box acting as the dialog. */
	private ContainerElement contentBox;
	/** the message to show. */
	private String message;
	/** the text to show for the left button. */
	private String leftLabel;
	/** the text to show for the right button. */
	private String rightLabel;
	/** the key code of the left key. */
	private int leftKeyCode;
	/** the key code of the right key. */
	private int rightKeyCode;
	/** the background color. */
	private static final int backgroundColor =
		Strings.getInt("dialog.background_color");
	/** the font color of the buttons. */
	private static final int menuFontColor =
		Strings.getInt("scheme.menu_font_color");
	/** the color of the message. */
	private static final int fontColor = Strings.getInt("dialog.font_color");
	/** the font used for the buttons. */
	private FontSpec font;
	/** the darkening image. */
	private Image darkenImage;
	/** the menu button image. */
	private Image buttonImage;
	/** the north-west corner image. */
	private Image cornerImage;
	/** the north edge image. */
	private Image edgeImage;
	/** the result. */
	private String result;
	/** the last known width. */
	private int lastWidth;
	/** the last known height. */
	private int lastHeight;
	/** the x coordinate of the box. */
	private int boxX;
	/** the y coordinate of the box. */
	private int boxY;
	/** the width of the box. */
	private int boxWidth;
	/** the height of the box. */
	private int boxHeight;
	/** the lock allowing only one dialog to be shown at a time. */
	private static final Object lock = new Object();
	/** the screen shown again when the dialog closes. */
	private Displayable restore;

	/**
	 * Constructs the message dialog.
	 * 
	 * @param previous the previous object to draw behind the dialog
	 * @param message the message to show. It is HTML. <br>
	 * @param leftLabel the text to show for the left button
	 * @param rightLabel the text to show for the right button
	 */
	public MessageDialog(Paintable previous, String message, String leftLabel,
	                     String rightLabel) {
		// Full-screen mode lets the dialog and its soft-key buttons cover the whole display,
		// including the bottom strip.
		setFullScreenMode(true);
		this.previous = previous;
		this.message = message;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		font = new FontSpec();
		font.setSize(Strings.getInt("scheme.menu_font_size"));
		font.setDecoration(Font.STYLE_BOLD);
		// Soft-key codes come from settings as strings. A missing or unparsable value leaves the
		// code at 0, so that key is simply not matched.
		String leftKey = WidgetDatabase.getSetting("platform.key.softkey1", null);
		String rightKey = WidgetDatabase.getSetting("platform.key.softkey2", null);
		try {
			leftKeyCode = Integer.parseInt(leftKey);
		} catch (Exception e) {
			// ignore
		}
		try {
			rightKeyCode = Integer.parseInt(rightKey);
		} catch (Exception e) {
			// ignore
		}
		// A failed image load leaves that field null. paint uses all four images without checking.
		try {
			darkenImage = Image.createImage("/res/darken.png");
			buttonImage = Image.createImage("/res/menu_button.png");
			cornerImage = Image.createImage("/res/dialog_nw.png");
			edgeImage = Image.createImage("/res/dialog_n.png");
		} catch (Exception e) {
			// ignore
		}
		// lastWidth and lastHeight start at 0, so this first call always lays out, unless the
		// canvas reports 0x0.
		sizeChanged(getWidth(), getHeight());
	}

	/**
	 * Shows the dialog.
	 * 
	 * @param display the display to show on
	 * @param canvas the canvas to draw behind the dialog if the current
	 *        screen cannot be painted
	 * @param message the string to show in the window
	 * @param leftLabel the text to show for the left button
	 * @param rightLabel the text to show for the right button
	 * @param timeout the timeout in milliseconds. The timeout can be 0 for no
	 *        timeout at all. <br>
	 * @return the label chosen, or null if the timeout passed
	 */
	public static String show(Display display, BrowserCanvas canvas,
	                          String message, String leftLabel,
	                          String rightLabel, long timeout) {
		Displayable current = display.getCurrent();
		MessageDialog dialog;
		if (current instanceof Paintable) {
			dialog =
				new MessageDialog((Paintable) current, message, leftLabel,
				                  rightLabel);
		} else {
			dialog = new MessageDialog(canvas, message, leftLabel, rightLabel);
		}
		// The static lock lets only one dialog wait at a time. A second caller blocks here until
		// the first has a result or times out.
		synchronized (lock) {
			current = display.getCurrent();
			// setCurrent is queued, so a closed dialog may still be current: its screen is meant.
			if (current instanceof MessageDialog && ((MessageDialog) current).restore != null)
				current = ((MessageDialog) current).restore;
			dialog.restore = current;
			display.setCurrent(dialog);
			// Waiting on the dialog's own monitor pairs with the synchronized setResult, whose
			// notifyAll wakes this thread.
			synchronized (dialog) {
				// With a timeout there is a single wait. If no key arrives in time, result stays
				// null and null is returned.
				if (timeout > 0) {
					try {
						dialog.wait(timeout);
					} catch (Exception e) {
						// ignore
					}
				} else {
					// Without a timeout, the loop rechecks result after every wake-up, so only a
					// real setResult ends it.
					while (dialog.result == null) {
						try {
							dialog.wait();
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
			// The previous screen is restored inside the lock, before another waiting dialog is
			// shown.
			display.setCurrent(current);
		}
		return dialog.result;
	}

	/**
	 * Performs layouts if the size of the canvas is changed.
	 * 
	 * @param w the new width
	 * @param h the new height
	 */
	public final void sizeChanged(final int w, final int h) {
		// Relayout only on a real size change, because building the HTML window is costly.
		if ((w == lastWidth) && (h == lastHeight)) {
			return;
		}
		// The box is 90% of the screen width; e.g. w=240 gives boxWidth=216.
		boxWidth = w * 90 / 100;
		ByteDataInput input = new ByteDataInput(message.getBytes());
		// The text area is the box width minus 7 pixels of padding on each side, e.g. 216-14=202.
		BrowserWindow window = new BrowserWindow(boxWidth - 14, h, null);
		window.putExternalObject("color", new ScriptValue(fontColor));
		window.putExternalObject("text-align", new ScriptValue("center"));
		window.putExternalObject("font-weight", new ScriptValue("bold"));
		window.loadResponse("", input, null);
		contentBox = window.document2;
		// 7 top padding, the text height, 7 bottom padding, and 40 pixels for the button row. E.g.
		// 60-pixel text gives 114, clamped to the screen height.
		boxHeight = 7 + contentBox.getOffsetHeight() + 7 + 40;
		if (boxHeight > h) {
			boxHeight = h;
		}
		// Centred on screen; e.g. w=240 and boxWidth=216 give boxX=12.
		boxX = (w - boxWidth) / 2;
		boxY = (h - boxHeight) / 2;
		lastWidth = w;
		lastHeight = h;
	}

	/**
	 * Draws the screen.
	 * 
	 * @param g the graphics context
	 */
	protected final void paint(final Graphics g) {
		int width = getWidth();
		int height = getHeight();
		previous.paint(g);
		// Tiles the darkening image over the whole screen so the previous content shows through
		// dimmed.
		for (int y = 0; y < height; y += darkenImage.getHeight()) {
			for (int x = 0; x < width; x += darkenImage.getWidth()) {
				g.drawImage(darkenImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		int cornerWidth = cornerImage.getWidth();
		int cornerHeight = cornerImage.getHeight();
		int edgeWidth = edgeImage.getWidth();
		int edgeHeight = edgeImage.getHeight();
		// Inner sizes exclude a corner on each side. Edges and the fill cover only this span.
		int innerWidth = boxWidth - cornerWidth * 2;
		int innerHeight = boxHeight - cornerHeight * 2;
		// The caller's clip is saved because the edge loops narrow it and it must be restored
		// before the fill.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// the corners are the north-west image mirrored and rotated
		g.drawImage(cornerImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
		// North-east corner: the north-west image mirrored, anchored at the box's right edge.
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight,
		             Sprite.TRANS_MIRROR, boxX + boxWidth, boxY,
		             Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight,
		             Sprite.TRANS_ROT180, boxX + boxWidth, boxY + boxHeight,
		             Graphics.BOTTOM | Graphics.RIGHT);
		g.drawRegion(cornerImage, 0, 0, cornerWidth, cornerHeight,
		             Sprite.TRANS_MIRROR_ROT180, boxX, boxY + boxHeight,
		             Graphics.BOTTOM | Graphics.LEFT);
		// the edges are the north image tiled and rotated, clipped to their
		// length
		int left = boxX + cornerWidth;
		int right = left + innerWidth;
		// Clipping to the span between the corners keeps the last partial tile from overdrawing a
		// corner.
		g.setClip(left, boxY, innerWidth, edgeHeight);
		for (int x = left; x < right; x += edgeWidth) {
			g.drawImage(edgeImage, x, boxY, Graphics.TOP | Graphics.LEFT);
		}
		int edgeX = boxX + boxWidth;
		int top = boxY + cornerHeight;
		int bottom = top + innerHeight;
		// Rotated by 90, a tile is edgeHeight wide and edgeWidth tall. So the right strip is
		// edgeHeight wide and steps by edgeWidth in y.
		g.setClip(edgeX - edgeHeight, top, edgeHeight, innerHeight);
		for (int y = top; y < bottom; y += edgeWidth) {
			g.drawRegion(edgeImage, 0, 0, edgeWidth, edgeHeight,
			             Sprite.TRANS_ROT90, edgeX, y,
			             Graphics.TOP | Graphics.RIGHT);
		}
		int edgeY = boxY + boxHeight;
		g.setClip(left, edgeY - edgeHeight, innerWidth, edgeHeight);
		for (int x = left; x < right; x += edgeWidth) {
			g.drawRegion(edgeImage, 0, 0, edgeWidth, edgeHeight,
			             Sprite.TRANS_ROT180, x, edgeY,
			             Graphics.BOTTOM | Graphics.LEFT);
		}
		g.setClip(boxX, top, edgeHeight, innerHeight);
		for (int y = top; y < bottom; y += edgeWidth) {
			g.drawRegion(edgeImage, 0, 0, edgeWidth, edgeHeight,
			             Sprite.TRANS_ROT270, boxX, y,
			             Graphics.TOP | Graphics.LEFT);
		}
		// Restore the caller's clip before filling and drawing text.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(backgroundColor);
		g.fillRect(boxX + cornerImage.getWidth(), boxY + cornerImage.getHeight(),
		           boxWidth - (cornerImage.getWidth() * 2),
		           boxHeight - (cornerImage.getHeight() * 2));
		// The text is centred vertically, but never closer than 7 pixels to the top. This matters
		// when the box was clamped to the screen height.
		int y = boxY + Math.max((boxHeight - contentBox.getOffsetHeight()) / 2, 7);
		contentBox.paint2(g, boxX + 7, y);
		if ((leftLabel != null) || (rightLabel != null)) {
			g.setColor(menuFontColor);
			if ((leftLabel != null) && (leftLabel.length() > 0)) {
				// Shifting the button left by a fifth of its width pushes part of it off screen;
				// the right button mirrors this.
				g.drawImage(buttonImage, -buttonImage.getWidth() / 5, height,
				            Graphics.BOTTOM | Graphics.LEFT);
				// An empty label draws no button, yet its soft key still returns "" in
				// keyReleased.
				font.drawString(g, leftLabel, 2, height - font.getHeight() - 2);
			}
			if ((rightLabel != null) && (rightLabel.length() > 0)) {
				g.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(),
				             buttonImage.getHeight(), Sprite.TRANS_MIRROR, width
				                                                           + buttonImage.getWidth()
				                                                           / 5,
				             height, Graphics.BOTTOM | Graphics.RIGHT);
				font.drawString(g, rightLabel,
				                width - font.stringWidth(rightLabel) - 2,
				                height - font.getHeight() - 2);
			}
		}
	}

	/**
	 * Called when a key is released.
	 * 
	 * @param keyCode the key code of the released key
	 */
	protected final void keyReleased(final int keyCode) {
		try {
			// Soft keys are checked before FIRE, so a soft key that also maps to FIRE returns its
			// own label.
			if ((leftLabel != null) && (keyCode == leftKeyCode)) {
				setResult(leftLabel);
			} else if ((rightLabel != null) && (keyCode == rightKeyCode)) {
				setResult(rightLabel);
			} else if (getGameAction(keyCode) == FIRE) {
				if ((leftLabel != null) && (rightLabel == null)) {
					setResult(leftLabel);
				} else if ((leftLabel == null) && (rightLabel != null)) {
					setResult(rightLabel);
				} else if ((leftLabel == null) && (rightLabel == null)) {
					setResult("OK");
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Sets the result.
	 * 
	 * @param result the result
	 */
	private synchronized void setResult(final String result) {
		this.result = result;
		this.notifyAll();
	}
}

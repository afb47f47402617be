import javax.microedition.lcdui.Graphics;

/**
 * HTML 'element' that writes text out to the display.
 * This is not an HTML element in itself, but more of a place-holder
 * object that holds text between HTML elements.
 */
public final class TextNode extends HtmlElement {
	/**
	 * The font used to write this text.
	 */
	public FontSpec font;
	
	/**
	 * The text to display.
	 */
	String text;
	
	/**
	 * Array of output characters.
	 * The characters get mapped to the characters that the
	 * device has available.
	 */
	private char[] chars;
		
	/**
	 * Construct a text (node) element.
	 */
	public TextNode() {
		super(null);
	}
	
	/**
	 * Assign a string to this text node.
	 * @param s the string that this text node contains.
	 */
	public final void setText(String s) {
		text = s;

		// Map UNICODE characters to characters available in the
		// installed character set.
		chars = new char[this.text.length()];
		for (int i = 0, e = this.text.length(); i < e; i++) {
			char a;
			
			if ((a = this.text.charAt(i)) < 0 || a > 255) {
				// Map UNICODE characters to the Windows-1252 codepage.
				switch (a & 0xFFFF) {
				case 8364: a = '\u0080'; break;
				case 8218: a = '\u0082'; break;
				case 402: a = '\u0083'; break;
				case 8222: a = '\u0084'; break;
				case 8230: a = '\u0085'; break;
				case 8224: a = '\u0086'; break;
				case 8225: a = '\u0087'; break;
				case 710: a = '\u0088'; break;
				case 8240: a = '\u0089'; break;
				case 352: a = '\u008A'; break;
				case 8249: a = '\u008B'; break;
				case 338: a = '\u008C'; break;
				case 381: a = '\u008E'; break;
				case 8216: a = '\u0091'; break;
				case 8217: a = '\u0092'; break;
				case 8220: a = '\u0093'; break;
				case 8221: a = '\u0094'; break;
				case 8226: a = '\u0095'; break;
				case 8211: a = '\u0096'; break;
				case 8212: a = '\u0097'; break;
				case 732: a = '\u0098'; break;
				case 8482: a = '\u0099'; break;
				case 353: a = '\u009A'; break;
				case 8250: a = '\u009B'; break;
				case 339: a = '\u009C'; break;
				case 382: a = '\u009E'; break;
				case 376: a = '\u009F'; break;
				default: a = '?';
				}
			}
			chars[i] = a;
		}
	}
	
	/**
	 * Paint the text node on the screen.
	 * 
	 * @param g the graphics context on which to paint the node.
	 * @param x the static (unscrolled) x-position of the left
	 * 		edge of this text node's parent block.
	 * @param y the relative y-position of the top edge of the
	 * 		parent block.
	 */
	public final void paint2(Graphics g, int x, int y) {
		y+=top;
        // If this text is on-screen, then draw it.
		if (y + this.height >= 0 &&
				y <= BrowserCanvas.getInstance().getCanvasHeight())
		{
			// Draw the string
			font.drawChars(g, chars, x + this.left, y);
		}
	}
}

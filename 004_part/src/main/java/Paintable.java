import javax.microedition.lcdui.Graphics;

/**
 * Paintable components
 */
public interface Paintable {
	/**
	 * Paint component.
	 */
	void paint(Graphics g);
}

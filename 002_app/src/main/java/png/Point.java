package png;

/**
 * Describes a point with integer coordinates
 */
public class Point {
	/**
	 * Creates the point (0, 0).
	 */
	public Point() {
		this.posY = 0;
		this.posX = 0;
	}

	public Point(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * X coordinate of the point.
	 */
	public int posX;

	/**
	 * Y coordinate of the point.
	 */
	public int posY;
}

package png;

/**
 * Coordinates are never validated, so right may be less than left and bottom may be less than top.
 */
public class Rect {
	/**
	 * Create a new empty Rect. All coordinates are initialized to 0.
	 */
	public Rect() {
		// left and right are already zero from their initializers.
		this.top = 0;
		this.bottom = 0;
	}

	/**
	 * Set the rectangle's coordinates to the specified values. No range
	 * checking is performed.
	 *
	 * @param left   The X coordinate of the left side of the rectangle
	 * @param top    The Y coordinate of the top of the rectangle
	 * @param right  The X coordinate of the right side of the rectangle
	 * @param bottom The Y coordinate of the bottom of the rectangle
	 */
	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/**
	 * Return the width of the rectangle
	 *
	 * @return The width of the rectangle
	 */
	public int width() {
		// Negative when right is less than left. The same holds for height.
		return this.right - this.left;
	}

	/**
	 * Return the height of the rectangle
	 *
	 * @return The height of the rectangle
	 */
	public int height() {
		return this.bottom - this.top;
	}

	/**
	 * The X coordinate of the left side of the rectangle
	 */
	public int left = 0;

	/**
	 * The Y coordinate of the top of the rectangle
	 */
	public int top;

	/**
	 * The X coordinate of the right side of the rectangle
	 */
	public int right = 0;

	/**
	 * The Y coordinate of the bottom of the rectangle
	 */
	public int bottom;
}

package henson.midp;

/**
 * Stand-in for the Float11 maths library for CLDC 1.1 (no registry serves it): only acos, which
 * CLDC's Math lacks. The argument is kept in [-1, 1], so a rounding just above 1.0 gives 0, not NaN.
 */
public final class Float11 {

	private Float11() {
	}

	public static double acos(double x) {
		return Math.acos(Math.max(-1.0, Math.min(1.0, x)));
	}
}

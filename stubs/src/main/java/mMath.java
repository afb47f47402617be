// Stand-in for the outside CLDC maths helper mMath (no registry serves it): only acos, which CLDC's
// java.lang.Math lacks. On the emulator's JVM the JDK's Math.acos does the work.
public class mMath {
	private mMath() {
	}

	/** The arc cosine in radians; NaN for NaN or an argument outside -1..1. */
	public static double acos(double x) {
		return Math.acos(x);
	}
}

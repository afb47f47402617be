/*
 * Wraps one double so callers can pass it around as an object. Most static helpers return a new
 * element, but addTo, multiplyBy, multiplyInto, divideInto and negate overwrite an argument in
 * place. Several names are plain aliases of one operation. The constants are shared instances
 * (unit is ZERO, GROUP_ONE is ONE, UNIT and SCALE are one object), so an in-place helper applied
 * to one changes it for every user.
 */
package app.vision;

/**
 * A mutable real number for the projective transforms and the angle and scale estimates. toLong
 * gives value * 2^32, which loadCoords and projectTo turn into 1/256 pixel.
 */
public class FieldElement {
    public static final FieldElement ZERO = new FieldElement();
    public static final FieldElement ONE = valueOf(1L);
    /**
     * Static fields initialise in textual order, so aliases such as this must stay below the field
     * they copy, or they would read null.
     */
    public static final FieldElement GROUP_ONE = ONE;
    /** The off-diagonal terms of a pure scale and shift. */
    public static final FieldElement unit = ZERO;
    public static final FieldElement PI = new FieldElement(Math.PI);
    /** 8.8 fixed point, as BitScale holds sizes. */
    public static final FieldElement SCALE = valueOf(256L);
    public static final FieldElement UNIT = SCALE;
    /** The smallest module size in pixels. */
    public static final FieldElement FLOOR = ONE;

    /**
     * The whole state; it is not final, so every holder of this instance sees in-place changes.
     */
    double value;

    public FieldElement() {
    }

    public FieldElement(FieldElement other) {
        value = other.value;
    }

    /**
     * Package-private, so code outside app.vision builds elements only through the factories.
     */
    FieldElement(double value) {
        this.value = value;
    }

    public void set(FieldElement other) {
        value = other.value;
    }

    public static FieldElement of(long numerator, long denominator) {
        // The numerator is cast to double first, so of(1, 3) is about 0.333, not 0. A zero
        // denominator gives Infinity or NaN instead of throwing.
        return new FieldElement((double) numerator / denominator);
    }

    public static FieldElement ofRatio(long numerator, long denominator) {
        return of(numerator, denominator);
    }

    public static FieldElement fraction(long numerator, long denominator) {
        return of(numerator, denominator);
    }

    public static FieldElement fromFraction(long numerator, long denominator) {
        return of(numerator, denominator);
    }

    public static FieldElement valueOf(long v) {
        return new FieldElement(v);
    }

    public static FieldElement fromLong(long v) {
        return valueOf(v);
    }

    public static FieldElement fromInt(int v) {
        return valueOf(v);
    }

    /** v / 2^bits. */
    public static FieldElement fromFixed(long v, long bits) {
        // fromFixed(384, 8) is 384 / 256 = 1.5. The shift uses bits mod 64, so only 0 to 62 give a
        // positive power of two.
        return of(v, 1L << bits);
    }

    public static long toLong(FieldElement a) {
        // Scales by 2^32 and truncates toward zero: 1.5 gives 6442450944 and -0.5 gives
        // -2147483648. Magnitudes beyond 2^31 saturate at the long limits, and NaN gives 0.
        return (long) (a.value * 4294967296.0);
    }

    public static int toInt(FieldElement a) {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) a.value;
    }

    public static FieldElement add(FieldElement a, FieldElement b) {
        return new FieldElement(a.value + b.value);
    }

    public static FieldElement subtract(FieldElement a, FieldElement b) {
        return new FieldElement(a.value - b.value);
    }

    public static FieldElement sub(FieldElement a, FieldElement b) {
        return subtract(a, b);
    }

    public static FieldElement multiply(FieldElement a, FieldElement b) {
        return new FieldElement(a.value * b.value);
    }

    public static FieldElement mul(FieldElement a, FieldElement b) {
        return multiply(a, b);
    }

    public static FieldElement divide(FieldElement a, FieldElement b) {
        return new FieldElement(a.value / b.value);
    }

    /** a += b. */
    public static void addTo(FieldElement a, FieldElement b) {
        a.value += b.value;
    }

    /** a *= b. */
    public static void multiplyBy(FieldElement a, FieldElement b) {
        a.value *= b.value;
    }

    public static void multiplyInto(FieldElement a, FieldElement b, FieldElement out) {
        // out may be a or b, because the product is computed before it is stored.
        out.value = a.value * b.value;
    }

    public static void divideInto(FieldElement a, FieldElement b, FieldElement out) {
        out.value = a.value / b.value;
    }

    public static void negate(FieldElement a) {
        a.value = -a.value;
    }

    public static FieldElement abs(FieldElement a) {
        return new FieldElement(Math.abs(a.value));
    }

    public static FieldElement sqrt(FieldElement a) {
        return new FieldElement(Math.sqrt(a.value));
    }

    public static FieldElement sin(FieldElement a) {
        return new FieldElement(Math.sin(a.value));
    }

    public static FieldElement cos(FieldElement a) {
        return new FieldElement(Math.cos(a.value));
    }

    public static boolean isGreater(FieldElement a, FieldElement b) {
        // Strict: equal values give false, and any comparison involving NaN is false.
        return a.value > b.value;
    }
}

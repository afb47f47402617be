import java.util.Random;

/**
 * Script Math object. E, PI, SQRT2 and SQRT1_2 are shared constants, and any other name falls
 * through to the superclass.
 */
public final class MathObject extends ScriptObject {
    private Random random;
    private static ScriptObject CONST_E = new ScriptObject(2.718281828459045D);
    private static ScriptObject CONST_PI = new ScriptObject(3.141592653589793D);
    private static ScriptObject CONST_SQRT2;
    private static ScriptObject CONST_SQRT1_2;

    static {
        new ScriptObject(Double.NaN);
        CONST_SQRT2 = new ScriptObject(Math.sqrt(2.0D));
        CONST_SQRT1_2 = new ScriptObject(Math.sqrt(0.5D));
    }

    public MathObject() {
        super.typeName = "object";
        super.stringValue = "object:math";
    }

    public final ScriptValue getProperty(String name) {
        if ("E".equals(name)) {
            return CONST_E;
        } else if ("PI".equals(name)) {
            return CONST_PI;
        } else if ("SQRT2".equals(name)) {
            return CONST_SQRT2;
        } else {
            return "SQRT1_2".equals(name) ? CONST_SQRT1_2 : super.getProperty(name);
        }
    }

    /**
     * Arguments are read from the target's arguments property. An unsupported name throws
     * ValueException.
     */
    public final ScriptValue callNamed(BytecodeInterpreter interpreter, String name, ScriptValue target) throws ValueException {
        ScriptObject arguments = (ScriptObject) ((ScriptObject) target).getProperty("arguments");
        double value;
        if ("abs".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.abs(value));
        } else if ("max".equals(name)) {
            // max and min compare only the first two arguments; any others are ignored.
            value = arguments.getElement(0).toDouble();
            double y = arguments.getElement(1).toDouble();
            return new ScriptObject(Math.max(value, y));
        } else if ("min".equals(name)) {
            value = arguments.getElement(0).toDouble();
            double y = arguments.getElement(1).toDouble();
            return new ScriptObject(Math.min(value, y));
        } else if ("random".equals(name)) {
            // The Random instance is created on first use and reused for later calls.
            if (this.random == null) {
                this.random = new Random();
            }
            return new ScriptObject(this.random.nextDouble());
        } else if ("ceil".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.ceil(value));
        } else if ("cos".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.cos(value));
        } else if ("floor".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.floor(value));
        } else if ("round".equals(name)) {
            // Halves round away from zero: 2.5 gives 3, -2.5 gives -3, and -2.4 gives -2.
            if ((value = arguments.getElement(0).toDouble()) < 0) {
                return new ScriptObject(Math.ceil(value - 0.5));
            } else {
                return new ScriptObject(Math.floor(value + 0.5));
            }
        } else if ("sin".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.sin(value));
        } else if ("sqrt".equals(name)) {
            // A negative argument yields NaN.
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.sqrt(value));
        } else if ("tan".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptObject(Math.tan(value));
        } else {
            throw new ValueException("Invalid method for Math: " + name);
        }
    }
}

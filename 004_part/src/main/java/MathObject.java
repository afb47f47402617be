/*
 * Acts as the script Math object. The constants E, PI, SQRT2 and SQRT1_2 come from shared static
 * values, and every other property lookup falls through to the superclass. Named calls read
 * numeric arguments from the target's arguments property and return a new ScriptValue. An
 * unsupported method name raises a ValueException.
 */
import java.util.Random;

public final class MathObject extends ScriptValue {
    private Random random;
    private static ScriptValue CONST_E = new ScriptValue(2.718281828459045D);
    private static ScriptValue CONST_PI = new ScriptValue(3.141592653589793D);
    private static ScriptValue CONST_SQRT2;
    private static ScriptValue CONST_SQRT1_2;

    static {
        new ScriptValue(Double.NaN);
        CONST_SQRT2 = new ScriptValue(Math.sqrt(2.0D));
        CONST_SQRT1_2 = new ScriptValue(Math.sqrt(0.5D));
    }

    /**
     * Reports itself as an object whose string form is object:math.
     */
    public MathObject() {
        super.typeName = "object";
        super.stringValue = "object:math";
    }

    public final Value getProperty(String name) {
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

    public final Value callNamed(BytecodeInterpreter interpreter, String name, Value target) throws ValueException {
        ScriptValue arguments = (ScriptValue) ((ScriptValue) target).getProperty("arguments");
        double value;
        if ("abs".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.abs(value));
        } else if ("max".equals(name)) {
            value = arguments.getElement(0).toDouble();
            double y = arguments.getElement(1).toDouble();
            return new ScriptValue(Math.max(value, y));
        } else if ("min".equals(name)) {
            value = arguments.getElement(0).toDouble();
            double y = arguments.getElement(1).toDouble();
            return new ScriptValue(Math.min(value, y));
        } else if ("random".equals(name)) {
            // The generator is created on the first random call and reused by later calls on this
            // instance.
            if (this.random == null) {
                this.random = new Random();
            }
            return new ScriptValue(this.random.nextDouble());
        } else if ("ceil".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.ceil(value));
        } else if ("cos".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.cos(value));
        } else if ("floor".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.floor(value));
        } else if ("round".equals(name)) {
            // Rounds halves away from zero: 2.5 becomes floor(3.0) = 3, -2.5 becomes ceil(-3.0) =
            // -3, and 2.4 becomes floor(2.9) = 2.
            if ((value = arguments.getElement(0).toDouble()) < 0) {
                return new ScriptValue(Math.ceil(value - 0.5));
            } else {
                return new ScriptValue(Math.floor(value + 0.5));
            }
        } else if ("sin".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.sin(value));
        } else if ("sqrt".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.sqrt(value));
        } else if ("tan".equals(name)) {
            value = arguments.getElement(0).toDouble();
            return new ScriptValue(Math.tan(value));
        } else {
            throw new ValueException("Invalid method for Math: " + name);
        }
    }
}

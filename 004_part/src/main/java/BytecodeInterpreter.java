/*
 * Loads a compiled script image (bytecode, a string pool, named function entry points and an
 * optional line table) and runs it on a stack machine whose call frames are ScriptFunction
 * objects. load parses the stream and calls initGlobals, which tears down any earlier host
 * objects, builds a fresh global frame holding the script's functions and the host built-ins, and
 * sets pc to the entry point; bindBrowser may then add page globals. runFor and runToEnd drive
 * execution by calling step repeatedly; step decodes one opcode and works on currentScope's
 * operand stack. A call pushes the caller onto scopeStack and records its return offset in the new
 * frame's pendingIndex. Host code enters through callByName or callFunction, and errors flow
 * through throwValue, which searches frame exception tables or rethrows with a trace built from
 * the debug table.
 */
import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An instance holds one loaded program; pc, currentScope and scopeStack together form the single
 * execution context that every entry point shares, and the run and call methods lock the instance
 * while using it.
 */
public final class BytecodeInterpreter {
    // Stack machine interpreter for compiled script bytecode
    private static final ScriptValue ZERO = new ScriptValue(0L);
    private static final ScriptValue ONE = new ScriptValue(1L);
    private static final ScriptValue TWO = new ScriptValue(2L);
    private static final ScriptValue NEG_ONE = new ScriptValue(-1L);
    private static final ScriptValue NEG_TWO = new ScriptValue(-2L);
    /**
     * Bytecode of the loaded program, capped at 65536 bytes by load; the read helpers index it
     * without bounds checks, so running past its end raises ArrayIndexOutOfBoundsException.
     */
    private byte[] code;
    /**
     * String pool from the image; constants runs parallel to it and caches the ScriptValue for
     * each string the first time opcode 4 pushes it.
     */
    private String[] strings;
    private ScriptValue[] constants;
    /**
     * Maps each named top-level function to a ScriptValue holding its entry offset; initGlobals
     * copies every entry into the global frame.
     */
    private Hashtable symbolTable;
    /**
     * Parallel arrays from the optional debug section: debugOffsets holds code offsets that
     * findDebugIndex binary-searches, so they must ascend, and debugInfo holds the matching packed
     * source id and line.
     */
    private int[] debugOffsets;
    private int[] debugInfo;
    /**
     * Offset of the next byte step decodes; jumps assign it directly and calls save it in the new
     * frame's pendingIndex.
     */
    private int pc;
    /**
     * Holds the error throwValue is dispatching, from wrapping until a handler receives it or it
     * is rethrown.
     */
    private Value pendingError;
    /**
     * Outermost frame: holds globals, built-ins and top-level functions, and is the fallback for
     * name lookups that miss in currentScope.
     */
    private ScriptFunction globalScope;
    /**
     * Active frame; every opcode pushes and pops on its operand stack, and its properties are the
     * local variables.
     */
    private ScriptFunction currentScope;
    /**
     * Caller frames, innermost last; a call pushes currentScope here and a return pops it back.
     */
    private Vector scopeStack;
    /**
     * Host description handed to the database, file and request objects built in initGlobals; when
     * null, the widget info properties are not installed.
     */
    private WidgetInfo host;
    /**
     * Host objects created by initGlobals, plus multimediaObject from bindBrowser; release and
     * initGlobals both tear them down and null them.
     */
    private WidgetPlatform systemObject;
    private WidgetDatabase dbObject;
    private TimerObject timerObject;
    private FileHandler fileObject;
    private MultimediaWidget multimediaObject;

    /**
     * Builds an empty global frame so getGlobalScope returns a usable frame before load; nothing
     * can run until load sets code and pc.
     */
    public BytecodeInterpreter() {
        this.pc = 0;
        this.scopeStack = new Vector();
        this.globalScope = ScriptFunction.newObject();
        this.currentScope = this.globalScope;
    }

    public BytecodeInterpreter(WidgetInfo host) {
        this();
        this.host = host;
    }

    public final WidgetInfo getHost() {
        return this.host;
    }

    /**
     * Tears down the host objects in the same order initGlobals does, then drops every frame.
     * globalScope is null afterwards, so load must run again before any call, since its
     * initGlobals builds new frames.
     */
    public final void release() {
        if (this.systemObject != null) {
            WidgetPlatform.unregisterListener(this);
            this.systemObject = null;
        }
        if (this.timerObject != null) {
            TimerObject tmr = this.timerObject;
            // cancelTimer is given -1 here and in initGlobals.
            tmr.cancelTimer(-1);
            this.timerObject = null;
        }
        if (this.dbObject != null) {
            this.dbObject.destroy();
            this.dbObject = null;
        }
        if (this.fileObject != null) {
            FileHandler.closeAll();
            this.fileObject = null;
        }
        if (this.multimediaObject != null) {
            MultimediaWidget.releaseAll();
            this.multimediaObject = null;
        }
        this.scopeStack.removeAllElements();
        this.currentScope = null;
        this.globalScope = null;
    }

    /**
     * Checks the same header bytes load accepts, both the one-byte and two-byte variants;
     * short-circuit evaluation stops reading at the first mismatched byte, and reset is called on
     * both outcomes before returning.
     */
    public static final boolean isBytecodeStream(ByteDataInput dis) {
        int b0;
        if (dis.read() == 0 && dis.read() == 74 && dis.read() == 83 && dis.read() == 67 && (((b0 = dis.read()) == 0 || (b0 == 49 && dis.read() == 0)))) {
            dis.reset();
            return true;
        }
        dis.reset();
        return false;
    }

    /**
     * Reads the image in a fixed order: header, code length and bytes, string pool, named function
     * table, then the optional debug table, and finally calls initGlobals. Each count is range
     * checked and throws UserScriptException before its array is allocated.
     */
    public final void load(DataInput in) throws UserScriptException, IOException {
        int ver = -1;
        // header: 0 'J' 'S' 'C', then 0 (UTF-8 strings) or '1' 0 (UTF-16 strings)
        if (in.readByte() == 0 && in.readByte() == 74 && in.readByte() == 83 && in.readByte() == 67) {
            byte b0 = in.readByte();
            if (b0 == 0) {
                ver = 0;
            } else if (b0 == 49 && in.readByte() == 0) {
                ver = 1;
            }
        }
        // ver stays -1 when any header byte differs, including a '1' that is not followed by 0.
        if (ver < 0) {
            throw new UserScriptException("Unrecognized bytecode");
        }
        this.pc = 0;
        // Example: a length of 70000 is rejected, while 65536 is the largest accepted.
        int len = in.readInt();
        if (len < 0 || len > 65536) {
            throw new UserScriptException("Corrupt bytecode");
        }
        this.code = new byte[len];
        in.readFully(this.code);
        int nbStrings = in.readInt();
        if (nbStrings < 0 || nbStrings > 2048) {
            throw new UserScriptException("Corrupt bytecode");
        }
        this.strings = new String[nbStrings];
        this.constants = new ScriptValue[nbStrings];
        // Each string is prefixed by an unsigned 16-bit length counting bytes in version 0 and
        // 16-bit units in version 1, so one entry holds at most 65535 of either.
        for (int i = 0; i < nbStrings; i++) {
            int slen = in.readUnsignedShort();
            if (ver == 0) {
                byte[] buf = new byte[slen];
                in.readFully(buf);
                // new String with a charset name throws UnsupportedEncodingException when that
                // charset is missing; the fallback then decodes with the platform default charset.
                try {
                    this.strings[i] = new String(buf, "UTF-8");
                } catch (Exception e) {
                    this.strings[i] = new String(buf);
                }
            } else if (ver == 1) {
                char[] buf2 = new char[slen];
                for (int c = 0; c < slen; c++) {
                    buf2[c] = (char) in.readUnsignedShort();
                }
                this.strings[i] = new String(buf2);
            }
        }
        this.symbolTable = new Hashtable();
        int nbNames = in.readInt();
        if (nbNames < 0 || nbNames > 512) {
            throw new UserScriptException("Corrupt bytecode");
        }
        for (int i2 = 0; i2 < nbNames; i2++) {
            // Each entry pairs a string id naming the function with its entry offset in code; both
            // are range checked, so with 10 strings and 500 code bytes, an id of 10 or an offset
            // of 500 fails.
            int stringId = in.readInt();
            int pc = in.readInt();
            if (stringId < 0 || stringId >= nbStrings || pc < 0 || pc >= len) {
                throw new UserScriptException("Corrupt bytecode");
            }
            // callFunction and opcode 16 later read this value's toInt as the entry pc.
            ScriptValue func = new ScriptValue(pc, this);
            String name = this.strings[stringId];
            // A duplicate name replaces the earlier entry, because Hashtable.put keeps the last
            // value.
            this.symbolTable.put(name, func);
        }
        // Any exception while reading this section is swallowed, so an image that ends right after
        // the name table still loads.
        try {
            int debugCount = in.readInt();
            if (debugCount < 0 || debugCount > 65536) {
                throw new UserScriptException("Corrupt bytecode");
            }
            this.debugOffsets = new int[debugCount];
            this.debugInfo = new int[debugCount];
            for (int i3 = 0; i3 < debugCount; i3++) {
                this.debugOffsets[i3] = in.readInt();
                this.debugInfo[i3] = in.readInt();
            }
        } catch (Exception e2) {
        }
        // Runs last, because it reads code[0] and enumerates symbolTable, both set above.
        initGlobals();
    }

    /**
     * Rebuilds all runtime state for the loaded program. It first tears down host objects left by
     * a previous load, so a reload does not keep the old timers, listener, database or open files
     * alive.
     */
    private void initGlobals() {
        if (this.systemObject != null) {
            WidgetPlatform.unregisterListener(this);
            this.systemObject = null;
        }
        if (this.timerObject != null) {
            TimerObject tmr = this.timerObject;
            tmr.cancelTimer(-1);
            this.timerObject = null;
        }
        if (this.dbObject != null) {
            this.dbObject.destroy();
            this.dbObject = null;
        }
        if (this.fileObject != null) {
            FileHandler.closeAll();
            this.fileObject = null;
        }
        if (this.multimediaObject != null) {
            MultimediaWidget.releaseAll();
            this.multimediaObject = null;
        }
        this.scopeStack.removeAllElements();
        // Both pointers start at one fresh frame and scopeStack is empty, so a return at this
        // level stops execution.
        ScriptFunction scriptFunction = ScriptFunction.newObject();
        this.globalScope = scriptFunction;
        this.currentScope = scriptFunction;
        // Each named function becomes a global property, so opcodes 11 and 16 and callByName find
        // it through globalScope.
        Enumeration keys = this.symbolTable.keys();
        while (keys.hasMoreElements()) {
            String name2 = (String) keys.nextElement();
            ScriptValue func2 = (ScriptValue) this.symbolTable.get(name2);
            this.globalScope.setProperty(name2, func2);
        }
        // The global frame's exception table begins at offset 0 of code; setting it here lets
        // throwValue find top-level handlers.
        this.globalScope.setExceptionTable(this.code, 0);
        // Entry point: skips one count byte plus 12 bytes per counted entry at the start of code.
        // Example: code[0] = 2 gives (2 * 3 << 2) + 1 = 25.
        this.pc = (((this.code[0] & 255) * 3) << 2) + 1;
        this.timerObject = new TimerObject();
        // One plain object is exposed under two global names and carries the host services; most
        // services are also installed twice, under capitalized and lowercase names.
        ScriptValue widget = new ScriptValue();
        this.globalScope.setProperty("plusmo", widget);
        this.globalScope.setProperty("widget", widget);
        this.systemObject = new WidgetPlatform();
        widget.setProperty("system", this.systemObject);
        widget.setProperty("platform", this.systemObject);
        this.dbObject = new WidgetDatabase(this.host);
        widget.setProperty("DB", this.dbObject);
        widget.setProperty("db", this.dbObject);
        SocketObject so = new SocketObject();
        widget.setProperty("Socket", so);
        widget.setProperty("socket", so);
        // With a host, this object's own widget property is the host description, separate from
        // the global widget name that refers to the object itself.
        if (this.host != null) {
            widget.setProperty("widget", this.host);
            widget.setProperty("widgetinfo", this.host);
        }
        widget.setProperty("widgetmgr", WidgetManager.getInstance());
        widget.setProperty("InputStreamReader", new InputStreamObject());
        this.fileObject = new FileHandler(this.host);
        widget.setProperty("File", this.fileObject);
        widget.setProperty("file", this.fileObject);
        // Constructor and namespace objects placed directly in the global frame rather than on the
        // widget object.
        this.globalScope.setProperty("Array", new ScriptValue());
        this.globalScope.setProperty("Object", new UserObject());
        this.globalScope.setProperty("Date", new JsDate());
        this.globalScope.setProperty("XMLHttpRequest", new XmlHttpRequest(this.host));
        this.globalScope.setProperty("Math", new MathObject());
        // Built-ins are ScriptFunction wrappers naming a method on the platform or timer object;
        // opcode 16 runs them natively through call without opening a bytecode frame. encodeURI
        // and decodeURI map to the methods named encode and decode.
        this.globalScope.setProperty("parseInt", new ScriptFunction(this.systemObject, "parseInt", this));
        this.globalScope.setProperty("parseFloat", new ScriptFunction(this.systemObject, "parseFloat", this));
        this.globalScope.setProperty("setTimeout", new ScriptFunction(this.timerObject, "setTimeout", this));
        this.globalScope.setProperty("setInterval", new ScriptFunction(this.timerObject, "setInterval", this));
        this.globalScope.setProperty("clearTimeout", new ScriptFunction(this.timerObject, "clearTimeout", this));
        this.globalScope.setProperty("clearInterval", new ScriptFunction(this.timerObject, "clearInterval", this));
        this.globalScope.setProperty("escape", new ScriptFunction(this.systemObject, "escape", this));
        this.globalScope.setProperty("unescape", new ScriptFunction(this.systemObject, "unescape", this));
        this.globalScope.setProperty("encodeURI", new ScriptFunction(this.systemObject, "encode", this));
        this.globalScope.setProperty("decodeURI", new ScriptFunction(this.systemObject, "decode", this));
    }

    /**
     * Adds page globals to an already loaded program and returns the global frame. load must run
     * first: this fetches the widget object initGlobals stored and casts it to ScriptValue.
     * Keeping the multimedia object in its field lets release and a later initGlobals free it; a
     * second call replaces these globals and that object.
     */
    public final ScriptFunction bindBrowser(BrowserWindow browser, Value document) {
        this.globalScope.setProperty("window", browser);
        this.globalScope.setProperty("document", document);
        this.globalScope.setProperty("Option", new OptionElement());
        this.globalScope.setProperty("Image", new ImageElement(browser));
        this.globalScope.setProperty("alert", new ScriptFunction(this.systemObject, "alert", this));
        this.globalScope.setProperty("confirm", new ScriptFunction(this.systemObject, "confirm", this));
        ScriptValue widget = (ScriptValue) this.globalScope.getProperty("widget");
        this.multimediaObject = new MultimediaWidget(browser);
        widget.setProperty("Multimedia", this.multimediaObject);
        widget.setProperty("multimedia", this.multimediaObject);
        return this.globalScope;
    }

    /**
     * Consumes one code byte and returns it in the range 0 to 255.
     */
    private final int readUnsignedByte() {
        return this.code[this.pc++] & 255;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258. Jump targets and integer literals are read through
     * here.
     */
    private final int readInt() {
        int val = ((this.code[this.pc] & 255) << 24) + ((this.code[this.pc + 1] & 255) << 16) + ((this.code[this.pc + 2] & 255) << 8) + (this.code[this.pc + 3] & 255);
        this.pc += 4;
        return val;
    }

    /**
     * Big-endian 64-bit read; opcode 56 reinterprets the result as IEEE 754 double bits.
     */
    private final long readLong() {
        long val = ((long) (this.code[this.pc] & 255) << 56) + ((long) (this.code[this.pc + 1] & 255) << 48) + ((long) (this.code[this.pc + 2] & 255) << 40) + ((long) (this.code[this.pc + 3] & 255) << 32) + ((long) (this.code[this.pc + 4] & 255) << 24) + ((long) (this.code[this.pc + 5] & 255) << 16) + ((long) (this.code[this.pc + 6] & 255) << 8) + (this.code[this.pc + 7] & 255);
        this.pc += 8;
        return val;
    }

    public final ScriptFunction getGlobalScope() {
        return this.globalScope;
    }

    /**
     * Looks the name up only in the global frame, never in currentScope; UNDEFINED is matched by
     * reference.
     */
    public final Value callByName(String name, Value self, Value args) throws ValueException {
        Value fun;
        synchronized (this) {
            fun = this.globalScope.getProperty(name);
            if (fun == ScriptValue.UNDEFINED) {
                throw attachStackTrace(new ValueException("Undefined function: " + name));
            }
            return callFunction(fun, self, args);
        }
    }

    /**
     * Runs a function to completion on the calling thread and returns its value. The typeName test
     * compares references, so typeName must return the interned literal. Native ScriptFunction
     * values run through call with no frame. Bytecode functions get a frame whose pendingIndex of
     * -1 makes opcode 18 stop runToEnd when they return; the saved pc is then restored so an
     * interrupted run resumes where it was.
     */
    public final Value callFunction(Value fun, Value self, Value args) throws ValueException {
        synchronized (this) {
            if (fun.typeName() != "function") {
                throw attachStackTrace(new ValueException("Invalid function"));
            }
            if (args == null) {
                args = new ScriptValue();
            }
            if (fun instanceof ScriptFunction) {
                ScriptFunction f = (ScriptFunction) fun;
                return f.call(null, args);
            }
            int pc = this.pc;
            this.scopeStack.addElement(this.currentScope);
            ScriptFunction scriptFunction = ScriptFunction.newObject();
            this.currentScope = scriptFunction;
            scriptFunction.pendingIndex = -1;
            this.currentScope.setProperty("arguments", args);
            if (self == null) {
                // With no receiver, the new frame itself serves as this.
                this.currentScope.setProperty("this", this.currentScope);
            } else {
                this.currentScope.setProperty("this", self);
            }
            // The toInt of a bytecode function value is its entry offset in code.
            this.pc = fun.toInt();
            runToEnd();
            this.pc = pc;
            // After opcode 18, currentScope is the caller frame again with the return value on
            // top; popping it leaves the caller's stack as it was before the call.
            return this.currentScope.pop();
        }
    }

    /**
     * Dispatches an error: wraps a non-exception value into a ValueException using its string
     * form, attaches a stack trace, then searches exception tables starting with the active frame.
     * On a match the error is pushed on that frame's stack and execution resumes at the handler.
     * Otherwise saved frames are popped one by one and each is searched with the same pc; if none
     * matches the exception propagates out of step, leaving scopeStack empty.
     */
    private final void throwValue(Value value) throws ValueException {
        this.pendingError = value;
        if (!(this.pendingError instanceof ValueException)) {
            this.pendingError = new ValueException(this.pendingError.toString());
        }
        attachStackTrace((ValueException) this.pendingError);
        // Only a positive offset counts as a handler; zero or negative means none covers pc.
        int handlerPc = this.currentScope.findHandler(this.pc);
        if (handlerPc > 0) {
            this.currentScope.push(this.pendingError);
            this.pendingError = null;
            this.pc = handlerPc;
            return;
        }
        boolean caught = false;
        while (this.scopeStack.size() > 0) {
            this.currentScope = (ScriptFunction) this.scopeStack.elementAt(this.scopeStack.size() - 1);
            this.scopeStack.removeElementAt(this.scopeStack.size() - 1);
            int handlerPc2 = this.currentScope.findHandler(this.pc);
            if (handlerPc2 > 0) {
                this.currentScope.push(this.pendingError);
                this.pendingError = null;
                caught = true;
                this.pc = handlerPc2;
                return;
            }
        }
        if (!caught) {
            throw ((ValueException) this.pendingError);
        }
    }

    /**
     * Binary search for the debug entry covering pc: an exact match, otherwise the last offset
     * below pc. Example: offsets 0, 10, 20 and pc 15 narrow low to 1, which is returned. A pc
     * before the first offset still yields 0; -1 comes back only when there is no debug table.
     */
    private int findDebugIndex(int pc) {
        int low = 0;
        int high = 0;
        if (this.debugOffsets != null && this.debugOffsets.length > 0) {
            high = this.debugOffsets.length;
            while (low + 1 < high) {
                int mid = low + ((high - low) / 2);
                if (pc == this.debugOffsets[mid]) {
                    return mid;
                }
                if (pc > this.debugOffsets[mid]) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
        }
        if (low < high) {
            return low;
        }
        return -1;
    }

    /**
     * Example: info (3 << 20) | 42 names pool string 3; an id outside the pool gives unknown.
     */
    private String debugSourceName(int index) {
        int id = this.debugInfo[index] >> 20;
        if (id >= 0 && id < this.strings.length) {
            return this.strings[id];
        }
        return "unknown";
    }

    /**
     * Builds the trace with the current pc first, then one entry per saved frame, walking
     * scopeStack from innermost outward and using each frame's pendingIndex as its location; the
     * walk stops at the first frame whose pendingIndex is zero or negative. The list is then
     * reversed so the outermost location comes first, and offsets with no debug entry print as raw
     * code offsets.
     */
    private ValueException attachStackTrace(ValueException exc) {
        int depth;
        Vector trace = new Vector();
        // debug info: upper bits index the source name string, lower 20 bits hold the line
        int index = findDebugIndex(this.pc);
        if (index >= 0) {
            trace.addElement("    at " + debugSourceName(index) + ": line " + (this.debugInfo[index] & 1048575));
        } else {
            trace.addElement("    at unknown: @+" + this.pc);
        }
        int size = this.scopeStack.size();
        do {
            size--;
            // A frame opened by callFunction has pendingIndex -1, so the walk stops there.
            if (size < 0 || (depth = ((ScriptFunction) this.scopeStack.elementAt(size)).pendingIndex) <= 0) {
                break;
            }
            int index2 = findDebugIndex(depth);
            if (index2 >= 0) {
                trace.addElement("    at " + debugSourceName(index2) + ": line " + (this.debugInfo[index2] & 1048575));
            } else {
                trace.addElement("    at unknown: @+" + depth);
            }
        } while (depth > 0);
        // Reversal: with entries [current, caller] the tags become [caller, current].
        String[] tags = new String[trace.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = (String) trace.elementAt((tags.length - i) - 1);
        }
        exc.tags = tags;
        return exc;
    }

    /**
     * Executes steps in batches of yieldLoops, comparing elapsed time with ms after each batch and
     * yielding the thread between batches. Example: ms 50 and yieldLoops 100 run 100 steps, then
     * throw if more than 50 ms have passed since the start. The clock is read only between
     * batches, so one batch can overrun ms, and with yieldLoops zero no step runs and the loop
     * ends only through the timeout exception.
     */
    public final void runFor(int ms, int yieldLoops) throws ValueException, UserScriptException {
        // Holds the start time; the actual limit is deadline + ms.
        long deadline = System.currentTimeMillis();
        boolean hasMore = true;
        synchronized (this) {
            while (hasMore) {
                int i = 0;
                while (hasMore && i < yieldLoops) {
                    hasMore = step();
                    i++;
                }
                // The timeout message names the source file from the debug table when pc has an
                // entry.
                if (deadline + ms < System.currentTimeMillis()) {
                    int index = findDebugIndex(this.pc);
                    if (index >= 0) {
                        throw new UserScriptException("Too long to execute in " + debugSourceName(index));
                    }
                    throw new UserScriptException("Too long to execute");
                } else if (yieldLoops > 0) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Runs until step reports that the outermost frame or a host-initiated call has returned, with
     * no time limit.
     */
    public final void runToEnd() throws ValueException {
        synchronized (this) {
            do {
            } while (step());
        }
    }

    /**
     * Decodes the opcode at pc and runs it on currentScope's operand stack; operand bytes follow
     * the opcode inline. Returns false only from opcode 18 when there is nothing to resume, and
     * unknown opcodes consume only their own byte.
     */
    private boolean step() throws ValueException {
        boolean hasMore = true;
        switch (readUnsignedByte()) {
            // Pushes another reference to an existing stack slot, chosen by the following byte.
            case 1:
                this.currentScope.push(this.currentScope.peek(readUnsignedByte()));
                break;
            case 2:
                // Values -2 to 2 reuse the shared constants; any other value allocates.
                int intVal = readInt();
                switch (intVal) {
                    case -2:
                        this.currentScope.push(NEG_TWO);
                        break;
                    case -1:
                        this.currentScope.push(NEG_ONE);
                        break;
                    case 0:
                        this.currentScope.push(ZERO);
                        break;
                    case 1:
                        this.currentScope.push(ONE);
                        break;
                    case 2:
                        this.currentScope.push(TWO);
                        break;
                    default:
                        this.currentScope.push(new ScriptValue(intVal));
                        break;
                }
                break;
            case 3:
                long longVal = readLong();
                // A long that fits in int selects the shared constants as opcode 2 does; otherwise
                // 3, which has no case label, forces the default. Example: 4294967296 truncates to
                // 0, fails the equality test and is pushed as a new long rather than ZERO.
                switch (longVal == (int) longVal ? (int) longVal : 3) {
                    case -2:
                        this.currentScope.push(NEG_TWO);
                        break;
                    case -1:
                        this.currentScope.push(NEG_ONE);
                        break;
                    case 0:
                        this.currentScope.push(ZERO);
                        break;
                    case 1:
                        this.currentScope.push(ONE);
                        break;
                    case 2:
                        this.currentScope.push(TWO);
                        break;
                    default:
                        this.currentScope.push(new ScriptValue(longVal));
                        break;
                }
                break;
            case 4:
                int index = readInt();
                // Strings are wrapped once and cached in constants, so every push of an index
                // yields the same object; an index outside the pool pushes nothing.
                if (index >= 0 && index < this.strings.length) {
                    ScriptValue str = this.constants[index];
                    if (str == null) {
                        ScriptValue[] scriptValueArr = this.constants;
                        ScriptValue scriptValue = new ScriptValue(this.strings[index]);
                        str = scriptValue;
                        scriptValueArr[index] = scriptValue;
                    }
                    this.currentScope.push(str);
                    break;
                }
                break;
            case 5:
                this.currentScope.push(ScriptValue.TRUE);
                break;
            case 6:
                this.currentScope.push(ScriptValue.FALSE);
                break;
            case 7:
                this.currentScope.push(ScriptValue.NULL);
                break;
            case 8:
                this.currentScope.push(ScriptValue.UNDEFINED);
                break;
            case 9:
                // Pushes a new empty object literal.
                this.currentScope.push(new UserObject());
                break;
            case 10:
                this.currentScope.pop();
                break;
            case 11:
                // Variable read: the name is on top; it is looked up in the active frame, then
                // globals, and a null result becomes undefined.
                Value found;
                Value nameVal = this.currentScope.pop();
                String name = nameVal.toString();
                Value result = this.currentScope.getProperty(name);
                if (result == ScriptValue.UNDEFINED && this.currentScope != this.globalScope) {
                    result = this.globalScope.getProperty(name);
                }
                ScriptFunction scriptFunction = this.currentScope;
                if (result == null) {
                    found = ScriptValue.UNDEFINED;
                } else {
                    found = result;
                }
                scriptFunction.push(found);
                break;
            case 12:
                // Assignment: pops the name, then the value. A name already defined in the active
                // frame is updated there; any other name goes to globals, so assigning an
                // undeclared name inside a function creates a global. The value is pushed back as
                // the expression's result.
                Value nameVal2 = this.currentScope.pop();
                Value value = this.currentScope.pop();
                String name2 = nameVal2.toString();
                if (this.currentScope.getProperty(name2) != ScriptValue.UNDEFINED) {
                    this.currentScope.setProperty(name2, value);
                } else {
                    this.globalScope.setProperty(name2, value);
                }
                this.currentScope.push(value);
                break;
            case 13:
                // Local declaration: binds the value in the active frame even when a global has
                // that name, and pushes nothing.
                Value nameVal3 = this.currentScope.pop();
                Value value2 = this.currentScope.pop();
                this.currentScope.setProperty(nameVal3.toString(), value2);
                break;
            case 14:
                // Member read: key on top, object beneath; reading from undefined or null yields
                // undefined instead of an error.
                Value key = this.currentScope.pop();
                Value object = this.currentScope.pop();
                if (object == ScriptValue.UNDEFINED || object == ScriptValue.NULL) {
                    this.currentScope.push(ScriptValue.UNDEFINED);
                    break;
                } else {
                    this.currentScope.push(object.getMember(key));
                    break;
                }
            case 15:
                // Member write pops key, object, then value, and pushes the value as the result;
                // writing to undefined or null raises a script error.
                Value key2 = this.currentScope.pop();
                Value object2 = this.currentScope.pop();
                Value value3 = this.currentScope.pop();
                if (object2 != ScriptValue.UNDEFINED && object2 != ScriptValue.NULL) {
                    object2.setAt(key2, value3);
                    this.currentScope.push(value3);
                    break;
                } else {
                    throwValue(new ValueException("Undefined property: " + key2 + " set to " + value3));
                    break;
                }
            case 16:
                // Call: the stack holds the receiver, the member name, each argument, and the
                // count on top. Arguments are popped last-first into positions count-1 down to 0,
                // so they keep source order.
                Value count = this.currentScope.pop();
                ScriptValue args = new ScriptValue();
                for (int i = count.toInt() - 1; i >= 0; i--) {
                    args.setElement(i, this.currentScope.pop());
                }
                Value nameVal4 = this.currentScope.pop();
                Value funObject = this.currentScope.pop();
                boolean isCall = false;
                // A null receiver marks an unqualified call: the name is resolved in the active
                // frame, then globals. A native built-in found this way runs at once and its
                // result is pushed with no frame opened; otherwise the active frame itself becomes
                // the receiver.
                if (funObject == ScriptValue.NULL) {
                    ScriptFunction scriptFunction2 = this.currentScope;
                    funObject = scriptFunction2;
                    isCall = true;
                    Value fun = scriptFunction2.getProperty(nameVal4.toString());
                    if (fun == ScriptValue.UNDEFINED && this.currentScope != this.globalScope) {
                        fun = this.globalScope.getProperty(nameVal4.toString());
                    }
                    if (fun != ScriptValue.UNDEFINED && (fun instanceof ScriptFunction)) {
                        ScriptFunction func = (ScriptFunction) fun;
                        Value result2 = func.call(null, args);
                        this.currentScope.push(result2);
                        break;
                    }
                }
                // The callee frame opens before callability is checked; pendingIndex holds the
                // offset after this instruction, where opcode 18 resumes. Any error raised below
                // is dispatched with this new frame on top.
                int pc = this.pc;
                this.scopeStack.addElement(this.currentScope);
                ScriptFunction scriptFunction3 = ScriptFunction.newObject();
                this.currentScope = scriptFunction3;
                scriptFunction3.pendingIndex = pc;
                this.currentScope.setProperty("arguments", args);
                this.currentScope.setProperty("this", funObject);
                String type = funObject.typeName();
                // Only object, function and string receivers may be called.
                if (type != "object" && type != "function" && type != "string") {
                    throwValue(new ValueException("Object is not callable: " + nameVal4));
                    break;
                }
                Value resolved = null;
                // Host objects try callNamed first; a non-null result means the host handled the
                // call itself.
                if (!(funObject instanceof ScriptFunction) && !(funObject instanceof UserObject)) {
                    try {
                        resolved = funObject.callNamed(this, nameVal4.toString(), this.currentScope);
                    } catch (ValueException e) {
                        throwValue(e);
                        break;
                    }
                }
                // Bytecode path: the member's toInt is the entry pc, and the callee's prologue
                // (opcode 17) binds parameters. For unqualified calls a miss on the receiver falls
                // back to globals.
                if (resolved == null) {
                    Value resolved2 = funObject.getMember(nameVal4);
                    if (isCall && resolved2 == ScriptValue.UNDEFINED) {
                        resolved2 = this.globalScope.getMember(nameVal4);
                    }
                    if (resolved2.typeName() == "function") {
                        this.pc = resolved2.toInt();
                        break;
                    } else {
                        throwValue(new ValueException("Object is not callable: " + nameVal4));
                        break;
                    }
                } else {
                    // Host call finished synchronously: drops the new frame, pushes the result on
                    // the caller's stack and resumes at the saved offset, as opcode 18 does for
                    // bytecode functions.
                    int depth = this.scopeStack.size();
                    if (depth > 0) {
                        ScriptFunction scriptFunction4 = this.currentScope;
                        ScriptFunction returnFun = scriptFunction4;
                        this.currentScope = (ScriptFunction) this.scopeStack.elementAt(depth - 1);
                        this.scopeStack.removeElementAt(depth - 1);
                        this.currentScope.push(resolved);
                        this.pc = returnFun.pendingIndex;
                        break;
                    } else {
                        break;
                    }
                }
            case 17:
                // Function prologue: pops the parameter count, then that many names, binding the
                // first popped name to argument 0, the next to argument 1, and so on. Example:
                // count 2 with a on top and b beneath binds a to arguments[0] and b to
                // arguments[1]. Last it pops the offset of this function's exception table.
                int number = this.currentScope.pop().toInt();
                Value arguments = this.currentScope.getProperty("arguments");
                if (arguments instanceof ScriptValue) {
                    ScriptValue argsObject = (ScriptValue) arguments;
                    for (int j = 0; j < number; j++) {
                        Value nameVal5 = this.currentScope.pop();
                        String name3 = nameVal5.toString();
                        Value defaultVal = argsObject.getElement(j);
                        if (defaultVal == ScriptValue.UNDEFINED) {
                            this.currentScope.setProperty(name3, ScriptValue.UNDEFINED);
                        } else {
                            this.currentScope.setProperty(name3, defaultVal);
                        }
                    }
                }
                Value tableOffset = this.currentScope.pop();
                // Installing the table on the callee frame lets throwValue find handlers inside
                // this function.
                this.currentScope.setExceptionTable(this.code, tableOffset.toInt());
                break;
            case 18:
                // Return: moves the callee's top value onto the caller's stack and resumes at the
                // callee's pendingIndex. A negative pendingIndex, set by callFunction, or an empty
                // scopeStack ends the run loop instead; at the outermost level the value stays on
                // the global frame's stack.
                int depth2 = this.scopeStack.size();
                if (depth2 > 0) {
                    ScriptFunction scriptFunction5 = this.currentScope;
                    ScriptFunction fun2 = scriptFunction5;
                    this.currentScope = (ScriptFunction) this.scopeStack.elementAt(depth2 - 1);
                    this.scopeStack.removeElementAt(depth2 - 1);
                    Value retVal = fun2.pop();
                    this.currentScope.push(retVal);
                    int index2 = fun2.pendingIndex;
                    if (index2 >= 0) {
                        this.pc = index2;
                        break;
                    } else {
                        hasMore = false;
                        break;
                    }
                } else {
                    hasMore = false;
                    break;
                }
            case 19:
                // Construction: the stack holds the class name, the constructor, the arguments and
                // the count on top. A new object tagged with the name is pushed on the caller's
                // stack before the constructor frame opens with that object as this.
                Value number2 = this.currentScope.pop();
                ScriptValue args2 = new ScriptValue();
                int j2 = number2.toInt() - 1;
                while (j2 >= 0) {
                    args2.setElement(j2, this.currentScope.pop());
                    j2--;
                }
                Value klass = this.currentScope.pop();
                Value nameVal6 = this.currentScope.pop();
                UserObject userObject = new UserObject(nameVal6.toString());
                this.currentScope.push(userObject);
                int pc2 = this.pc;
                this.scopeStack.addElement(this.currentScope);
                ScriptFunction scriptFunction6 = ScriptFunction.newObject();
                this.currentScope = scriptFunction6;
                scriptFunction6.pendingIndex = pc2;
                this.currentScope.setProperty("arguments", args2);
                this.currentScope.setProperty("this", userObject);
                Value result3 = null;
                // Anything other than a plain bytecode function value is treated as a native
                // constructor and asked through callNamed; a null result falls through to running
                // klass as bytecode from its toInt entry.
                if (klass.getClass() != ScriptValue.class || klass.typeName() != "function") {
                    try {
                        result3 = klass.callNamed(this, null, this.currentScope);
                    } catch (ValueException e2) {
                        throwValue(e2);
                        break;
                    }
                }
                if (result3 == null) {
                    this.pc = klass.toInt();
                    break;
                } else {
                    // Native constructor finished: replaces the placeholder object with the result
                    // and pushes it a second time, leaving the same two slots a bytecode
                    // constructor leaves once opcode 18 adds its return value above the object.
                    int depth3 = this.scopeStack.size();
                    if (depth3 > 0) {
                        ScriptFunction scriptFunction7 = this.currentScope;
                        ScriptFunction ctrFun = scriptFunction7;
                        this.currentScope = (ScriptFunction) this.scopeStack.elementAt(depth3 - 1);
                        this.scopeStack.removeElementAt(depth3 - 1);
                        this.currentScope.pop();
                        this.currentScope.push(result3);
                        this.currentScope.push(result3);
                        this.pc = ctrFun.pendingIndex;
                        break;
                    } else {
                        break;
                    }
                }
            case 20:
                // typeof: pushes the type name as a string value.
                Value typeVal = this.currentScope.pop();
                this.currentScope.push(new ScriptValue(typeVal.typeName()));
                break;
            case 21:
                // Instance test: the value on top is the expected class name, compared with the
                // object's className; an object without a class name yields false.
                Value value5 = this.currentScope.pop();
                Value obj = this.currentScope.pop();
                String category = obj.className();
                if (category == null || !category.equals(value5.toString())) {
                    this.currentScope.push(ScriptValue.FALSE);
                    break;
                } else {
                    this.currentScope.push(ScriptValue.TRUE);
                    break;
                }
            case 22:
                // Delete by name: tries the active frame and, on FALSE, retries in globals; the
                // result of the last attempt is pushed.
                Value nameVal7 = this.currentScope.pop();
                Value value6 = this.currentScope.deleteMember(nameVal7);
                if (value6 == ScriptValue.FALSE) {
                    value6 = this.globalScope.deleteMember(nameVal7);
                }
                this.currentScope.push(value6);
                break;
            case 23:
                // Delete member: name on top, object beneath; pushes whatever deleteMember
                // reports.
                Value nameVal8 = this.currentScope.pop();
                Value object3 = this.currentScope.pop();
                this.currentScope.push(object3.deleteMember(nameVal8));
                break;
            case 24:
                // Throw: the popped value is wrapped and dispatched by throwValue.
                throwValue(this.currentScope.pop());
                break;
            case 25:
                // Local subroutine: pushes the offset after the 4-byte target as a return address
                // and jumps; opcode 26 pops that address and jumps back.
                int offset = readInt();
                ScriptValue ret = new ScriptValue(this.pc);
                this.currentScope.push(ret);
                this.pc = offset;
                break;
            case 26:
                this.pc = this.currentScope.pop().toInt();
                break;
            case 27:
                // Iteration start: replaces the sequence with its first element.
                Value seq = this.currentScope.pop();
                Value first = seq.first();
                this.currentScope.push(first);
                break;
            case 28:
                // Iteration step: a null rest pushes only FALSE; otherwise the remaining sequence
                // and then TRUE, so testing the flag leaves the rest on the stack for the next
                // step.
                Value seq2 = this.currentScope.pop();
                Value rest = seq2.rest();
                if (rest == null) {
                    this.currentScope.push(ScriptValue.FALSE);
                    break;
                } else {
                    this.currentScope.push(rest);
                    this.currentScope.push(ScriptValue.TRUE);
                    break;
                }
            case 29:
                // Subtraction: float arithmetic when either side is a float, otherwise 64-bit
                // integer arithmetic, which wraps on overflow.
                Value rhs = this.currentScope.pop();
                Value lhs = this.currentScope.pop();
                if (lhs.typeName() == "float" || rhs.typeName() == "float") {
                    this.currentScope.push(new ScriptValue(lhs.toDouble() - rhs.toDouble()));
                } else {
                    this.currentScope.push(new ScriptValue(lhs.toLong() - rhs.toLong()));
                }
                break;
            case 30:
                // Addition: a string on either side concatenates string forms before any numeric
                // test, so 1 + "2" gives "12".
                Value rhs2 = this.currentScope.pop();
                Value lhs2 = this.currentScope.pop();
                if (lhs2.typeName() == "string" || rhs2.typeName() == "string") {
                    this.currentScope.push(new ScriptValue(lhs2.toString() + rhs2.toString()));
                } else if (lhs2.typeName() == "float" || rhs2.typeName() == "float") {
                    this.currentScope.push(new ScriptValue(lhs2.toDouble() + rhs2.toDouble()));
                } else {
                    this.currentScope.push(new ScriptValue(lhs2.toLong() + rhs2.toLong()));
                }
                break;
            case 31:
                Value rhs3 = this.currentScope.pop();
                Value lhs3 = this.currentScope.pop();
                if (lhs3.typeName() == "float" || rhs3.typeName() == "float") {
                    this.currentScope.push(new ScriptValue(lhs3.toDouble() * rhs3.toDouble()));
                } else {
                    this.currentScope.push(new ScriptValue(lhs3.toLong() * rhs3.toLong()));
                }
                break;
            // Division always uses doubles, so 7 / 2 gives 3.5 and 1 / 0 gives Infinity.
            case 32:
                Value rhs4 = this.currentScope.pop();
                Value lhs4 = this.currentScope.pop();
                this.currentScope.push(new ScriptValue(lhs4.toDouble() / rhs4.toDouble()));
                break;
            case 33:
                Value rhs5 = this.currentScope.pop();
                Value lhs5 = this.currentScope.pop();
                // A zero integer divisor forces the double path, so 7 % 0 gives NaN rather than
                // ArithmeticException; otherwise integers, e.g. 7 % 2 gives 1 and -7 % 2 gives -1.
                if (lhs5.typeName() == "float" || rhs5.typeName() == "float" || rhs5.toLong() == 0) {
                    this.currentScope.push(new ScriptValue(lhs5.toDouble() % rhs5.toDouble()));
                } else {
                    this.currentScope.push(new ScriptValue(lhs5.toLong() % rhs5.toLong()));
                }
                break;
            case 34:
                Value value7 = this.currentScope.pop();
                if (value7.typeName() == "float") {
                    this.currentScope.push(new ScriptValue(-value7.toDouble()));
                } else {
                    this.currentScope.push(new ScriptValue(-value7.toLong()));
                }
                break;
            case 35:
                Value value8 = this.currentScope.pop();
                // Bitwise not as XOR with -1: 5 gives -6.
                this.currentScope.push(new ScriptValue(value8.toLong() ^ -1));
                break;
            // Bitwise operators work on the full 64-bit long, not on 32 bits.
            case 36:
                Value rhs6 = this.currentScope.pop();
                Value lhs6 = this.currentScope.pop();
                this.currentScope.push(new ScriptValue(lhs6.toLong() & rhs6.toLong()));
                break;
            case 37:
                Value rhs7 = this.currentScope.pop();
                Value lhs7 = this.currentScope.pop();
                this.currentScope.push(new ScriptValue(lhs7.toLong() | rhs7.toLong()));
                break;
            // Less-or-equal: a string on either side compares string forms by UTF-16 units, so
            // "10" <= "9" is true; otherwise float or long comparison, chosen as in arithmetic.
            case 38:
                Value rhs8 = this.currentScope.pop();
                Value lhs8 = this.currentScope.pop();
                if (lhs8.typeName() == "string" || rhs8.typeName() == "string") {
                    if (lhs8.toString().compareTo(rhs8.toString()) <= 0) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs8.typeName() == "float" || rhs8.typeName() == "float") {
                    if (lhs8.toDouble() <= rhs8.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs8.toLong() <= rhs8.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Greater-or-equal, with the same three-way type choice as opcode 38.
            case 39:
                Value rhs9 = this.currentScope.pop();
                Value lhs9 = this.currentScope.pop();
                if (lhs9.typeName() == "string" || rhs9.typeName() == "string") {
                    if (lhs9.toString().compareTo(rhs9.toString()) >= 0) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs9.typeName() == "float" || rhs9.typeName() == "float") {
                    if (lhs9.toDouble() >= rhs9.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs9.toLong() >= rhs9.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Loose equality: null equals only null and undefined only undefined, so null ==
            // undefined is false; then a string side compares string forms (1 == "1" is true),
            // then floats, then longs.
            case 40:
                Value rhs10 = this.currentScope.pop();
                Value lhs10 = this.currentScope.pop();
                if (lhs10.typeName() == "null" || rhs10.typeName() == "null") {
                    if (lhs10.typeName() == rhs10.typeName()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs10.typeName() == "undefined" || rhs10.typeName() == "undefined") {
                    if (lhs10.typeName() == "undefined" && rhs10.typeName() == "undefined") {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs10.typeName() == "string" || rhs10.typeName() == "string") {
                    if (lhs10.toString().equals(rhs10.toString())) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs10.typeName() == "float" || rhs10.typeName() == "float") {
                    if (lhs10.toDouble() == rhs10.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs10.toLong() == rhs10.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Strict equality requires matching typeName. Strings and floats then compare by
            // value; booleans and every other type compare by reference, and the shared TRUE and
            // FALSE make boolean identity exact.
            case 41:
                Value rhs11 = this.currentScope.pop();
                Value lhs11 = this.currentScope.pop();
                if (lhs11.typeName() == rhs11.typeName()) {
                    if (lhs11 != ScriptValue.UNDEFINED && lhs11 != ScriptValue.NULL) {
                        if (lhs11 != ScriptValue.TRUE && lhs11 != ScriptValue.FALSE) {
                            if (lhs11.typeName() == "string") {
                                if (lhs11.toString().equals(rhs11.toString())) {
                                    this.currentScope.push(ScriptValue.TRUE);
                                } else {
                                    this.currentScope.push(ScriptValue.FALSE);
                                }
                            } else if (lhs11.typeName() == "float") {
                                if (lhs11.toDouble() == rhs11.toDouble()) {
                                    this.currentScope.push(ScriptValue.TRUE);
                                } else {
                                    this.currentScope.push(ScriptValue.FALSE);
                                }
                            } else if (lhs11 == rhs11) {
                                this.currentScope.push(ScriptValue.TRUE);
                            } else {
                                this.currentScope.push(ScriptValue.FALSE);
                            }
                        } else if (lhs11 == rhs11) {
                            this.currentScope.push(ScriptValue.TRUE);
                        } else {
                            this.currentScope.push(ScriptValue.FALSE);
                        }
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Loose inequality, following the same type order as opcode 40 with the results
            // inverted.
            case 42:
                Value rhs12 = this.currentScope.pop();
                Value lhs12 = this.currentScope.pop();
                if (lhs12.typeName() == "null" || rhs12.typeName() == "null") {
                    if (lhs12.typeName() != rhs12.typeName()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs12.typeName() == "undefined" || rhs12.typeName() == "undefined") {
                    if (lhs12.typeName() == "undefined" && rhs12.typeName() == "undefined") {
                        this.currentScope.push(ScriptValue.FALSE);
                    } else {
                        this.currentScope.push(ScriptValue.TRUE);
                    }
                } else if (lhs12.typeName() == "string" || rhs12.typeName() == "string") {
                    if (!lhs12.toString().equals(rhs12.toString())) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs12.typeName() == "float" || rhs12.typeName() == "float") {
                    if (lhs12.toDouble() != rhs12.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs12.toLong() != rhs12.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Strict inequality, the inverse of opcode 41 branch by branch.
            case 43:
                Value rhs13 = this.currentScope.pop();
                Value lhs13 = this.currentScope.pop();
                if (lhs13.typeName() == rhs13.typeName()) {
                    if (lhs13 != ScriptValue.UNDEFINED && lhs13 != ScriptValue.NULL) {
                        if (lhs13 != ScriptValue.TRUE && lhs13 != ScriptValue.FALSE) {
                            if (lhs13.typeName() == "string") {
                                if (lhs13.toString().equals(rhs13.toString())) {
                                    this.currentScope.push(ScriptValue.FALSE);
                                } else {
                                    this.currentScope.push(ScriptValue.TRUE);
                                }
                            } else if (lhs13.typeName() == "float") {
                                if (lhs13.toDouble() == rhs13.toDouble()) {
                                    this.currentScope.push(ScriptValue.FALSE);
                                } else {
                                    this.currentScope.push(ScriptValue.TRUE);
                                }
                            } else if (lhs13 != rhs13) {
                                this.currentScope.push(ScriptValue.TRUE);
                            } else {
                                this.currentScope.push(ScriptValue.FALSE);
                            }
                        } else if (lhs13 == rhs13) {
                            this.currentScope.push(ScriptValue.FALSE);
                        } else {
                            this.currentScope.push(ScriptValue.TRUE);
                        }
                    } else {
                        this.currentScope.push(ScriptValue.TRUE);
                    }
                } else {
                    this.currentScope.push(ScriptValue.TRUE);
                }
                break;
            // Less-than, with the same string, float, long order as opcode 38.
            case 44:
                Value rhs14 = this.currentScope.pop();
                Value lhs14 = this.currentScope.pop();
                if (lhs14.typeName() == "string" || rhs14.typeName() == "string") {
                    if (lhs14.toString().compareTo(rhs14.toString()) < 0) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs14.typeName() == "float" || rhs14.typeName() == "float") {
                    if (lhs14.toDouble() < rhs14.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs14.toLong() < rhs14.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Greater-than, with the same type order.
            case 45:
                Value rhs15 = this.currentScope.pop();
                Value lhs15 = this.currentScope.pop();
                if (lhs15.typeName() == "string" || rhs15.typeName() == "string") {
                    if (lhs15.toString().compareTo(rhs15.toString()) > 0) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs15.typeName() == "float" || rhs15.typeName() == "float") {
                    if (lhs15.toDouble() > rhs15.toDouble()) {
                        this.currentScope.push(ScriptValue.TRUE);
                    } else {
                        this.currentScope.push(ScriptValue.FALSE);
                    }
                } else if (lhs15.toLong() > rhs15.toLong()) {
                    this.currentScope.push(ScriptValue.TRUE);
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                }
                break;
            // Jump if true: the value is popped before the 4-byte target is read, and the target
            // is consumed either way so fall-through continues after it.
            case 46:
                Value value9 = this.currentScope.pop();
                int offset2 = readInt();
                if (value9.toBool()) {
                    this.pc = offset2;
                    break;
                }
                break;
            // Jump if false, with the same operand order.
            case 47:
                Value value10 = this.currentScope.pop();
                int offset3 = readInt();
                if (!value10.toBool()) {
                    this.pc = offset3;
                    break;
                }
                break;
            // Unconditional jump to the absolute offset that follows.
            case 48:
                this.pc = readInt();
                break;
            // Logical not, by the truth value of the popped operand.
            case 49:
                Value value11 = this.currentScope.pop();
                if (value11.toBool()) {
                    this.currentScope.push(ScriptValue.FALSE);
                    break;
                } else {
                    this.currentScope.push(ScriptValue.TRUE);
                    break;
                }
            // Shifts operate on long, and Java masks the count to its low 6 bits, so a shift of 65
            // acts as 1. Example: -8 >> 1 gives -4, while -8 >>> 1 gives 9223372036854775804
            // because the value is 64 bits wide.
            case 50:
                Value shift = this.currentScope.pop();
                Value value12 = this.currentScope.pop();
                ScriptValue result4 = new ScriptValue(value12.toLong() >> ((int) shift.toLong()));
                this.currentScope.push(result4);
                break;
            case 51:
                Value shift2 = this.currentScope.pop();
                Value value13 = this.currentScope.pop();
                ScriptValue result5 = new ScriptValue(value13.toLong() >>> ((int) shift2.toLong()));
                this.currentScope.push(result5);
                break;
            case 52:
                Value shift3 = this.currentScope.pop();
                Value value14 = this.currentScope.pop();
                ScriptValue result6 = new ScriptValue(value14.toLong() << ((int) shift3.toLong()));
                this.currentScope.push(result6);
                break;
            // Logical and/or on operands already evaluated and pushed, so nothing short-circuits
            // here and the result is always a boolean, never an operand.
            case 53:
                Value rhs16 = this.currentScope.pop();
                Value lhs16 = this.currentScope.pop();
                if (lhs16.toBool() && rhs16.toBool()) {
                    this.currentScope.push(ScriptValue.TRUE);
                    break;
                } else {
                    this.currentScope.push(ScriptValue.FALSE);
                    break;
                }
            case 54:
                Value rhs17 = this.currentScope.pop();
                Value lhs17 = this.currentScope.pop();
                if (!lhs17.toBool() && !rhs17.toBool()) {
                    this.currentScope.push(ScriptValue.FALSE);
                    break;
                } else {
                    this.currentScope.push(ScriptValue.TRUE);
                    break;
                }
            // Bitwise XOR on 64-bit longs.
            case 55:
                Value rhs18 = this.currentScope.pop();
                Value lhs18 = this.currentScope.pop();
                ScriptValue result7 = new ScriptValue(lhs18.toLong() ^ rhs18.toLong());
                this.currentScope.push(result7);
                break;
            // Double literal rebuilt from the 8-byte bit pattern readLong returns.
            case 56:
                this.currentScope.push(new ScriptValue(Double.longBitsToDouble(readLong())));
                break;
            // Unknown opcode: only the opcode byte was consumed, so decoding resumes at the next
            // byte.
            default:
                break;
        }
        // hasMore stays true for every opcode except a return that ends the run.
        return hasMore;
    }
}

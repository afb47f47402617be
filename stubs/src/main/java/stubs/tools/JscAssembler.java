// Stand-in for the script compiler of the widget platform (004_part), which is outside code that
// can't be had: a plain assembler that turns a readable listing of the platform's script opcodes
// into the "\0JSC" bytecode that BytecodeInterpreter.load reads. It compiles no script language.
//
// Listing: one instruction per line, ';' starts a comment.
//   name:              a label (a jump target)
//   function name      a label that is also a global function (names table)
//   int 5 | long 5 | double 1.5 | str "text" | peek 0   pushes / operands
//   jmp L | jtrue L | jfalse L | gosub L               jumps to a label
//   any other mnemonic of OPS below, without operand
// Code starts with an empty exception table (count 0); strings are UTF-8.
//   java -cp stubs/target/classes stubs.tools.JscAssembler in.jsa out
package stubs.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JscAssembler {
    /** Mnemonics by opcode; index 0 is unused. */
    static final List<String> OPS = Arrays.asList("", "peek", "int", "long", "str", "true", "false",
            "null", "undefined", "newobj", "pop", "load", "assign", "local", "get", "set", "call",
            "prologue", "return", "new", "typeof", "instanceof", "defined", "in", "throw", "gosub",
            "ret", "first", "rest", "sub", "add", "mul", "div", "mod", "neg", "bitnot", "bitand",
            "bitor", "le", "ge", "eq", "seq", "ne", "sne", "lt", "gt", "jtrue", "jfalse", "jmp",
            "not", "shr", "ushr", "shl", "and", "or", "xor", "double");

    public static void main(String[] args) throws IOException {
        String listing = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Files.write(Paths.get(args[1]), assemble(listing));
    }

    public static byte[] assemble(String listing) throws IOException {
        List<String> strings = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();
        List<int[]> functions = new ArrayList<>();
        ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(codeBytes);
        code.write(0);
        int lineNo = 0;
        for (String line : listing.split("\n")) {
            lineNo++;
            line = stripComment(line).trim();
            if (line.isEmpty()) {
                continue;
            }
            String op = line.split("\\s+")[0];
            String arg = line.substring(op.length()).trim();
            if (op.endsWith(":")) {
                labels.put(op.substring(0, op.length() - 1), code.size());
                continue;
            }
            if (op.equals("function")) {
                labels.put(arg, code.size());
                functions.add(new int[] {intern(strings, arg), code.size()});
                continue;
            }
            int opcode = OPS.indexOf(op);
            if (opcode < 1) {
                throw new IOException("line " + lineNo + ": unknown mnemonic " + op);
            }
            code.write(opcode);
            switch (op) {
                case "peek": code.write(Integer.parseInt(arg)); break;
                case "int": code.writeInt(Integer.parseInt(arg)); break;
                case "long": code.writeLong(Long.parseLong(arg)); break;
                case "double": code.writeLong(Double.doubleToLongBits(Double.parseDouble(arg))); break;
                case "str": code.writeInt(intern(strings, unquote(arg))); break;
                case "jmp": case "jtrue": case "jfalse": case "gosub":
                    fixups.put(code.size(), arg);
                    code.writeInt(0);
                    break;
                default:
                    if (!arg.isEmpty()) {
                        throw new IOException("line " + lineNo + ": " + op + " takes no operand");
                    }
            }
        }
        byte[] body = codeBytes.toByteArray();
        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            Integer target = labels.get(f.getValue());
            if (target == null) {
                throw new IOException("undefined label " + f.getValue());
            }
            for (int i = 0; i < 4; i++) {
                body[f.getKey() + i] = (byte) (target >> (24 - 8 * i));
            }
        }
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outBytes);
        out.write(new byte[] {0, 'J', 'S', 'C', 0});
        out.writeInt(body.length);
        out.write(body);
        out.writeInt(strings.size());
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }
        out.writeInt(functions.size());
        for (int[] f : functions) {
            out.writeInt(f[0]);
            out.writeInt(f[1]);
        }
        out.writeInt(0);
        return outBytes.toByteArray();
    }

    static int intern(List<String> strings, String s) {
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i;
    }

    /** Cuts a ';' comment that is not inside a string literal. */
    static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /** "a\"b\n" with the escapes \" \\ \n \t. */
    static String unquote(String s) throws IOException {
        if (s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            throw new IOException("string literal expected: " + s);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
            }
            b.append(c);
        }
        return b.toString();
    }
}

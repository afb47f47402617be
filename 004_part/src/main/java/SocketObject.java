import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketObject extends ScriptValue {
    /**
     * Non-null only on instances returned by open; every method other than open needs it, and
     * close sets it back to null.
     */
    private SocketConnection connection;
    /**
     * Opened on the first read and reused by later reads until close, so successive reads continue
     * from the same stream position.
     */
    private InputStream input;
    private OutputStream output;

    /**
     * The constructed value is the callable factory; instances made by open relabel themselves as
     * objects.
     */
    public SocketObject() {
        this.typeName = "function";
        this.stringValue = "function:socket";
    }

    public final Value callNamed(BytecodeInterpreter interp, String methodName, Value self) {
        try {
            // Script arguments arrive as the arguments property of self, indexed from 0.
            ScriptValue args = (ScriptValue) ((ScriptValue) self).getProperty("arguments");
            try {
                if (methodName == null || "open".equals(methodName)) {
                    SocketObject socket = new SocketObject();
                    socket.typeName = "object";
                    socket.stringValue = "object:socket";
                    String host = args.getElement(0).toString();
                    int port = args.getElement(1).toInt();
                    socket.connection = (SocketConnection) Connector.open("socket://" + host + ":" + port);
                    return socket;
                } else if (this.connection != null) {
                    if ("setOption".equals(methodName)) {
                        String option = args.getElement(0).toString().toUpperCase();
                        int value = args.getElement(1).toInt();
                        if ("DELAY".equals(option)) {
                            // The byte codes are the SocketConnection option constants for the
                            // same names (DELAY 0, LINGER 1, KEEPALIVE 2, RCVBUF 3, SNDBUF 4); an
                            // unknown option name is ignored without error.
                            this.connection.setSocketOption((byte) 0, value);
                        } else if ("KEEPALIVE".equals(option)) {
                            this.connection.setSocketOption((byte) 2, value);
                        } else if ("LINGER".equals(option)) {
                            this.connection.setSocketOption((byte) 1, value);
                        } else if ("RCVBUF".equals(option)) {
                            this.connection.setSocketOption((byte) 3, value);
                        } else if ("SNDBUF".equals(option)) {
                            this.connection.setSocketOption((byte) 4, value);
                        }
                        return ScriptValue.UNDEFINED;
                    } else if ("read".equals(methodName)) {
                        if (this.input == null) {
                            this.input = ((InputConnection) this.connection).openInputStream();
                        }
                        // With no count argument, reads in 256-byte chunks until read returns 0 or
                        // -1, then decodes everything as UTF-8; for example 600 bytes arrive as
                        // 256, 256 and 88 before -1 ends the loop.
                        if (args.count() <= 0) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] buf = new byte[256];
                            int n;
                            do {
                                n = this.input.read(buf);
                                if (n > 0) {
                                    buffer.write(buf, 0, n);
                                }
                            } while (n > 0);
                            return new ScriptValue(new String(buffer.toByteArray(), "UTF-8"));
                        }
                        // A positive count does a single read of at most that many bytes, which
                        // may return fewer; -1 at end of stream gives an empty string. A count of
                        // zero or less leaves this branch and reaches the unrecognized-method
                        // error.
                        int count = args.getElement(0).toInt();
                        if (count > 0) {
                            byte[] buf = new byte[count];
                            int n = this.input.read(buf);
                            return new ScriptValue(new String(buf, 0, n < 0 ? 0 : n, "UTF-8"));
                        }
                    } else if ("write".equals(methodName)) {
                        if (this.output == null) {
                            this.output = ((OutputConnection) this.connection).openOutputStream();
                        }
                        // The text is encoded as UTF-8 and written in one call; no flush is made
                        // here.
                        byte[] data = args.getElement(0).toString().getBytes("UTF-8");
                        this.output.write(data);
                        return ScriptValue.UNDEFINED;
                    } else if ("close".equals(methodName)) {
                        // Streams are closed before the connection and each field is nulled;
                        // afterwards any call except open reaches the unrecognized-method error
                        // because the connection is null.
                        if (this.input != null) {
                            this.input.close();
                            this.input = null;
                        }
                        if (this.output != null) {
                            this.output.close();
                            this.output = null;
                        }
                        if (this.connection != null) {
                            ((Connection) this.connection).close();
                            this.connection = null;
                        }
                        return ScriptValue.UNDEFINED;
                    }
                }
            } catch (Exception e) {
                // Failures inside a recognized method are logged with the exception and surface to
                // the script as a ValueException carrying its text.
                DebugLog.logException("widget.socket warning:" + e, e);
                throw new ValueException("widget.socket: " + e);
            }
            // Reached when the name matches no branch, or when this instance holds no connection.
            throw new ValueException("Unrecognized method for Object: " + methodName);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as it is.
     * The RuntimeException return type only lets callers write throw in front of the call; the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

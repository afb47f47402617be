/*
 * Exposes file-system and file-transfer operations to scripts through a single callNamed
 * dispatcher keyed by function name. Most static-style names (exists, mkdir, remove, rename, list,
 * attribute and size queries) open a short-lived FileConnection for one path and close it in a
 * finally block, while upload and download stream between a file or buffer and an HttpConnection.
 * Calling "open" (or calling with no name) yields a separate FileHandler that holds its own
 * connection; its read, write and close calls open streams lazily and reuse them until close.
 * Opened objects are kept in the shared openFiles table keyed by path, which "close" and closeAll
 * clear. Errors inside an operation usually become FALSE, NULL, 0, -1 or UNDEFINED, and anything
 * escaping the outer try is rethrown as a ValueException naming the function.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The same class plays two roles: an instance with a null connection acts as the callable "file"
 * function, and an instance created by open carries a connection and answers the per-file methods.
 */
public final class FileHandler extends ScriptValue {

    /**
     * Maps a normalised path (always starting with "/") to the FileHandler opened for it, shared
     * by every instance and context. Entries are added only by open when a connection exists, and
     * removed only by closeStreams.
     */
    private static Hashtable openFiles = new Hashtable();
    private String path;
    /**
     * Used only by upload, to resolve a relative source name through XmlHttpRequest.resolveUrl; it
     * stays null for handlers built with the no-argument constructor.
     */
    private WidgetInfo context;
    private FileConnection connection;
    private InputStream reader;
    private OutputStream writer;
    /**
     * The mode string exactly as passed to open. Writers compare it with equals against "a" and
     * "a+" to decide on appending, whereas open matches modes by prefix.
     */
    private String openMode;

    /**
     * Marks the handler as a callable function; open later relabels the objects it returns as
     * "object".
     */
    public FileHandler() {
        typeName = "function";
        stringValue = "function:file";
        context = null;
    }

    public FileHandler(WidgetInfo context) {
        this();
        this.context = context;
    }

    public final Value callNamed(BytecodeInterpreter interpreter, String funcName,
                           Value funcArgs) throws ValueException {
        // Script arguments arrive as the "arguments" property of the call object, indexed from 0.
        ScriptValue argsObj = (ScriptValue)funcArgs;
        ScriptValue resultObj, argItemObj;
        String name;
        argsObj = (ScriptValue)argsObj.getProperty("arguments");
        try {
            // A null name is treated as "open", so calling the file value directly opens a file.
            if (funcName == null || "open".equals(funcName)) {
                // Only open checks for the optional file API; without it the call fails with "File
                // is unsupported" instead of a class-loading error.
                if (hasFileApi()) {
                    // create the object
                    FileHandler f = new FileHandler(context);
                    f.path = argsObj.getElement(0).toString();
                    if (!f.path.startsWith("/")) {
                        f.path = "/" + f.path;
                    }
                    // check if already open
                    FileHandler open;
                    // The lookup happens before any mode is applied, so reopening an open path
                    // returns the existing object with its first mode and streams, and the new f,
                    // which has no connection yet, is dropped.
                    if ((open = (FileHandler)openFiles.get(f.path)) != null) {
                        return open;
                    }
                    f.typeName = "object";
                    f.stringValue = "object:file";
                    // With no mode argument the else branch opens the URL with Connector's default
                    // mode, and failures there escape to the outer catch as a ValueException
                    // instead of returning NULL.
                    if (argsObj.count() > 1) {
                        String mode = argsObj.getElement(1).toString();
                        f.openMode = mode;
                        // modes r+ w+ a+
                        if (mode.startsWith("r+")) {
                            try {
                                // file must exist
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ_WRITE);
                                // A missing file is not an error here: the connection is released
                                // and the call returns NULL.
                                if (!f.connection.exists()) {
                                    f.connection.close();
                                    f = null;
                                }
                            } catch (Exception e) {
                                // Any failure to open for r+ also makes open return NULL.
                                f = null;
                            }
                        } else if (mode.startsWith("w+")) {
                            try {
                                // truncates an existing file or creates a new one
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ_WRITE);
                                if (f.connection.exists()) {
                                    // truncate(0) empties an existing file, while create makes a
                                    // missing one, so the file always starts empty for writing.
                                    f.connection.truncate(0);
                                } else {
                                    f.connection.create();
                                }
                            } catch (Exception e) {
                                // Releases a connection that was opened before the failure, since
                                // f is discarded and nothing else would close it.
                                closeConnection(f);
                                f = null;
                            }
                        } else if (mode.startsWith("a+")) {
                            try {
                                // creates if necessary
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ_WRITE);
                                if (!f.connection.exists()) {
                                    f.connection.create();
                                }
                            } catch (Exception e) {
                                closeConnection(f);
                                f = null;
                            }
                        // modes r w a
                        } else if (mode.startsWith("r")) {
                            try {
                                // file must exist
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ);
                                if (!f.connection.exists()) {
                                    f.connection.close();
                                    f = null;
                                }
                            } catch (Exception e) {
                                f = null;
                            }
                        } else if (mode.startsWith("w")) {
                            try {
                                // truncates an existing file or creates a new one
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ_WRITE);
                                if (f.connection.exists()) {
                                    f.connection.truncate(0);
                                } else {
                                    f.connection.create();
                                }
                            } catch (Exception e) {
                                closeConnection(f);
                                f = null;
                            }
                        } else if (mode.startsWith("a")) {
                            try {
                                // creates if necessary
                                f.connection = (FileConnection)
                                    Connector.open("file://" + f.path,
                                                   Connector.READ_WRITE);
                                if (!f.connection.exists()) {
                                    f.connection.create();
                                }
                            } catch (Exception e) {
                                closeConnection(f);
                                f = null;
                            }
                        }
                    } else {
                        // The single-argument Connector.open form uses the connector's default
                        // read-write mode.
                        f.connection = (FileConnection)
                            Connector.open("file://" + f.path);
                    }
                    // A mode that matches no branch, such as "x", leaves f non-null with a null
                    // connection, so the object is returned but not registered, and its per-file
                    // methods reach "Invalid method" because the connection check fails.
                    if (f != null) {
                        if (f.connection != null) {
                            openFiles.put(f.path, f);
                        }
                        return f;
                    } else {
                        return NULL;
                    }
                } else {
                    throw new ValueException("File is unsupported");
                }
            } else if ("listRoots".equals(funcName)) {
                resultObj = new ScriptValue();
                // Each root reported by the registry becomes one string element of the returned
                // script array, in registry order.
                Enumeration e = FileSystemRegistry.listRoots();
                while (e.hasMoreElements()) {
                    argItemObj = new ScriptValue((String)e.nextElement());
                    resultObj.push(argItemObj);
                }
                return resultObj;
            } else if ("exists".equals(funcName)) {
                boolean exists = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    // READ access is enough to query existence; any open or query failure leaves
                    // exists false.
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    exists = fc.exists();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (exists) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("mkdir".equals(funcName)) {
                boolean created = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ_WRITE);
                    // Success is reported only when mkdir returns without throwing, so an existing
                    // directory or a bad path yields FALSE.
                    fc.mkdir();
                    created = true;
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (created) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("remove".equals(funcName)) {
                boolean removed = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ_WRITE);
                    // Any exception from open or delete, including a missing file, is reported as
                    // FALSE.
                    fc.delete();
                    removed = true;
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (removed) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("rename".equals(funcName)) {
                boolean renamed = false;
                // Fewer than two arguments returns FALSE without touching the file system.
                if (argsObj.count() > 1) {
                    FileConnection fc = null;
                    name = argsObj.getElement(0).toString();
                    if (!name.startsWith("/")) {
                        name = "/" + name;
                    }
                    try {
                        fc = (FileConnection)
                            Connector.open("file://" + name, Connector.READ_WRITE);
                        // The new name is passed unchanged, without the leading-slash
                        // normalisation applied to the source path.
                        fc.rename(argsObj.getElement(1).toString());
                        renamed = true;
                    } catch (Exception e) {
                    } finally {
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (renamed) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("list".equals(funcName)) {
                resultObj = new ScriptValue();
                // With no path argument the result is an empty array.
                if (argsObj.count() > 0) {
                    name = argsObj.getElement(0).toString();
                    if (!name.startsWith("/")) {
                        name = "/" + name;
                    }
                    FileConnection fc = null;
                    try {
                        fc = (FileConnection)
                            Connector.open("file://" + name, Connector.READ);
                        Enumeration e;
                        // A third argument supplies the include-hidden flag for the filter in
                        // argument 1; with the filter alone hidden entries are excluded, and with
                        // no filter the plain listing is used.
                        if (argsObj.count() > 2) {
                            e = fc.list(argsObj.getElement(1).toString(),
                                        argsObj.getElement(2).toBool());
                        } else if (argsObj.count() > 1) {
                            e = fc.list(argsObj.getElement(1).toString(), false);
                        } else {
                            e = fc.list();
                        }
                        // If listing fails part way, the entries pushed so far are still returned,
                        // because the catch block leaves resultObj as it is.
                        while (e.hasMoreElements()) {
                            argItemObj = new ScriptValue((String)e.nextElement());
                            resultObj.push(argItemObj);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return resultObj;
            } else if ("upload".equals(funcName)) {
                boolean result = false;
                // The boundary embeds the current time in milliseconds, for example "-----FiLe
                // [1700] DaTa-----" for a clock of 1700, and is reused in the header, preamble and
                // postamble.
                String boundary = "-----FiLe [" + System.currentTimeMillis() + "] DaTa-----";
                // The request body is one multipart part: this preamble with field name "fileul"
                // and a fixed file name, then the raw data, then the closing boundary line.
                String preamble = "--" + boundary + "\r\n" +
"Content-Disposition: form-data; name=\"fileul\"; filename=\"fileupload.bin\"\r\n" +
"Content-Type: application/x-octet-stream\r\n\r\n";
                String postamble = "\r\n--" + boundary + "--\r\n";
                HttpConnection h = null;
                FileConnection fc = null;
                InputStream fin = null;
                OutputStream hout = null;
                try {
                    // Argument 1 is the target URL and argument 0 the data source; the connection
                    // is opened for writing with timeout exceptions enabled.
                    h = (HttpConnection)
                        Connector.open(argsObj.getElement(1).toString(),
                                       Connector.WRITE, true);
                    h.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=\"" + boundary + "\"");
                    h.setRequestMethod(HttpConnection.POST);
                    // send preamble, data and postamble
                    hout = h.openOutputStream();
                    // The preamble is ASCII apart from the digits of the time, so the platform
                    // default encoding yields the intended bytes.
                    byte[] buf = preamble.getBytes();
                    hout.write(buf, 0, buf.length);
                    // A script buffer is sent as its bytes directly; any other value is treated as
                    // a name to fetch.
                    if (argsObj.getElement(0).typeName() == "buffer") {
                        buf = argsObj.getElement(0).toBytes();
                        hout.write(buf, 0, buf.length);
                    } else {
                        name = argsObj.getElement(0).toString();
                        // The name is resolved against the widget context; "file:" URLs are read
                        // through a FileConnection, and anything else is fetched by
                        // ResourceFetcher.fetchBlocking.
                        name = XmlHttpRequest.resolveUrl(context, name);
                        if (name.startsWith("file:")) {
                            fc = (FileConnection)Connector.open(name,
                                                                Connector.READ);
                            fin = fc.openInputStream();
                        } else {
                            fin = ResourceFetcher.fetchBlocking(name,
                                    null, null, true, false, true);
                        }
                        int len;
                        buf = new byte[1024];
                        // Copies in 1 KB chunks and stops at the first read returning 0 or -1.
                        do {
                            len = fin.read(buf);
                            if (len > 0) {
                                hout.write(buf, 0, len);
                            }
                        } while (len > 0);
                        fin.close();
                        fin = null;
                    }
                    buf = postamble.getBytes();
                    hout.write(buf, 0, buf.length);
                    // The request is only sure to be sent once the reply is asked for.
                    result = h.getResponseCode() == HttpConnection.HTTP_OK;
                } catch (Exception e) {
                } finally {
                    // Streams are closed before their connections, each close in its own try so
                    // one failure does not skip the rest.
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (Exception e) {
                        }
                    }
                    if (hout != null) {
                        try {
                            hout.close();
                        } catch (Exception e) {
                        }
                    }
                    if (h != null) {
                        try {
                            h.close();
                        } catch (Exception e) {
                        }
                    }
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // Only HTTP 200 counts as success; any other status or any exception returns
                // FALSE.
                if (result) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("download".equals(funcName)) {
                // Arguments are the source URL, the destination path, and an optional progress
                // message that turns on the progress display.
                String params = null;
                FileConnection fc = null;
                HttpConnection h = null;
                InputStream hin = null;
                OutputStream fout = null;
                int total = -1;
                if (argsObj.count() > 2) {
                    params = argsObj.getElement(2).toString();
                }
                if (params != null) {
                    // The progress display is shown only when a message is supplied, and the
                    // finally block returns to the browser under the same condition.
                    AppController.instance.showProgress();
                    AppController.instance.setProgressMessage(params);
                }
                name = argsObj.getElement(1).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    // The destination is truncated or created before the request is sent, so a
                    // request that fails or returns a non-200 status still leaves the file
                    // emptied.
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ_WRITE);
                    if (fc.exists()) {
                        fc.truncate(0);
                    } else {
                        fc.create();
                    }
                    h = (HttpConnection)
                        Connector.open(argsObj.getElement(0).toString(),
                                   Connector.READ, true);
                    h.setRequestProperty("Accept", "*/*");
                    h.setRequestMethod(HttpConnection.GET);
                    if (h.getResponseCode() == HttpConnection.HTTP_OK) {
                        hin = h.openInputStream();
                        fout = fc.openOutputStream();
                        // getLength is -1 when the server gives no length; the value is cast to
                        // int, and progress limits are set only for a positive length.
                        int length = (int)h.getLength();
                        int len = 0;
                        int done = 0;
                        byte[] buf = new byte[1024];
                        if (params != null && length > 0) {
                            AppController.instance.setProgressMax(length);
                        }
                        do {
                            len = hin.read(buf);
                            if (len > 0) {
                                fout.write(buf, 0, len);
                                done += len;
                                if (params != null && length > 0) {
                                    // For example, with 5120 bytes done out of 20480 the label
                                    // reads "5K / 20K", using integer division by 1024.
                                    AppController.instance.setProgressName((done / 1024) + "K / " + (length / 1024) + "K");
                                    AppController.instance.setProgressValue(done);
                                }
                            }
                        } while (len >= 0 && (length <= 0 || (length > 0 && done < length)));
                        // total stays -1 when the status is not 200, so such a response is
                        // reported the same way as a failure.
                        total = done;
                    }
                } catch (Exception e) {
                    // Any exception, including one after part of the body was written, discards
                    // the partial count and reports -1.
                    total = -1;
                } finally {
                    if (hin != null) {
                        try {
                            hin.close();
                        } catch (Exception e) {
                        }
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (Exception e) {
                        }
                    }
                    if (h != null) {
                        try {
                            h.close();
                        } catch (Exception e) {
                        }
                    }
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                    if (params != null) {
                        Thread.yield();
                        AppController.instance.showBrowser();
                    }
                }
                // Failure is returned as the long value -1; success returns the byte count built
                // from an int.
                if (total < 0) {
                    return new ScriptValue(-1L);
                }
                return new ScriptValue(total);
            } else if ("canRead".equals(funcName)) {
                // Open or query failures leave readable false, so a missing file reports FALSE.
                boolean readable = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    readable = fc.canRead();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (readable) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("setReadable".equals(funcName)) {
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    // Opened with WRITE access for the attribute change; every error is ignored
                    // and the call always returns UNDEFINED.
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.WRITE);
                    fc.setReadable(argsObj.getElement(1).toBool());
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return UNDEFINED;
            } else if ("canWrite".equals(funcName)) {
                // canWrite is queried over a READ connection; a missing file or any failure
                // reports FALSE.
                boolean writable = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    writable = fc.canWrite();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (writable) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("setWritable".equals(funcName)) {
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    // Same pattern as setReadable: errors are swallowed and the result is always
                    // UNDEFINED.
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.WRITE);
                    fc.setWritable(argsObj.getElement(1).toBool());
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return UNDEFINED;
            } else if ("isHidden".equals(funcName)) {
                // Failures leave hidden false, so a missing file reads as not hidden.
                boolean hidden = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    hidden = fc.isHidden();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (hidden) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("setHidden".equals(funcName)) {
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    // Errors are swallowed and the result is always UNDEFINED, so scripts cannot
                    // tell whether the flag changed.
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.WRITE);
                    fc.setHidden(argsObj.getElement(1).toBool());
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return UNDEFINED;
            } else if ("isDirectory".equals(funcName)) {
                // A missing path or any failure reports FALSE rather than an error.
                boolean dir = false;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    dir = fc.isDirectory();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                if (dir) {
                    return TRUE;
                } else {
                    return FALSE;
                }
            } else if ("getAvailableSize".equals(funcName)) {
                // The size stays 0 when the path cannot be opened or queried, so 0 also signals
                // failure.
                long size = 0;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    size = fc.availableSize();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return new ScriptValue(size);
            } else if ("getTotalSize".equals(funcName)) {
                // As with getAvailableSize, 0 is returned on any failure.
                long size = 0;
                FileConnection fc = null;
                name = argsObj.getElement(0).toString();
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }
                try {
                    fc = (FileConnection)
                        Connector.open("file://" + name, Connector.READ);
                    size = fc.totalSize();
                    fc.close();
                } catch (Exception e) {
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return new ScriptValue(size);
            } else if (connection != null) {
                if ("getFileSize".equals(funcName)) {
                    return new ScriptValue(connection.fileSize());
                } else if ("getName".equals(funcName)) {
                    return new ScriptValue(connection.getName());
                } else if ("getPath".equals(funcName)) {
                    return new ScriptValue(connection.getPath());
                } else if ("setNewFile".equals(funcName)) {
                    // Retargets the held connection to another name; path, the openFiles key and
                    // any open streams are left as they were.
                    connection.setFileConnection(argsObj.getElement(0).toString());
                    return UNDEFINED;
                } else if ("read".equals(funcName)) {
                    // check and open input stream if necessary
                    if (reader == null) {
                        // The input stream is opened once and kept, so successive reads continue
                        // where the previous one stopped.
                        reader = connection.openInputStream();
                    }
                    // Without a count the rest of the stream is gathered into one array, ending at
                    // the first read that returns 0 or -1.
                    if (argsObj.count() <= 0) {
                        // read entire stream
                        int len;
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        do {
                            len = reader.read(buf);
                            if (len > 0) {
                                result.write(buf, 0, len);
                            }
                        } while (len > 0);
                        return new ScriptValue(result.toByteArray());
                    } else {
                        // With a count, one read call is made and may return fewer bytes: asking
                        // for 100 with 40 left returns 40 bytes, and at end of stream read gives
                        // -1, so an empty array comes back. A count of 0 or less returns nothing
                        // here and ends in "Invalid method".
                        int len = argsObj.getElement(0).toInt();
                        if (len > 0) {
                            byte[] buf = new byte[len];
                            int n = reader.read(buf);
                            if (n < len) {
                                byte[] part = new byte[n > 0 ? n : 0];
                                System.arraycopy(buf, 0, part, 0, part.length);
                                buf = part;
                            }
                            return new ScriptValue(buf);
                        }
                    }
                } else if ("write".equals(funcName)) {
                    // check and open output stream if necessary
                    if (writer == null) {
                        // Only the exact modes "a" and "a+" append, by opening the stream at the
                        // current file size; every other mode writes from offset 0 of the file as
                        // prepared by open.
                        if ("a".equals(openMode) || "a+".equals(openMode)) {
                            // appending output
                            writer = connection.openOutputStream(connection.fileSize());
                        } else {
                            writer = connection.openOutputStream();
                        }
                    }
                    // send any data
                    byte[] buf;
                    // Buffers are written as raw bytes; every other value is converted to a string
                    // and encoded as UTF-8.
                    if (argsObj.getElement(0).typeName() == "buffer") {
                        buf = argsObj.getElement(0).toBytes();
                    } else {
                        String s = argsObj.getElement(0).toString();
                        buf = s.getBytes("UTF-8");
                    }
                    writer.write(buf);
                    return UNDEFINED;
                } else if ("close".equals(funcName)) {
                    // close streams and connection
                    closeStreams();
                    return UNDEFINED;
                }
            }
        } catch (Exception e) {
            throw new ValueException("Invalid argument(s) for File: " +
                                     funcName + " (" + e.getMessage() + ")");
        }
        throw new ValueException("Invalid method for File: " + funcName);
    }

    /**
     * Opens the writer lazily with the same append rule as the script "write", so bytes written
     * through this stream and by script writes share one stream.
     */
    public final OutputStream getOutputStream() throws IOException {
        if (writer == null) {
            // check and open output stream if necessary
            if ("a".equals(openMode) || "a+".equals(openMode)) {
                // appending output
                writer = connection.openOutputStream(connection.fileSize());
            } else {
                writer = connection.openOutputStream();
            }
        }
        return writer;
    }

    /**
     * Probes for the optional file API by loading its registry class; Throwable is caught because
     * a missing class may surface as either an exception or an error.
     */
    private static boolean hasFileApi() {
        try {
            Class.forName("javax.microedition.io.file.FileSystemRegistry");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Closes a connection that may have been opened before a failure, ignoring close errors; the
     * field itself is left set because f is discarded right after.
     */
    private static void closeConnection(FileHandler f) {
        if (f.connection != null) {
            try {
                f.connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes the reader, then the writer, then the connection, nulling each so a second call does
     * nothing more, and finally drops the path from openFiles.
     */
    private void closeStreams() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
            reader = null;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
            }
            writer = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
        openFiles.remove(path);
    }

    /**
     * Closes every object still registered in openFiles.
     */
    public static void closeAll() {
        int size, i;
        if ((size = openFiles.size()) > 0) {
            i = 0;
            // The handlers are copied into an array first because closeStreams removes entries
            // from openFiles, which would disturb an enumeration still running over the table.
            FileHandler[] open = new FileHandler[size];
            Enumeration e = openFiles.elements();
            while (e.hasMoreElements()) {
                open[i++] = (FileHandler)e.nextElement();
            }
            for (i = 0; i < size; i++) {
                open[i].closeStreams();
            }
        }
    }
}

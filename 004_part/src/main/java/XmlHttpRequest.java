/*
 * Gives scripts an XMLHttpRequest object. The same class plays two roles. The instance made with a
 * widget is the constructor function; it has no readyState, so callNamed only builds new objects
 * from it. Each object built that way tracks a request: open creates a ResourceFetcher with this
 * object as its listener, send starts the fetch, and onLoaded or onFailed store the result and
 * call the script's onreadystatechange handler. getProperty serves the response as text, bytes, a
 * DOM, JSON or a serialized value, each parsed from the stored stream when it is read.
 */
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements support for the "XMLHttpRequest" object.
 */
public final class XmlHttpRequest extends ScriptValue implements LoadListener
{
    /** ReadyState enumerations. */
    private static ScriptValue UNSENT = new ScriptValue(0L),
                               OPENED = new ScriptValue(1L),
                               SENT   = new ScriptValue(2L),
                               LOADING= new ScriptValue(3L),
                               DONE   = new ScriptValue(4L);
    
    
    /**
     * Set only on objects made by the constructor call; fireReadyStateChange uses it to run the
     * script handler.
     */
    private BytecodeInterpreter interpreter;
    
    /**
     * Holds one of the shared static values and is compared by reference; it stays null on the
     * constructor function, and callNamed uses that to reject method calls on it.
     */
    private ScriptValue readyState;
    
    private int status;
    
    private String statusText;
    
    /**
     * Body stream from the last successful load; it is null before a load and after a failure.
     */
    private ByteDataInput response;
    
    /**
     * Fetcher made by the latest open; it also holds the header table used by the header methods.
     */
    private ResourceFetcher request;
    
    private WidgetInfo widget;
    
    /**
     * Set to true by the constructor call and changed only by open's third argument, so the value
     * carries over to later opens on the same object.
     */
    private boolean async;
    
    
    /**
     * Creates a new XMLHttpRequest constructor function for the given widget.
     */
    public XmlHttpRequest(WidgetInfo widget)
    {
        // The widget is copied into every object this constructor function builds, for later URL
        // qualification.
        this();
        
        this.widget = widget;
    }
    
    /**
     * Creates a new XMLHttpRequest constructor function.
     */
    public XmlHttpRequest()
    {
        super();
        
        // Marks this object as a callable function for scripts; callNamed relabels the objects it
        // builds as plain objects.
        this.typeName    = "function";
        this.stringValue =  "function:XMLHttpRequest";
        widget           = null;
    }
    
    
    /**
     * Retrieves a named property from this object.
     * 
     * @param name
     *            the name of the property to retrieve
     * @return the value of the named property, NULL if undefined.
     */
    public final Value getProperty(String name)
    {
        // Each response form is built fresh on every read; names not handled here go to the
        // ordinary property lookup.
        if ("responseText".equals(name))
        {
            if (response != null)
            {
                try
                {
                    // Decodes as UTF-8, and falls back to a byte-valued script value if decoding
                    // throws.
                    return new ScriptValue(new String(response.data,"UTF-8"));
                }
                catch (Exception e)
                {
                    return new ScriptValue(response.data);
                }
            }
            
            return ScriptValue.NULL;
        }
        else if ("responseBody".equals(name))
        {
            if (response != null)
            {
                return new ScriptValue(response.data);
            }
            
            return ScriptValue.NULL;
        }
        else if ("responseXML".equals(name))
        {
            XmlDomBuilder xml = new XmlDomBuilder();
            
            try
            {
                // Rewinds the stream so that repeated reads, or reads of several response forms,
                // parse from the first byte; with no response the call throws and NULL is
                // returned.
                response.reset();
                return xml.parse(response);
            }
            catch (Exception e)
            {
                return ScriptValue.NULL;
            }
        }
        else if ("responseJSON".equals(name))
        {
            try
            {
                response.reset();
                
                JsonLexer json = new JsonLexer();
                // The lexer is advanced to its first token before ValueParser builds the value
                // from the stream.
                json.loadText(new InputStreamReader(response, "UTF-8"));
                json.nextToken();
                
                return ValueParser.parseValue(json);
            }
            catch (Exception e)
            {
                return ScriptValue.NULL;
            }
        }
        else if ("responseObject".equals(name))
        {
            try
            {
                response.reset();
                // Any read error, including a missing response, gives NULL, as for the other
                // parsed forms.
                return ScriptValue.read(response);
            }
            catch (Exception e)
            {
                return ScriptValue.NULL;
            }
        }
        else if ("readyState".equals(name))
        {
            return readyState;
        }
        else if ("status".equals(name))
        {
            return new ScriptValue(status);
        }
        else if ("statusText".equals(name))
        {
            return new ScriptValue(statusText);
        }
        
        return super.getProperty(name);
    }
    
    
    public final void onProgress(int downloadSize, int totalSize)
    {
    }
    
    public final void onLoaded(ResourceFetcher r, ByteDataInput p)
    {
        // Ends the busy state that send turned on.
        BrowserCanvas.getInstance().setBusy(false);
        
        // The object goes straight to DONE; LOADING is never set, and onProgress ignores download
        // progress.
        readyState = DONE;
        status     = r.getStatusCode();
        statusText = r.getStatusMessage();
        response   = p;
        
        // The handler sees status, statusText and the response already in place.
        fireReadyStateChange();
    }
    
    public final void onFailed(ResourceFetcher r, Exception e)
    {
        BrowserCanvas.getInstance().setBusy(false);
        
        // response is cleared on failure, so no earlier body is reported.
        readyState = DONE;
        status     = r.getStatusCode();
        statusText = r.getStatusMessage();
        response   = null;
        
        fireReadyStateChange();
    }
    
    
    private void fireReadyStateChange()
    {
        // The handler is looked up as an ordinary script property each time, so scripts may assign
        // or replace it at any point.
        Value handler = this.getProperty("onreadystatechange");
        // Any handler whose type is not a function is ignored without an error.
        if (handler.typeName() == "function")
        {
            try
            {
                // Fire the ready state change event
                interpreter.callFunction(handler,  this,  ScriptValue.UNDEFINED);
                // A render is queued only after the handler returns normally; a thrown script
                // error is logged and no render is queued.
                AppController.instance.queueCommand("browser:render");
            }
            catch (ValueException ve)
            {
                // Warn about unhandled script exceptions
                DebugLog.logException("Warning: Unhandled user script exception in XMLHttpRequest.onreadystatechange: " + ve, ve);
            }
            catch (Exception e)
            {
                // Ignore any other exceptions
            }
        }
    }
    
    /**
     * Converts relative paths to widget:/// URLs and qualifies widget:/// and
     * db:// URLs with the widget's id.
     */
    public static final String resolveUrl(WidgetInfo widget, String path)
    {
        // Convert urls to widget:/// or whatever
        if (path.startsWith("/"))
        {
            path = "widget://" + path;
        }
        else if (path.indexOf(':') < 0)
        {
            path = "widget:///" + path;
        }
        
        // Fully-qualify widget paths (widget:/// => widget://12345/)
        if (widget != null)
        {
            if (path.startsWith("widget:///"))
            {
                path = "widget://" + widget.getProperty("widget.info.id") + path.substring(9);
            }
            else if (path.startsWith("db://"))
            {
                // Fully-qualify db origin (db://name/path => db://name@id/path)
                if (path.indexOf('@') < 0)
                {
                    int slash = path.indexOf('/', 5);
                    if (slash > 0)
                    {
                        path = "db://" + path.substring(5, slash) + "@" + widget.getProperty("widget.info.id") + path.substring(slash);
                    }
                }
            }
        }
        
        return path;
    }
    
    /**
     * Called from the bytecode interpreter when a function is invoked which
     * has no explicit implementation.  This hook allows functions to be
     * dynamically added to an object.
     * 
     * @param interpreter the bytecode interpreter this object exists inside
     * @param method      the method name being invoked (null for ctor)
     * @param arguments   the set of arguments provided to the function
     * 
     * @return the return value from the execution of the specified method
     * 
     * @throws ValueException If an error occurs in user script
     */
    public final Value callNamed(BytecodeInterpreter interpreter, String method, Value arguments) throws ValueException
    {
        // Script arguments come as an array in the "arguments" property, read by index below.
        ScriptValue args = (ScriptValue)((ScriptValue)arguments).getProperty("arguments");
        
        try
        {
            // Constructor
            if (method == null)
            {
                // A null method means the script called new; the object returned starts UNSENT and
                // shares this function's widget.
                XmlHttpRequest instance = new XmlHttpRequest();
                instance.typeName    = "object";
                instance.stringValue =  "object:XMLHttpRequest";
                instance.interpreter = interpreter;
                instance.readyState  = UNSENT;
                instance.async       = true;
                
                instance.widget      = widget;
                
                return instance;
            }
            else if (readyState != null)
            {
                // .open(method, url [, async [, username, password]])
                if ("open".equals(method))
                {
                    // Cancel any in progress requests
                    if (readyState != UNSENT)
                    {
                        // Calling open again cancels the previous fetch before a new one is set
                        // up.
                        if (request != null)
                        {
                            request.cancel();
                        }
                        
                        readyState = UNSENT;
                    }
                    
                    // Assemble the arguments (the request method is read but not passed on)
                    args.getElement(0).toString().toUpperCase();
                    String httpUrl    = args.getElement(1).toString();
                    if (args.count() > 2)
                    {
                        async = args.getElement(2).toBool();
                    }
                    
                    Hashtable httpHeaders = null;
                    // Credentials are used only when at least five arguments are given, and are
                    // sent as a Basic Authorization header built from "username:password" in
                    // base64.
                    if (args.count() > 4)
                    {
                        httpHeaders = new Hashtable();
                        String username = args.getElement(3).toString();
                        String password = args.getElement(4).toString();
                        String base64   = WebUtil.base64Encode(username + ":" + password);
                        
                        httpHeaders.put("Authorization", "Basic " + base64);
                    }
                    
                    // Instantiate a resource fetcher
                    httpUrl = resolveUrl(interpreter.getHost(), httpUrl);
                    // Relative and widget URLs are qualified with the interpreter's host widget,
                    // not with the widget field.
                    request = new ResourceFetcher(httpUrl, null, httpHeaders, true, false, true);
                    
                    // Completion then comes back through onLoaded or onFailed on this object.
                    request.setListener(this);
                    readyState = OPENED;
                    fireReadyStateChange();
                    
                    return ScriptValue.UNDEFINED;
                }
                // .getResponseHeader(name)
                else if ("getResponseHeader".equals(method))
                {
                    // Ensure that the request is OK
                    if (request != null)
                    {
                        // Reads and writes the same header table that setRequestHeader changes.
                        Hashtable headers = request.getHeaders();
                        String value = (String)headers.get(args.getElement(0).toString());
                        if (value != null)
                        {
                            return new ScriptValue(value);
                        }
                    }
                    
                    return ScriptValue.NULL;
                }
                // .setRequestHeader(header,value)
                else if ("setRequestHeader".equals(method))
                {
                    if (request != null)
                    {
                        Hashtable headers = request.getHeaders();
                        // Headers can only be set after open, since the table belongs to the
                        // fetcher that open created.
                        headers.put(args.getElement(0).toString(), args.getElement(1).toString());
                    }
                    
                    return ScriptValue.UNDEFINED;
                }
                // .getAllResponseHeaders()
                else if ("getAllResponseHeaders".equals(method))
                {
                    // Ensure that the request is OK
                    if (request != null)
                    {
                        // Builds one "name: value" line per entry, in the Hashtable's enumeration
                        // order, which is not fixed.
                        StringBuffer headerBuffer = new StringBuffer();
                        Hashtable headers = request.getHeaders();
                        if (headers != null)
                        {
                            Enumeration e = headers.keys();
                            while (e.hasMoreElements())
                            {
                                method = (String)e.nextElement();
                                String value = (String)headers.get(method);
                                headerBuffer.append(method);
                                headerBuffer.append(": ");
                                headerBuffer.append(value);
                                headerBuffer.append("\n");
                            }
                        }
                        
                        return new ScriptValue(headerBuffer.toString());
                    }
                    
                    return ScriptValue.NULL;
                }
                // .send(data)
                else if ("send".equals(method))
                {
                    // Ensure that the open() method was executed
                    if (readyState == OPENED)
                    {
                        // Calls to send before open, or a second send, return UNDEFINED and change
                        // nothing.
                        BrowserCanvas.getInstance().setBusy(true);
                        
                        byte[] httpData = null;
                        // A NULL or missing argument means no body; any other value is sent as its
                        // string in UTF-8.
                        if (args.count() > 0 && args.getElement(0) != ScriptValue.NULL)
                        {
                            httpData = args.getElement(0).toString().getBytes("UTF-8");
                        }
                        
                        // The handler sees SENT before the fetch begins.
                        readyState = SENT;
                        fireReadyStateChange();
                        request.setPostData(httpData);
                        request.fetch(async);
                    }
                    
                    return ScriptValue.UNDEFINED;
                }
            }
        }
        catch (Exception e)
        {
            // Any runtime error inside a recognised method, such as a missing argument, is
            // reported as a script error that names the method.
            throw new ValueException("Invalid argument(s) for XMLHttpRequest: " + method);
        }
        
        // Reached for unknown method names, and for any named call on the constructor function,
        // whose readyState is null.
        throw new ValueException("Invalid method for XMLHttpRequest: " + method);
    }
}

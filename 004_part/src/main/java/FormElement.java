/*
 * Represents a form element: it lays out and renders its children as a block of its own, and holds
 * a list of input controls for submission. Controls enter that list only through addControl,
 * separately from the child list that layout and render walk. submit runs a script onsubmit
 * handler first, then gathers each eligible control's name and value into a Hashtable whose values
 * are either a String or a Vector of Strings. A GET form queues a URL with the query appended
 * through AppController. Any other method snapshots the page and passes the query as a body to
 * document.navigate.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class FormElement extends HtmlElement
{
    /**
     * A single shared nodeName value used by every form instance.
     */
    private static ScriptValue TAG_NAME = new ScriptValue("form");
    Vector controls;

    public FormElement(final BrowserWindow browserWindow) {
        super(browserWindow);
        this.setProperty("nodeName", TAG_NAME);
        this.controls = new Vector();
    }

    /**
     * Shifts the form and each child by the same offset so the children keep their positions
     * relative to the form.
     */
    public final void moveLeft(final int n) {
        super.left += n;
        for (int i = this.count(), j = 0; j < i; ++j) {
            ((HtmlElement)this.getElement(j)).moveLeft(n);
        }
    }

    public final void moveTop(final int n) {
        super.top += n;
        for (int i = this.count(), j = 0; j < i; ++j) {
            ((HtmlElement)this.getElement(j)).moveTop(n);
        }
    }

    /**
     * Each child is laid out with the same two arguments the form received.
     */
    public final void layout(final int n, final int n2) {
        super.layout(n, n2);
        for (int i = this.count(), j = 0; j < i; ++j) {
            ((HtmlElement)this.getElement(j)).layout(n, n2);
        }
    }

    public final void render(final ContainerElement containerElement) {
        // Breaks the line before and after the children whenever the current line holds content,
        // so the form occupies lines of its own.
        if (containerElement != null && !containerElement.isLineEmpty()) {
            containerElement.flushLine(0);
        }
        for (int i = this.count(), j = 0; j < i; ++j) {
            final HtmlElement htmlElement = (HtmlElement)this.getElement(j);
            htmlElement.render(containerElement);
            if (containerElement != null) {
                // Each child is registered with the container right after it renders.
                containerElement.registerChild(htmlElement);
            }
        }
        if (containerElement != null && !containerElement.isLineEmpty()) {
            containerElement.flushLine(0);
        }
    }

    public final void addControl(final InputElement2 inputElement2) {
        this.controls.addElement(inputElement2);
    }

    public final void setProperty(final String s, final Value value) {
        // Stores the method upper-cased, so that submit's comparison with "GET" also matches
        // "get".
        if ("method".equals(s)) {
            super.setProperty(s, new ScriptValue(value.toString().toUpperCase()));
            return;
        }
        super.setProperty(s, value);
    }

    /**
     * Only "submit" is supported, and it passes no triggering control, so no submit or image
     * button is included. Any other name raises a ValueException.
     */
    public final Value callNamed(final BytecodeInterpreter scriptInterpreter, final String s, final Value value) {
        try {
            if ("submit".equals(s)) {
                this.submit(null);
                return ScriptValue.UNDEFINED;
            }
            throw new ValueException("Invalid method for <form>: " + s);
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, checked or not.
            throw throwUnchecked(thrown);
        }
    }

    /**
     * inputElement is the control that triggered submission, or null when called from script.
     * onsubmit returning false cancels the submission, while a script exception is logged and
     * submission goes ahead. Any other error in onsubmit is logged and cancels the submission.
     */
    public final void submit(final InputElement inputElement) {
        Value property;
        // The handler runs only when onsubmit is a function; typeName is compared by reference
        // with the literal.
        if((property = this.getProperty("onsubmit")).typeName() == "function") {
            try {
                // Call user script function
                if (!property.call(this, null).toBool())
                {
                    // Function returned false - cancel navigation
                    return;
                }
            }
            catch (ValueException e) {
                DebugLog.logException("Warning: Unhandled user script exception: " + e, e);
            }
            catch (Exception e) {
                if (e instanceof UserScriptException) {
                    DebugLog.logException("Warning: " + e, e);
                }
                else {
                    DebugLog.logException("Warning: " + e, e);
                    return;
                }
            }
        }

        // Maps each control name to a String for a single value, or to a Vector of Strings for
        // repeated names or multi-valued controls.
        final Hashtable hashtable = new Hashtable();
        for (int size = this.controls.size(), i = 0; i < size; ++i) {
            final InputElement2 inputElement2 = (InputElement2)this.controls.elementAt(i);
            final Value property2 = inputElement2.getProperty("name");
            final Value property3 = inputElement2.getProperty("value");
            final String string = inputElement2.getProperty("type").toString();
            // Skips a control that has no name or an undefined value, a checkbox or radio whose
            // value is InputElement.emptyValue, any reset or button, and any submit or image
            // control other than the one that triggered the submission.
            if (property2 == ScriptValue.UNDEFINED || property2 == ScriptValue.NULL || property3 == ScriptValue.UNDEFINED || (("checkbox".equals(string) || "radio".equals(string)) && property3 == InputElement.emptyValue) || "reset".equals(string) || "button".equals(string) || (("submit".equals(string) || "image".equals(string)) && inputElement != inputElement2)) {
                continue;
            }
            final Object value;
            if ((value = hashtable.get(property2.toString())) == null) {
                // An image control sends name.x and name.y at half its size rather than its value.
                // For example, a 40x20 image named "go" sends go.x=20 and go.y=10.
                if ("image".equals(string)) {
                    hashtable.put(property2.toString() + ".x", Integer.toString(inputElement2.width / 2));
                    hashtable.put(property2.toString() + ".y", Integer.toString(inputElement2.height / 2));
                }
                else if (property3.typeName() == "object") {
                    final Vector values = new Vector();
                    for (int j = 0, count = property3.count(); j < count; ++j) {
                        values.addElement(property3.getMember(new ScriptValue(j)).toString());
                    }
                    hashtable.put(property2.toString(), values);
                }
                else {
                    hashtable.put(property2.toString(), property3.toString());
                }
            }
            else {
                // On a repeated name, a stored String is promoted to a one-element Vector and the
                // new values are appended. For example, two controls named "c" with values "a" and
                // "b" give ["a","b"].
                Object o = null;
                if (value instanceof String) {
                    o = new Vector();
                    ((Vector)o).addElement(value);
                }
                else if (value instanceof Vector) {
                    o = (Vector)value;
                }
                // An entry of any other type is left as it is and this control is skipped.
                if (o == null) {
                    continue;
                }
                if (property3.typeName() == "object") {
                    for (int j = 0, count = property3.count(); j < count; ++j) {
                        ((Vector)o).addElement(property3.getMember(new ScriptValue(j)).toString());
                    }
                }
                else {
                    ((Vector)o).addElement(property3.toString());
                }
                hashtable.put(property2.toString(), o);
            }
        }
        // Without a document, nothing is sent after the values are collected.
        if (this.document != null) {
            final String action = this.getProperty("action").toString();
            if ("GET".equals(this.getProperty("method").toString())) {
                String prefix;
                // 63 is '?'. An action that already has a query gets '&' instead, so "/s?q=1"
                // becomes "/s?q=1&" followed by the encoded pairs.
                if (action.indexOf(63) >= 0) {
                    prefix = action + '&';
                }
                else {
                    prefix = action + '?';
                }
                // A GET submission is queued as a command and returns before any page snapshot is
                // taken.
                AppController.instance.queueCommand(prefix + WebUtil.buildQueryString(hashtable));
                return;
            }
            // For any method other than GET, the current page is snapshotted before navigate sends
            // the encoded pairs as the request data.
            BrowserCanvas.getInstance().snapshotPage();
            final String buildQueryString = WebUtil.buildQueryString(hashtable);
            this.document.navigate(action, buildQueryString, false);
        }
    }

    /**
     * Calls reset on each registered control in the order they were added.
     */
    public final void resetControls() {
        for (int size = this.controls.size(), i = 0; i < size; ++i) {
            ((InputElement2)this.controls.elementAt(i)).reset();
        }
    }

    // Passes a checked exception on without a throws clause
    private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
        // The return type only lets callers write "throw throwUnchecked(...)"; the method never
        // returns normally.
        throw (T) thrown;
    }
}

/**
 * Abstract input element that names itself "input" and keeps the owning form set through setModel;
 * its reset does nothing.
 */
public abstract class InputElement2 extends HtmlElement {

private static ScriptValue INPUT_NAME = new ScriptValue("input");

protected FormElement model;

public InputElement2(BrowserWindow browser) {
    super( browser );

	setProperty( "nodeName", INPUT_NAME );
}

public final void setModel(FormElement parent) {
	this.model = parent;
}

public void reset() {
}

}

import java.util.Vector;

/**
 * HTML element that is created by name, through a registry of
 * element factories.
 */
public abstract class NamedElement extends HtmlElement {
	private static ScriptValue OBJECT_TYPE = new ScriptValue("object");
	
	/**
	 * List of registered named element factories.
	 */
	private static Vector registry;
	
	/**
	 * Register the named element so that it can be created by name.
	 * 
	 * @param element the element to register. The element is not
	 * bound to a window or document at this moment, but only provides
	 * class properties and a method that creates an instance when ready.
	 */
	public final static void register(NamedElement element) {
		if (registry == null)
			registry = new Vector();
		registry.addElement(element);
	}
	
	/**
	 * Create an instance of a named element.
	 * This method uses the registry to see whether one of the
	 * registered element factories understands how to create the
	 * named element, otherwise null is returned.
	 * 
	 *  @param window the window or frame to create the instance
	 *  	for.
	 *  @param name the name of the object whose instance to
	 *  	create.
	 *  @return the named element if an instance could be created,
	 *  	or null.
	 */
	public final static NamedElement create(BrowserWindow window,
				String name) {
		if (registry != null && name != null) {
			name = name.toLowerCase();
			for (int i = registry.size() - 1; i >= 0; i--) {
				NamedElement t = (NamedElement) registry.elementAt(i);
				if (name.equals(t.getNodeName()))
					return t.newInstance(window);
			}
		}
		
		// There is no factory that understands this object
		return null;
	}
	
	/**
	 * Constructs a named element.
	 * @param window the window this object belongs to.
	 */
	public NamedElement(BrowserWindow window) {
		super(window);
		setProperty("nodeName", OBJECT_TYPE);
	}
	
	/**
	 * Create an instance of the named element.
	 * @param window the window this object belongs to.
	 * @return an instance of this named element factory.
	 */
	public abstract NamedElement newInstance(BrowserWindow window);
	
	/**
	 * Returns the element or object name, in lower case.
	 * @return the element's name
	 */
	public abstract String getNodeName();
	
	/**
	 * Reset any content that this element may have.
	 */
	public abstract void reset();
	
	/**
	 * Dispose of any resources that this element
	 * may have in the system.
	 */
	public abstract void dispose();
}

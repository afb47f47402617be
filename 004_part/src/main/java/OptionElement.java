/**
 * HTML element that represents a drop-down box option line.
 */
public final class OptionElement extends HtmlElement {
	/**
	 * The select element that owns this option.
	 */
	private SelectElement owner;
	
	/**
	 * The value of this option.
	 */
	protected String value;
	
	/**
	 * The option label that the user sees.
	 */
	protected String label;
	
	/**
	 * Whether this option is selected.
	 */
	protected boolean selected;
	
	/**
	 * Whether this option is selected by default, as
	 * set as an attribute to the &lt;option&gt; element. 
	 */
	protected boolean defaultSelected;

	/**
	 * Construct a drop-down option element.
	 */
	public OptionElement() {
		super(null);
		
		super.withNodeName("option");
		this.label = "";
		this.value = "";
		this.selected = false;
		this.defaultSelected = false;
	}
	
	/**
	 * Construct a drop-down option element with a
	 * value and a label.
	 * @param value the value associated with this option.
	 * @param label the label that the user sees.
	 * @param selected whether this element is selected.
	 */
	public OptionElement(String value, String label,
			boolean selected)
	{
		super(null);
		
		super.withNodeName("option");
		this.label = label;
		if (value == null)
			this.value = label;
		else
			this.value = value;
		this.selected = selected;
		this.defaultSelected = selected;
	}

	/**
	 * Assign the owner for this element.
	 * This is used when the option element has been
	 * added to a select element.
	 * 
	 * @param sel the owning select element, which contains
	 *   a list of options.
	 */
	public final void setOwner(SelectElement sel) {
		this.owner = sel;
	}

	public final Value getProperty(String key) {
		if ("value".equals(key))
			return new ScriptValue(this.value);
		else if ("text".equals(key))
			return new ScriptValue(this.label);
		else if ("selected".equals(key))
			return this.selected ? ScriptValue.TRUE : ScriptValue.FALSE;
		else if ("defaultSelected".equals(key))
			return this.defaultSelected ? ScriptValue.TRUE : ScriptValue.FALSE;

		return super.getProperty(key);
	}

	public final void setProperty(String key, Value val) {
		if ("value".equals(key))
			this.value = val.toString();
		else if ("text".equals(key))
			this.label = val.toString();
		else if ("selected".equals(key)) {
			boolean v = val.toBool();
			if ("selected".equals(val.toString()))
				v = true;
			if (v != this.selected) {
				if (this.owner != null)
					this.owner.selectOption(this);
				else
					this.selected = v;
			}
		} else if ("defaultSelected".equals(key)) {
			this.defaultSelected = val.toBool();
			if ("selected".equals(val.toString()))
				this.defaultSelected = true;
		} else
			super.setProperty(key, val);
	}

	public final Value callNamed(BytecodeInterpreter in,
									 String methodName,
									 Value methods) throws ValueException {
		if (methodName == null) {
			// This is the constructor, which creates one option
			final ScriptValue args = (ScriptValue) ((ScriptValue) methods).getProperty("arguments");
			if (args.count() > 0) {
				final OptionElement e = new OptionElement();
				e.label = args.getElement(0).toString();
				if (args.count() > 1) {
					e.value = args.getElement(1).toString();
					if (args.count() > 2) {
						e.defaultSelected = args.getElement(2).toBool();
						if (args.count() > 3)
							e.selected = args.getElement(3).toBool();
					}
				} else
					e.value = e.label;
				return e;
			}
			return ScriptValue.UNDEFINED;
		} else
			throw new ValueException(
					"Invalid method for <option>: " + methodName);
	}
	
	//
	// These are just stubs that don't do anything.
	//
	
	public final boolean handleClick() {
		return false;
	}
	
	public final boolean keyPress(int vk, int type) {
		return false;
	}
	public final boolean keyRelease(int vk, int type) {
		return false;
	}
	public final boolean mouseMove(int x, int y) {
		return false;
	}
	public final boolean mouseDown(int x, int y) {
		return false;
	}
	public final boolean mouseUp(int x, int y) {
		return false;
	}
	public final void render(ContainerElement parent) {
	}
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A form <input> element whose behaviour, layout and painting all switch on the "type" property,
 * re-read on every call. Text and password fields can be edited in two ways: in the canvas, where
 * editBuffer is non-null for the whole edit, or in a TextBox, where this class listens for its
 * commands.
 */
public class InputElement extends InputElement2 implements CommandListener, ItemCommandListener {

    // Constant property values:
    private static ScriptValue inputTag = new ScriptValue("input");
    private static ScriptValue checkedValue = new ScriptValue("checked");
    public static final ScriptValue emptyValue = new ScriptValue("");

    // A checkbox or radiobutton images (shared between all instances)
    private static Image checkboxImage, radioImage;

    // Widths of a frame in the checkbox / radiobutton image
    private static int checkboxFrameWidth, radioFrameWidth;
    
    // Font used to draw this input element
    protected FontSpec font;
    
    // Is this a checkbox/radio-button checked?
    private boolean checked;
    
    // Is this checkbox/radio-button checked by default?
    private boolean defaultChecked;

    // Has the default checked status been recorded?
    private boolean defaultCheckedCaptured;
    
    
    // The value of this input element
    protected String value;
    
    // The default value of this input element
    protected String defaultValue;

    // The original value of the input element before input was started
    private String originalValue;

    // An ImageElement if the <input> tag specified to render itself as an image
    private ImageElement imageBox;

    // 0 = thin line cursor, 1 = block cursor over the current character
    private int insertFlag;

    // Background color of this input element (-1 means transparent)
    private int backgroundColor;

    // Text color of this input element (-1 means unspecified)
    private int textColor;

    // Border width of this input element (-1 means unspecified)
    private int borderWidth;

    // Border color of this input element (-1 means unspecified)
    private int borderColor;

    // Width of this input element if specified
    private int specifiedWidth;

    // Is this element visible (true for all but type="hidden")
    private boolean visible2;

    private String displayText; 
    private StringBuffer editBuffer;
    private int cursorPos;
    private boolean overwriteMode;

    // A scroll offset when drawing an editable text field
    private int scrollOffset; 

    // Canvas / TextBox input
    private Command acceptCommand;
    private Command cancelCommand;
    private TextField textField;
    private TextBox textBox;

    /** Creates a new InputElement. */
    public InputElement(BrowserWindow document) {
        super(document);
        
        super.setProperty("nodeName", inputTag);
        
        // Initialize predefined element properties:
        value = "";
        displayText = "";
        
        visible2 = true;
    }

    public boolean keyRelease(int gameAction, int keyCode) {
        boolean consumed = super.keyRelease(gameAction, keyCode);
        if (!consumed && super.hovered) {
            String type = getProperty("type").toString();
            if (!"undefined".equals(type)) {
                if (keyCode == 5) {
                    activate(true);
                    consumed = true;
                }
                else {
                    boolean printingKey = (keyCode >= 10 && keyCode <= 21);
                    if (("text".equals(type) || "password".equals(type)) && printingKey) {
                        openEditor(gameAction);
                        consumed = true;
                    }
                }
            }
        }
        return consumed;
    }

    public boolean mouseDown(int x, int y) {
        boolean consumed = super.mouseDown(x, y);
        if (!consumed) {
            String type = getProperty("type").toString();
            if ("text".equals(type) || "password".equals(type)) {
                // A text box: Edit the input field's contents
                activate(false);
                return true;
            }
            else {
                // Other types respond to mouse up
                return false;
            }
        }
        return false;
    }

    public final boolean mouseUp(int x, int y) {
        boolean consumed = super.mouseUp(x, y);
        if (!consumed) {
            String type = getProperty("type").toString();
            if ("submit".equals(type) || "image".equals(type) || "reset".equals(type) ||
                "checkbox".equals(type) || "radio".equals(type))
            {
                // A button, or other widget that responds to mouse up
                activate(false);
                return true;
            }
            else {
                // A text box, or other respond to mouse down
                return false;
            }
        }
        return false;
    }

    public final boolean isReplaced() {
        return visible2;
    }

    /**
     * For text and password fields, a new "value" goes through setValue so that the masked
     * displayText follows it. Only the first assignment becomes defaultValue, which is what
     * reset() restores.
     */
    public final void setProperty(String propertyName, Value value) {
        if ("value".equals(propertyName)) {
            // Special rule for editable single-line input elements:
            String type = getProperty("type").toString();
            if ("text".equals(type) || "password".equals(type)) {
                setValue(value.toString());
            }
            else {
                this.value = value.toString();
            }
            if (this.defaultValue == null) {
                this.defaultValue = this.value;
            }
        }
        else if ("checked".equals(propertyName)) {
            // Only the exact string "checked" sets the flag. Any other value clears it.
            this.checked = "checked".equals(value.toString());
        }
        else if ("width".equals(propertyName)) {
            // Parsed with 0 as the default. In render, 0 means automatic width and a negative
            // number means a percentage of the remaining line width.
            this.specifiedWidth = WebUtil.parseDimension(value.toString(), 0);
            setWidth(this.specifiedWidth);
        }
        else {
            super.setProperty(propertyName, value);
        }
    }

    /**
     * For checkboxes and radio buttons, "value" reads as empty unless the box is checked.
     */
    public final Value getProperty(String propertyName) {
        if ("value".equals(propertyName)) {
            // Special rule for radio button / checkbox:
            String type = super.getProperty("type").toString();
            if ("checkbox".equals(type) || "radio".equals(type)) {
                return (checked)?(new ScriptValue(value)):emptyValue;
            }
            else {
                return new ScriptValue(value);
            }
        }
        else if ("checked".equals(propertyName)) {
            return (this.checked)?checkedValue:emptyValue;
        }
        return super.getProperty(propertyName);
    }

    /**
     * isGAKey selects the editor for text fields. A key press edits in the canvas, while a pointer
     * press opens a separate TextBox.
     */
    private void activate(boolean isGAKey) {
        String type = getProperty("type").toString();
        if ("submit".equals(type)) {
            // Submit the form
            super.model.submit(this);
        }
        else if ("image".equals(type)) {
            // Submit the form
            super.model.submit(this);
        }
        else if ("reset".equals(type)) {
            // Reset the form
            super.model.resetControls();
        }
        else if ("checkbox".equals(type)) {
            // Toggle this checkbox
            this.checked = !this.checked;
            if (document != null) {
                // Repaint the document to reflect the changed checkbox
                document.needsRepaint = true;
            }
        }
        else if ("radio".equals(type)) {
            // Un-check all OTHER radio buttons in the same form
            if (super.model != null) {
                ScriptValue typeName = new ScriptValue("type");
                ScriptValue nameName = new ScriptValue("name");
                String name = super.getProperty("name").toString();
                int count = super.model.controls.size();
                for (int i = 0; i < count; i++) {
                    // Check if this form item is another radio button with the same name
                    Value item = (Value)super.model.controls.elementAt(i);
                    // The type and name are looked up on every form item. The instanceof test runs
                    // last, just before the cast.
                    if ("radio".equals(item.getMember(typeName).toString()) &&
                        name.equals(item.getMember(nameName).toString()) && item != this &&
                        item instanceof InputElement) {
                        InputElement otherButton = (InputElement)item;
                        otherButton.checked = false;
                    }
                }
            }
            else {
                return; // Can't check (no form associated with this radio button)
            }

            // Now check this radio button
            this.checked = true;
            
            if (document != null) {
                // Repaint the document to reflect the changed checkbox
                document.needsRepaint = true;
            }
        }
        else if ("text".equals(type) || "password".equals(type)) {
            if (isGAKey) {
                // Edit text in the underlying canvas
                openEditor(0);
            }
            else {
                // Edit text in a TextBox
                openTextBox();
            }
        }
    }

    /** 
     * Renders this input element at the current top, left position in
     * the specified container.
     */
    public void render(ContainerElement container) {
        // Determine the input element's background color (for normal rendering)
        Value attr = getProperty("bgcolor");
        if (attr != ScriptValue.UNDEFINED)
            this.backgroundColor = WebUtil.parseColor(attr.toString(), -1);
        else {
            attr = getProperty("background");
            if (attr == ScriptValue.UNDEFINED)
                attr = getProperty("backgroundColor");
            if (attr == ScriptValue.UNDEFINED)
                attr = getProperty("background-color");
            if (attr != ScriptValue.UNDEFINED)
                this.backgroundColor = WebUtil.parseColor(attr.toString(), -1);
            else
                this.backgroundColor = -1;
        }

        // Determine the text color of the input element (for normal rendering)
        attr = getProperty("color");
        if (attr != ScriptValue.UNDEFINED)
            this.textColor = WebUtil.parseColor(attr.toString(), -1);
        else
            this.textColor = -1;

        // Determine the border width
        attr = getProperty("border");
        if (attr != ScriptValue.UNDEFINED)
            this.borderWidth = WebUtil.parseDimension(attr.toString(), -1);
        else {
            attr = getProperty("borderWidth");
            if (attr == ScriptValue.UNDEFINED)
                attr = getProperty("border-width");
            if (attr != ScriptValue.UNDEFINED)
                this.borderWidth = WebUtil.parseDimension(attr.toString(), -1);
            else
                this.borderWidth = -1;
        }

        // Determine the border color of the input element (for normal rendering)
        attr = getProperty("borderColor");
        if (attr == ScriptValue.UNDEFINED)
            attr = getProperty("border-color");
        if (attr != ScriptValue.UNDEFINED)
            this.borderColor = WebUtil.parseColor(attr.toString(), -1);
        else
            this.borderColor = -1;
            
        String type = getProperty("type").toString();

        // Render this input element based on its "type" property:
        this.visible2 = true;
        if ("button".equals(type) || "submit".equals(type) || "reset".equals(type)) {
            this.font = container.getStyle();

            // Buttons are sized with padding around their label. A 12-pixel font and a 40-pixel
            // label give a 48x16 button, with the label drawn 5 pixels in and 3 pixels down.
            this.height = this.font.getHeight() + 4;
            this.width = this.font.stringWidth(this.value) + 8;

            // Move to the next line if needed
            if (super.width > container.getRemainingWidth() && !container.isLineEmpty())
                container.flushLine(0);
                
            // Place this button on the next line
            super.left = container.getAbsoluteX();
            super.top = container.getAbsoluteY();
            container.addChild(this);
            container.advanceLine(super.width, super.height);
        }
        else if ("image".equals(type)) {
            // Create a temporary <IMG> element, initialize its "src" property,
            // and render it.
            this.imageBox = new ImageElement(document, true);
            this.imageBox.setProperty("src", getProperty("src"));
            this.imageBox.render(container);
            super.height = this.imageBox.height;
            super.width = this.imageBox.width;
            
            // Move to the next line if needed
            if (super.width > container.getRemainingWidth() && !container.isLineEmpty())
                container.flushLine(0);
                
            // Place this image on the next line
            super.left = container.getAbsoluteX();
            super.top = container.getAbsoluteY();
            container.addChild(this);
            container.advanceLine(super.width, super.height);
        }
        else if ("checkbox".equals(type) || "radio".equals(type)) {
            // If the next item won't fit on the current line, move to the
            // next line.
            if (15 > container.getRemainingWidth() && !container.isLineEmpty())
                container.flushLine(0);

            // Make sure the checkbox/radio button image has been loaded
            if (checkboxImage == null) {
                try {
                    checkboxImage = Image.createImage("/res/checkbox.png");
                    // Each image holds four square frames side by side, so a frame is a quarter of
                    // the width. paint2 picks a frame as checked*frame + hovered*2*frame. For a
                    // 60-pixel-wide image the frame is 15, and a checked, hovered box starts at
                    // x=45.
                    checkboxFrameWidth = checkboxImage.getWidth() / 4;
                }
                catch (Exception ex) {
                }

                try {
                    radioImage = Image.createImage("/res/radio.png");
                    radioFrameWidth = radioImage.getWidth() / 4;
                }
                catch (Exception ex) {
                }
            }

            // Render the checkbox or radio button (always fixed 15 by 15 pixels)
            super.width = 15;
            super.height = 15;

            // Place this input item on the next line
            super.left = container.getAbsoluteX();
            super.top = container.getAbsoluteY();
            container.addChild(this);
            container.advanceLine(super.width, super.height);
            
            // Remember this element's default checked status:
            if (!this.defaultCheckedCaptured) {
                this.defaultCheckedCaptured = true;
                this.defaultChecked = this.checked;
            }
        }
        else if ("text".equals(type) || "password".equals(type)) {
            this.font = container.getStyle();

            // An editable text box:
            if (specifiedWidth < 0) {
                // Width proportional to container:
                this.width = -specifiedWidth * container.getRemainingWidth() / 100;
            }
            else if (specifiedWidth == 0) {
                // Default width is 50% of container:
                this.width = container.getRemainingWidth() * 50 / 100;

                // If width is too narrow, move to the next line if needed:
                int mWidth = this.font.charWidth('M');
                // Half the line is narrower than one 'M'. Retry on a fresh line if this one is not
                // empty, otherwise use the width of 'M' plus 4.
                if (this.width < mWidth) {
                    if (!container.isLineEmpty()) {
                        // Use a new line:
                        container.flushLine(0);
                        this.width = container.getRemainingWidth() * 50 / 100;
                    }
                    else {
                        // Use required minimum width:
                        this.width = this.font.charWidth('M') + 4;
                    }
                }
            }
            else {
                // Known fixed width:
                this.width = specifiedWidth;
            }

            // Move to the next line if needed
            if (super.width > container.getRemainingWidth() && !container.isLineEmpty())
                container.flushLine(0);

            // Text height
            this.height = this.font.getHeight();

            // Compute the display text:
            setValue(this.value);

            // Include borders and padding in the computed size:
            this.width = super.width + 6;
            this.height = super.height + 8;

            // Position the text box
            super.left = container.getAbsoluteX();
            super.top = container.getAbsoluteY();
            container.addChild(this);
            container.advanceLine(super.width, super.height);
        }
        else if ("hidden".equals(type)) {
            // Doesn't occupy any space
            this.visible2 = false;
        }
    }

    /** Paints this input element relative to the given parent offset. */
    public void paint2(Graphics g, int parentLeft, int parentTop) {
        String type = getProperty("type").toString();
        if ("button".equals(type) || "submit".equals(type) || "reset".equals(type)) {
            // A normal button
            if (super.hovered) {
                // Draw an "aqua" button
                g.setColor(0x69b9d9);
                g.fillRect(super.left + parentLeft, super.top + parentTop, super.width, super.height / 2);
                g.setColor(0x3e9fc9);
                g.fillRect(super.left + parentLeft, super.top + parentTop + super.height / 2, super.width, super.height / 2);
                g.setColor(0x2e7594);
                g.drawRoundRect(super.left + parentLeft, super.top + parentTop, super.width, super.height - 1, 4, 4);
                g.setColor(0xffffff);
            }
            else {
                // Draw a "grey metal" button
                g.setColor(0xeaeaea);
                g.fillRect(super.left + parentLeft, super.top + parentTop, super.width, super.height / 2);
                g.setColor(0xcccbcf);
                g.fillRect(super.left + parentLeft, super.top + parentTop + super.height / 2, super.width, super.height / 2);
                g.setColor(0x818289);
                g.drawRoundRect(super.left + parentLeft, super.top + parentTop, super.width, super.height - 1, 4, 4);
                g.setColor(0x000000);
            }
            this.font.drawString(g, this.value, super.left + parentLeft + 5, super.top + parentTop + 3);
        }
        else if ("image".equals(type)) {
            // An image button
            if (super.hovered) {
                // Draw a thin box around this image
                g.setColor(0x000000);
                g.drawRect(super.left + parentLeft - 1, super.top + parentTop - 1,
                    this.imageBox.width + 2, this.imageBox.height + 2);
            }

            // Draw the image itself
            this.imageBox.paint2(g, super.left + parentLeft, super.top + parentTop);
        }
        else if ("checkbox".equals(type)) {
            // A checkbox
            int xOffs = 0;
            if (checked)
                xOffs += checkboxFrameWidth;
            if (super.hovered)
                xOffs += checkboxFrameWidth * 2;
            // Copies one square frame and centres it in the fixed 15x15 box. A 13-pixel frame is
            // drawn 1 pixel in from the left and top.
            g.drawRegion(checkboxImage, xOffs, 0, checkboxFrameWidth, checkboxFrameWidth,
            0, super.left + parentLeft + (15 - checkboxFrameWidth) / 2,
            super.top  + parentTop  + (15 - checkboxFrameWidth) / 2,
            Graphics.TOP|Graphics.LEFT);
        }
        else if ("checkbox".equals(type) || "radio".equals(type)) {
            // A radio button
            int xOffs = 0;
            if (checked)
                xOffs += radioFrameWidth;
            if (super.hovered)
                xOffs += radioFrameWidth * 2;
            g.drawRegion(radioImage, xOffs, 0, radioFrameWidth, radioFrameWidth,
            0, super.left + parentLeft + (15 - radioFrameWidth) / 2,
            super.top  + parentTop  + (15 - radioFrameWidth) / 2,
            Graphics.TOP|Graphics.LEFT);
        }
        else if ("text".equals(type) || "password".equals(type)) {
            // clipRect only narrows the existing clip, so the caller's clip is saved here and
            // restored at the end. Otherwise everything painted after this field would stay
            // clipped to it.
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();

            if (this.backgroundColor >= 0)
                g.setColor(this.backgroundColor);
            else
                g.setColor(0xffffff);
            g.fillRect(super.left + parentLeft, super.top + parentTop, super.width, super.height);
            
            // An editable text box
            if (this.borderColor >= 0)
                g.setColor(this.borderColor);
            else
                g.setColor(0x000000);
            if (this.borderWidth != 0)
                g.drawRect(super.left + parentLeft + 1, super.top  + parentTop + 1, super.width - 3, super.height - 3);

            // Clip the text to the region within this input element
            g.clipRect(super.left + parentLeft + 3, super.top  + parentTop + 2, super.width - 6, super.height - 5);

            // Determine the text to draw
            String text = null;
            // Every character is masked, except that while editing with overwriteMode set, the
            // character at the cursor is shown in clear. This is the character insertChar has just
            // placed there.
            if ("password".equals(getProperty("type").toString())) {
                // Replace with asterisks
                int count = this.value.length();
                StringBuffer asterisks = new StringBuffer(count);
                if (this.editBuffer != null) {
                    for (int i = 0; i < count; i++) {
                         if (!this.overwriteMode || i != this.cursorPos)
                            asterisks.append('*');
                         else
                            asterisks.append(this.value.charAt(i));
                    }
                }
                else {
                    for (int i = 0; i < count; i++) {
                         asterisks.append('*');
                    }
                }
                text = asterisks.toString();
            }
            else {
                // Draw normal editable text with cursor
                text = this.value;
            }
            
            // Draw the text
            int x = super.left + parentLeft + 3;
            // scrollOffset is never positive. It shifts the text left so that the cursor stays
            // inside the clip.
            x += this.scrollOffset;
            int y = super.top + parentTop + 3;
            if (this.textColor >= 0)
                g.setColor(this.textColor);
            else
                g.setColor(0x000000);
            this.font.drawString(g, text, x, y);
           
            // If we are editing, draw a text cursor
            if (this.editBuffer != null) {
                // Draw a text cursor
                x -= 1;
                x += this.font.substringWidth(text, 0, this.cursorPos);
                if (this.insertFlag == 1 && this.cursorPos < text.length()) {
                    // Cursor as fixed block, overwriting existing text
                    char currentChar = text.charAt(this.cursorPos);
                    
                    // Draw a cursor block
                    if (this.textColor >= 0)
                        g.setColor(this.textColor);
                    else
                        g.setColor(0x000000);
                    g.fillRect(x, y, this.font.charWidth(currentChar), this.font.getHeight());
                    
                    // Redraw the character that will be overwriten
                    if (this.backgroundColor >= 0)
                        g.setColor(this.backgroundColor);
                    else
                        g.setColor(0xffffff);
                    this.font.drawString(g, String.valueOf(currentChar), x, y);
                }
                else {
                    // Cursor as a thin line
                    if (x <= super.left + parentLeft + 3)
                       x = super.left + parentLeft + 3; 
                    g.drawLine(x, y, x, y + this.font.getHeight());
                }
            }
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /** Private method for setting the value of this text field */
    private void setValue(String newval) {
        this.value = newval;
        
        // Compute the display value
        this.displayText = "";
        if ("password".equals(getProperty("type").toString())) {
            // Use asterisks instead of actual characters:
            int count = this.value.length();
            StringBuffer asterisks = new StringBuffer(count);
            if (this.editBuffer != null) {
                for (int i = 0; i < count; i++) {
                     if (!this.overwriteMode || i != this.cursorPos)
                        asterisks.append('*');
                     else
                        asterisks.append(this.value.charAt(i));
                }
            }
            else {
                for (int i = 0; i < count; i++) {
                     asterisks.append('*');
                }
            }
            this.displayText = asterisks.toString();
        }
        else {
            // The display value is just the value:
            this.displayText = this.value;
        }
    }

    /** Sets focus to this window element. */
    public final void setHovered(boolean hovered) {
        super.setHovered(hovered);

        String type = getProperty("type").toString();
        if ("text".equals(type) || "password".equals(type)) {
            if (hovered) {
                // Start editing this field in the canvas
                openEditor(0);
            }
            else {
                // Stop text input in the canvas
                BrowserCanvas.getInstance().endTextInput();
                
                // Update the field's value
                if (this.editBuffer != null) {
                    setValue(editBuffer.toString());
                }
                this.editBuffer = null;
                this.scrollOffset = 0;

                // Repaint the document to get rid of the text cursor
                if (document != null) {
                    document.needsRepaint = true;
                }
            }
        }
    }

    /** Returns this input element's value. */
    public final String getValue() {
        return this.value;
    }

    /** Inserts a character at the current cursor position (possibly replace) */
    public final void insertChar(char ch) {
        this.insertFlag = 1;
        if (this.cursorPos >= this.editBuffer.length()) {
            // Inserting at the end of the current text
            this.editBuffer.append(ch);
            setValue(this.editBuffer.toString());
            
            // Update scroll to show the cursor if necessary
            updateScroll();
        }
        else {
            // Inserting at some point in the middle of the text
            if (!this.overwriteMode)
                this.editBuffer.insert(this.cursorPos, ch);
            else
                this.editBuffer.setCharAt(this.cursorPos, ch);
            setValue(this.editBuffer.toString());
        }
        this.overwriteMode = true;

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }
    }

    /** Overwrites a character at the current cursor position */
    public final void overwriteChar(char ch) {
        this.insertFlag = 0;
        if (this.cursorPos >= this.editBuffer.length()) {
            // Inserting at the end of the current text
            this.editBuffer.append(ch);
        }
        else {
            // Overwriting at some point in the middle of the text
            this.editBuffer.setCharAt(this.cursorPos, ch);
        }
        setValue(this.editBuffer.toString());
        this.cursorPos++;

        // Update scroll to show the cursor if necessary
        updateScroll();
        this.overwriteMode = false;

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }


        // check for the onChange event in javascript
        Value onchangeFunction = getProperty("onchange");
        // onchange runs with this element as both the receiver and the first argument. Script
        // exceptions are logged and any other exception is dropped, so a failing handler does not
        // interrupt the edit.
        if (onchangeFunction.typeName() == "function"){
            // Call the function with this element as its argument
            ScriptValue args = new ScriptValue();
            args.setElement(0, this);
            try {
                onchangeFunction.call(this, args);
            }
            catch (ValueException valEx) {
                // Handle unhandled JavaScript exceptions here
                DebugLog.logException("Warning: Unhandled user script exception: " + valEx, valEx);
            }
            catch (UserScriptException usex) {
                // Some other user-script related exception is handled here:
                DebugLog.logException("Warning: " + usex, usex);
            }
            catch (Exception ex) {
                // Ignore other exceptions
            }
        }
    }

    /** Starts editing this text field */
    public final void startEditing(String startText) {
        setValue(startText);
        editBuffer = new StringBuffer(startText);
        this.cursorPos = this.editBuffer.length();
        this.overwriteMode = false;
        this.scrollOffset = 0;
        int textWidth = this.font.stringWidth(this.value);
        if (textWidth > super.width - 6) {
            this.scrollOffset = super.width - 6 - textWidth;
        }

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }

        // check for the onChange event in javascript
        Value onchangeFunction = getProperty("onchange");
        if (onchangeFunction.typeName() == "function"){
            // Call the function with this element as its argument
            ScriptValue args = new ScriptValue();
            args.setElement(0, this);
            try {
                onchangeFunction.call(this, args);
            }
            catch (ValueException valEx) {
                // Handle unhandled JavaScript exceptions here
                DebugLog.logException("Warning: Unhandled user script exception: " + valEx, valEx);
            }
            catch (UserScriptException usex) {
                // Some other user-script related exception is handled here:
                DebugLog.logException("Warning: " + usex, usex);
            }
            catch (Exception ex) {
                // Ignore other exceptions
            }
        }
    }

    /** Moves the text cursor left. */
    public final boolean moveCursorLeft() {
        // At the start of the text this returns false without a repaint. Otherwise the scroll is
        // moved just far enough that the text before the cursor starts at the left edge.
        this.cursorPos--;
        if (this.cursorPos < 0) {
            // Can't move cursor past beginning of this element:
            this.cursorPos = 0;
            return false;
        }
        
        // Update scroll (if needed) to show the cursor
        this.overwriteMode = false;
        int textWidth = this.font.substringWidth(this.displayText, 0, this.cursorPos);
        if (textWidth + this.scrollOffset < 0) {
            this.scrollOffset = -textWidth;
        }

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }
        return true;
    }
    
    /**
     * Keeps some room visible after the cursor. That is the next two characters, or one character
     * plus an 'M', or two 'M' widths at the end of the text. The offset is then capped at 0 so
     * that short text is never shifted right.
     */
    private void updateScroll() {
        // Compute the width required to draw up to the next character
        // or two after the current cursor position
        int drawWidth = 0;
        if (this.cursorPos < (this.displayText.length() - 1))
            drawWidth = this.font.substringWidth(this.displayText, 0, this.cursorPos + 2);
        else if (this.cursorPos < this.displayText.length())
            drawWidth = this.font.substringWidth(this.displayText, 0, this.cursorPos + 1) + this.font.charWidth('M');
        else
            drawWidth = this.font.substringWidth(this.displayText, 0, this.cursorPos) + this.font.charWidth('M') * 2;

        
        // If the scroll position would move the cursor out of view,
        // adjust the scroll.
        if ((drawWidth + this.scrollOffset) >= super.width - 6)
            this.scrollOffset = super.width - 6 - drawWidth;
        if (this.scrollOffset > 0)
            this.scrollOffset = 0;
    }

    /** Moves the text cursor right. */
    public final boolean moveCursorRight() {
        // The cursor may sit one place past the last character, where the next character is
        // appended.
        this.cursorPos++;
        if (this.cursorPos > this.editBuffer.length()) {
            // Can't move cursor past end of this element:
            this.cursorPos = this.editBuffer.length();
            return false;
        }

        // Update scroll (if needed) to show the cursor
        this.overwriteMode = false;
        updateScroll();

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }
        return true;
    }

    /** Deletes a character before the current cursor position */
    public final void deleteChar() {
        // Works like backspace: the character before the cursor is removed. With the cursor at 0
        // nothing changes, but onchange still runs.
        if (this.editBuffer.length() > 0 && this.cursorPos > 0 && this.cursorPos <= this.editBuffer.length()) {
            this.cursorPos--;
            this.editBuffer.deleteCharAt(this.cursorPos);
            setValue(this.editBuffer.toString());
        }
        this.overwriteMode = false;

        // Repaint the document to reflect the change
        if (document != null) {
            document.needsRepaint = true;
        }

        // check for the onChange event in javascript
        Value onchangeFunction = getProperty("onchange");
        if (onchangeFunction.typeName() == "function"){
            // Call the function with this element as its argument
            ScriptValue args = new ScriptValue();
            args.setElement(0, this);
            try {
                onchangeFunction.call(this, args);
            }
            catch (ValueException valEx) {
                // Handle unhandled JavaScript exceptions here
                DebugLog.logException("Warning: Unhandled user script exception: " + valEx, valEx);
            }
            catch (UserScriptException usex) {
                // Some other user-script related exception is handled here:
                DebugLog.logException("Warning: " + usex, usex);
            }
            catch (Exception ex) {
                // Ignore other exceptions
            }
        }
    }

    /**
     * Copies value into a fresh editBuffer with the cursor at the end, then hands over to the
     * canvas editor. A password type, or an -wap-input-format containing 'N', selects the
     * constraint code passed to startTextInput.
     */
    private void openEditor(int keyCode) {
        this.insertFlag = 0;
        this.editBuffer = new StringBuffer(this.value);
        this.cursorPos = this.editBuffer.length();
        this.overwriteMode = false;
        this.scrollOffset = 0;
        int textWidth = this.font.stringWidth(this.value);
        if (textWidth > super.width - 6) {
            this.scrollOffset = super.width - 6 - textWidth;
        }
        
        // Determine the use of the open text editor:
        int constraints;
        if ("password".equals(getProperty("type").toString())) {
            // Password input
            constraints = 3;
        }
        else if (getProperty("-wap-input-format").toString().indexOf('N') >= 0) {
            // Numeric input
            constraints = 2;
        }
        else {
            // Plain text input
            constraints = 0;
        }
        
        // Open the canvas's built-in text editor:
        BrowserCanvas.getInstance().startTextInput(this, keyCode, constraints);
    }

    // Opens a TextBox for editing the value of this input element:
    protected final void openTextBox() {
        
        // First determine the number of allowed characters in the text field:
        int maxSize = getProperty("size").toInt();
        if (maxSize <= 0)
            maxSize = 255;
        
        // Then determine the use of the TextBox based on the type of input:
        int constraints;
        if ("password".equals(getProperty("type").toString())) {
            // Password input
            constraints = javax.microedition.lcdui.TextField.PASSWORD;
        }
        else if (getProperty("-wap-input-format").toString().indexOf('N') >= 0) {
            // Numeric input
            constraints = javax.microedition.lcdui.TextField.DECIMAL;
        }
        else {
            // Plain text input
            constraints = javax.microedition.lcdui.TextField.ANY;
        }
        
        // Then create and show the TextBox:
        String title = "Enter text";
        String startText = this.value;
        if (startText.length() > maxSize)
            maxSize = startText.length();

        // Save the the original value of the input element
        this.originalValue = this.value;

        acceptCommand = new Command("Accept", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);

        try {
            textBox = new TextBox(title, startText, maxSize, constraints);
        }
        catch (IllegalArgumentException ex) {
            textBox = new TextBox(title, "", maxSize, constraints);
        }
    
        textBox.addCommand(acceptCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);

        BrowserCanvas.getInstance().setDisplayable(textBox);
    }
    
    /** Called when a command is invoked on an item. */
    public void commandAction(Command cmd, Item item) {
        // Only the command identity matters, so item commands are forwarded with no displayable.
        commandAction(cmd, (Displayable)null);
    }

    /** Called when a command is invoked. */
    public void commandAction(Command cmd, Displayable disp) {
        // Accept copies the TextBox text into value and runs onchange only if the text differs
        // from originalValue. Any other command leaves value as it was. Both return to the canvas
        // and release the editor objects.
        if (cmd == this.acceptCommand) {
            // Retrieve the value from the TextBox
            if (this.textBox != null) { 
                setValue(this.textBox.getString());
            }
            if (this.editBuffer != null) {
                this.editBuffer = new StringBuffer(this.value);
                this.cursorPos = this.editBuffer.length();
            }

            // The original value of the input element
            String originalValue = this.originalValue;

            // check for the onChange event in javascript
            Value onchangeFunction;

            // Has the value changed and is onchange defined?
            if (value.equals(originalValue)) {     
                // No, it had not been changed, continue
            }
            else if ((onchangeFunction = getProperty("onchange")).typeName() != "function"){
                // No, it is not defined, continue
            }
            else {  // Yes, onchange function is defined
                // Call the function with this element as its argument
                ScriptValue args = new ScriptValue();
                args.setElement(0, this);
                try {
                    onchangeFunction.call(this, args);
                }
                catch (ValueException valEx) {
                    // Handle unhandled JavaScript exceptions here
                    DebugLog.logException("Warning: Unhandled user script exception: " + valEx, valEx);
                }
                catch (UserScriptException usex) {
                    // Some other user-script related exception is handled here:
                    DebugLog.logException("Warning: " + usex, usex);
                }
                catch (Exception ex) {
                    // Ignore other exceptions
                }
            }
        }

        // Notify the canvas to show itself again:
        BrowserCanvas.getInstance().showCanvas();

        // Release the editor's commands and widgets:
        this.acceptCommand = null;
        this.cancelCommand = null;
        this.textField = null;
        this.textBox = null;
    }

    /** Resets the value of this input element to its default value */
    public final void reset() {
        // Restores the state captured as defaults: the first assigned value, and the checked state
        // seen at the first render.
        this.checked = this.defaultChecked;
        setValue((this.defaultValue != null) ? this.defaultValue : "");
        if (document != null) {
            // Repaint the document to reflect the changed state of this
            // input element:
            document.needsRepaint = true;
        }
    }
}

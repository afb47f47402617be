import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a rendered HTML block-level element (such as a div, p, td, etc).
 */
public class ContainerElement extends HtmlElement implements KeyHandler
{
  // The node name of this container element
  private static ScriptValue DEFAULT_NODE_NAME = new ScriptValue("div");

  /**
   * Items wait here until flushLine aligns them and starts the next line.
   */
  private Vector lineItems; // Elements placed on the current line
  private int lineCursorX; // Current X-location of text cursor
  private int lineY; // Y-location of text cursor
  private int lineMaxHeight; // The maximum height of an element on this line
  private int lineDescent; // The maximum descent of any element on this line
  private int lineStartX; // First character on the line goes here
  private int textAlign; // Text-alignment information
  private int contentWidth; // The actual content width, scrolled or
                            // otherwise
  private int contentHeight; // The actual content height, scrolled or
                             // otherwise
  private int positionMode; // Positioning mode

  // Positioning member variables
  private int leftOffset;
  private int rightOffset;
  private int topOffset;
  private int bottomOffset;
  private boolean hasLeft;
  private boolean hasRight;
  private boolean hasTop;
  private boolean hasBottom;

  // Background image, loaded through an ImageElement
  private ImageElement backgroundImage;

  // Number of pixels to move the background
  private int backgroundX = 0;
  private int backgroundY = 0;

  // Flags to determine how and when to repeat the background
  private boolean repeatX;
  private boolean repeatY;

  /**
   * Any negative value, including this default, means no background fill.
   */
  private int backgroundColor = 0xffffffff; // Optional background
                                            // color
  private int marginLeft; // Margins around the container
  private int marginTop;
  private int marginRight;
  private int marginBottom;
  private int borderRadius;
  private int borderColor; // Color of drawn borders
  private int borderWidth; // Width of drawn border
  private int paddingLeft; // Padding around the container
  private int paddingTop;
  private int paddingRight;
  private int paddingBottom;
  private int lineHeight = -1; // Line spacing, -1 means unknown
  private int availableWidth; // Horizontal space available (needed for
                              // justification)

  // Optional scroll bar
  private ScrollBar scrollBar;

  // Used to scroll the content of the container
  private int scrollOffset;
  // Current offset used during paint operations
  private int paintOffsetY;
  // Anchor point for mouse drag, -1 means not dragging
  private int dragStartOffset = -1;
  // Anchor point for mouse drag, -1 means not dragging
  private int dragStartY = -1;
  // Track whether a scrolling operation occurred
  private boolean scrolled;

  // Length values set through the width and height attributes
  private int requestedWidth;
  private int requestedHeight;
  private String displayValue; // Possible display:none property
  private Vector styleStack; // Font definition under development
  private FontSpec currentStyle; // Current font definition
  private Vector childNodes; // Child nodes in this container
  private HtmlElement focusedChild = null; // Reference to the child that currently has focus on
                                      // keypad

  /**
   * Creates a new container element
   * 
   * @param document
   *          Document this element belongs to
   */
  public ContainerElement(BrowserWindow document)
  {
    super(document);

    setProperty("nodeName", DEFAULT_NODE_NAME);

    // lineItems is created here; the style stack and child list are created when first needed.
    lineItems = new Vector();
  }

  /**
   * Sets the width of this container in pixels
   * 
   * @param width
   *          Width of this container
   */
  public final void setWidth(int width)
  {
    // The requested width is what render restores each time. Zero means automatic and a negative
    // value holds a percentage.
    super.width = width;
    requestedWidth = width;
  }

  /**
   * Sets the height of this container in pixels
   * 
   * @param height
   *          Height of this container
   */
  public final void setHeight(int height)
  {
    super.height = height;
    requestedHeight = height;
  }

  /**
   * Sets the value of an attribute in this container element
   * 
   * @param name
   *          Name of the attribute to set
   * @param value
   *          Value to set for attribute
   */
  public void setProperty(String name, Value value)
  {
    // Names are interned so the == tests below can compare them against string literals, which the
    // JVM interns. A name built at runtime without this would miss every branch and fall through
    // to super.setProperty.
    name = name.intern();

    if ("width" == name)
      setWidth(WebUtil.parseDimension(value.toString(), 0));
    else if ("height" == name)
      setHeight(WebUtil.parseDimension(value.toString(), 0));
    else if ("innerHTML" == name)
    {
      // Replacing the content resets scrolling and the DOM child list before the new markup is
      // parsed into this container.
      scrollOffset = 0;
      elements = null;
      length = 0;

      HtmlParser child = new HtmlParser();

      // Without a document nothing is parsed, although the old children and scroll offset are
      // already cleared.
      if (document != null)
      {
        child.initialize(document.currentUrl, this, document);
        child.styleSheet = document.parsedDocument;
        byte[] data;
        // Buffers are parsed as they are. Text is encoded as UTF-8, then with the platform default
        // encoding, and becomes empty if both fail.
        if (value.typeName() == "buffer")
          data = value.toBytes();
        else
        {
          String text = value.toString();
          try
          {
            data = text.getBytes("UTF-8");
          }
          catch (Exception e)
          {
            try
            {
              data = text.getBytes();
            }
            catch (Exception e1)
            {
              data = new byte[0];
            }
          }
        }
        child.parseResource(new ByteDataInput(data), false);
        document.enableRendering();
      }
    }
    else if ("bgimage" == name || "backgroundImage" == name || "background-image" == name)
    {
      // super.setProperty may turn rendering on, so it is switched back off if it was off before.
      // This branch returns early and so never reaches the enableRendering call that closes the
      // method.
      boolean renderEnabled = document.renderEnabled;
      String url = value.toString();
      int marker;
      // Pulls the address out of url(...): url("a.png") and url(b.png) both give the text inside.
      // A value without url( is used as given. Quotes are stripped only when the first character
      // after url( is one, by dropping one character at each end.
      if ((marker = url.indexOf("url(")) >= 0)
      {
        marker += 4;
        int endMarker;
        if ((endMarker = url.indexOf(')', marker)) > 0)
        {
          if ((url.charAt(marker) != '"') && (url.charAt(marker) != '\''))
            url = url.substring(marker, endMarker);
          else
            url = url.substring(marker + 1, endMarker - 1);
        }
      }

      // An empty value removes the background image and stores "" under the same name.
      if ((url != null) && (url.length() > 0))
      {
        super.setProperty(name, new ScriptValue(url));
        setImageSource(document.resolveUrl(url), document);
        if (!renderEnabled)
          document.disableRendering();
        if (document != null)
          document.needsRepaint = true;
      }
      else
      {
        // Remove the background image
        super.setProperty(name, new ScriptValue(""));
        if (!renderEnabled)
          document.disableRendering();
        backgroundImage = null;
        if (document != null)
          document.needsRepaint = true;
      }
      return;
    }
    else if ("display" == name)
      displayValue = value.toString();
    else if ("visibility" == name)
    {
      // In this class super.hidden being true marks the element hidden. getProperty reports
      // "hidden" for it, and paint2 and collectVisibleChildren act only while it is false.
      if ("hidden".equals(value.toString()))
        super.hidden = true;
      else
        super.hidden = false;
      if (document != null)
        document.needsRepaint = true;
      return;
    }
    else if ("bgcolor" == name || "background" == name || "backgroundColor" == name || "background-color" == name)
    {
      // Colours that fail to parse become 0xffffffff, which is negative as an int. paint2 fills
      // only for values >= 0 and getProperty reports negatives as undefined, so any value with the
      // top bit set means no fill.
      backgroundColor = WebUtil.parseColor(value.toString(), 0xffffffff);
      if (document != null)
        document.needsRepaint = true;
      return;
    }
    else if ("color" == name)
    {
      // Rendering state is kept as in the background image branch. The colour only reaches the
      // text style when a currentStyle exists.
      boolean renderEnabled = document.renderEnabled;
      super.setProperty(name, value);
      if (!renderEnabled)
        document.disableRendering();
      if (currentStyle != null)
      {
        currentStyle.setStyle(WebUtil.parseColor(value.toString(), 0xffffffff));
        // Indicate repaint needed
        if (document != null)
          document.needsRepaint = true;
      }
      return;
    }
    else if ("border" == name || "borderWidth" == name || "border-width" == name)
      borderWidth = WebUtil.parseDimension(value.toString(), 0);
    else if ("borderColor" == name || "border-color" == name)
    {
      borderColor = WebUtil.parseColor(value.toString(), 0);
      if (document != null)
        document.needsRepaint = true;
      return;
    }
    else if ("MozBorderRadius" == name || "-moz-border-radius" == name)
    {
      borderRadius = WebUtil.parseDimension(value.toString(), 0);
      if (document != null)
        document.needsRepaint = true;
      return;
    }
    else if ("margin" == name)
    {
      // The shorthand follows the CSS order: one value sets all sides; two set vertical then
      // horizontal; three set top, horizontal, bottom; four set top, right, bottom, left. Any
      // other count leaves the margins unchanged, but the raw value is still stored.
      String[] margins = WebUtil.splitByChar(value.toString(), ' ');
      if (margins.length == 1)
        marginBottom = marginTop = marginRight = marginLeft = WebUtil.parseDimension(margins[0], 0);
      else if (margins.length == 2)
      {
        marginTop = marginBottom = WebUtil.parseDimension(margins[0], 0);
        marginLeft = marginRight = WebUtil.parseDimension(margins[1], 0);
      }
      else if (margins.length == 3)
      {
        marginTop = WebUtil.parseDimension(margins[0], 0);
        marginLeft = marginRight = WebUtil.parseDimension(margins[1], 0);
        marginBottom = WebUtil.parseDimension(margins[2], 0);
      }
      else if (margins.length == 4)
      {
        marginTop = WebUtil.parseDimension(margins[0], 0);
        marginRight = WebUtil.parseDimension(margins[1], 0);
        marginBottom = WebUtil.parseDimension(margins[2], 0);
        marginLeft = WebUtil.parseDimension(margins[3], 0);
      }
      super.setProperty(name, value);
    }
    else if ("marginTop" == name || "margin-top" == name)
      marginTop = WebUtil.parseDimension(value.toString(), 0);
    else if ("marginRight" == name || "margin-right" == name)
      marginRight = WebUtil.parseDimension(value.toString(), 0);
    else if ("marginBottom" == name || "margin-bottom" == name)
      marginBottom = WebUtil.parseDimension(value.toString(), 0);
    else if ("marginLeft" == name || "margin-left" == name)
      marginLeft = WebUtil.parseDimension(value.toString(), 0);
    else if ("padding" == name)
    {
      // Same side rules as the margin shorthand above.
      String[] paddings = WebUtil.splitByChar(value.toString(), ' ');
      if (paddings.length == 1)
        paddingBottom = paddingTop = paddingRight = paddingLeft = WebUtil.parseDimension(paddings[0], 0);
      else if (paddings.length == 2)
      {
        paddingTop = paddingBottom = WebUtil.parseDimension(paddings[0], 0);
        paddingLeft = paddingRight = WebUtil.parseDimension(paddings[1], 0);
      }
      else if (paddings.length == 3)
      {
        paddingTop = WebUtil.parseDimension(paddings[0], 0);
        paddingLeft = paddingRight = WebUtil.parseDimension(paddings[1], 0);
        paddingBottom = WebUtil.parseDimension(paddings[2], 0);
      }
      else if (paddings.length == 4)
      {
        paddingTop = WebUtil.parseDimension(paddings[0], 0);
        paddingRight = WebUtil.parseDimension(paddings[1], 0);
        paddingBottom = WebUtil.parseDimension(paddings[2], 0);
        paddingLeft = WebUtil.parseDimension(paddings[3], 0);
      }
      super.setProperty(name, value);
    }
    else if ("paddingTop" == name || "padding-top" == name)
      paddingTop = WebUtil.parseDimension(value.toString(), 0);
    else if ("paddingRight" == name || "padding-right" == name)
      paddingRight = WebUtil.parseDimension(value.toString(), 0);
    else if ("paddingBottom" == name || "padding-bottom" == name)
      paddingBottom = WebUtil.parseDimension(value.toString(), 0);
    else if ("paddingLeft" == name || "padding-left" == name)
      paddingLeft = WebUtil.parseDimension(value.toString(), 0);
    else if ("lineHeight" == name || "line-height" == name)
      lineHeight = WebUtil.parseDimension(value.toString(), 0);
    else if ("position" == name)
    {
      String positionStr = value.toString();
      // positionMode holds 0 for static, 1 for relative, 2 for absolute and 3 for fixed. Unknown
      // values fall back to 0.
      if ("absolute".equals(positionStr))
        positionMode = 2;
      else if ("fixed".equals(positionStr))
        positionMode = 3;
      else if ("relative".equals(positionStr))
        positionMode = 1;
      else
        positionMode = 0;
      super.setProperty(name, value);
    }
    else if ("left" == name)
    {
      // hasLeft records that an offset was given, so 0 can be an explicit offset. The shown code
      // never clears these flags once set.
      leftOffset = WebUtil.parseDimension(value.toString(), 0);
      hasLeft = true;
    }
    else if ("top" == name)
    {
      topOffset = WebUtil.parseDimension(value.toString(), 0);
      hasTop = true;
    }
    else if ("right" == name)
    {
      rightOffset = WebUtil.parseDimension(value.toString(), 0);
      hasRight = true;
    }
    else if ("bottom" == name)
    {
      bottomOffset = WebUtil.parseDimension(value.toString(), 0);
      hasBottom = true;
    }
    else if ("backgroundRepeat" == name || "background-repeat" == name)
    {
      String positionStr = value.toString();
      if ("repeat".equals(positionStr))
      {
        repeatY = true;
        repeatX = true;
      }
      else if ("repeat-x".equals(positionStr))
        repeatX = true;
      else if ("repeat-y".equals(positionStr))
        repeatY = true;
      super.setProperty(name, value);
    }
    else if ("onload" == name)
      document.putExternalObject(name, (ScriptValue) value);
    else
      super.setProperty(name, value);

    // Event handler names and visibility leave rendering alone. Every other property reaching this
    // point enables rendering; branches that returned earlier skip it.
    if (("onmouseover" == name) || ("onmouseout" == name) || ("onmousemove" == name) || ("onkeypress" == name) || ("onkeyrelease" == name) || ("onmousedown" == name) || ("onmouseup" == name) || ("onclick" == name) || ("onload" == name) || ("visibility" == name))
    {
      // Don't trigger re-rendering of the document
    }
    else if (document != null)
    {
      // Otherwise trigger redrawing of this element
      document.enableRendering();
    }
  }

  /**
   * Sets the image source of the background image to the specified location.
   * 
   * @param source
   *          Source of the image
   * @param document
   *          Document to request the image from
   */
  private void setImageSource(String source, BrowserWindow document)
  {
    // Loads only when no image exists yet or the resolved source differs from the stored src.
    // Repeated render calls with the same address therefore do not reload.
    if ((backgroundImage == null) || !source.equals(backgroundImage.getProperty("src").toString()))
    {
      // Create the background image object as needed
      if (backgroundImage == null)
        backgroundImage = new ImageElement(document);

      // Set the location, then load and lay out the image
      backgroundImage.setProperty("src", new ScriptValue(source));
      backgroundImage.loadImage((BytecodeInterpreter)null, 0, 0);
      backgroundImage.render((ContainerElement)null);
    }
  }

  /**
   * Retrieves the value of the property with the specified name.
   * 
   * @param name
   *          Name of the property to retrieve
   * @return Value of the property
   */
  public Value getProperty(String name)
  {
    // Interned for the same reason as in setProperty: every branch below compares by reference.
    name = name.intern();

    Value retval;

    if ("offsetWidth" == name)
      retval = new ScriptValue(getOffsetWidth());
    else if ("offsetHeight" == name)
      retval = new ScriptValue(getOffsetHeight());
    else if (("display" == name) && (displayValue != null))
      retval = new ScriptValue(displayValue);
    else if ("visibility" == name)
      retval = new ScriptValue(super.hidden ? "hidden" : "visible");
    else if ("display" == name)
    {
      if (displayValue != null)
        retval = new ScriptValue(displayValue);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else if ("bgcolor" == name || "background" == name || "backgroundColor" == name || "background-color" == name)
    {
      if (backgroundColor >= 0)
        retval = new ScriptValue(backgroundColor);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else if ("border" == name || "borderWidth" == name || "border-width" == name)
      retval = new ScriptValue(borderWidth);
    else if ("MozBorderRadius" == name || "-moz-border-radius" == name)
      retval = new ScriptValue(borderRadius);
    else if ("marginTop" == name || "margin-top" == name)
      retval = new ScriptValue(marginTop);
    else if ("marginRight" == name || "margin-right" == name)
      retval = new ScriptValue(marginRight);
    else if ("marginBottom" == name || "margin-bottom" == name)
      retval = new ScriptValue(marginBottom);
    else if ("marginLeft" == name || "margin-left" == name)
      retval = new ScriptValue(marginLeft);
    else if ("paddingTop" == name || "padding-top" == name)
      retval = new ScriptValue(paddingTop);
    else if ("paddingRight" == name || "padding-right" == name)
      retval = new ScriptValue(paddingRight);
    else if ("paddingBottom" == name || "padding-bottom" == name)
      retval = new ScriptValue(paddingBottom);
    else if ("paddingLeft" == name || "padding-left" == name)
      retval = new ScriptValue(paddingLeft);
    else if ("lineHeight" == name || "line-height" == name)
      retval = new ScriptValue(lineHeight);
    else if ("left" == name)
    {
      if (hasLeft)
        retval = new ScriptValue(leftOffset);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else if ("top" == name)
    {
      if (hasTop)
        retval = new ScriptValue(topOffset);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else if ("right" == name)
    {
      if (hasRight)
        retval = new ScriptValue(rightOffset);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else if ("bottom" == name)
    {
      if (hasBottom)
        retval = new ScriptValue(bottomOffset);
      else
        retval = ScriptValue.UNDEFINED;
    }
    else
      retval = super.getProperty(name);
    return retval;
  }

  /**
   * Calls the procedure with the specified name.
   * 
   * @param interpreter
   *          Interpreter to use for the function call
   * @param name
   *          Name of the procedure to call
   * @param scope
   *          Scope to use for any arguments required by the function call
   * @return Result of calling the function
   */
  public final Value callNamed(BytecodeInterpreter interpreter, String name, Value scope)
  {
    Value retval;

    // scope must be a ScriptValue whose "arguments" property holds the call arguments; element 0
    // is the first argument.
    ScriptValue arguments = (ScriptValue)((ScriptValue)scope).getProperty("arguments");
    if ("getElementById".equals(name))
    {
      Value id = arguments.getElement(0);
      Value result = document.findById(id.toString());
      // A missing element is reported as NULL rather than a Java null.
      if ((result != null) && (result != ScriptValue.NULL))
        retval = result;
      else
        retval = ScriptValue.NULL;
    }
    else if ("write".equals(name) || "writeln".equals(name) || "addHTML".equals(name))
    {
      // Markup from write, writeln and addHTML is parsed into this container using the document's
      // style sheet.
      HtmlParser child = new HtmlParser();
      child.initialize(document.currentUrl, this, document);
      child.styleSheet = document.parsedDocument;
      byte[] data;
      if (arguments.getElement(0).typeName() == "buffer")
        data = arguments.getElement(0).toBytes();
      else
      {
        String text = arguments.getElement(0).toString();
        try
        {
          data = text.getBytes("UTF-8");
        }
        catch (Exception e)
        {
          try
          {
            data = text.getBytes();
          }
          catch (Exception e1)
          {
            data = new byte[0];
          }
        }
      }
      child.parseResource(new ByteDataInput(data), false);

      document.enableRendering();
      retval = ScriptValue.NULL;
    }
    else if ("createElement".equals(name))
    {
      // Only these tag names are supported; any other returns NULL.
      String nodeType = arguments.getElement(0).toString();
      if ("div".equals(nodeType))
        retval = new ContainerElement(document);
      else if ("option".equals(nodeType))
        retval = new OptionElement();
      else if ("img".equals(nodeType))
        retval = new ImageElement(document, true);
      else if ("span".equals(nodeType))
        retval = new SpanElement(document);
      else if ("a".equals(nodeType))
        retval = new Anchor(document);
      else if ("br".equals(nodeType))
        retval = new LineBreakNode();
      else
        retval = ScriptValue.NULL;
    }
    else if ("createTextNode".equals(name))
    {
      TextBlock textBlock = new TextBlock();
      textBlock.setProperty("text", arguments.getElement(0));
      retval = textBlock;
    }
    else
    {
      // A script render call lays this container out first when it has neither width nor height
      // yet.
      if ("render".equals(name) && (width == 0) && (super.height == 0))
        render((ContainerElement)null);
      retval = super.callNamed(interpreter, name, scope);
    }
    return retval;
  }

  /**
   * Determines the full offset width of this container including padding, the
   * border width, and any optional margins
   * 
   * @return The calculated offset width
   */
  public final int getOffsetWidth()
  {
    // Example: content 100, padding 2 and 2, margins 4 and 4 and border 1 give 100 + 4 + 8 + 2 =
    // 114.
    return contentWidth + paddingLeft + paddingRight + marginLeft + marginRight + (borderWidth << 1);
  }

  /**
   * Determines the full offset height of this container including padding, the
   * border width, and any optional margins
   * 
   * @return The calculated offset height
   */
  public final int getOffsetHeight()
  {
    return contentHeight + paddingTop + paddingBottom + marginTop + marginBottom + (borderWidth << 1);
  }

  /**
   * Sets the horizontal location of this container
   * 
   * @param left
   *          Horizontal location where this container is placed
   */
  public final void setLeft(int left)
  {
    int delta = left - super.left;
    super.left = left;

    // Update the absolute locations of all children in this container as well
    int total = count();
    for (int i = 0; i < total; ++i)
    {
      HtmlElement node = (HtmlElement)getElement(i);
      node.left = node.left + delta;
    }
  }

  /**
   * Sets the vertical location of this container
   * 
   * @param top
   *          Vertical location where this container is placed
   */
  public final void setTop(int top)
  {
    // Only the top field of each direct child is shifted, by the difference: moving from 10 to 30
    // adds 20.
    int delta = top - super.top;
    super.top = top;

    // Update the absolute locations of all children in this container as well
    int total = count();
    for (int i = 0; i < total; ++i)
    {
      HtmlElement node = (HtmlElement)getElement(i);
      node.top = node.top + delta;
    }
  }

  /**
   * Moves locations of this container horizontally
   * 
   * @param distance
   *          How much this element will be moved horizontally
   */
  public void moveLeft(int distance)
  {
    // A fixed element keeps its place when the flow around it moves. Others shift together with
    // all children, recursively.
    if (positionMode != 3)
    {
      // Not using fixed positioning, do default implementation from
      // super class
      super.left += distance;
      int total = count();
      for (int i = 0; i < total; ++i)
      {
        HtmlElement node = (HtmlElement)getElement(i);
        node.moveLeft(distance);
      }
    }
  }

  /**
   * Moves locations of this container vertically
   * 
   * @param distance
   *          How much this element will be moved vertically
   */
  public void moveTop(int distance)
  {
    if (positionMode != 3)
    {
      // Not using fixed positioning, do default implementation from
      // super class
      super.top += distance;
      int total = count();
      for (int i = 0; i < total; ++i)
      {
        HtmlElement node = (HtmlElement)getElement(i);
        node.moveTop(distance);
      }
    }
  }

  /**
   * Sets the absolute location for this container
   * 
   * @param left
   *          The horizontal position relative to the document
   * @param top
   *          The vertical position relative to the document
   */
  public final void layout(int left, int top)
  {
    super.layout(left, top);

    // Fix the absolute coordinates of all the children
    int total = count();
    for (int i = 0; i < total; ++i)
    {
      HtmlElement node = (HtmlElement)getElement(i);
      // Children are placed at the content box origin: left 10, margin 4, padding 2 and border 1
      // put them at x 17.
      node.layout(left + marginLeft + paddingLeft + borderWidth, top + marginTop + paddingTop + borderWidth);
    }
  }

  /**
   * Sets the text alignment of this container
   * 
   * @param align
   *          0 for left, 1 for center, 2 for right alignment
   */
  public final void setTextAlign(int align)
  {
    this.textAlign = align;
  }

  /**
   * Gets the text alignment for this container
   * 
   * @return 0 for left, 1 for center, 2 for right alignment
   */
  public final int getTextAlign()
  {
    return textAlign;
  }

  /**
   * Determines how much horizontal space is left before the end of the container.
   * 
   * @return The number of pixels available
   */
  public final int getRemainingWidth()
  {
    // This goes negative once the cursor has passed the available width.
    return availableWidth - lineCursorX;
  }

  /**
   * Determines whether this is a horizontal line with no text or other elements.
   * 
   * @return true if this line is empty, false otherwise
   */
  public final boolean isLineEmpty()
  {
    boolean retval;

    // A line is empty when the cursor is still at the line start, which need not be 0.
    if (lineCursorX == lineStartX)
      retval = true;
    else
      retval = false;
    return retval;
  }

  /**
   * Determines the absolute horizontal location of the text cursor.
   * 
   * @return Absolute horizontal position of the text cursor
   */
  public final int getAbsoluteX()
  {
    return lineCursorX + super.left;
  }

  /**
   * Determines the absolute vertical location of this text line.
   * 
   * @return Absolute vertical position of this text line
   */
  public final int getAbsoluteY()
  {
    return lineY + super.top;
  }

  /** The origin paint2 gives the children, so a child's x and y add to it on screen. */
  public final int getOwnerX()
  {
    return marginLeft + paddingLeft + borderWidth;
  }

  public final int getOwnerY()
  {
    return scrollOffset + marginTop + paddingTop + borderWidth;
  }

  /**
   * Sets the left starting location of this horizontal line.
   * 
   * @param left
   *          The starting horizontal location of this line
   */
  public final void resetLineStart(int left)
  {
    lineStartX = left;
    lineCursorX = lineStartX;
  }

  /**
   * Returns the starting horizontal location of this line of text
   * 
   * @return Horizontal position of this line, relative to the container
   */
  public final int getLineStartX()
  {
    return lineStartX;
  }

  /**
   * Advances the text position to the next line, if necessary.
   * 
   * @param xspace
   *          Number of pixels to advance text by
   * @param yspace
   *          Increased size of highest font used by text
   */
  public final void advanceLine(int xspace, int yspace)
  {
    // The widest extent is recorded before and after the advance. A cursor that reaches
    // availableWidth exactly still ends the line.
    if (yspace > lineMaxHeight)
      lineMaxHeight = yspace;
    if (lineCursorX > contentWidth)
      contentWidth = lineCursorX;
    lineCursorX += xspace;
    if (lineCursorX >= availableWidth)
    {
      flushLine(0);
    }
    else if (lineCursorX > contentWidth)
      contentWidth = lineCursorX;
  }

  /**
   * Modifies the descent of the current line to include <descent>
   * 
   * @param descent
   *          Number of pixels of descent to use
   */
  public final void updateLineDescent(int descent)
  {
    if (descent > lineDescent)
      lineDescent = descent;
  }

  /**
   * Adds a new child to the current line buffer.
   * 
   * @param child
   *          Element to add to the current line
   */
  public final void addChild(HtmlElement child)
  {
    lineItems.addElement(child);
  }

  /**
   * Completes the current line and aligns items appropriately.
   * 
   * @param descent
   *          The maximum descent for this line's elements
   */
  public final void flushLine(int descent)
  {
    // A descent larger than every item raises the line height to it.
    if (descent > lineMaxHeight)
      lineMaxHeight = descent;

    // Precondition: The length of the line has been computed already,
    // all that remains is to move
    // the children over to be properly positioned.
    int xpos = 0;
    switch (textAlign)
    {
    case 1:
      // Centring splits the leftover space: availableWidth 200 and cursor 150 shift items by 25,
      // while right alignment shifts them by 50. Any other value leaves items in place.
      xpos = (availableWidth - lineCursorX) / 2;
      break;

    case 2:
      xpos = availableWidth - lineCursorX;
      break;
    }

    boolean textOnly = true;
    for (int i = lineItems.size() - 1; i >= 0; --i)
    {
      HtmlElement child = (HtmlElement)lineItems.elementAt(i);
      child.moveLeft(xpos);
      // Text nodes are lowered toward a common baseline: by the line descent, or by half of
      // lineHeight plus descent when lineHeight is set.
      if (child instanceof TextNode)
      {
        // Center text on the line
        if (lineHeight > 0)
          child.moveTop((lineHeight + lineDescent) / 2);
        else
          child.moveTop(lineDescent);
      }
      else
        textOnly = false;
    }

    // Clear the list of elements on the line
    lineItems.removeAllElements();

    if (xpos + lineCursorX > contentWidth)
      contentWidth = xpos + lineCursorX;

    lineCursorX = lineStartX;
    // lineHeight applies only when the line held text nodes alone; any other element makes the
    // line as tall as its tallest item. A flush with no items counts as text only, so it still
    // advances by lineHeight when one is set.
    if (textOnly && (lineHeight > 0))
      lineY += lineHeight;
    else
      lineY += lineMaxHeight;
    // contentHeight always equals the bottom of the last flushed line.
    contentHeight = lineY;
    lineMaxHeight = 0;
    lineDescent = 0;
  }

  /**
   * Creates a new stack for font information.
   */
  public final void initStyleStack()
  {
    // An empty stack is null, as popStyle leaves it, so the top-level render's closing popStyle
    // keeps the style when no child pushed one.
    styleStack = null;
    currentStyle = new FontSpec();
    currentStyle.setFamily("proportional");
    currentStyle.setSize(FontSpec.DEFAULT_FONT_SIZE);
    currentStyle.setDecoration(0);
    currentStyle.setStyle(0);
  }

  /**
   * Save current font information on the stack
   */
  public final void pushStyle()
  {
    if (styleStack == null)
      styleStack = new Vector();
    // The saved spec stays on the stack and later changes go to a copy of it.
    styleStack.addElement(currentStyle);
    currentStyle = currentStyle.copy();
  }

  /**
   * Restores font information from the stack
   */
  public final void popStyle()
  {
    if (styleStack != null)
    {
      // The top spec becomes current again. The last entry is dropped by discarding the whole
      // stack; with no stack the current style stays unchanged.
      currentStyle = (FontSpec)styleStack.elementAt(styleStack.size() - 1);
      if (styleStack.size() > 1)
        styleStack.removeElementAt(styleStack.size() - 1);
      else
        styleStack = null;
    }
  }

  /**
   * Sets the font family currently being used
   * 
   * @param fontId
   *          Identifier of the current font family
   */
  public final void setFontFamily(String fontId)
  {
    currentStyle.setFamily(fontId);
  }

  /**
   * Sets the text color in use for text blocks
   * 
   * @param fontSize
   *          Color to use for the text
   */
  public final void setFontSize(int fontSize)
  {
    currentStyle.setStyle(fontSize);
  }

  /**
   * Adds the specified style information to the current font spec.
   */
  public final void addFontStyle(int style)
  {
    // Zero clears all decoration, and the OR below then keeps it cleared. Other values add their
    // bits to the existing ones.
    if (style == 0)
      currentStyle.setDecoration(0);
    currentStyle.setDecoration(currentStyle.getDecoration() | style);
  }

  /**
   * Removes style information from the current text node.
   */
  public final void removeFontStyle(int style)
  {
    // Only the given bits are cleared.
    currentStyle.setDecoration(currentStyle.getDecoration() & (~style));
  }

  /**
   * Sets the font size to use for the current text
   * 
   * @param value
   *          Font size value
   */
  public final void setFontFace(int value)
  {
    currentStyle.setSize(value);
  }

  /**
   * Sets the style information to use for producing text nodes.
   * 
   * @param style
   *          Specification that will override the current style
   */
  public final void setStyle(FontSpec style)
  {
    if (style != null)
      currentStyle = style;
  }

  /**
   * Retrieves the current style specification.
   * 
   * @return Current text formatting information
   */
  public final FontSpec getStyle()
  {
    return currentStyle;
  }

  /**
   * Renders this container element as a set of text elements
   * 
   * @param previous
   *          Previous container element where dimensions will be added.
   */
  public final void render(ContainerElement previous)
  {
    /**
     * Make sure that style information is cascaded through container elements.
     */
    if (previous != null)
      currentStyle = previous.currentStyle;
    else
      initStyleStack();

    /**
     * Register this container in its own list of replaced children, if needed.
     */
    registerChild(this);

    /**
     * Reset the width and height for this container to the requested values
     */
    super.width = requestedWidth;
    // Each render starts from the width and height set through setWidth, setHeight or the
    // attributes, dropping sizes computed by the previous render.
    super.height = requestedHeight;

    /**
     * Check if this is an invisible element and if so do not render any further
     */
    if ("none".equals(displayValue))
      return;

    /**
     * When the end of a block is reached, flush the rendering to the document
     * such that it is positioned properly. The exception is that inline-display
     * items do not automatically flush lines so that a sequence of inline
     * elements can be linked together.
     */
    boolean isInline = "inline".equals(displayValue);
    // A block element starts on a fresh line of the parent; an inline element continues the
    // current one.
    if ((previous != null) && !previous.isLineEmpty() && !isInline)
    {
      previous.flushLine(0);
    }

    /**
     * Determine the space available from the parent container or the document.
     */
    int maxWidth;
    int maxHeight;
    if (previous == null)
    {
      maxWidth = document.innerWidth;
      maxHeight = document.innerHeight;
    }
    else
    {
      maxWidth = previous.availableWidth;
      maxHeight = previous.height;
    }

    /**
     * Use a percentage-based value for the width of the element, if necessary
     * to compute the actual value.
     */
    int requestedWidth;
    if (super.width < 0)
    {
      // A negative width holds a percentage of the space available: -50 against a maxWidth of 240
      // gives 120.
      requestedWidth = -super.width * maxWidth / 100;
      super.width = requestedWidth;
    }
    else if (super.width == 0)
    {
      // Zero width means automatic: an inline element gets what is left of the parent's line, and
      // a block gets the whole available width.
      if (isInline && (previous != null))
        requestedWidth = super.width = previous.getRemainingWidth();
      else
        requestedWidth = super.width = maxWidth;
    }
    else
      requestedWidth = super.width;

    /**
     * If this is an inline item and the current line has elements on it, check
     * that there is room for it on the current line, if necessary, flush the
     * line and start a new one.
     */
    if ((previous != null) && !previous.isLineEmpty() && isInline && (previous.getRemainingWidth() < super.width))
    {
      // An inline element wider than the rest of a non-empty line moves to the next line.
      previous.flushLine(0);
    }

    /**
     * Set up the absolute location of this element from the parent's text
     * cursor.
     */
    if (previous != null)
    {
      // The position starts at the parent's text cursor, in absolute coordinates.
      super.left = previous.getAbsoluteX();
      super.top = previous.getAbsoluteY();
    }

    /**
     * Use a percentage-based value for the height of the element, if necessary
     * to compute the actual value.
     */
    int requestedHeight;
    if (super.height < 0)
    {
      int startHeight = 0;
      if (previous != null)
        startHeight = previous.getAbsoluteY();
      // A negative height holds a percentage, clamped to the room below the start line. Example:
      // -50 of a maxHeight of 400 gives 200; starting at 300, it is clamped to 100.
      requestedHeight = -super.height * maxHeight / 100;
      super.height = requestedHeight;
      if (requestedHeight > (maxHeight - startHeight))
      {
        requestedHeight = maxHeight - startHeight;
        super.height = requestedHeight;
      }
      // The box extras are taken off here and added back once layout is done, so a percentage
      // height ends at the clamped value. A fixed height instead grows by the extras.
      super.height -= paddingTop + paddingBottom + marginTop + marginBottom + (borderWidth << 1);
    }
    else if (super.height == 0)
    {
      // Treat zero as a variable value in case rendering can provide
      // more information later
      requestedHeight = -1;
    }
    else
      requestedHeight = super.height;

    // Determine horizontal text alignment
    Value value = getProperty("align");
    // "align" takes precedence over "text-align". Anything other than right or center, or no value
    // at all, gives left alignment.
    if (value == ScriptValue.UNDEFINED)
      value = getProperty("text-align");
    if (value != ScriptValue.UNDEFINED)
    {
      String alignValue = value.toString();
      if ("right".equals(alignValue))
        textAlign = 2;
      else if ("center".equals(alignValue))
        textAlign = 1;
      else
        textAlign = 0;
    }
    else
      textAlign = 0;

    value = getProperty("color");
    if (value != ScriptValue.UNDEFINED)
      setFontSize(WebUtil.parseColor(value.toString(), 0xffffffff));

    // The "bgimage" value is used as stored, since setProperty already extracted the address. The
    // other two names may still hold a raw url(...) string and are unwrapped here.
    value = getProperty("bgimage");
    if (value == ScriptValue.UNDEFINED)
    {
      value = getProperty("backgroundImage");
      if (value == ScriptValue.UNDEFINED)
        value = getProperty("background-image");

      if (value != ScriptValue.UNDEFINED)
      {
        String url = value.toString();
        int marker = url.indexOf("url(");
        if (marker >= 0)
        {
          marker += 4;
          int endMarker;
          if ((endMarker = url.indexOf(')', marker)) > 0)
          {
            if ((url.charAt(marker) != '"') && (url.charAt(marker) != '\''))
              url = url.substring(marker, endMarker);
            else
              url = url.substring(marker + 1, endMarker - 1);
            value = new ScriptValue(url);
          }
        }
      }
    }

    if ((value != ScriptValue.UNDEFINED) && (value != ScriptValue.NULL) && (value.toString().length() > 0))
    {
      setImageSource(document.resolveUrl(value.toString()), document);
    }

    // Keeps the previous scroll bar so its position can be preserved
    ScrollBar oldBar = scrollBar;

    // Mark there are no scroll bars and perform initial line length
    // calculation
    scrollBar = null;

    // All children will be re-added on re-layout as needed
    childNodes = null;

    // Used to cache overflow value in case of scroll bar creation
    Value overflow;

    // Used as a marker for a repeat loop in case of handling of scrolling
    boolean scrollRepeat = true;

    // Loop as many times as needed to redraw this element should a
    // scroll bar be required
    while (scrollRepeat)
    {
      /**
       * Compute the width available for content, leaving room for a scroll bar.
       */
      availableWidth = requestedWidth - marginLeft - marginRight - paddingLeft - paddingRight - (borderWidth << 1);
      // The second pass reserves 5 pixels for the bar. Example: requestedWidth 240, margins 4 and
      // 4, padding 2 and 2 and border 1 give 226, or 221 with a bar.
      if (scrollBar != null)
        availableWidth -= 5;

      lineCursorX = 0;
      lineY = 0;
      lineMaxHeight = 0;
      lineDescent = 0;
      contentHeight = 0;
      contentWidth = 0;
      lineItems.removeAllElements();

      /**
       * Repeatedly render every child, placing it either at the end of the
       * current line of text, or at the beginning of the next line if it is
       * oriented vertically or cannot fit on the line.
       */
      HtmlElement element;
      // Each child lays itself out into this container's current line, then is registered if it is
      // replaced.
      for (int i = 0, n = count(); i < n; ++i)
      {
        // Render the child text, unformatted
        element = (HtmlElement)getElement(i);
        element.render(this);

        // Add the rendered child to this container
        registerChild(element);
      }

      /**
       * Complete the current line, even if only partially finished, and set the
       * dimensions of the text block to fill an integral number of lines.
       */
      flushLine(0);

      // Remove any elements from the current line
      lineItems.removeAllElements();

      // An inline element grows to fit its content unless overflow is hidden
      if (isInline)
      {
        // An inline element grows to fit its content unless overflow is hidden. It never shrinks
        // below its width.
        int totalWidth = contentWidth + marginLeft + marginRight + paddingLeft + paddingRight + (borderWidth << 1);
        if ((totalWidth > super.width) && !"hidden".equals(getProperty("overflow").toString()))
        {
          super.width = totalWidth;
        }
      }

      // Determine the height limit the content must fit in
      int tempHeight = contentHeight + marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1);
      int bottom;
      // A top-level element is limited by the document height. A nested one is limited by its
      // requested height, or else by its content height, which always fits.
      if (previous == null)
        bottom = maxHeight;
      else
      {
        if (requestedHeight > 0)
          bottom = requestedHeight;
        else
          bottom = tempHeight;
      }

      /**
       * Decide whether the content overflows and needs a scroll bar.
       */
      overflow = getProperty("overflow");

      // The loop ends in any of three cases: a nested element leaves overflow unset, null or
      // "visible"; the bar was already added on an earlier pass; or the boxed content height fits
      // within bottom. A top-level element ignores overflow and is measured against the document
      // height. Because a second pass always has a bar, at most two passes run.
      if (((previous != null) && ((overflow == ScriptValue.UNDEFINED) || (overflow == ScriptValue.NULL) || "visible".equals(overflow.toString()))) || (scrollBar != null) || (contentHeight + marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1) <= bottom))
      {
        // Fits fully or do not care if it does not fit, set to normal
        scrollRepeat = false;
      }
      else
      {
        // Need to re-loop after calculating scroll bar requirements
        scrollRepeat = true;

        // Add a scroll bar
        scrollBar = new ScrollBar();
        if ("hidden".equals(overflow.toString()))
        {
          scrollBar.setMode(2);
        }
        else if ("hide".equals(overflow.toString()))
        {
          scrollBar.setMode(1);
        }
        else if ("scroll".equals(overflow.toString()) || "auto".equals(overflow.toString()))
        {
          scrollBar.setMode(0);
        }
        else
        {
          scrollBar.setMode(2);
        }

        scrollBar.listener = this;

        // Only "scroll" and "auto" lay the content out again with 5 pixels reserved for the bar.
        // Other modes keep the first-pass layout and just attach a bar.
        if (!("scroll".equals(overflow.toString()) || "auto".equals(overflow.toString())))
        {
          // Render just the top and left of the element
          scrollRepeat = false;
        }
      }
    }

    /**
     * If the element had no height set, then set it properly so that it becomes
     * a leaf node to position further content.
     */
    if (super.height <= 0)
      super.height = contentHeight + marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1);
    else
      super.height += marginTop + marginBottom + paddingTop + paddingBottom + (borderWidth << 1);

    if (scrollBar != null)
    {
      // Set the scroll bar dimensions, location and limits
      scrollBar.listener = null;
      // The listener is detached while limits and position are set and reattached afterwards, so
      // handleKey cannot be reached from these setup calls. The track spans the height inside
      // margins and border, less one: height 200, margins 5 and 5 and border 1 give 187.
      scrollBar.trackLength = super.height - marginTop - marginBottom - (borderWidth << 1) - 1;
      scrollBar.thumbLength = super.height - marginTop - marginBottom - (borderWidth << 1) - 1;
      // The scroll range covers the content plus the vertical padding.
      scrollBar.setMax(contentHeight + paddingTop + paddingBottom);
      scrollBar.setOrigin(super.left + super.width - marginRight - borderWidth - 5, super.top + marginTop + borderWidth);

      // Preserve scroll location between re-layouts
      if (oldBar != null)
      {
        // After this, scrollOffset is the negation of the bar position. Content drawn at offsetY +
        // scrollOffset moves up as the bar moves down.
        scrollBar.setPosition(oldBar.position);
        scrollOffset = -scrollBar.position;
      }
      else
      {
        scrollBar.setPosition(0);
        scrollOffset = 0;
      }
      scrollBar.listener = this;
    }

    /**
     * Adjust location values according to any positioning information and
     * available parent, relative, or static sizes.
     */
    if (positionMode != 0)
    {
      // Save the current location of the top-left for child
      // adjustments sake
      int oldX = super.left;
      int oldY = super.top;

      // Reposition local items
      if (positionMode == 1)
      {
        // Relative offsets: left takes precedence over right and top over bottom. A zero offset
        // counts as not given here, unlike the has flags.
        if (leftOffset != 0)
          super.left += leftOffset;
        else if (rightOffset != 0)
          super.left -= rightOffset;

        if (topOffset != 0)
          super.top += topOffset;
        else if (bottomOffset != 0)
          super.top -= bottomOffset;
      }
      else if (positionMode == 2)
      {
        // Find the most immediate parent with a non-static position
        DomNode parent = (DomNode)getProperty("parent");
        // Walks up through the "parent" property to the nearest container with a non-static mode.
        // If none is found, the document's origin and size are used.
        while (parent != null)
        {
          if ((parent instanceof ContainerElement) && (((ContainerElement)parent).positionMode != 0))
          {
            break;
          }

          parent = (DomNode)parent.getProperty("parent");
        }

        // Determine the location and size of the parent element
        int parentX, parentY, parentWidth, parentHeight;
        if ((parent != null) && (parent instanceof HtmlElement))
        {
          parentX = ((HtmlElement)parent).left;
          parentY = ((HtmlElement)parent).top;
          parentWidth = ((HtmlElement)parent).width;
          parentHeight = ((HtmlElement)parent).height;
        }
        else
        {
          // Parent could not be found, so position relative
          // to the document
          parentX = 0;
          parentY = 0;
          parentWidth = document.innerWidth;
          parentHeight = document.innerHeight;
        }

        // Reposition local items
        if (hasLeft)
        {
          super.left = parentX + leftOffset;
        }
        if (hasTop)
        {
          super.top = parentY + topOffset;
        }
        if (hasRight)
        {
          // With both left and right set, the width stretches: a parent at 0 and 240 wide with
          // left 10 and right 20 gives width 210. With only right, the right edge sits rightOffset
          // inside the parent's.
          if (hasLeft)
          {
            // Change the width so that the right side is
            // properly located
            super.width = parentX + parentWidth - rightOffset - super.left;
          }
          else
            super.left = parentX + parentWidth - rightOffset - super.width;
        }
        if (hasBottom)
        {
          // Same rule vertically: top and bottom together set the height, and bottom alone places
          // the lower edge.
          if (hasTop)
          {
            // Change the height so that the bottom is
            // properly located
            super.height = parentY + parentHeight - bottomOffset - super.top;
          }
          else
            super.top = parentY + parentHeight - bottomOffset - super.height;
        }
      }
      else if (positionMode == 3)
      {
        // Determine the size of the document
        int parentWidth = document.innerWidth;
        // Fixed elements use the document size as their reference and take their offsets as
        // absolute coordinates.
        int parentHeight = document.innerHeight;

        // Reposition local elements
        if (hasLeft)
        {
          super.left = leftOffset;
        }
        if (hasTop)
        {
          super.top = topOffset;
        }
        if (hasRight)
        {
          if (hasLeft)
          {
            // Change the width so that the right side is
            // properly located
            super.width = parentWidth - rightOffset - super.left;
          }
          else
            super.left = parentWidth - rightOffset - super.width;
        }
        if (hasBottom)
        {
          if (hasTop)
          {
            // Change the height so that the bottom is
            // properly located
            super.height = parentHeight - bottomOffset - super.top;
          }
          else
            super.top = parentHeight - bottomOffset - super.height;
        }
      }

      // Update all children as an attempt to move each child into
      // its correct absolute location
      for (int i = 0, n = count(); i < n; ++i)
      {
        HtmlElement element = (HtmlElement)getElement(i);
        // Children follow by the same distance this container moved. Fixed children ignore the
        // move.
        element.moveLeft(super.left - oldX);
        element.moveTop(super.top - oldY);
      }

      // Reposition any child scroll bar
      if (scrollBar != null)
      {
        // Reposition the scroll bar
        scrollBar.setOrigin(super.left + super.width - 5, super.top);
      }
    }

    /**
     * The previous line is graced with this block's dimensions; this will cause
     * ensuing blocks on the line to align to the appropriate location.
     */
    if ((previous != null) && (positionMode != 2) && (positionMode != 3))
    {
      // Absolute and fixed elements take no space in the parent's flow. Others advance the
      // parent's cursor by their full box, and blocks then end the line.
      previous.advanceLine(super.width, super.height);
      if (!isInline)
      {
        // Break away from the line if not already on a new line
        previous.flushLine(0);
      }
    }

    value = getProperty("backgroundPosition");
    if (value == ScriptValue.UNDEFINED)
      value = getProperty("background-position");

    if ((backgroundImage != null) && (value != ScriptValue.UNDEFINED))
    {
      // Handle setting positions for the background image
      String backPos = value.toString();
      String[] backArray = WebUtil.splitByChar(backPos, ' ');

      if (backArray.length >= 1)
      {
        // Start centered, then apply the first keyword or offset
        backgroundX = this.width - backgroundImage.width >> 1;
        backgroundY = super.height - backgroundImage.height >> 1;
        if (backArray[0].equals("top"))
          backgroundY = 0;
        else if (backArray[0].equals("bottom"))
          backgroundY = super.height - backgroundImage.height;
        else if (backArray[0].equals("center"))
        {
          // Don't need to do any more work here
        }
        else if (backArray[0].equals("left"))
          backgroundX = 0;
        else if (backArray[0].equals("right"))
          backgroundX = this.width - backgroundImage.width;
        else
        {
          backgroundX = WebUtil.parseDimension(backArray[0], 0);
          if (backgroundX < 0)
          {
            // This attribute is relative and must be
            // calculated
            int percentage = -backgroundX;
            // A negative dimension is a percentage of the free space: -25 with a 100-pixel box and
            // a 40-pixel image gives 15.
            backgroundX = (this.width - backgroundImage.width) * percentage / 100;
          }
        }
      }
      // The second token follows the same rules and may override either axis.
      if (backArray.length >= 2)
      {
        // Apply the second keyword or offset
        if (backArray[1].equals("left"))
          backgroundX = 0;
        else if (backArray[1].equals("right"))
          backgroundX = this.width - backgroundImage.width;
        else if (backArray[1].equals("center"))
        {
          // Don't need to do any more work here
        }
        else if (backArray[1].equals("top"))
          backgroundY = 0;
        else if (backArray[1].equals("bottom"))
          backgroundY = super.height - backgroundImage.height;
        else
        {
          backgroundY = WebUtil.parseDimension(backArray[1], 0);
          if (backgroundY < 0)
          {
            // This attribute is relative and must be
            // calculated
            int percentage = -backgroundY;
            backgroundY = (super.height - backgroundImage.height) * percentage / 100;
          }
        }
      }
    }

    /**
     * When the topmost container returns, relayout computes the bounds of
     * anchors and text blocks. This ensures that coordinates and widths are
     * complete before rendering begins.
     */
    if (previous == null)
      relayout();

    /**
     * Restore the style that was in effect when this element was invoked.
     */
    popStyle();
  }

  /**
   * Changes the panning offset for this container element, to be represented by
   * a mouse drag event.
   * 
   * @param offset
   *          Offset pixels to pan the container by
   */
  public final void setScrollOffset(int offset)
  {
    // The offset is stored negated, so a drag offset of 120 shifts content up by 120.
    scrollOffset = -offset;
  }

  /**
   * Determines the current panning offset for this container element.
   * 
   * @return The current repositioned offset for the container's content
   */
  public final int getScrollOffset()
  {
    return scrollOffset;
  }

  /**
   * Determines the minimum scroll offset for this container element.
   * 
   * @return The lowest drag value for this container
   */
  public final int getScrollMin()
  {
    return 0;
  }

  /**
   * Draws the visual contents of this object to the point at (x, y) on the
   * display canvas.
   * 
   * @param g
   *          Graphics context to draw object on
   * @param offsetX
   *          Horizontal location to draw object at
   * @param offsetY
   *          Vertical location to draw object to at
   */
  public final void paint2(Graphics g, int offsetX, int offsetY)
  {
    // Track the vertical offset at which paint operations are occurring
    paintOffsetY = offsetY;

    // Check that this is visible on the viewing window prior to
    // initiating any kind of painting operation
    if (positionMode == 3)
    {
      // Fixed elements are tested against the screen directly; others are shifted by offsetY
      // first. Elements wholly above or below the document area are not painted.
      if ((super.top > document.innerHeight) || (super.top + super.height < 0))
      {
        return;
      }
    }
    else if ((offsetY + super.top > document.innerHeight) || (offsetY + super.top + super.height < 0))
    {
      // Not in a fixed position and outside visible region
      return;
    }

    if (!super.hidden && !"none".equals(displayValue))
    {
      // Save clipping and repaint background as needed
      int previousClipX = g.getClipX();
      int previousClipY = g.getClipY();
      int previousClipWidth = g.getClipWidth();
      int previousClipHeight = g.getClipHeight();

      // Draw the background if requested
      if (backgroundColor >= 0)
      {
        g.setColor(backgroundColor);

        // Default offset when no positioning is used for the
        // fill region
        int fillOffsetX = 0;
        int fillOffsetY = 0;

        // Account for margins if not using the document as
        // reference point
        if (positionMode != 3)
        {
          // The fill starts inside the margin and border. Fixed elements use their own coordinates
          // with no margin offset.
          fillOffsetX = offsetX + marginLeft + borderWidth;
          fillOffsetY = offsetY + marginTop + borderWidth;
        }

        if (borderRadius > 0)
        {
          g.fillRoundRect(super.left + fillOffsetX, super.top + fillOffsetY, width - (borderWidth << 1) - marginLeft - marginRight, super.height - (borderWidth << 1) - marginTop - marginBottom, borderRadius, borderRadius);
        }
        else
        {
          g.fillRect(super.left + fillOffsetX, super.top + fillOffsetY, width - (borderWidth << 1) - marginLeft - marginRight, super.height - (borderWidth << 1) - marginTop - marginBottom);
        }
      }

      if ((backgroundImage != null) && backgroundImage.hasImage() && !backgroundImage.isBrokenImage())
      {
        // Draw the background image where needed, this might
        // include repeating in the vertical and/or
        // horizontal directions
        Image imgObj = backgroundImage.getImage();

        int startY = backgroundY;
        if (repeatY)
        {
          // Repeat in the vertical direction, ensuring that
          // has been started at the top of the container
          while (startY > 0)
            startY -= imgObj.getHeight();
        }
        int startX = backgroundX;
        if (repeatX)
        {
          // Repeat in the horizontal direction, ensuring that
          // has been started at the left of the container
          while (startX > 0)
            startX -= imgObj.getWidth();
        }

        // clipRect intersects the caller's clip, keeping tiles inside the margins. The clip is
        // reset before the children are painted.
        g.clipRect(offsetX + super.left + marginLeft, offsetY + super.top + marginTop, width - marginLeft - marginRight, super.height - marginTop - marginBottom);

        // Each do-while runs at least once, so a non-repeating image is drawn exactly once, at its
        // position.
        do
        {
          int startX2 = startX;
          do
          {
            // Draw the background image
            int startX3 = 0;
            int startY3 = 0;
            if (positionMode != 3)
            {
              startX3 = offsetX;
              startY3 = offsetY;
            }

            g.drawImage(imgObj, startX3 + super.left + startX2, startY3 + super.top + startY, Graphics.TOP | Graphics.LEFT);

            // Determine the next horizontal offset if
            // horizontal repetition is desired
            startX2 += imgObj.getWidth();
          }
          while ((startX2 < (width - marginLeft - marginRight)) && repeatX);

          // Determine the next eventual vertical offset if
          // vertical repetition is desired
          startY += imgObj.getHeight();
        }
        while ((startY < (super.height - marginTop - marginBottom)) && repeatY);
      }

      // Paint the border to the screen
      if (borderWidth > 0)
      {
        g.setColor(borderColor);
        int startX = 0;
        int startY = 0;
        if (positionMode != 3)
        {
          startX = offsetX + marginLeft;
          startY = offsetY + marginTop;
        }
        // A border of width n is drawn as n nested one-pixel outlines, each inset by one. drawRect
        // covers width + 1 pixels, hence the -1: a 100-pixel box with border 2 draws outlines
        // covering 100 and 98 pixels.
        for (int i = 0; i < borderWidth; ++i)
          if (borderRadius > 0)
          {
            g.drawRoundRect(startX + super.left + i, startY + super.top + i, width - marginLeft - marginRight - (i << 1) - 1, super.height - marginTop - marginBottom - (i << 1) - 1, borderRadius - i, borderRadius - i);
          }
          else
          {
            g.drawRect(startX + super.left + i, startY + super.top + i, width - marginLeft - marginRight - (i << 1) - 1, super.height - marginTop - marginBottom - (i << 1) - 1);
          }
      }

      // With a scroll bar the children are clipped to the content box; without one the caller's
      // clip is restored.
      if (scrollBar != null)
      {
        // Set the clipping region for the content, taking
        // content positioning into account
        g.clipRect(offsetX + super.left + marginLeft + paddingLeft + borderWidth, offsetY + super.top + marginTop + paddingTop + borderWidth, width - marginLeft - marginRight - paddingLeft - paddingRight - (borderWidth << 1), super.height - marginTop - marginBottom - paddingTop - paddingBottom - (borderWidth << 1));
      }
      else
        g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);

      // Draw the contents to the canvas
      int total = count();
      for (int i = 0; i < total; ++i)
      {
        HtmlElement child = (HtmlElement)getElement(i);
        if (positionMode == 3)
        {
          // Use a 0,0 reference point for "fixed" mode
          child.paint2(g, 0, 0);
        }
        else
          child.paint2(g, 0 + offsetX + marginLeft + paddingLeft + borderWidth, offsetY + scrollOffset + marginTop + paddingTop + borderWidth);
      }

      // Reestablish the clipping boundaries
      g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);

      // The bar is painted after the clip is restored, so the content clip does not cut it off.
      if (scrollBar != null)
        scrollBar.paint(g, offsetX, offsetY);
    }
  }

  /**
   * Determines whether this object should be broken into several visits/renders
   * for a single line
   * 
   * @return true if this item is a replaced item, false otherwise
   */
  public final boolean isReplaced()
  {
    // Either it has a scroll bar or child elements
    if ((scrollBar == null) && ((childNodes == null) || (childNodes.size() <= 0)))
      return false;
    return true;
  }

  /**
   * Retrieve a list of children for this container. Containers without a
   * scroll bar are expanded into their own children; containers with a scroll
   * bar and all other elements are added as they are.
   * 
   * @return The list of child nodes
   */
  public final Vector collectVisibleChildren()
  {
    Vector retval = new Vector();

    // Perform recursive scan of each child
    if (!super.hidden && !"none".equals(displayValue) && (childNodes != null))
    {
      for (int i = childNodes.size() - 1; i >= 0; --i)
      {
        HtmlElement child = (HtmlElement)childNodes.elementAt(i);

        if (child instanceof ContainerElement)
        {
          // If it has a scroll bar, add as a child node; otherwise do
          // recursive check
          ContainerElement container = (ContainerElement)child;
          if (container.scrollBar != null)
          {
            retval.addElement(container);
          }
          else
          {
            // Child has no scroll bar, so collect its children
            Vector list = container.collectVisibleChildren();
            for (int j = list.size() - 1; j >= 0; --j)
              retval.addElement(list.elementAt(j));
          }
        }
        else
        {
          retval.addElement(child);
        }
      }
    }
    return retval;
  }

  private HtmlElement findFocusableChild()
  {
    // Descends through focused containers that have no scroll bar. A container with a bar, a
    // non-container or null is returned as found.
    if ((focusedChild instanceof ContainerElement) && (((ContainerElement)focusedChild).scrollBar == null))
      return ((ContainerElement)focusedChild).findFocusableChild();
    return focusedChild;
  }

  /**
   * Adds the specified child to a list that is monitored for rendering. This
   * operation only has an effect if the specified child is determined to be a
   * replaced element.
   * 
   * @param child
   *          Child node to add to this container
   */
  public final void registerChild(HtmlElement child)
  {
    // Only add the node if it is a replaced item
    if (child.isReplaced())
    {
      // Check for duplicates and add as needed
      boolean found = false;
      // Children are matched by identity, so duplicates are skipped after a linear scan.
      if (childNodes != null)
      {
        for (int i = childNodes.size() - 1; i >= 0; --i)
        {
          if (childNodes.elementAt(i) == child)
          {
            found = true;
            break;
          }
        }
      }
      else
        childNodes = new Vector();
      if (!found)
        childNodes.addElement(child);
    }
  }

  /**
   * Scrolls the content to the given position and requests a repaint.
   * 
   * @param contentY
   *          New scroll position
   */
  public final void handleKey(int contentY)
  {
    // Called by this container's scroll bar as its listener. The bar position becomes a negated
    // offset, as in setScrollOffset.
    scrollOffset = -contentY;
    document.needsRepaint = true;
  }

  /**
   * Confirms whether the specified child is sufficiently near the center of the
   * view that it could be selected for focus.
   * 
   * @param child
   *          Focus candidate to check
   * @param exactMatch
   *          If true the child must be fully in the viewing window or cut
   *          through the middle of this container, otherwise any overlap counts
   * @return true if the specified child is near the center of the viewing
   *         window, false otherwise
   */
  private boolean isChildNearFocus(HtmlElement child, boolean exactMatch)
  {
    boolean retval;
    ContainerElement window = document.document2;

    // If there is no viewing window nothing can be in range
    if (window == null)
    {
      retval = false;
    }
    else
    {
      // Check if the child is in the viewing range
      int startY = child.top + paintOffsetY + scrollOffset;
      int endY = child.top + child.height + paintOffsetY + scrollOffset;
      int viewStartY2 = super.top + paintOffsetY;
      int viewEndY2 = super.top + super.height + paintOffsetY;
      int windowStartY = window.top + window.paintOffsetY;
      int windowEndY = window.top + window.height + window.paintOffsetY;
      // inStart holds when the top edge lies inside both the window and this container, and inEnd
      // likewise for the bottom edge. spans holds when the child covers the whole window.
      boolean inStart = (startY >= windowStartY) && (startY < windowEndY) && (startY >= viewStartY2) && (startY < viewEndY2);
      boolean inEnd = (endY > windowStartY) && (endY <= windowEndY) && (endY > viewStartY2) && (endY <= viewEndY2);
      boolean spans = (startY <= windowStartY) && (endY >= windowEndY);

      // Determine whether the child is within range, based on
      // the supplied criteria
      if (exactMatch)
      {
        // The entire item must be visible
        if (inStart && inEnd || spans)
        {
          retval = true;
        }
        else if ((endY - startY) + 40 > viewEndY2 - viewStartY2)
        {
          // Item is almost as large as the container
          int viewMiddle = (viewStartY2 + viewEndY2) / 2;
          if (((startY < viewMiddle) && (endY > viewEndY2)) || ((startY < viewStartY2) && (endY > viewMiddle)))
          {
            // Cuts through the middle part of the
            // container
            retval = true;
          }
          else
            retval = false;
        }
        else
          retval = false;
      }
      else
      {
        // Just an excerpt of the item needs to be visible
        if (inStart || inEnd || spans)
          retval = true;
        else
          retval = false;
      }
    }
    return retval;
  }

  /**
   * Sets the focus on the first focusable child of this item.
   * 
   * @return true if there is a focusable child, false there is no focusable
   *         child in this container
   */
  private boolean focusNextChild()
  {
    boolean retval = false;

    if (childNodes != null)
    {
      HtmlElement child;
      // The first match in childNodes order wins. A container without a scroll bar qualifies
      // through any of its children; anything else must be fully in view.
      for (int i = 0; i < childNodes.size(); ++i)
      {
        child = (HtmlElement)childNodes.elementAt(i);
        if ((child instanceof ContainerElement) && (((ContainerElement)child).scrollBar == null))
        {
          // A container without a scroll bar is focusable if any
          // of its children are
          ContainerElement container = (ContainerElement)child;
          if (container.hasFocusableChild())
          {
            // Remove highlighting from previous child
            if (focusedChild != null)
              focusedChild.setHovered(false);

            child.setHovered(true);
            focusedChild = child;
            retval = true;
            break;
          }
        }
        else if (isChildNearFocus(child, true))
        {
          if (focusedChild != null)
            focusedChild.setHovered(false);

          child.setHovered(true);
          focusedChild = child;
          retval = true;
          break;
        }
      }
    }
    return retval;
  }

  /**
   * Determines whether this container has any children that can be focused
   * within this container with the cursor/dial/arrow keys.
   * 
   * @return true if there is a focusable child, false there is no focusable
   *         child in this container
   */
  private boolean hasFocusableChild()
  {
    boolean retval = false;

    if (childNodes != null)
    {
      HtmlElement child;
      // Same test as focusNextChild, but focus is left unchanged.
      for (int i = 0; i < childNodes.size(); ++i)
      {
        child = (HtmlElement)childNodes.elementAt(i);
        if ((child instanceof ContainerElement) && (((ContainerElement)child).scrollBar == null))
        {
          // A container without a scroll bar is focusable if any
          // of its children are
          ContainerElement container = (ContainerElement)child;
          if (container.hasFocusableChild())
          {
            retval = true;
            break;
          }
        }
        else if (isChildNearFocus(child, true))
        {
          retval = true;
          break;
        }
      }
    }
    return retval;
  }

  /**
   * Set the mouse-over status for this item.
   * 
   * @param status
   *          true if this item has been hovered over, false if no longer on this
   *          item
   */
  public final void setHovered(boolean status)
  {
    // Gaining hover focuses the first focusable child only when none is focused yet. Losing hover
    // clears the child's hover and the focus.
    if (status)
    {
      // Set focus on the first focusable child
      if (focusedChild == null)
        focusNextChild();
    }
    else if (focusedChild != null)
    {
      // No longer in focus
      focusedChild.setHovered(false);
      focusedChild = null;
    }
    super.setHovered(status);
  }

  /**
   * Gives the specified child focus.
   * 
   * @return true if the child was given focus, false if the child was not
   *         located as part of this container
   */
  public final boolean focusChild(HtmlElement child)
  {
    // Nothing to do if the child is already focused
    if (child == focusedChild)
    {
      return true;
    }

    if (childNodes != null)
    {
      HtmlElement search;
      ContainerElement container;

      for (int i = childNodes.size() - 1; i >= 0; --i)
      {
        // Set focus on the child, if the child is part of this
        // container
        search = (HtmlElement)childNodes.elementAt(i);
        if (search == child)
        {
          // Remove highlighting from previous child
          if (focusedChild != null)
            focusedChild.setHovered(false);

          search.setHovered(true);
          focusedChild = search;

          return true;
        }

        // Set focus on the child, if the child is down in the
        // hierarchy
        if (search instanceof ContainerElement)
        {
          container = (ContainerElement)search;
          if (container.containsChild(child))
          {
            // Remove highlighting from previous child
            if (focusedChild != null)
              focusedChild.setHovered(false);

            // The inner container focuses the target first. Its setHovered(true) then keeps that
            // focus, since its focusedChild is already set. Here focusedChild stays the direct
            // child container.
            container.focusChild(child);
            container.setHovered(true);
            focusedChild = search;

            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Depth-first search through registered children, by identity.
   */
  private boolean containsChild(HtmlElement child)
  {
    if (childNodes != null)
    {
      HtmlElement search;
      for (int i = childNodes.size() - 1; i >= 0; --i)
      {
        search = (HtmlElement)childNodes.elementAt(i);
        if (search == child)
        {
          return true;
        }

        if (search instanceof ContainerElement)
        {
          if (((ContainerElement)search).containsChild(child))
            return true;
        }
      }
    }

    return false;
  }

  /**
   * Scrolls this container up by a fixed step
   * 
   * @return true if scrolling event was handled, false otherwise
   */
  private boolean scrollUpStep()
  {
    boolean retval = false;
    if ((scrollBar != null) && (scrollOffset < 0))
    {
      // One step is 40 pixels, clamped at offset 0.
      scrollOffset += 40;
      if (scrollOffset > 0)
        scrollOffset = 0;
      if (scrollBar != null)
        scrollBar.setPosition(-scrollOffset);

      retval = true;
    }
    return retval;
  }

  /**
   * Scrolls this container down by a fixed step
   * 
   * @return true if scrolling event was handled, false otherwise
   */
  private boolean scrollDownStep()
  {
    boolean retval = false;
    if (scrollBar != null)
    {
      // testLimit is the most negative offset allowed. Example: box height 200, content 500 and
      // vertical extras of 20 give -320.
      int testLimit = super.height - contentHeight - paddingTop - paddingBottom - marginTop - marginBottom - (borderWidth << 1);
      if (scrollOffset > testLimit)
      {
        scrollOffset -= 40;
        if (scrollOffset < testLimit)
        {
          // This test is equivalent to testLimit > 0, that is, content shorter than the box, and
          // then the offset returns to 0.
          if (contentHeight < testLimit + contentHeight)
          {
            scrollOffset = 0;
          }
          else
            scrollOffset = testLimit;
        }
        if (scrollBar != null)
          scrollBar.setPosition(-scrollOffset);

        retval = true;
      }
    }
    return retval;
  }

  /**
   * Handle a key press, passing it to the focused child if this item does not
   * handle it.
   * 
   * @param keyCode
   *          Code of the pressed key
   * @param nativeCode
   *          Action code of the pressed key
   * @return true if this item handles the key press
   */
  public final boolean keyPress(int keyCode, int nativeCode)
  {
    boolean retval;

    // The container's own handlers run first. The focused child receives the press only when it
    // was not handled here and this container is hovered.
    retval = super.dispatchKeyPress(keyCode, nativeCode, false);

    // Propagate the key press to children
    if (!retval && hovered && (focusedChild != null))
    {
      retval = focusedChild.keyPress(keyCode, nativeCode);
    }

    return retval;
  }

  /**
   * Handle a key release, passing it to the focused child and then to the
   * container's own navigation actions.
   * 
   * @param keyCode
   *          Code of the released key
   * @param nativeCode
   *          Action code of the released key
   * @return true if this item handles the key release
   */
  public final boolean keyRelease(int keyCode, int nativeCode)
  {
    boolean retval;

    retval = super.dispatchKeyRelease(keyCode, nativeCode, false);

    // Propagate the key release to children
    if (hovered)
    {
      // The child receives the release only while at least part of it is visible. The container's
      // navigation runs if the release is still unhandled, and a repaint is requested whenever
      // hovered.
      if ((focusedChild != null) && isChildNearFocus(focusedChild, false))
      {
        retval = focusedChild.keyRelease(keyCode, nativeCode);
      }

      // Check for one of certain special actions intended for
      // a container
      if (!retval)
        retval = handleKeyAction(nativeCode);
      document.needsRepaint = true;
    }
    return retval;
  }

  /**
   * Handle a key event, passing it to the focused child and then to the
   * container's own navigation actions.
   * 
   * @param cursorX
   *          Code of the key
   * @param cursorY
   *          Action code of the key
   * @return true if this item handles the event, false otherwise
   */
  public final boolean dispatchPointer(int cursorX, int cursorY)
  {
    boolean retval;

    retval = super.dispatchPointerNotify(cursorX, cursorY, false);

    // Propagate the event to children
    if (hovered)
    {
      if ((focusedChild != null) && isChildNearFocus(focusedChild, false))
      {
        retval = focusedChild.dispatchPointer(cursorX, cursorY);
      }

      // Check for one of certain special actions intended for
      // a container
      if (!retval)
        retval = handleKeyAction(cursorY);
      document.needsRepaint = true;
    }
    return retval;
  }

  /**
   * Handle one of special keys or key combinations that are captured by this
   * container and not passed to child elements.
   * 
   * @param action
   *          Action code to process
   * @return true if this action is handled by this container, false otherwise
   */
  private boolean handleKeyAction(int action)
  {
    boolean retval = false;
    // Actions 1 and 2 move focus to a neighbour near the centre or else scroll by 40 pixels.
    // Actions 3 and 4 only move focus, and 6 and 7 page by the container height. Other codes
    // return false.
    switch (action)
    {
    case 1:
    {
      if (focusedChild == null)
      {
        // Try to set to first child
        retval = focusNextChild();

        // If nothing focusable, try to scroll up
        if (!retval)
          retval = scrollUpStep();
      }
      else if (focusedChild.parent != null)
      {
        if (isChildNearFocus(focusedChild.parent, true))
        {
          // If the neighbour is near the center of the
          // display, choose it
          retval = focusChild(focusedChild.parent);
        }
        else
        {
          // Scroll up in this container
          retval = scrollUpStep();
        }
      }
      else if (focusedChild instanceof ContainerElement)
      {
        ContainerElement focusableChildContainer = (ContainerElement)focusedChild;
        HtmlElement focusableChild = focusableChildContainer.findFocusableChild();
        if (focusableChild == null)
        {
          focusableChildContainer.focusNextChild();
          focusableChild = focusableChildContainer.findFocusableChild();
          if (focusableChild == null)
            retval = scrollUpStep();
        }
        else if ((focusableChild.parent != null) && isChildNearFocus(focusableChild.parent, true))
        {
          // If the neighbour is near the center of
          // the display, choose it
          retval = focusChild(focusableChild.parent);
        }
        else
        {
          // Scroll up in this container
          retval = scrollUpStep();
        }
      }
      else
      {
        // Scroll up in this container
        retval = scrollUpStep();
      }
      break;
    }

    case 2:
    {
      if (focusedChild == null)
      {
        // Try to set to first child
        retval = focusNextChild();

        // If nothing focusable, try to scroll down
        if (!retval)
          retval = scrollDownStep();
      }
      else if (focusedChild.previousSibling != null)
      {
        if (isChildNearFocus(focusedChild.previousSibling, true))
        {
          // If the neighbour is near the center of
          // the display, choose it
          retval = focusChild(focusedChild.previousSibling);
        }
        else
        {
          // Scroll down in this container
          retval = scrollDownStep();
        }
      }
      else if (focusedChild instanceof ContainerElement)
      {
        ContainerElement focusableChildContainer = (ContainerElement)focusedChild;
        HtmlElement focusableChild = focusableChildContainer.findFocusableChild();
        if (focusableChild == null)
        {
          focusableChildContainer.focusNextChild();
          focusableChild = focusableChildContainer.findFocusableChild();
          if (focusableChild == null)
            retval = scrollDownStep();
        }
        else if ((focusableChild.previousSibling != null) && isChildNearFocus(focusableChild.previousSibling, true))
        {
          // If the neighbour is near the center of
          // the display, choose it
          retval = focusChild(focusableChild.previousSibling);
        }
        else
        {
          // Scroll down in this container
          retval = scrollDownStep();
        }
      }
      else
      {
        // Scroll down in this container
        retval = scrollDownStep();
      }
      break;
    }

    case 3:
    {
      if (focusedChild == null)
      {
        // Try to set to first child
        retval = focusNextChild();
      }
      else if (focusedChild.nextSibling != null)
      {
        if (isChildNearFocus(focusedChild.nextSibling, true))
        {
          // If the neighbour is near the center of
          // the display, choose it
          retval = focusChild(focusedChild.nextSibling);
        }
      }
      else
      {
        if ((focusedChild instanceof ContainerElement))
        {
          ContainerElement focusableChildContainer = (ContainerElement)focusedChild;

          // If there is a focusable child with a neighbour
          // near the center of the display
          HtmlElement focusableChild = focusableChildContainer.findFocusableChild();
          if ((focusableChild != null) && (focusableChild.nextSibling != null) && isChildNearFocus(focusableChild.nextSibling, true))
          {
            retval = focusChild(focusableChild.nextSibling);
          }
        }
      }
      break;
    }

    case 4:
    {
      if (focusedChild == null)
      {
        // Try to set to first child
        retval = focusNextChild();
      }
      else if (focusedChild.lastChild != null)
      {
        if (isChildNearFocus(focusedChild.lastChild, true))
        {
          // If the neighbour is near the center of
          // the display, choose it
          retval = focusChild(focusedChild.lastChild);
        }
      }
      else
      {
        if ((focusedChild instanceof ContainerElement))
        {
          ContainerElement focusableChildContainer = (ContainerElement)focusedChild;

          // If there is a focusable child with a neighbour
          // near the center of the display
          HtmlElement focusableChild = focusableChildContainer.findFocusableChild();
          if ((focusableChild != null) && (focusableChild.lastChild != null) && isChildNearFocus(focusableChild.lastChild, true))
          {
            retval = focusChild(focusableChild.lastChild);
          }
        }
      }
      break;
    }

    case 6:
    {
      // Scroll up one full panel in this container
      scrollOffset += height;
      if (scrollOffset > 0)
        scrollOffset = 0;
      focusNextChild();
      if (scrollBar != null)
        scrollBar.setPosition(-scrollOffset);
      break;
    }

    case 7:
    {
      // Scroll down one full panel in this container
      scrollOffset -= height;
      // Pages down, clamped at height - contentHeight: height 200 and content 500 give -300.
      // Content shorter than the box gives 0.
      if (scrollOffset < (height - contentHeight))
      {
        if (contentHeight < height)
          scrollOffset = 0;
        else
          scrollOffset = height - contentHeight;
      }
      focusNextChild();
      if (scrollBar != null)
        scrollBar.setPosition(-scrollOffset);
      break;
    }
    }

    return retval;
  }

  /**
   * Handle a mouse move by a user over this object
   * 
   * @param cursorX
   *          Horizontal location where the mouse movement is occur
   * @param cursorY
   *          Vertical location where the mouse movement is occur
   * @return true if this item handles the mouse movement
   */
  public final boolean mouseMove(int cursorX, int cursorY)
  {
    boolean retval;
    int contentX = cursorX;
    // The pointer is converted to content coordinates by removing the scroll: scrollOffset -100
    // and cursorY 50 give 150. X is not scrolled.
    int contentY = cursorY - scrollOffset;
    retval = super.dispatchMouseMove(contentX, contentY, false);

    if (!retval && (scrollBar != null))
    {
      if (scrollBar.onDrag(cursorX, cursorY))
      {
        // Determine whether a different part of the content
        // should be rendered
        document.needsRepaint = true;
        retval = true;
      }
      else if (dragStartOffset == -1)
      {
        // Not dragging
      }
      else
      {
        // Movements of more than 2 pixels count as scrolling
        int len = cursorY - dragStartY;
        if (len < 0)
          len = -len;
        // Movement of more than 2 pixels marks a scroll, which mouseUp then treats as the end of a
        // drag.
        if (len > 2)
          scrolled = true;

        // Pass along the drag movement
        int dragPosition = dragStartOffset - (cursorY - dragStartY);
        scrollBar.setMode(2);
        scrollBar.setPosition(dragPosition);

        // Indicate the selection status
        retval = true;
      }
    }

    if (!retval && (childNodes != null))
    {
      HtmlElement child;
      int childX, childY, endX, endY;
      for (int i = childNodes.size() - 1; i >= 0; --i)
      {
        child = (HtmlElement)childNodes.elementAt(i);
        childX = child.getAbsoluteLeft();
        childY = child.getAbsoluteTop();
        endX = childX + child.width;
        endY = childY + child.height;
        // A child gets the move only if it overlaps the scrolled visible range and strictly
        // contains the point. The first one in reverse order that handles it wins.
        if ((childY < (absoluteTop + super.height - scrollOffset)) && (endY > (absoluteTop - scrollOffset)) && (childX < contentX) && (contentX < endX) && (childY < contentY) && (contentY < endY) && child.mouseMove(contentX, contentY))
        {
          document.needsRepaint = true;
          return true;
        }
      }
    }

    return retval;
  }

  /**
   * Handle a mouse press by a user over this object
   * 
   * @param cursorX
   *          Horizontal location where the mouse click is occurring
   * @param cursorY
   *          Vertical location where the mouse click is occurring
   * @return true if this item handles the mouse press
   */
  public final boolean mouseDown(int cursorX, int cursorY)
  {
    // Check for mouse touches on any children
    boolean retval;
    int contentX = cursorX;
    int contentY = cursorY - scrollOffset;
    boolean destructiveSelection = false;

    retval = super.dispatchMouseDown(contentX, contentY, false);

    if (!retval && (childNodes != null))
    {
      HtmlElement child;
      int childX, childY, endX, endY;
      for (int i = childNodes.size() - 1; i >= 0; --i)
      {
        child = (HtmlElement)childNodes.elementAt(i);
        childX = child.getAbsoluteLeft();
        childY = child.getAbsoluteTop();
        endX = childX + child.width;
        endY = childY + child.height;
        if ((childY < (absoluteTop + super.height - scrollOffset)) && (endY > (absoluteTop - scrollOffset)) && (childX < contentX) && (contentX < endX) && (childY < contentY) && (contentY < endY))
        {
          // Give the touched child focus
          destructiveSelection = focusChild(child);

          retval = child.mouseDown(contentX, contentY) || destructiveSelection;
          document.needsRepaint = true;
          if (retval)
            break;
        }
      }
    }

    // Reset the drag state and scroll bar to "newly clicked"
    scrolled = false;
    // Drag state is reset on every press, after the children have had the event.
    dragStartOffset = -1;
    dragStartY = -1;

    if (!retval && (scrollBar != null))
    {
      if (scrollBar.onPress(cursorX, cursorY))
      {
        document.needsRepaint = true;
        retval = true;
      }
      else
      {
        // Starting a drag operation with the scroll bar
        dragStartOffset = scrollBar.position;
        dragStartY = cursorY;
        retval = true;
      }
    }

    return retval;
  }

  /**
   * Handle a mouse release by a user over this object
   * 
   * @param cursorX
   *          Horizontal location where the mouse click was released
   * @param cursorY
   *          Vertical location where the mouse click was released
   * @return true if this item handles the mouse action
   */
  public final boolean mouseUp(int cursorX, int cursorY)
  {
    // Check for mouse touches on any children
    boolean retval;
    int contentX = cursorX;
    int contentY = cursorY - scrollOffset;

    retval = super.dispatchMouseUp(contentX, contentY, false);

    if (!retval)
    {
      if (scrollBar != null)
      {
        // Probably the end of a drag operation
        if (scrollBar.onRelease(cursorX, cursorY))
        {
          // A different part of the content is being
          // rendered
          document.needsRepaint = true;
          retval = true;
        }
        else if (((dragStartY != -1) && (cursorY != dragStartY)) || scrolled)
        {
          // Finish the drag operation
          if (dragStartOffset != -1)
          {
            int dragPosition = dragStartOffset - (cursorY - dragStartY);
            scrollBar.setMode(2);
            scrollBar.setPosition(dragPosition);
          }

          // Indicate that the touch is handled
          retval = true;
        }
      }
    }

    if (!retval && (focusedChild != null))
    {
      HtmlElement child = focusedChild;
      int childX = child.getAbsoluteLeft();
      int childY = child.getAbsoluteTop();
      int endX = childX + child.width;
      int endY = childY + child.height;
      // Only the focused child receives the release, using the same hit test as mouseMove.
      if ((childY < (absoluteTop + super.height - scrollOffset)) && (endY > (absoluteTop - scrollOffset)) && (childX < contentX) && (contentX < endX) && (childY < contentY) && (contentY < endY) && child.mouseUp(contentX, contentY))
      {
        document.needsRepaint = true;
        retval = true;
      }
    }

    return retval;
  }
}

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends HtmlElement
{
  private static ScriptValue textNodeName = new ScriptValue("text");
  private FontSpec font;
  private Vector lines = new Vector();
  private int backgroundColor;

  public TextBlock()
  {
    super(null);
    setProperty("nodeName", textNodeName);
    // -1 means no background. Only values of 0 or more are painted.
    this.backgroundColor = -1;
  }
  public final void setBackgroundColor(int paramInt) {
    this.backgroundColor = paramInt;
  }
  public final Vector getLines() {
    return this.lines;
  }

  /**
   * Line nodes carry their own positions, so shifting the block must shift each of them too.
   */
  public final void moveLeft(int paramInt)
  {
    super.moveLeft(paramInt);
    for (int i = 0; i < this.lines.size(); ++i)
      ((TextNode)this.lines.elementAt(i)).moveLeft(paramInt);
  }

  public final void moveTop(int paramInt)
  {
    super.moveTop(paramInt);
    for (int i = 0; i < this.lines.size(); ++i)
      ((TextNode)this.lines.elementAt(i)).moveTop(paramInt);
  }

  public final void layout(int paramInt1, int paramInt2)
  {
    super.layout(paramInt1, paramInt2);
    int i = this.lines.size();
    for (int j = 0; j < i; ++j)
      ((HtmlElement)this.lines.elementAt(j)).layout(paramInt1, paramInt2);
  }

  private static void trimLeadingWhitespace(StringBuffer paramStringBuffer) {
    while ((paramStringBuffer.length() > 0) && ((paramStringBuffer.charAt(0) == ' ') || (paramStringBuffer.charAt(0) == '\t') || (paramStringBuffer.charAt(0) == '\n') || (paramStringBuffer.charAt(0) == '\r')))
      paramStringBuffer.delete(0, 1);
  }

  public final void render(ContainerElement paramContainerElement)
  {
    // text-overflow mode: 2 = ellipsis, 3 = ellipsis-word, 4 = clip
    int i = 0;

    String str = paramContainerElement.getProperty("text-overflow").toString();
    if ("ellipsis".equals(str)) {
      i = 2;
    }
    else if ("ellipsis-word".equals(str)) {
      i = 3;
    }
    else if ("clip".equals(str)) {
      i = 4;
    }

    this.font = paramContainerElement.getStyle();
    // Each render rebuilds the line nodes from the "text" property.
    this.lines.removeAllElements();
    StringBuffer localStringBuffer = new StringBuffer(getProperty("text").toString());
    // Whitespace is dropped only at the start of a line. Mid-line spaces are kept.
    if (paramContainerElement.isLineEmpty()) {
      trimLeadingWhitespace(localStringBuffer);
    }
    while (localStringBuffer.length() > 0)
    {
      TextNode localTextNode = new TextNode();
      localTextNode.font = this.font;
      if (paramContainerElement.isLineEmpty()) {
        trimLeadingWhitespace(localStringBuffer);
      }

      // Non-breaking spaces are treated as ordinary spaces
      for (int k = localStringBuffer.length() - 1; k >= 0; --k) {
        if (localStringBuffer.charAt(k) == 160) {
          localStringBuffer.setCharAt(k, ' ');
        }
      }

      int j;
      // A positive result is the number of leading characters that fit in the remaining width.
      if ((j = WebUtil.findWrapIndex(localStringBuffer.toString(), this.font, paramContainerElement.getRemainingWidth(), false, false)) > 0) {
        // One slot longer than the piece, to leave room for the ellipsis.
        char[] arrayOfChar = new char[j + 1];
        localStringBuffer.getChars(0, j, arrayOfChar, 0);
        localStringBuffer.delete(0, j);
        if (localStringBuffer.length() > 0) {
          // Modes 2 and 3 append an ellipsis in the extra array slot, but only when text was cut
          // off. Mode 4 clips the text without one.
          if ((i == 2) || (i == 3)) {
            arrayOfChar[j] = 8230;
            localTextNode.setText(new String(arrayOfChar, 0, j + 1));
          }
          else {
            localTextNode.setText(new String(arrayOfChar, 0, j));
          }
        }
        else
          localTextNode.setText(new String(arrayOfChar, 0, j));
        localTextNode.setLeft(paramContainerElement.getAbsoluteX());
        // The container's Y is used as a baseline, so the node's top is raised by the font's
        // baseline position.
        localTextNode.setTop(paramContainerElement.getAbsoluteY() - this.font.getBaselinePosition());
        localTextNode.setWidth(this.font.stringWidth(localTextNode.text));
        localTextNode.setHeight(this.font.getHeight());
        paramContainerElement.updateLineDescent(this.font.getBaselinePosition());

        paramContainerElement.addChild(localTextNode);
        paramContainerElement.advanceLine(localTextNode.width, localTextNode.height);
        // A line that is not empty after this piece is closed, so the rest of the text starts on a
        // new line.
        if (!paramContainerElement.isLineEmpty()) {
          paramContainerElement.flushLine(localTextNode.height);
        }
        if (i > 0) {
          this.lines.addElement(localTextNode);
          // Overflow modes keep only this first line. Returning here skips the add at the end of
          // the loop, so the node is added first.
          return;
        }
      }
      else if (j == -2) {
        localTextNode.setText(localStringBuffer.toString());
        localTextNode.setLeft(paramContainerElement.getAbsoluteX());
        localTextNode.setTop(paramContainerElement.getAbsoluteY() - this.font.getBaselinePosition());
        localTextNode.setWidth(this.font.stringWidth(localTextNode.text));
        localTextNode.setHeight(this.font.getHeight());
        paramContainerElement.updateLineDescent(this.font.getBaselinePosition());

        paramContainerElement.addChild(localTextNode);
        localStringBuffer.delete(0, localStringBuffer.length());
        paramContainerElement.advanceLine(localTextNode.width, localTextNode.height);
      }
      else if (j == -1) {
        // Nothing fits. If the line already holds content, it is flushed and the loop retries the
        // same text on a new line; the null node is not recorded.
        if (!paramContainerElement.isLineEmpty()) {
          paramContainerElement.flushLine(0);
          localTextNode = null;
        }
        else
        {
          // On an empty line, the wrap search runs again with its fourth argument set to true.
          if ((j = WebUtil.findWrapIndex(localStringBuffer.toString(), this.font, paramContainerElement.getRemainingWidth(), true, false)) > 0) {
            char[] arrayOfChar = new char[j];
            localStringBuffer.getChars(0, j, arrayOfChar, 0);
            localStringBuffer.delete(0, j);
            localTextNode.setText(new String(arrayOfChar));
            localTextNode.setLeft(paramContainerElement.getAbsoluteX());
            localTextNode.setTop(paramContainerElement.getAbsoluteY() - this.font.getBaselinePosition());
            localTextNode.setWidth(this.font.stringWidth(localTextNode.text));
            localTextNode.setHeight(this.font.getHeight());
            paramContainerElement.updateLineDescent(this.font.getBaselinePosition());

            paramContainerElement.addChild(localTextNode);
            paramContainerElement.advanceLine(localTextNode.width, localTextNode.height);
            if (!paramContainerElement.isLineEmpty()) {
              paramContainerElement.flushLine(localTextNode.height);
            }
          }
          else {
            localTextNode.setText(String.valueOf(localStringBuffer.charAt(0)));
            localTextNode.setLeft(paramContainerElement.getAbsoluteX());
            localTextNode.setTop(paramContainerElement.getAbsoluteY() - this.font.getBaselinePosition());
            localTextNode.setWidth(this.font.stringWidth(localTextNode.text));
            localTextNode.setHeight(this.font.getHeight());
            paramContainerElement.updateLineDescent(this.font.getBaselinePosition());

            paramContainerElement.addChild(localTextNode);
            localStringBuffer.delete(0, 1);
            paramContainerElement.advanceLine(localTextNode.width, localTextNode.height);
            if (!paramContainerElement.isLineEmpty())
              paramContainerElement.flushLine(localTextNode.height);
          }
        }
      }
      if (localTextNode != null)
        this.lines.addElement(localTextNode);
    }
  }
  /**
   * The block's bounds become the union of its line rectangles.
   */
  public final void relayout() {
    super.relayout();
    int i = 2147483647;
    int j = 2147483647;
    int k = 0;
    int l = 0;
    for (int i1 = 0; i1 < this.lines.size(); ++i1) {
      TextNode localTextNode = (TextNode)this.lines.elementAt(i1);
      if (localTextNode.left < i)
        i = localTextNode.left;
      if (localTextNode.left + localTextNode.width > k)
        k = localTextNode.left + localTextNode.width;
      if (localTextNode.top < j)
        j = localTextNode.top;
      if (localTextNode.top + localTextNode.height > l)
        l = localTextNode.top + localTextNode.height;
    }
    this.left = i;
    this.top = j;
    this.width = (k - i);
    this.height = (l - j);
  }

  /**
   * A hit is inside any line's rectangle. The left and top edges are inclusive, the right and
   * bottom exclusive.
   */
  public final boolean mouseDown(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < this.lines.size(); ++i) {
      TextNode localTextNode = (TextNode)this.lines.elementAt(i);
      if ((paramInt1 >= localTextNode.left) && (paramInt1 < localTextNode.left + localTextNode.width) && (paramInt2 >= localTextNode.top) && (paramInt2 < localTextNode.top + localTextNode.height))
      {
        return true;
      }
    }

    return false;
  }

  public final void paint2(Graphics paramGraphics, int paramInt1, int paramInt2) {
    // Skips painting when the block lies entirely above or below the canvas.
    if ((paramInt2 + this.top > BrowserCanvas.getInstance().getCanvasHeight()) || (paramInt2 + this.top + this.height < 0)) {
      return;
    }
    int j;
    int[] arrayOfInt2;
    ScriptValue localObject;
    int k;
    int l;
    int i1;
    int i;
    if (this.hovered) {
      // With no ":hover" style, these defaults fill a black background behind white text.
      j = 0;
      i = 16777215;
      localObject = (ScriptValue)getProperty(":hover");
      int m = 0;
      k = -1;
      if (localObject != ScriptValue.UNDEFINED) {
        String str1 = localObject.getProperty("background-color").toString();
        if ("transparent".equals(str1))
          j = -1;
        else {
          j = WebUtil.parseColor(str1, 0);
        }
        str1 = localObject.getProperty("text-decoration").toString();
        if ("underline".equals(str1)) {
          m = 4;
        }
        else if ("none".equals(str1)) {
          k = -5;
        }
        Value localObject1;
        if ((localObject1 = localObject.getProperty("color")) != ScriptValue.UNDEFINED)
          i = WebUtil.parseColor(localObject.getProperty("color").toString(), j ^ 0xFFFFFF);
        else if (j == -1) {
          // A transparent hover background with no hover color keeps the font's own color.
          i = this.font.getStyle();
        }
      }
      l = this.lines.size();
      if (j >= 0) {
        paramGraphics.setColor(j);
        if (l > 0) {
          for (i1 = 0; i1 < l; ++i1)
            paramGraphics.fillRect(paramInt1 + ((TextNode)this.lines.elementAt(i1)).left, paramInt2 + ((TextNode)this.lines.elementAt(i1)).top, ((TextNode)this.lines.elementAt(i1)).width, ((TextNode)this.lines.elementAt(i1)).height);
        }
      }
      paramGraphics.setColor(i);
      arrayOfInt2 = null;

      // Temporarily apply the hover text decoration, restored after painting
      if ((m != 0) || (k != -1)) {
        if (l > 0) {
          // Each line's font is changed in place, so the old decorations are saved here and
          // restored after painting.
          arrayOfInt2 = new int[l];
          for (i1 = 0; i1 < l; ++i1) {
            arrayOfInt2[i1] = ((TextNode)this.lines.elementAt(i1)).font.getDecoration();
          }
          for (i1 = 0; i1 < l; ++i1)
            ((TextNode)this.lines.elementAt(i1)).font.setDecoration(k & (arrayOfInt2[i1] | m));
        }
      }
      for (i1 = 0; i1 < l; ++i1) {
        ((TextNode)this.lines.elementAt(i1)).paint2(paramGraphics, paramInt1, paramInt2);
      }
      if (arrayOfInt2 != null)
        for (i1 = 0; i1 < l; ++i1)
          ((TextNode)this.lines.elementAt(i1)).font.setDecoration(arrayOfInt2[i1]);
    }
    else
    {
      if (this.backgroundColor >= 0) {
        paramGraphics.setColor(this.backgroundColor);

        for (i = this.lines.size() - 1; i >= 0; --i) {
          paramGraphics.fillRect(paramInt1 + ((TextNode)this.lines.elementAt(i)).left, paramInt2 + ((TextNode)this.lines.elementAt(i)).top, ((TextNode)this.lines.elementAt(i)).width, ((TextNode)this.lines.elementAt(i)).height);
        }
      }

      paramGraphics.setColor(this.font.getStyle());

      for (i = this.lines.size() - 1; i >= 0; --i)
        ((TextNode)this.lines.elementAt(i)).paint2(paramGraphics, paramInt1, paramInt2);
    }
  }
}

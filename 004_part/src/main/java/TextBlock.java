/*
 * A text run element that splits its "text" property into TextNode lines fitted to a
 * ContainerElement's remaining width, adds each line to the container as a child and keeps its own
 * list of them. render rebuilds that list, relayout then sets this block's bounds to the union of
 * the line rectangles, and moveLeft, moveTop and layout pass each change on to every line.
 * mouseDown hit-tests the lines, and paint2 draws their backgrounds and text, applying a ":hover"
 * style when hovered. All lines from one render share the same FontSpec object, so decoration
 * changes during hover painting touch every line and are undone afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends HtmlElement
{
  /**
   * One shared ScriptValue, set as the nodeName of every instance.
   */
  private static ScriptValue textNodeName = new ScriptValue("text");
  private FontSpec font;
  private Vector lines = new Vector();
  /**
   * A value of -1 means no background; paint2 fills only when this is zero or more.
   */
  private int backgroundColor;

  public TextBlock()
  {
    super(null);
    setProperty("nodeName", textNodeName);
    this.backgroundColor = -1;
  }
  public final void setBackgroundColor(int color) {
    this.backgroundColor = color;
  }
  /**
   * Returns the same Vector that render clears and refills, so its contents change on the next
   * render.
   */
  public final Vector getLines() {
    return this.lines;
  }

  /**
   * Lines are shifted along with the element so their rectangles stay in step with its position.
   */
  public final void moveLeft(int amount)
  {
    super.moveLeft(amount);
    for (int i = 0; i < this.lines.size(); ++i)
      ((TextNode)this.lines.elementAt(i)).moveLeft(amount);
  }

  public final void moveTop(int amount)
  {
    super.moveTop(amount);
    for (int i = 0; i < this.lines.size(); ++i)
      ((TextNode)this.lines.elementAt(i)).moveTop(amount);
  }

  public final void layout(int parentLeft, int parentTop)
  {
    super.layout(parentLeft, parentTop);
    int i = this.lines.size();
    for (int j = 0; j < i; ++j)
      ((HtmlElement)this.lines.elementAt(j)).layout(parentLeft, parentTop);
  }

  private static void trimLeadingWhitespace(StringBuffer text) {
    while ((text.length() > 0) && ((text.charAt(0) == ' ') || (text.charAt(0) == '\t') || (text.charAt(0) == '\n') || (text.charAt(0) == '\r')))
      text.delete(0, 1);
  }

  /**
   * Loops until the text is used up, reading findWrapIndex's result three ways: a positive count
   * of characters for this line, -2 for the rest fitting whole, or -1 for nothing fitting.
   */
  public final void render(ContainerElement container)
  {
    // text-overflow mode: 2 = ellipsis, 3 = ellipsis-word, 4 = clip
    int i = 0;

    // Any other value leaves the mode at 0, which wraps the whole text over as many lines as it
    // needs.
    String str = container.getProperty("text-overflow").toString();
    if ("ellipsis".equals(str)) {
      i = 2;
    }
    else if ("ellipsis-word".equals(str)) {
      i = 3;
    }
    else if ("clip".equals(str)) {
      i = 4;
    }

    this.font = container.getStyle();
    // Cleared first so a repeated render does not append duplicate lines.
    this.lines.removeAllElements();
    StringBuffer text = new StringBuffer(getProperty("text").toString());
    if (container.isLineEmpty()) {
      trimLeadingWhitespace(text);
    }
    while (text.length() > 0)
    {
      TextNode line = new TextNode();
      line.font = this.font;
      // Leading whitespace is dropped only while the container reports its current line empty.
      if (container.isLineEmpty()) {
        trimLeadingWhitespace(text);
      }

      // Non-breaking spaces are treated as ordinary spaces
      for (int k = text.length() - 1; k >= 0; --k) {
        if (text.charAt(k) == 160) {
          text.setCharAt(k, ' ');
        }
      }

      int j;
      // The array has one spare slot for an ellipsis character.
      if ((j = WebUtil.findWrapIndex(text.toString(), this.font, container.getRemainingWidth(), false, false)) > 0) {
        char[] chars = new char[j + 1];
        text.getChars(0, j, chars, 0);
        text.delete(0, j);
        if (text.length() > 0) {
          // The ellipsis is added only when text remains. For example, "Hello world" with j = 6
          // becomes "Hello " plus U+2026.
          if ((i == 2) || (i == 3)) {
            chars[j] = 8230;
            line.setText(new String(chars, 0, j + 1));
          }
          else {
            line.setText(new String(chars, 0, j));
          }
        }
        else
          line.setText(new String(chars, 0, j));
        line.setLeft(container.getAbsoluteX());
        line.setTop(container.getAbsoluteY() - this.font.getBaselinePosition());
        line.setWidth(this.font.stringWidth(line.text));
        line.setHeight(this.font.getHeight());
        container.updateLineDescent(this.font.getBaselinePosition());

        container.addChild(line);
        container.advanceLine(line.width, line.height);
        if (!container.isLineEmpty()) {
          container.flushLine(line.height);
        }
        // In any overflow mode only this first line is kept, and the rest of the text is discarded
        // by returning.
        if (i > 0) {
          this.lines.addElement(line);
          return;
        }
      }
      else if (j == -2) {
        line.setText(text.toString());
        line.setLeft(container.getAbsoluteX());
        line.setTop(container.getAbsoluteY() - this.font.getBaselinePosition());
        line.setWidth(this.font.stringWidth(line.text));
        line.setHeight(this.font.getHeight());
        container.updateLineDescent(this.font.getBaselinePosition());

        container.addChild(line);
        text.delete(0, text.length());
        container.advanceLine(line.width, line.height);
      }
      else if (j == -1) {
        // A partly filled line is flushed and the loop retries on a fresh line; line is nulled so
        // nothing is recorded for this pass.
        if (!container.isLineEmpty()) {
          container.flushLine(0);
          line = null;
        }
        else
        {
          // On an empty line the search is repeated with its fourth argument set to true.
          if ((j = WebUtil.findWrapIndex(text.toString(), this.font, container.getRemainingWidth(), true, false)) > 0) {
            char[] chars = new char[j];
            text.getChars(0, j, chars, 0);
            text.delete(0, j);
            line.setText(new String(chars));
            line.setLeft(container.getAbsoluteX());
            line.setTop(container.getAbsoluteY() - this.font.getBaselinePosition());
            line.setWidth(this.font.stringWidth(line.text));
            line.setHeight(this.font.getHeight());
            container.updateLineDescent(this.font.getBaselinePosition());

            container.addChild(line);
            container.advanceLine(line.width, line.height);
            if (!container.isLineEmpty()) {
              container.flushLine(line.height);
            }
          }
          else {
            // As a last resort one character is placed, so each pass on an empty line consumes
            // text and the loop ends.
            line.setText(String.valueOf(text.charAt(0)));
            line.setLeft(container.getAbsoluteX());
            line.setTop(container.getAbsoluteY() - this.font.getBaselinePosition());
            line.setWidth(this.font.stringWidth(line.text));
            line.setHeight(this.font.getHeight());
            container.updateLineDescent(this.font.getBaselinePosition());

            container.addChild(line);
            text.delete(0, 1);
            container.advanceLine(line.width, line.height);
            if (!container.isLineEmpty())
              container.flushLine(line.height);
          }
        }
      }
      if (line != null)
        this.lines.addElement(line);
    }
  }
  public final void relayout() {
    super.relayout();
    // Start values for the min/max scan. For example, lines (10,0,50,12) and (10,12,30,12) give
    // left 10, top 0, width 50 and height 24.
    int i = 2147483647;
    int j = 2147483647;
    int k = 0;
    int l = 0;
    for (int i1 = 0; i1 < this.lines.size(); ++i1) {
      TextNode line = (TextNode)this.lines.elementAt(i1);
      if (line.left < i)
        i = line.left;
      if (line.left + line.width > k)
        k = line.left + line.width;
      if (line.top < j)
        j = line.top;
      if (line.top + line.height > l)
        l = line.top + line.height;
    }
    this.left = i;
    this.top = j;
    this.width = (k - i);
    this.height = (l - j);
  }

  public final boolean mouseDown(int x, int y)
  {
    for (int i = 0; i < this.lines.size(); ++i) {
      TextNode line = (TextNode)this.lines.elementAt(i);
      // Bounds are half-open: the right and bottom edges fall outside the line.
      if ((x >= line.left) && (x < line.left + line.width) && (y >= line.top) && (y < line.top + line.height))
      {
        return true;
      }
    }

    return false;
  }

  public final void paint2(Graphics g, int offsetX, int offsetY) {
    // Skips all painting when the block lies wholly above or below the canvas.
    if ((offsetY + this.top > BrowserCanvas.getInstance().getCanvasHeight()) || (offsetY + this.top + this.height < 0)) {
      return;
    }
    int j;
    int[] savedDecorations;
    ScriptValue hoverStyle;
    int k;
    int l;
    int i1;
    int i;
    if (this.hovered) {
      // j is the background, i the text color (white by default), m the decoration bits to add and
      // k a mask. With no ":hover" style, j stays 0, so lines get a black fill.
      j = 0;
      i = 16777215;
      hoverStyle = (ScriptValue)getProperty(":hover");
      int m = 0;
      k = -1;
      if (hoverStyle != ScriptValue.UNDEFINED) {
        String str1 = hoverStyle.getProperty("background-color").toString();
        if ("transparent".equals(str1))
          j = -1;
        else {
          j = WebUtil.parseColor(str1, 0);
        }
        str1 = hoverStyle.getProperty("text-decoration").toString();
        if ("underline".equals(str1)) {
          m = 4;
        }
        else if ("none".equals(str1)) {
          // -5 is ~4, so the mask clears the bit that "underline" sets.
          k = -5;
        }
        Value hoverColor;
        if ((hoverColor = hoverStyle.getProperty("color")) != ScriptValue.UNDEFINED)
          i = WebUtil.parseColor(hoverStyle.getProperty("color").toString(), j ^ 0xFFFFFF);
        else if (j == -1) {
          i = this.font.getStyle();
        }
      }
      l = this.lines.size();
      // A transparent background (-1) skips the fill.
      if (j >= 0) {
        g.setColor(j);
        if (l > 0) {
          for (i1 = 0; i1 < l; ++i1)
            g.fillRect(offsetX + ((TextNode)this.lines.elementAt(i1)).left, offsetY + ((TextNode)this.lines.elementAt(i1)).top, ((TextNode)this.lines.elementAt(i1)).width, ((TextNode)this.lines.elementAt(i1)).height);
        }
      }
      g.setColor(i);
      savedDecorations = null;

      // Temporarily apply the hover text decoration, restored after painting
      if ((m != 0) || (k != -1)) {
        if (l > 0) {
          savedDecorations = new int[l];
          for (i1 = 0; i1 < l; ++i1) {
            savedDecorations[i1] = ((TextNode)this.lines.elementAt(i1)).font.getDecoration();
          }
          for (i1 = 0; i1 < l; ++i1)
            ((TextNode)this.lines.elementAt(i1)).font.setDecoration(k & (savedDecorations[i1] | m));
        }
      }
      for (i1 = 0; i1 < l; ++i1) {
        ((TextNode)this.lines.elementAt(i1)).paint2(g, offsetX, offsetY);
      }
      // The shared font's decorations are restored so non-hovered painting is unaffected.
      if (savedDecorations != null)
        for (i1 = 0; i1 < l; ++i1)
          ((TextNode)this.lines.elementAt(i1)).font.setDecoration(savedDecorations[i1]);
    }
    else
    {
      if (this.backgroundColor >= 0) {
        g.setColor(this.backgroundColor);

        for (i = this.lines.size() - 1; i >= 0; --i) {
          g.fillRect(offsetX + ((TextNode)this.lines.elementAt(i)).left, offsetY + ((TextNode)this.lines.elementAt(i)).top, ((TextNode)this.lines.elementAt(i)).width, ((TextNode)this.lines.elementAt(i)).height);
        }
      }

      // The font's getStyle value is used as the drawing color.
      g.setColor(this.font.getStyle());

      for (i = this.lines.size() - 1; i >= 0; --i)
        ((TextNode)this.lines.elementAt(i)).paint2(g, offsetX, offsetY);
    }
  }
}

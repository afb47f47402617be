/*
 * Lays out and paints an HTML table whose children are rows of cells. render takes one of two
 * paths: while dirty is false it uses layoutFallback, and once invalidate sets dirty it builds
 * rowCells, a slot grid of ListEntry records where an entry with a null next is a cell's origin
 * and the others are placeholders for its column and row spans. Both paths size columns, render
 * each cell to measure it, place and register the cells with the container, then add the table as
 * one full line. paint2 follows the same flag, painting cells from rows or from origin slots, then
 * draws the table border.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableLayout extends HtmlElement {
    /**
     * One shared value, set as nodeName on every instance by the constructor.
     */
    private static ScriptValue tableTag = new ScriptValue("table");

    /**
     * One Vector of ListEntry slots per row, built by the grid path of render and read by paint2;
     * slot j of each row is column j.
     */
    private Vector rowCells;
    private int[] rowHeights;
    /**
     * Pixel widths per column, filled by either layout path; paint2 skips grid painting while it
     * is null or empty.
     */
    private int[] columnWidths;
    // when set, render() uses the span-aware grid layout instead of the simple one
    private boolean dirty;

    public TableLayout() {
        super(null);
        super.setProperty("nodeName", tableTag);
    }

    public final void invalidate(boolean recursive) {
        // The argument is ignored and nothing in this class clears the flag, so from the first
        // invalidate on every render and paint2 uses the grid path.
        dirty = true;
    }

    // width attribute; negative values are percentages of the available width
    private int width3;

    public final void appendChild(DomNode child) {
        // Any other child is silently dropped, which lets the layout code cast every child to
        // TableRow.
        if (child instanceof TableRow) {
            super.appendChild(child);
        }
    }

    public final void setProperty(String name, Value val) {
        super.setProperty(name, val);
        if ("width".equals(name)) {
            // If parseDimension yields -100, the rule above makes the table as wide as the
            // remaining width.
            width3 = WebUtil.parseDimension(val.toString(), -100);
        }
    }

    public final Value getProperty(String name) {
        if ("preferredWidth".equals(name)) {
            // The raw attribute value is returned, still negative for percentages.
            return new ScriptValue(width3);
        } else {
            return super.getProperty(name);
        }
    }

    public final void moveLeft(int offset) {
        // Shifts the table, then each row by the same offset, so rows stay aligned with it.
        super.moveLeft(offset);

        int childCount = count();
        for (int i = 0; i < childCount; i++) {
            HtmlElement child = (HtmlElement) getElement(i);
            child.moveLeft(offset);
        }
    }

    public final void moveTop(int offset) {
        super.moveTop(offset);

        int childCount = count();
        for (int i = 0; i < childCount; i++) {
            HtmlElement child = (HtmlElement) getElement(i);
            child.moveTop(offset);
        }
    }

    public final void layout(int width, int height) {
        // Every row is laid out with the same bounds as the table itself.
        super.layout(width, height);

        int childCount = count();
        for (int i = 0; i < childCount; i++) {
            HtmlElement child = (HtmlElement) getElement(i);
            child.layout(width, height);
        }
    }

    /**
     * Simple layout: column widths come from the first row and the widest row sets the column
     * count, every cell spans one slot, and each row is as tall as its tallest cell. Columns
     * missing from the first row share the open width.
     */
    private void layoutFallback(ContainerElement container) {
        TableRow row;
        int rowCols;
        int childCount = count();
        Value cellSpacing;
        Value cellPadding;
        Value borderWidth;
        Value borderColor;

        // rowCols becomes the widest row's cell count; an empty table returns before touching the
        // container.
        if (childCount > 0) {
            row = (TableRow) getElement(0);
            rowCols = row.count();
            for (int r = 1; r < childCount; r++) {
                if (((TableRow) getElement(r)).count() > rowCols) {
                    rowCols = ((TableRow) getElement(r)).count();
                }
            }

            // A pending inline line is flushed first so the table starts on a fresh line at the
            // container's current position.
            if (!container.isLineEmpty()) {
                container.flushLine(0);
            }
        } else {
            return;
        }

        left = container.getAbsoluteX();
        top = container.getAbsoluteY();
        width = container.getRemainingWidth();

        // Example: width3 -50 with 300 remaining gives 150; a positive width3 only applies when
        // below the remaining width, so 400 with 300 remaining stays 300.
        if (width3 < 0) {
            width = ((-width3) * width) / 100;
        } else if (width3 > 0 && width3 < width) {
            width = width3;
        }

        // Counts columns the first row lacks; e.g. 4 slots with 3 first-row cells starts at 1.
        int percentCols = rowCols - row.count();
        int fixedWidth = 0;
        columnWidths = new int[rowCols];

        TableCell cell;
        int cellCount = row.count();
        for (int i = 0; i < cellCount; i++) {
            columnWidths[i] = 0;
            cell = (TableCell) row.getElement(i);
            // A negative preference is a percentage of the table width, e.g. -25 of 200 gives 50.
            int w3 = cell.getProperty("preferredWidth").toInt();
            if (w3 < 0) {
                w3 = ((-w3) * width) / 100;
            }

            // columnWidths[i] was just zeroed, so a nonzero preference is stored and added to
            // fixedWidth; a zero one marks the column as shared.
            if (w3 != 0) {
                int col_width = columnWidths[i];
                if ((col_width < 0 && w3 < col_width)
                            || (col_width > 0 && w3 > col_width)) {
                        columnWidths[i] = w3;
                        fixedWidth += w3;
                } else if (col_width == 0) {
                    columnWidths[i] = w3;
                    fixedWidth += w3;
                }
            } else {
                percentCols++;
            }
        }

        if (percentCols > 0) {
            // Example: width 300, fixedWidth 100 and 2 shared columns give 100 each; the floor of
            // 20 can make the columns exceed the table width.
            int autoWidth = (width - fixedWidth) / percentCols;
            if (autoWidth < 20) {
                autoWidth = 20;
            }

            for (int j = 0; j < columnWidths.length; j++) {
                if (columnWidths[j] == 0) {
                    columnWidths[j] = autoWidth;
                }
            }
        }

        FontSpec elementFont = null;

        // UNDEFINED and NULL are folded into null so each later check needs only one test.
        borderWidth = getProperty("border");
        if (borderWidth == ScriptValue.UNDEFINED
                || borderWidth == ScriptValue.NULL) {
            borderWidth = null;
        }

        borderColor = getProperty("border-color");
        if (borderColor == ScriptValue.UNDEFINED
                 || borderColor == ScriptValue.NULL) {
             borderColor = null;
        }

        cellSpacing = getProperty("cellspacing");
        if (cellSpacing == ScriptValue.UNDEFINED
                 || cellSpacing == ScriptValue.NULL) {
             cellSpacing = null;
        }

        cellPadding = getProperty("cellpadding");
        if (cellPadding == ScriptValue.UNDEFINED
                 || cellPadding == ScriptValue.NULL) {
             cellPadding = null;
        }

        if (container != null) {
            // The container's style becomes every cell's base style below.
            elementFont = container.getStyle();
            container.setProperty("color", this);
            container.setProperty("text-decoration", this);
            container.setProperty("font-family", this);
            container.setProperty("font-style", this);
            container.setProperty("font-weight", this);
            container.setProperty("font-size", this);
        }

        if (percentCols > 0) {
            int autoWidth = (width - fixedWidth) / percentCols;
            if (autoWidth < 20) {
                autoWidth = 20;
            }

            for (int j = 0; j < columnWidths.length; j++) {
                if (columnWidths[j] == 0) {
                    columnWidths[j] = autoWidth;
                }
            }
        }

        int[] minimumWidths = new int[columnWidths.length];
        for (int k = 0; k < minimumWidths.length; k++) {
            minimumWidths[k] = 0;
        }

        int yoffset = top;
        childCount = count();
        int xoffset;
        int maxHeight = 0;

        // Rows are stacked downward from top, and within a row cells go left to right, each as
        // wide as its column.
        for (int i = 0; i < childCount; i++) {
            xoffset = left;
            maxHeight = 0;

            row = (TableRow) getElement(i);
            setProperty("background-color", row);
            setProperty("color", row);
            setProperty("text-decoration", row);
            setProperty("font-family", row);
            setProperty("font-style", row);
            setProperty("font-weight", row);
            setProperty("font-size", row);

            cellCount = row.count();
            for (int j = 0; j < cellCount; j++) {
                cell = (TableCell) row.getElement(j);
                cell.setStyle(elementFont);
                row.setProperty("background-color", cell);
                row.setProperty("color", cell);
                row.setProperty("text-decoration", cell);
                row.setProperty("font-family", cell);
                row.setProperty("font-style", cell);
                row.setProperty("font-weight", cell);
                row.setProperty("font-size", cell);

                // Table-level border, border-color, cellspacing (as margin) and cellpadding (as
                // padding) are copied only into cells that lack their own value, so cell
                // attributes win.
                if (borderWidth != null)
                    if (cell.getProperty("border") == ScriptValue.UNDEFINED)
                        cell.setProperty("border", borderWidth);

                if (borderColor != null)
                    if (cell.getProperty("border-color") == ScriptValue.UNDEFINED)
                        cell.setProperty("border-color", borderColor);

                if (cellSpacing != null)
                    if (cell.getProperty("margin") == ScriptValue.UNDEFINED)
                        cell.setProperty("margin", cellSpacing);

                if (cellPadding != null)
                    if (cell.getProperty("padding") == ScriptValue.UNDEFINED)
                        cell.setProperty("padding", cellPadding);

                // Each cell is positioned and sized before render(null) so its measured height
                // reflects the column width.
                cell.setLeft(xoffset);
                cell.setTop(yoffset);
                cell.setWidth(columnWidths[j]);
                cell.render(null);

                int cellHeight;
                if ((cellHeight = cell.getOffsetHeight()) > maxHeight) {
                    maxHeight = cellHeight;
                }

                container.registerChild(cell);
                xoffset += columnWidths[j];
            }

            // normalize row heights
            cellCount = row.count();
            // This second pass is needed because the row's tallest height is known only after
            // every cell has rendered.
            for (int j = 0; j < cellCount; j++) {
                cell = (TableCell) row.getElement(j);
                cell.setHeight(maxHeight);
            }

            yoffset += maxHeight;
        }

        // The table then takes a whole line: added to the container, the line advanced by its size
        // and flushed.
        height = yoffset - top;
        container.addChild(this);
        container.advanceLine(width, height);
        container.flushLine(0);
    }

    public final void render(ContainerElement container) {
        if (!dirty) {
            layoutFallback(container);
            return;
        }

        Value borderWidth;
        Value borderColor;
        Value cellSpacing;
        Value cellPadding;

        TableRow row;
        TableCell cell;

        borderWidth = getProperty("border");
        if (borderWidth == ScriptValue.UNDEFINED
                || borderWidth == ScriptValue.NULL) {
            borderWidth = null;
        }

        borderColor = getProperty("border-color");
        if (borderColor == ScriptValue.UNDEFINED
                || borderColor == ScriptValue.NULL) {
            borderColor = null;
        }

        cellSpacing = getProperty("cellspacing");
        if (cellSpacing == ScriptValue.UNDEFINED
                || cellSpacing == ScriptValue.NULL) {
            cellSpacing = null;
        }

        cellPadding = getProperty("cellpadding");
        if (cellPadding == ScriptValue.UNDEFINED
                || cellPadding == ScriptValue.NULL) {
            cellPadding = null;
        }

        FontSpec elementFont = null;
        if (container != null) {
            elementFont = container.getStyle();
            container.setProperty("color", this);
            container.setProperty("text-decoration", this);
            container.setProperty("font-family", this);
            container.setProperty("font-style", this);
            container.setProperty("font-weight", this);
            container.setProperty("font-size", this);
        }

        int colCount = 0;
        int rowCount = count();
        rowCells = new Vector(rowCount);

        for (int cellRow = 0; cellRow < rowCount; cellRow++) {
            row = (TableRow) getElement(cellRow);

            setProperty("background-color", row);
            setProperty("color", row);
            setProperty("text-decoration", row);
            setProperty("font-family", row);
            setProperty("font-style", row);
            setProperty("font-weight", row);
            setProperty("font-size", row);

            Vector columns = new Vector();
            rowCells.addElement(columns);

            int cellCount = row.count();
            for (int cellCol = 0; cellCol < cellCount; cellCol++) {
                cell = (TableCell) row.getElement(cellCol);

                cell.setStyle(elementFont);
                row.setProperty("background-color", cell);
                row.setProperty("color", cell);
                row.setProperty("text-decoration", cell);
                row.setProperty("font-family", cell);
                row.setProperty("font-style", cell);
                row.setProperty("font-weight", cell);
                row.setProperty("font-size", cell);

                if (borderWidth != null) {
                    if (cell.getProperty("border") == ScriptValue.UNDEFINED) {
                        cell.setProperty("border", borderWidth);
                    }
                }

                if (borderColor != null) {
                    if (cell.getProperty("border-color") == ScriptValue.UNDEFINED) {
                        cell.setProperty("border-color", borderColor);
                    }
                }

                if (cellSpacing != null) {
                    if (cell.getProperty("margin") == ScriptValue.UNDEFINED) {
                        cell.setProperty("margin", cellSpacing);
                    }
                }

                if (cellPadding != null) {
                    if (cell.getProperty("padding") == ScriptValue.UNDEFINED) {
                        cell.setProperty("padding", cellPadding);
                    }
                }

                // Spans are clamped to the grid: rowspan below 1 becomes 1 and cannot pass the
                // last row, e.g. 5 rows with rowspan 4 at row 3 gives 2.
                int row_span = cell.getProperty("rowspan").toInt();
                int col_span = cell.getProperty("colspan").toInt();
                if (row_span < 1) {
                    row_span = 1;
                } else if (row_span > rowCount - cellRow) {
                    row_span = rowCount - cellRow;
                }
                if (col_span < 1) {
                    col_span = 1;
                } else if (col_span > 1000) {
                    // HTML caps colspan at 1000
                    col_span = 1000;
                }

                // The origin entry carries the cell with colspan in from and rowspan in to; its
                // null next marks it as the one to measure, place and paint.
                ListEntry entry = new ListEntry(this, cell, col_span, row_span, null);
                columns.addElement(entry);

                // placeholders for the further columns covered by this cell
                for (int k = 1; k < col_span; k++) {
                    // Placeholders keep the origin's rowspan, so the row-span pass below also
                    // reserves their columns in the rows beneath.
                    columns.addElement(new ListEntry(this, cell, 1, row_span, entry));
                }
            }

            if (columns.size() > colCount) {
                colCount = columns.size();
            }
        }

        // insert placeholders into the rows covered by cells spanning several rows
        for (int j = 0; j < colCount; j++) {
            for (int i = 0; i < rowCount; i++) {
                ListEntry beforeLastEntry;

                Vector columns = (Vector) rowCells.elementAt(i);
                ListEntry entry;
                if (j < columns.size()) {
                    if ((entry = (ListEntry) columns.elementAt(j)).to > 1) {
                        // Placeholders link to the origin, or to the entry a spanned slot already
                        // points to.
                        beforeLastEntry = entry.next != null ? entry.next : entry;

                        for (int u = 1; u < entry.to && i + u < rowCount; u++) {
                            columns = (Vector)rowCells.elementAt(i + u);
                            if (j < columns.size()) {
                                columns.insertElementAt(
                                        new ListEntry(this, null, 1, 1, beforeLastEntry), j);
                            } else {
                                columns.addElement(
                                        new ListEntry(this, null, 1, 1, beforeLastEntry));
                            }
                        }
                    }
                }
                if (columns.size() > colCount) {
                    colCount = columns.size();
                }
            }
        }

        rowHeights = new int[rowCount];
        columnWidths = new int[colCount];

        for (int e = 0; e < rowCount; e++) {
            rowHeights[e] = 0;
        }
        for (int z = 0; z < colCount; z++) {
            columnWidths[z] = 0;
        }

        if (!container.isLineEmpty()) {
            container.flushLine(0);
        }

        // Position and width are resolved as in layoutFallback, after the same line flush.
        left = container.getAbsoluteX();
        top = container.getAbsoluteY();
        width = container.getRemainingWidth();

        if (width3 < 0) {
            width = ((-width3) * width) / 100;
        } else if (width3 > 0 && width3 < width) {
            width = width3;
        }

        // Only origin entries set preferences, and a spanning cell's preference goes to its first
        // column alone; percentages become pixels here.
        for (int rCol = 0; rCol < rowCells.size(); rCol++) {
            Vector previousCellVector = (Vector) rowCells.elementAt(rCol);
            for (int cCol = 0; cCol < previousCellVector.size(); cCol++) {

                ListEntry entry = (ListEntry) previousCellVector.elementAt(cCol);
                if (entry.next == null) {
                    int w3;
                    w3 = entry.value.getProperty("preferredWidth").toInt();
                    if (w3 < 0) {
                        w3 = ((-w3) * width) / 100;
                    }

                    if (w3 != 0) {
                        int col_width = columnWidths[cCol];
                        if ((col_width < 0 && w3 < col_width)
                                    || (col_width > 0 && w3 > col_width)
                                    || col_width == 0) {
                            columnWidths[cCol] = w3;
                        }
                    }
                }
            }
        }

        // Columns with a width sum into usedSpace; zero-width columns share what remains.
        int colsWithUnknownWidthCount = 0;
        int usedSpace = 0;
        for (int cellCol = 0; cellCol < columnWidths.length; cellCol++) {
            int wID = columnWidths[cellCol];
            if (wID == 0) {
                colsWithUnknownWidthCount++;
            } else if (wID > 0) {
                usedSpace += wID;
            } else {
                int w2 = (-wID * width) / 100;
                usedSpace += w2;
            }
        }

        if (colsWithUnknownWidthCount > 0) {
            // Example: width 240, usedSpace 100 and 2 unknown columns give 70 each, never less
            // than 20.
            int w2 = (width - usedSpace) / colsWithUnknownWidthCount;
            if (w2 < 20) {
                w2 = 20;
            }

            for (int cellCol = 0; cellCol < columnWidths.length; cellCol++) {
                if (columnWidths[cellCol] == 0) {
                    columnWidths[cellCol] = w2;
                }
            }
        }

        int[] minimumWidths = new int[columnWidths.length];
        for (int cellCol = 0; cellCol < minimumWidths.length; cellCol++) {
            minimumWidths[cellCol] = 0;
        }

        // Each origin is rendered at the sum of its spanned columns, e.g. colspan 2 over 70 and 80
        // gives 150. Row heights come only from rowspan-1 cells and minimum widths only from
        // colspan-1 cells, so spanning cells don't inflate a single slot.
        for (int i = 0; i < rowCells.size(); i++) {
            Vector v2 = (Vector) rowCells.elementAt(i);
            int cCol = 0;

            int cellCount = v2.size();
            for (int j = 0; j < cellCount; j++) {
                ListEntry entry = (ListEntry) v2.elementAt(j);

                if (entry.next == null) {
                    cCol = j;
                    int w = columnWidths[cCol];
                    int cOffset;
                    for (cOffset = 1; cOffset < entry.from
                            && cCol + cOffset < columnWidths.length; cOffset++) {
                        w += columnWidths[cCol + cOffset];
                    }

                    entry.value.setWidth(w);
                    entry.value.render(null);

                    int cellHeight;
                    if ((cellHeight = entry.value.getOffsetHeight())
                                > rowHeights[i] && entry.to == 1) {
                        rowHeights[i] = cellHeight;
                    }

                    int minimumWidth = entry.value.getOffsetWidth();
                    if (minimumWidth > minimumWidths[cCol] && entry.from == 1) {
                        minimumWidths[cCol] = minimumWidth;
                    }

                    cCol += entry.from;
                }
            }
        }

        // With no width attribute the table shrinks to content: each column narrower in use than
        // set drops to its measured width, e.g. 70 to 45, and the table width becomes the column
        // sum.
        if (width3 == 0) {
            for (int z = 0; z < minimumWidths.length; z++) {
                if (columnWidths[z] > 0 && minimumWidths[z] < columnWidths[z]) {
                    columnWidths[z] = minimumWidths[z];
                } else if (columnWidths[z] < 0
                            && minimumWidths[z] < (width * (-columnWidths[z])) / 100) {
                    columnWidths[z] = minimumWidths[z];
                }
            }

            // recalculate table width
            width = 0;
            for (int e = 0; e < columnWidths.length; e++) {
                width += columnWidths[e];
            }
        }

        // Spanning cells are reconciled with their slots: a colspan cell wider than its columns
        // spreads the excess evenly, e.g. 160 over 70 + 70 adds 10 to each. A rowspan cell shorter
        // than its rows gets their total as its height property; otherwise the shortfall is split
        // evenly across the rows. Integer division can drop a remainder.
        for (int rCol = 0; rCol < rowCells.size(); rCol++) {
            Vector v2 = (Vector) rowCells.elementAt(rCol);

            int cellCount = v2.size();
            for (int j = 0; j < cellCount; j++) {
                ListEntry entry = (ListEntry) v2.elementAt(j);

                if (entry.next == null) {
                    if (entry.from > 1) {
                        int cWidth = 0;
                        int cOffset = j;

                        while (cOffset < j + entry.from && cOffset < columnWidths.length) {
                            cWidth += columnWidths[cOffset];
                            cOffset++;
                        }

                        if (cWidth >= entry.value.getOffsetWidth()) {
                            entry.value.setWidth(cWidth);
                        } else {
                            int cWidth2 = (entry.value.getOffsetWidth() - cWidth) / entry.from;
                            cOffset = j;

                            while (cOffset < j + entry.from && cOffset < columnWidths.length) {
                                columnWidths[cOffset] += cWidth2;
                                cOffset++;
                            }
                        }
                    }

                    if (entry.to > 1) {
                        int rHeight = 0;
                        int rOffset = rCol;

                        while (rOffset < rCol + entry.to && rOffset < rowHeights.length) {
                            rHeight += rowHeights[rOffset];
                            rOffset++;
                        }

                        if (rHeight > entry.value.getOffsetHeight()) {
                            entry.value.setProperty("height", new ScriptValue(rHeight));
                        } else {
                            int rHeight2 = (entry.value.getOffsetHeight() - rHeight) / entry.to;
                            rOffset = rCol;

                            while (rOffset < rCol + entry.to && rOffset < rowHeights.length) {
                                rowHeights[rOffset] += rHeight2;
                                rOffset++;
                            }
                        }
                    }
                }
            }
        }

        // The width and height locals shadow the fields only inside this loop; the fields are set
        // after it.
        int yoffset = top;
        for (int rCol = 0; rCol < rowCells.size(); rCol++) {
            int xOffset = left;
            int width = 0;
            int height = 0;

            Vector v2 = (Vector) rowCells.elementAt(rCol);

            int cellCount = v2.size();
            for (int j = 0; j < cellCount; j++) {
                ListEntry entry = (ListEntry) v2.elementAt(j);

                // Each slot's box spans its rowspan rows and colspan columns, but only origins are
                // placed, rendered and registered.
                if (entry.to == 1) {
                    height = rowHeights[rCol];
                } else {
                    height = 0;
                    for (int i = rCol; i < rCol + entry.to && i < rowHeights.length; i++) {
                        height += rowHeights[i];
                    }
                }

                if (entry.from == 1) {
                    width = columnWidths[j];
                } else {
                    width = 0;
                    for (int i = j; i < j + entry.from && i < columnWidths.length; i++) {
                        width += columnWidths[i];
                    }
                }

                if (entry.next == null) {
                    entry.value.setLeft(xOffset);
                    entry.value.setTop(yoffset);
                    entry.value.setWidth(width);
                    entry.value.setHeight(height);
                    entry.value.render(null);
                    container.registerChild(entry.value);
                }

                // xOffset advances for placeholders too, so cells after a spanned region start in
                // their own column.
                xOffset += columnWidths[j];
            }

            yoffset += rowHeights[rCol];
        }

        // Table height is the sum of final row heights; as in layoutFallback, the table then fills
        // a whole line.
        height = yoffset - top;

        container.addChild(this);
        container.advanceLine(width, height);
        container.flushLine(0);
    }

    public final void paint2(Graphics g, int x, int y) {
        // The fallback path paints each cell via its row, while the grid path paints only origin
        // slots so spanned cells paint once.
        if (!dirty) {
            int childCount = count();
            for (int i = 0; i < childCount; i++) {
                TableRow row = (TableRow) getElement(i);

                int cc2 = row.count();
                for (int j = 0; j < cc2; j++) {
                    TableCell cell = (TableCell) row.getElement(j);
                    cell.paint2(g, x, y);
                }
            }
        } else if (columnWidths != null && columnWidths.length > 0) {
            int rowCount = rowCells.size();
            for (int cellRow = 0; cellRow < rowCount; cellRow++) {
                Vector v = (Vector) rowCells.elementAt(cellRow);

                int cellCount = v.size();
                for (int cellCol = 0; cellCol < cellCount; cellCol++) {
                    ListEntry entry = (ListEntry) v.elementAt(cellCol);

                    if (entry.next == null) {
                        entry.value.paint2(g, x, y);
                    }
                }
            }
        }

        Value borderWidth;
        // A border attribute above 0 draws one rectangle around the whole table in border-color,
        // using 0 if it does not parse.
        if ((borderWidth = getProperty("border")) != ScriptValue.UNDEFINED
                && borderWidth != ScriptValue.NULL) {
            if (borderWidth.toInt() > 0) {
                Value borderColor = getProperty("border-color");
                g.setColor(WebUtil.parseColor(borderColor.toString(), 0));
                g.drawRect(left + x, top + y, width, height);
            }
        }
    }
}

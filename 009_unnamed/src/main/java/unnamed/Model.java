/*
 * Holds one screen's box, items and four soft key slots, fills them from the server's wire form,
 * and turns pointer, key and command input into actions. Drawing goes through the ScreenNavigator:
 * invalidate asks it to redraw the box, while scrollTo either does that or, when this screen is on
 * top, has it shift pixels already drawn. update, called with elapsed milliseconds, advances the
 * text animation frame and eases any pending scroll. Item and soft key commands end in
 * handleEvent, which exits, sends message 5, opens or closes screens, or opens a link.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * One screen: a box of items with soft keys, drawn by ScreenNavigator into the frame buffer. Its
 * content scrolls when it is taller than the box. Wire form (message 11 after its header):
 * [i16 x][i16 y][i16 w, 0 for the screen width][i16 h, 0 for the screen height][u8 style]
 * [u8 background (palette index)][u8 soft key count] count x {[u8 index][u8 action][i16 command]
 * [string label, "" for none][u16 data length][data]}[u16 item count] count x {TextItem}.
 * An update (messages 11 with flags, 37 and 42) is [u16 count] count x {[u16 item index][TextItem]};
 * an index past the last item appends.
 * Actions: 0 none, 1 exit, 2 send the command to the server (message 5: [i32 screen][i16 command]
 * [u16 length][data]), 3 open the screen [i32 id][u8 transition], 4 close this screen, 6 open the
 * link [string url][bool exit afterwards].
 */
public final class Model
{
    /** Style bits. */
    static final int POPUP = 1;
    static final int OPAQUE = 2;
    static final int OVERLAY = 4;
    private static final int MSG_COMMAND = 5;
    public int x;
    public int y;
    private int w;
    private int h;
    public boolean keepOnTop;
    /**
     * OPAQUE by default, so paintAt fills the box unless the style read from the wire clears that
     * bit.
     */
    private int style = OPAQUE;
    private int background = 2;
    /**
     * Insets between the box and its items; the top and bottom ones also pad the scroll range in
     * contentHeight.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private final ScreenNavigator navigator;
    private final ItemQueue items = new ItemQueue();
    /**
     * Pixels of content scrolled above the box top, kept from 0 to contentHeight() - h by
     * scrollTo.
     */
    private int scroll;
    /**
     * Scroll distance still to cover, taken a quarter at a time by update.
     */
    private int pendingScroll;
    /**
     * Index of the selected item, -1 for none; paintAt highlights it and FIRE runs its command.
     */
    private int selected = -1;
    /**
     * Item under the pointer at press time, -1 for none; a release runs it only if it lands on
     * that same item.
     */
    private int pressed = -1;
    private int frame;
    /**
     * Soft key that FIRE runs when no item is selected, -1 for none.
     */
    private int defaultKey = -1;
    /** Soft keys 0 (left) and 1 (right); 2 and 3 go to the menu. */
    private final byte[] actions = new byte[4];
    /**
     * Parallel to actions, per soft key: the command (0 for none), action data, label and flag
     * bits (1 default, 2 emphasised).
     */
    private final short[] commands = new short[4];
    private final byte[][] keyData = new byte[4][];
    private final String[] labels = new String[4];
    private final byte[] keyFlags = new byte[4];

    public Model(ScreenNavigator navigator)
    {
        this.navigator = navigator;
    }

    public Model(int x, int y, int w, int h, ScreenNavigator navigator)
    {
        this(navigator);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final void readFrom(MessageWriter in)
    {
        x = in.readShort();
        y = in.readShort();
        w = in.readShort();
        h = in.readShort();
        // A size of 0 means the whole canvas in that direction.
        if (w == 0) { w = navigator.getCanvas().getWidth(); }
        if (h == 0) { h = navigator.getCanvas().getHeight(); }
        style = in.readByte();
        background = in.readByte() & 0xff;
        for (int count = in.readByte(); count > 0; count--)
        {
            int index = in.readByte();
            byte action = in.readByte();
            short command = in.readShort();
            String label = in.readString();
            byte[] data = new byte[in.readUnsignedShort()];
            in.readBytes(data, 0, data.length);
            setSoftKey(index, action, command, data);
            // A label is set only when non-empty, so an empty one leaves any earlier label in
            // place.
            if (label.length() > 0) { setSoftKeyLabel(index, command, label, false); }
        }
        // Items are appended after any already held.
        for (int count = in.readCount(); count > 0; count--) { items.add(TextItem.readFrom(in)); }
    }

    public final void applyUpdate(MessageWriter in)
    {
        for (int count = in.readCount(); count > 0; count--)
        {
            int index = in.readUnsignedShort();
            TextItem item = TextItem.readFrom(in);
            // An index at or past the end appends, so with 3 items an index of 7 becomes item 3.
            if (index < items.size()) { items.set(index, item); }
            else { items.add(item); }
        }
        invalidate();
    }

    public final void applyDelta(MessageWriter in)
    {
        applyUpdate(in);
    }

    public final void receive(MessageWriter in)
    {
        applyUpdate(in);
    }

    public final boolean isInUse() { return navigator.containsScreen(this); }

    public final int getHeight() { return h; }

    public final boolean isPopup() { return (style & POPUP) != 0; }

    public final boolean isOverlay() { return (style & OVERLAY) != 0; }

    public final boolean isOpaque() { return (style & OPAQUE) != 0; }

    public final void setStyle(int style) { this.style = style; }

    public final void setMarginLeft(int m) { marginLeft = m; }

    public final void setMarginRight(int m) { marginRight = m; }

    public final void setMarginTop(int m) { marginTop = m; }

    public final void setMarginBottom(int m) { marginBottom = m; }

    public final int getVisibleTop() { return y; }

    public final int getVisibleBottom() { return y + h; }

    public final void addItem(TextItem item) { items.add(item); }

    private TextItem item(int i) { return (TextItem) items.get(i); }

    public final void invalidate()
    {
        navigator.drawLayer(x, y, w, h);
    }

    /** Animates text frames and a fling. */
    public final void update(int ms)
    {
        // frame changes every 400 ms (1250 ms gives frame 3); only then, and only if some item has
        // frames, is the box redrawn, once.
        int next = ms / 400;
        if (next != frame)
        {
            frame = next;
            for (int i = 0; i < items.size(); i++) { if (item(i).frames != null) { invalidate(); break; } }
        }
        if (pendingScroll != 0)
        {
            // A quarter of what remains each call, or all of it once under 4: 40 moves 10, then 7,
            // 5, 4 and so on. Division truncates toward zero, so negative scrolls ease the same
            // way.
            int step = pendingScroll / 4 != 0 ? pendingScroll / 4 : pendingScroll;
            pendingScroll -= step;
            scrollTo(scroll + step);
        }
    }

    public final void applyTint(int resId)
    {
        // Redraws once for each item whose fileArrived returns true.
        for (int i = 0; i < items.size(); i++) { if (item(i).fileArrived(resId)) { invalidate(); } }
    }

    public final void setScrollPosition(int pos)
    {
        scrollTo(pos);
    }

    /** Scrolls by delta now, or, over several steps, delta per step eased out by update. */
    public final void scrollBy(int delta, int steps)
    {
        // With steps above 1 the total distance is delta * steps, added to anything already
        // pending.
        if (steps <= 1) { scrollTo(scroll + delta); }
        else { pendingScroll += delta * steps; }
    }

    private int contentHeight()
    {
        int bottom = 0;
        for (int i = 0; i < items.size(); i++) { bottom = Math.max(bottom, item(i).y + item(i).h); }
        return bottom + marginTop + marginBottom;
    }

    /** Scrolls, moving the pixels already drawn when this screen is on top. */
    private void scrollTo(int pos)
    {
        // When the content is shorter than the box, contentHeight() - h is negative and the max
        // makes the target 0.
        int target = Math.max(0, Math.min(pos, contentHeight() - h));
        int moved = target - scroll;
        // Reaching an end also drops any pending scroll, so easing does not keep pushing against
        // the limit.
        if (moved == 0) { pendingScroll = 0; return; }
        scroll = target;
        // With another screen on top, or a move of a box height or more, the drawn pixels can't be
        // reused, so the whole box is redrawn.
        if (navigator.getTopScreen() != this || Math.abs(moved) >= h) { invalidate(); }
        else if (moved > 0) { navigator.paintBlocksTop(x, y, w, h, null, moved, this); }
        else { navigator.paintBlocksBottom(x, y, w, h, null, -moved, this); }
    }

    public final void paint(Renderer r, int[] palette)
    {
        paintAt(r, 0, 0, palette);
    }

    public final void paintAt(Renderer r, int dx, int dy, int[] palette)
    {
        // The caller's clip is put back at the end, so this box's clip does not cut later drawing.
        int[] clip = r.getClip();
        r.setClip(x + dx, y + dy, w, h);
        if (isOpaque()) { r.fillRect(x + dx, y + dy, w, h, palette[background]); }
        for (int i = 0; i < items.size(); i++)
        {
            item(i).paint(r, x + dx + marginLeft, y + dy + marginTop - scroll, palette,
                    navigator.getResourceCache(), i == selected, frame);
        }
        r.restoreClip(clip);
    }

    private int itemAt(int px, int py)
    {
        // Turns a screen point into content coordinates by undoing the box position, the left and
        // top margins and the scroll.
        int cx = px - x - marginLeft;
        int cy = py - y - marginTop + scroll;
        // Searches from last to first so that, where items overlap, the one painted last wins;
        // items without SELECTABLE are skipped.
        for (int i = items.size(); --i >= 0; )
        {
            if (item(i).contains(cx, cy) && (item(i).style & TextItem.SELECTABLE) != 0) { return i; }
        }
        return -1;
    }

    public final void pointerPressed(int px, int py)
    {
        pressed = itemAt(px, py);
        if (pressed >= 0) { selectItem(pressed); }
    }

    public final void pointerReleased(int px, int py, boolean wasDragging)
    {
        if (!wasDragging && pressed >= 0 && itemAt(px, py) == pressed) { runCommand(item(pressed).command); }
        pressed = -1;
    }

    /** Key presses: an item's own key, UP and DOWN to move the selection, FIRE to run it. */
    public final void keyPressed(int keyCode, int gameAction)
    {
        // An item's own key code comes first and runs its command even when the item is not
        // selected.
        for (int i = 0; i < items.size(); i++)
        {
            if (item(i).keyCode == keyCode) { runCommand(item(i).command); return; }
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
        {
            int step = gameAction == Canvas.UP ? -1 : 1;
            // Walks from the selection toward the key's direction; with nothing selected, DOWN
            // starts at item 0 and UP finds nothing.
            for (int i = selected + step; i >= 0 && i < items.size(); i += step)
            {
                if ((item(i).style & TextItem.SELECTABLE) != 0) { selectItem(i); return; }
            }
            // With no selectable item that way, scrolls half a box instead.
            scrollBy(step * h / 2, 1);
        }
        else if (gameAction == Canvas.FIRE)
        {
            if (selected >= 0) { runCommand(item(selected).command); }
            else if (defaultKey >= 0) { runSoftKey(defaultKey); }
        }
    }

    public final void selectItem(int i)
    {
        if (i < 0 || i >= items.size()) { return; }
        selected = i;
        TextItem it = item(i);
        // Scrolls just enough: to the item's top when above, or so its bottom plus margins meets
        // the box bottom when below.
        if (it.y < scroll) { scrollTo(it.y); }
        else if (it.y + it.h + marginTop > scroll + h) { scrollTo(it.y + it.h + marginTop + marginBottom - h); }
        invalidate();
    }

    /** Selects the i-th selectable item. */
    public final void selectIndex(int i)
    {
        for (int k = 0; k < items.size(); k++)
        {
            // i counts down on each selectable item, so i = 1 selects the second one, and an i
            // past the last one selects nothing.
            if ((item(k).style & TextItem.SELECTABLE) != 0 && i-- == 0) { selectItem(k); return; }
        }
    }

    public final void setSoftKey(int index, byte action, short command, byte[] data)
    {
        actions[index] = action;
        commands[index] = command;
        keyData[index] = data;
    }

    public final void setDefaultKey(int index)
    {
        defaultKey = index;
        // Flag bit 1 marks the default; MainCanvas turns a label with that bit into an OK command.
        keyFlags[index] |= 1;
    }

    public final void setSoftKeyLabel(int index, short command, String label, boolean emphasised)
    {
        // Also replaces the command that setSoftKey stored for this index.
        commands[index] = command;
        labels[index] = label;
        if (emphasised) { keyFlags[index] |= 2; }
    }

    /**
     * Both getters return the arrays themselves, so callers see later changes.
     */
    public final String[] getSoftKeyLabels() { return labels; }

    public final byte[] getSoftKeyFlags() { return keyFlags; }

    public final void runSoftKey(int index)
    {
        handleEvent(actions[index], keyData[index], commands[index]);
    }

    /** Runs the soft key whose command this is, or sends the command to the server. */
    private void runCommand(short command)
    {
        // Command 0 means none; a command matching a soft key runs that key's action and data, any
        // other goes to the server.
        for (int k = 0; k < commands.length; k++) { if (command != 0 && commands[k] == command) { runSoftKey(k); return; } }
        if (command != 0) { handleEvent((byte) 2, null, command); }
    }

    public final void handleEvent(byte action, byte[] data)
    {
        handleEvent(action, data, (short) 0);
    }

    private void handleEvent(byte action, byte[] data, short command)
    {
        // The data is copied in and finish() rewinds, so the cases below read it from the start;
        // null data gives an empty buffer.
        MessageWriter in = new MessageWriter(data == null ? 8 : data.length);
        if (data != null) { in.writeBytes(data, 0, data.length); }
        in.finish();
        switch (action)
        {
            case 1:
                navigator.getResourceCache().getClient().exit();
                break;
            case 2:
                Budget packets = navigator.getSettings();
                MessageWriter out = new MessageWriter(40);
                packets.beginPacket((byte) MSG_COMMAND, out);
                // Message 5 carries this screen's index from the navigator, the command, then the
                // data's length and bytes.
                out.writeInt(navigator.indexOfScreen(this));
                out.writeShort(command);
                out.writeShort((short) in.getLength());
                out.writeBytes(in.getBytes(), 0, in.getLength());
                packets.getSink().send(out, (byte) MSG_COMMAND);
                break;
            case 3:
                int id = in.readInt();
                // The transition byte is optional, 0 when the data ends after the id.
                navigator.requestScreen(id, in.remaining() > 0 ? in.readByte() : 0);
                break;
            case 4:
                navigator.popScreensTo(this);
                break;
            case 6:
                String url = in.readString();
                navigator.getResourceCache().getClient().openLink(url, in.readBoolean());
                break;
            // Action 0 and any action not listed do nothing.
            default:
        }
    }
}

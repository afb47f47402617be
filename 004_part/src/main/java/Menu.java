import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu displayed with a border that contains a list of Commands and
 * sub-Menus.  Items can be chosen with the arrow keys or with the numbered
 * keys shown next to them.
 */
public final class Menu {
    /** Label of this menu */
    private String label;

    private FontSpec font;

    /** Menu commands and submenus. */
    private Vector items;

    /** Boundaries (int[0]=top edge, int[1]=bottom edge) of each item. */
    private Vector itemBounds;
    /** CommandListener handling these events. */
    private CommandListener listener;
    /** True if the menu layout is up to date. */
    private boolean layoutValid;
    /** Width & height of the menu box. */
    private int width;
    private int height;
    /** Selected item index. */
    private int selected;
    /** True if the menu is visible. */
    private boolean open;
    /** Currently open submenu (if any). */
    private Menu subMenu;
    /** Offset of the menu box from the position it is painted at. */
    private int offsetX;
    private int offsetY;

    /** True if the object is to be drawn with icons. */
    private boolean showIcons;

    /**
     * The theme values are read once, when the class loads, so every Menu shares them and later
     * theme changes do not reach existing menus.
     */
    private static final int menuPadding =
                                    Strings.getInt("menu.padding");
    private static final int menuFontColor =
                                    Strings.getInt("menu.font_color");
    private static final int menuSelectedFontColor =
                                    Strings.getInt("menu.selected_font_color");

    private static Image keysImage;
    private Image boxImage;

    static {
        Strings.getInt("menu.background_color");
    }

    /**
     * Construct a new Menu with the given label whose items are drawn with
     * the given font.
     */
    public Menu(String label, FontSpec font, int bgColor) {
        this.showIcons=true;
        this.label = label;
        this.font = font;
        items=new Vector();
        this.itemBounds=new Vector();
        this.layoutValid = false;
        this.open = false;
        // The keys image is static and loaded by the first Menu only; if loading throws, the
        // exception is swallowed and the field stays null.
        if (keysImage == null) {
            try {
                keysImage = Image.createImage("/res/font/keys.png");
            } catch (Exception ex) { }
        }
        try {
            // Each Menu loads its own copy of the box image, and a load failure is ignored here.
            boxImage = Image.createImage("/res/menu_box.png");
        } catch(Exception ex) {}
    }

    /**
     * Returns a boolean value indicating whether or not this Menu is currently
     * open.
     */
    public final boolean getOpen() { return(this.open); }

    /**
     * Opens or closes this menu; closing it also closes any open submenu.
     */
    public final void setOpen(boolean open) {
        this.open = open;
        // Both opening and closing reset the selection to the first item.
        this.selected = 0;
        // Closing cascades down the chain of open submenus, so a reopened parent never shows a
        // stale child.
        if (!this.open && this.subMenu != null) {
            this.subMenu.setOpen(false);
            this.subMenu = null;
        }
    }

    /** Height of the Menu's border in pixels */
    public final int getHeight() { return(height); }

    /**
     * Sets the offset (in pixels) of this Menu's box from the position it is
     * painted at.
     */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Puts the command at the top. A command already present (by equals) is left where it is, and
     * the layout is only invalidated when something is added.
     */
    public final synchronized void insertCommand(Command cmd) {
        //Check if we've already got it
        if (items.indexOf(cmd) >= 0)
            return;
        items.insertElementAt(cmd, 0);
        this.layoutValid = false;
    }
    public final synchronized void addCommand(Command cmd) {
        //Check if we've already got it
        if (items.indexOf(cmd) >= 0)
            return;
        items.addElement(cmd);
        this.layoutValid = false;
    }

    /**
     * The submenu takes the listener this menu has now and is laid out at once, so its width and
     * height are known before it is first painted.
     */
    public final synchronized void addSubMenu(Menu menu) {
        if (items.indexOf(menu)>=0)
            return;
        menu.listener=listener;
        menu.layout();
        items.addElement(menu);
        this.layoutValid = false;
    }

    /**
     * The layout is invalidated even when the command was not in the list.
     */
    public final synchronized void removeCommand(Command cmd) {
        items.removeElement(cmd);
        this.layoutValid = false;
    }

    /**
     * This command specifies a CommandListener to handle Command events.
     * It'll be used for commands in the current menu and any submenus which
     * are currently part of it, as well as for submenus added afterwards.
     * Only one command listener can be defined for a Menu (and its submenus).
     * If one is already registered it'll be replaced.
     */
    public final void setCommandListener(CommandListener listener) {
        // Submenus at every depth get the listener.
        this.listener = listener;
        Object tmp;
        for (int i=0;i<items.size();i++){
            tmp=items.elementAt(i);
            if (tmp instanceof Menu)
                ((Menu)tmp).setCommandListener(this.listener);
        }
    }

    /**
     * Returns true if the key was processed by this menu, false otherwise.
     */
    public final boolean handleKey(int keyType, int keyCode) {
        boolean result = false;
        // While a submenu is open it receives every key. This menu drops its reference once the
        // submenu has closed itself.
        if (this.subMenu != null) {
            result = this.subMenu.handleKey(keyType, keyCode);
            if (!this.subMenu.open)
                this.subMenu = null;
        } else {
            boolean flipped; int selectedSave;
            switch (keyCode) {
            // Key codes: 1 up, 2 down, 3 close, 4 open submenu, 5 select, 10 to 21 numbered keys.
            case 1: // Up
                // We need flipped to avoid infinite looping if the menu
                // doesn't have any selectable items in it.
                flipped = false; selectedSave = this.selected;
                // BackCommand rows are skipped. With items [A, Back, B] and B selected, Up steps
                // past Back and lands on A.
                while (true) {
                    this.selected--;
                    if (this.selected >= 0 && this.items.elementAt(this.selected) instanceof BackCommand)
                        continue;
                    if (this.selected >= 0)
                        break;
                    // Selection went past the top
                    if (flipped) {
                        // We've been here before; abort!
                        this.selected = selectedSave;
                        break;
                    }
                    flipped = true;
                    // Wrap around to the bottom
                    this.selected = this.items.size();
                }
                result = true;
                break;
            case 2: // Down
                flipped = false; selectedSave = this.selected;
                while (true) {
                    this.selected++;
                    if (this.selected < this.items.size() && this.items.elementAt(this.selected) instanceof BackCommand)
                        continue;
                    if (this.selected < this.items.size())
                        break;
                    // Selection went past the bottom
                    if (flipped) {
                        // We've been here before; abort!
                        this.selected = selectedSave;
                        break;
                    }
                    flipped = true;
                    // Wrap around to the top
                    this.selected = -1;
                }
                result = true;
                break;
            // Only the flag is cleared, and the selection is kept. A parent menu drops this menu
            // on its next key through the check above.
            case 3:
                this.open = false;
                result = true;
                break;
            // Only submenus react; on a command the key is consumed and nothing else happens.
            case 4:
                Object tmp=this.items.elementAt(this.selected);
                if (tmp instanceof Menu) {
                    Menu m=(Menu)(tmp);
                    //Move on to submenu
                    m.setOpen(true);
                    this.subMenu=m;
                }
                result=true;
                break;
            case 5:
                tmp = this.items.elementAt(this.selected);
                // The listener must be set, and it receives null as the displayable. This method
                // does not close the menu.
                if (tmp instanceof Command) {
                    //Leave menu and do selected command
                    this.listener.commandAction((Command)(tmp), null);
                } else {
                    Menu m=(Menu)(tmp);
                    //Move on to submenu
                    m.setOpen(true);
                    this.subMenu=m;
                }
                result=true;
                break;
            default:
                // Codes 10 to 21 stand for numbers 0 to 11. Numbering starts at 1 and skips
                // BackCommands, as the numbers drawn in paint() do. With [Back, A, SubMenu B], A
                // is 1 (code 11) and B is 2 (code 12), and code 10 never matches.
                if (keyCode >= 10 && keyCode <= 21) {
                    //Do numbered command (if defined)
                    selectedSave = keyCode-10;
                    int selectedIndex=1;
                    Object tmpItem;
                    int sz=this.items.size();
                    for (int i=0;i<sz;i++){
                        tmpItem=this.items.elementAt(i);
                        if (tmpItem instanceof Command&& !(tmpItem instanceof BackCommand)){
                            if (selectedSave==selectedIndex){
                                this.listener.commandAction((Command)tmpItem, null);
                                result=true;
                                break;
                            } else
                                selectedIndex+=1;
                        } else if (tmpItem instanceof Menu){
                            if (selectedSave==selectedIndex){
                                Menu newsub=(Menu)tmpItem;
                                if (newsub.open){
                                    newsub.setOpen(false);
                                    this.subMenu=null;
                                } else {
                                    newsub.setOpen(true);
                                    this.subMenu=newsub;
                                }
                                result=true;
                                break;
                            } else
                                selectedIndex+=1;
                        }
                    }
                }
                break;
            }
        }

        // The canvas repaints after every key, whether or not the key was consumed.
        if (BrowserCanvas.getInstance() != null)
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        return result; //true if consumed
    }

    /**
     * Process a screen press, selecting the item under it.
     */
    public final boolean handlePress(int x, int y, int fullWidth) {
        if (this.subMenu != null) {
            // This converts to the submenu's own coordinates, using the placement from paint():
            // the submenu sits to the right of this box, pulled left to fit fullWidth, with both
            // boxes on the same bottom edge. Example: width 100, fullWidth 240, submenu width 80
            // puts the submenu at 100, so x 130 becomes 30.
            int subX = x - Math.min(this.width, fullWidth-this.subMenu.width);
            int subY = y + (this.subMenu.height-this.height);
            if (this.subMenu.handlePress(subX,subY,fullWidth-(x-subX)))
                return true;
        }
        // Hit tests below use box-relative coordinates. The edges count as inside.
        x-=this.offsetX; y-=offsetY;
        if (x < 0 || x > this.width || y < 0 || y > height) {
            //Clicked outside menu
            return false;
        }
        // A press inside this box closes any open submenu before the selection changes.
        if (this.subMenu != null) {
            this.subMenu.setOpen(false);
            this.subMenu = null;
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        }
        // A press on the already selected row is consumed without change; handleRelease then
        // activates the row. This needs a valid layout, so itemBounds must hold an entry for the
        // selected index.
        int[] curBounds = (int[]) this.itemBounds.elementAt(this.selected);
        if (y>=curBounds[0] && y< curBounds[1])
            //Selected item
            return true;
        boolean result=false;
        int itemCount=this.itemBounds.size();
        int[] bounds;
        Object tmp;
        for (int i = 0; i < itemCount; i++) {
            if (i==this.selected)
                continue;
            bounds=(int[])this.itemBounds.elementAt(i);
            // BackCommand rows cannot be selected by touch; choosing a submenu row opens that
            // submenu right away.
            if (x<this.width && y>=bounds[0] && y < bounds[1] && !((tmp=this.items.elementAt(i)) instanceof BackCommand)){
                this.selected = i;
                if (tmp instanceof Menu){
                    if (this.subMenu != null)
                        this.subMenu.setOpen(false);
                    this.subMenu = (Menu)tmp;
                    this.subMenu.setOpen(true);
                }
                ((Canvas)BrowserCanvas.getInstance()).repaint();
                result = true; break;
            }
        }
        return(result); //true if consumed
    }
    public final boolean handleDrag(int x, int y, int fullWidth) {
        if (this.subMenu != null) {
            int subX = x - Math.min(this.width, fullWidth-this.subMenu.width);
            int subY = y + (this.subMenu.height-this.height);
            if (this.subMenu.handleDrag(subX,subY,fullWidth-(x-subX)))
                return true;
        }
        x-=this.offsetX; y-=offsetY;
        if (x < 0 || x > this.width || y < 0 || y > height) {
            //Dragged outside menu
            return false;
        }
        int[] curBounds = (int[]) this.itemBounds.elementAt(this.selected);
        if (y>=curBounds[0] && y< curBounds[1])
            //In bounds of selected item
            return true;
        if (this.subMenu != null) {
            this.subMenu.setOpen(false);
            this.subMenu = null;
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        }
        int[] bounds;
        Object tmp;
        int itemCount = this.itemBounds.size();
        for (int i = 0; i < itemCount; i++) {
            if (i==this.selected)
                continue;
            bounds=(int[])this.itemBounds.elementAt(i);
            if (y>=bounds[0] && y < bounds[1] && !((tmp=this.items.elementAt(i)) instanceof BackCommand)){
                this.selected = i;
                if (tmp instanceof Menu){
                    if (this.subMenu != null)
                        this.subMenu.setOpen(false);
                    this.subMenu = (Menu)tmp;
                    this.subMenu.setOpen(true);
                }
                ((Canvas)BrowserCanvas.getInstance()).repaint();
                return true;
            }
        }
        // Inside the box a drag is consumed even when it is over no item.
        return true; //consume it anyway
    }
    public final boolean handleRelease(int x, int y, int fullWidth) {
        if (this.subMenu != null) {
            int subX = x - Math.min(this.width, fullWidth-this.subMenu.width);
            int subY = y + (this.subMenu.height-this.height);
            if (this.subMenu.handleRelease(subX,subY,fullWidth-(x-subX)))
                return true;
        }
        x-=this.offsetX; y-=offsetY;
        if (x < 0 || x > this.width || y < 0 || y > height) {
            //Released outside menu
            return false;
        }
        int[] curBounds = (int[]) this.itemBounds.elementAt(this.selected);
        if (y>=curBounds[0] && y< curBounds[1])
            //In bounds of selected item, treat it as the select key
            //(if they pressed outside the selected item,
            //it'll get handled as a select)
            return (this.subMenu != null)?true:this.handleKey(0, 5);
        return true; //Consume other release
    }

    /**
     * Bounds are in box coordinates because height starts at the padding. Example with padding 4
     * and font height 12: icons raise the row height to 13, so the rows are Cmd 4..20, Back
     * 20..28, Cmd 28..44, and the final height is 44 + 4 - 3 = 45, dropping the gap after the last
     * row.
     */
    public final void layout() {
        if (this.layoutValid) return;
        this.width = 0;//size margin plus largest string width plus margin again
        this.height = 0;//size margin plus items with spacing between each one and margin again
        width+=menuPadding;
        height+=menuPadding;

        this.itemBounds.removeAllElements();
        int largestWidth=0;
        int itemHeight=this.font.getHeight();
        if (this.showIcons && 13>itemHeight)
            itemHeight=13;
        String tmpLabel;
        Object tmpItem;
        for (int i = 0; i < this.items.size(); i++) {
            tmpItem=this.items.elementAt(i);
            // Row width is a 13-pixel icon plus a 4-pixel gap, plus 7 for a submenu's triangle,
            // plus the label. The widest row sets the box width, with padding on both sides.
            int proposedWidth=(this.showIcons)?(13+4):0;
            if (tmpItem instanceof Command)
                tmpLabel = ((Command)(tmpItem)).getLabel();
            else {
                // Any item that is not a Command is taken to be a Menu.
                tmpLabel = ((Menu)tmpItem).label;
                //Making room for triangle
                proposedWidth+=7;
            }
            proposedWidth+=this.font.stringWidth(tmpLabel);
            if (proposedWidth>largestWidth)
                largestWidth=proposedWidth;
            int[] bounds=new int[2];
            this.itemBounds.addElement(bounds);
            bounds[0]=this.height;
            // A BackCommand is only drawn as a divider line, so it takes less height
            if (tmpItem instanceof BackCommand)
                this.height+=itemHeight+3-8;
            else this.height += itemHeight+3;
            bounds[1]=this.height;
        }
        this.width+=largestWidth+menuPadding;
        this.height+=menuPadding-3;

        this.layoutValid = true;
    }

    public final void paint(Graphics g, int xOffset, int yOffset, int fullWidth, int fullHeight) {
        if (!this.layoutValid)
            this.layout();
        xOffset+=this.offsetX;
        yOffset+=this.offsetY;

        int drawWidth=this.width; int drawHeight=this.height;
        // Draw border.
        Image boxImage=this.boxImage;

        // Calculate the scaled border and draw it
        int[] imageData
               = new int[boxImage.getWidth() * boxImage.getHeight()];
        boxImage.getRGB(imageData, 0, boxImage.getWidth(),
                        0, 0,
                        boxImage.getWidth(), boxImage.getHeight());

        int scaleW = drawWidth;
        int scaleH = drawHeight;
        int[] scaledImageData
          = new int[scaleW * scaleH];

        int i = 0; int w2,h2,row,col;
        int _w = boxImage.getWidth();
        int _h = boxImage.getHeight();
        // This stretches the box image to the menu size. The top-left corner up to (w2, h2) is
        // copied directly, the right and bottom strips take the image's last columns and rows
        // aligned to the far edge, and everything in between repeats the pixel at column w2 or row
        // h2.
        w2 = _w / 2;                     //Half-image width and height
        h2 = _h / 2;

        for (row = 0; row < scaleH; row++)
        {
            for (col = 0; col < scaleW; col++)
            {
                if (row < h2) //Top
                {
                    if (col < w2) //Left
                        scaledImageData[i] = imageData[row*_w+col];
                    else if (col < scaleW - w2) //Middle
                        scaledImageData[i] = imageData[row*_w+w2];
                    else //Right
                        scaledImageData[i]
                        = imageData[row*_w + col - (scaleW-1) + (_w -1)];
                }
                //Middle
                else if (row < scaleH - h2)
                {
                    if (col < w2) //Left
                        scaledImageData[i] = imageData[h2*_w+col];
                    else if (col < scaleW - w2) //Middle
                        scaledImageData[i] = imageData[h2*_w+w2];
                    else //Right
                        scaledImageData[i]
                        = imageData[h2*_w + col - (scaleW-1) + (_w -1)];
                }
                //Bottom
                else
                {
                    if (col < w2) //Left
                        scaledImageData[i]
                        = imageData[(row - (scaleH-1) + (_h-1))*_w + col];
                    else if (col < scaleW - w2) //Middle
                        scaledImageData[i]
                        = imageData[(row - (scaleH-1) + (_h-1))*_w + w2];
                    else //Right
                        scaledImageData[i]
                        = imageData[(row - (scaleH-1) + (_h-1))*_w
                                      + col - (scaleW-1) + (_w -1)];
                }
                i++;
            }
        }

        // A new image is built on every paint, and alpha is kept so the box's transparent pixels
        // stay transparent.
        Image scaledBoxImage = Image.createRGBImage(scaledImageData, scaleW, scaleH, true);
        g.drawImage(scaledBoxImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);

        int firstX=xOffset+menuPadding;
        int firstY=yOffset+menuPadding;
        // This matches the row height from layout() when icons are shown, so the rows line up with
        // itemBounds.
        int fontHeight=Math.max(this.font.getHeight(), 13);
        // Draw options and arrows
        int x, y, i2;
        x=firstX;
        y=firstY;
        int labelX=x;
        if (this.showIcons)
            labelX+=13+4;
        // Number shown next to each selectable item, as used by the numbered keys
        int keyNumber=1;
        Object tmp;
        for (i2 = 0; i2 < this.items.size(); i2++)
        {
            tmp=this.items.elementAt(i2);
            // Draw a selection box if necessary.
            if (this.selected == i2 && !(tmp instanceof BackCommand) && this.subMenu==null) {
                g.setColor(0x00E0B025);
                // The highlight spans the content width between the paddings and reaches 2 pixels
                // past it on every side.
                g.fillRect(x-2,y-2,this.width-(menuPadding<<1)+4,fontHeight+3);
                g.setColor(0x007E6213);
                g.drawRect(x-2,y-2,this.width-(menuPadding<<1)+4,fontHeight+3);
            }
            if (showIcons){
                if (tmp instanceof Command && ! (tmp instanceof BackCommand)){
                    int iconTableIdx= keyNumber++;
                    // The keys image is read as 13-pixel cells placed side by side. Numbering
                    // starts at 1, so only cells 1 to 11 are used and items past the eleventh get
                    // no number.
                    if (iconTableIdx >= 0 && iconTableIdx < 12)
                        g.drawRegion(keysImage,
                                13 * iconTableIdx, 0, 13, 13,
                                0,
                                x, y+((fontHeight-13)/2), Graphics.TOP|Graphics.LEFT);
                } else if (tmp instanceof Menu){
                    int iconTableIdx= keyNumber++;
                    if (iconTableIdx>=0 && iconTableIdx < 12)
                        g.drawRegion(keysImage, 13*iconTableIdx, 0, 13, 13, 0, x,
                            y + ((fontHeight - 13) / 2), Graphics.TOP | Graphics.LEFT);
                }
            }
            if (tmp instanceof BackCommand) {
                //Skip past back command line, but draw divider
                g.setColor(0x00AAAAAA);
                g.drawLine(x-2,y+((fontHeight-8)/2),x+this.width-(menuPadding<<1)+4-2,y+((fontHeight-8)/2));
                // This keeps the following rows 8 pixels higher, matching the shorter BackCommand
                // rows in layout().
                y-=8;
            } else if (tmp instanceof Command){
                if (this.selected == i2 && this.subMenu==null)
                    g.setColor(menuSelectedFontColor);
                  else
                    g.setColor(menuFontColor);
                String tmpLabel = ((Command)tmp).getLabel();
                this.font.drawString(g, tmpLabel, labelX, y+((fontHeight-this.font.getHeight())/2));
            } else {
                if (this.selected == i2 && this.subMenu==null)
                    g.setColor(menuSelectedFontColor);
                  else
                    g.setColor(menuFontColor);
                String tmpLabel = ((Menu)tmp).label;
                this.font.drawString(g, tmpLabel, labelX, y+((fontHeight-this.font.getHeight())/2));
                //Draw triangle
                int centerY=y+((fontHeight-5)/2);
                // The 5-pixel triangle is right-aligned, 4 pixels inside the padding.
                int rightX=x+this.width-(menuPadding<<1)-4;
                int leftX=rightX-5;
                g.fillTriangle(leftX,centerY,leftX,centerY+5,rightX,centerY+2);
            }
            y += fontHeight+3;
        }
        if (this.subMenu != null) {
            // This placement must match the coordinate conversion in handlePress, handleDrag and
            // handleRelease.
            xOffset=Math.min(xOffset+this.width,fullWidth-this.subMenu.width);
            yOffset=fullHeight-this.subMenu.height;
            this.subMenu.paint(g, xOffset, yOffset, fullWidth, fullHeight);
        }
    }

}

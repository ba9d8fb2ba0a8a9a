/*
 * Draws a full-screen menu and moves its selection from key input. From top to bottom it paints a
 * cached title bar, an optional user line, a logo, and a cached image of all items in normal
 * colours, then redraws the selected item over that image in selection colours. Colours and
 * options come from application properties, falling back to fixed defaults when a property can't
 * be parsed. When the next item would leave the allowed screen band, a key press changes
 * scrollOffset instead of the selection, and paint shifts everything below the title by that
 * offset. The fire key, or 5, hands the selected MenuItem to the owner's dispatchCommand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class MenuCanvas extends Canvas
{

    private final MenuItem[] menuItems;
    private final Image logoImage;

    private final Font menuFont;
    /**
     * Used only for the user line; canSelect adds this font's height when showUser is set, so it
     * must be the same font paint uses.
     */
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight;

    private final BrowserForm owner;
    private final int bgColor;
    private final int fontColor;
    private final int selectFontColor;
    private final int selectBgColor;
    private final int selectBorderColor;
    private final int titleBorderColor;
    private final int titleBgColor;
    private final int titleFontColor;

    private final boolean showUser;
    private final boolean centerLogo;

    /**
     * Index into menuItems of the highlighted item; it starts at 0 and is kept between 0 and
     * menuItems.length - 1 by moveUp and moveDown.
     */
    private int selectedIndex;
    /**
     * Vertical translation applied below the title bar. It starts at 0, moveDown only lowers it,
     * and moveUp clamps it back to 0, so it is never positive.
     */
    private int scrollOffset;

    private Image iconImage;
    /**
     * Stays 0 when the icon image fails to load, so item and title heights then depend on the font
     * alone.
     */
    private int iconSize;

    private Image titleImage;
    private Image menuImage;
    private final int itemHeight;

    /**
     * Returns null on any failure, so every image field built from it must be null-checked before
     * drawing.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ioe) {
            return null;
        }
    }

    public MenuCanvas(BrowserForm owner, MenuItem[] menuItems) {
        setTitle(AdStrings.menuTitle);
        setFullScreenMode(true);
        MIDlet midlet = owner.getMidlet();

        // owner of this canvas instance
        this.owner = owner;
        this.menuItems = menuItems;

        // menu font properties
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // With itemHeight this gives, for example, a 16-pixel font and a 12-pixel icon: 16 + 2 + 2
        // = 20 pixels per item.
        fontHeight = menuFont.getHeight();

        // menu color properties
        titleBgColor = BrowserForm.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = BrowserForm.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3B3B3B);
        titleFontColor = BrowserForm.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xFF9905);
        bgColor = BrowserForm.parseInt(midlet.getAppProperty("MenuBackgroundColor"),0x0);
        fontColor = BrowserForm.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499BD5);
        selectFontColor = BrowserForm.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499BD5);
        selectBgColor = BrowserForm.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0E283A);
        selectBorderColor = BrowserForm.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);

        // menu option properties
        showUser = BrowserForm.parseBooleanOr(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = BrowserForm.parseBooleanOr(midlet.getAppProperty("MenuCenterLogo"), true);

        // load images
        logoImage = loadImage("/hovr/hovr.png");
        iconImage = loadImage("/hovr/icon.png");

        // get height of icon image
        if (iconImage != null) {
            iconSize = iconImage.getHeight();
        }

        // the height of item is the larger of the two, plus padding
        itemHeight = (fontHeight > iconSize ? fontHeight : iconSize) + 2 + 2;
    }

    /**
     * The icon image is a horizontal strip of square frames of side iconSize. Clipping to one
     * square and shifting the strip left by index * iconSize shows only frame index; for example
     * index 2 and size 16 draw the strip at left - 32.
     */
    private void drawIcon(Graphics g, int index, int left, int top) {
        if (iconImage == null) return;

        // hack to draw single frame
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so the saved clip must be restored afterwards
        // or later drawing would stay confined to the icon square.
        g.clipRect(left, top, iconSize, iconSize);
        g.drawImage(iconImage, left - index * iconSize, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Built on first use and rebuilt only when the canvas width changes. Each item is drawn with
     * its border in the background colour, so unselected items show no visible border.
     */
    private Image buildMenuImage() {
        // create image of items, ignoring selected item
        int canvasWidth = getWidth();
        if (menuImage == null || menuImage.getWidth() != canvasWidth) {
            menuImage = Image.createImage(canvasWidth, menuItems.length * itemHeight);
            Graphics g = menuImage.getGraphics();
            g.setFont(menuFont);
            for (int n=0; n<menuItems.length; n++) {
                drawItem(menuItems[n], g, canvasWidth, n, 0, bgColor, bgColor, fontColor);
            }
        }
        return menuImage;
    }

    /**
     * Item index is placed at yOff + itemHeight * index. The same code draws into the cached image
     * with yOff 0 and onto the canvas at the menu's offset, so the selected item overlays its
     * cached copy exactly.
     */
    private void drawItem(MenuItem item, Graphics g, int canvasWidth, int index,
            int yOff, int bgColor, int border, int txtColor) {
        int yPos = yOff + itemHeight * index;

        // item background and border
        g.setColor(bgColor);
        g.fillRect(0, yPos, canvasWidth, itemHeight);
        g.setColor(border);
        g.drawRect(0, yPos, canvasWidth, itemHeight);

        // draw the icon
        int indx;
        String id = item.getId();
        // Picks the icon strip frame for known ids; any other id uses frame 3, and frame 0 is
        // drawn in the title bar.
        if ("cmd:start".equals(id)) {
            indx = 1;
        } else if ("cmd:login".equals(id)) {
            indx = 2;
        } else if ("cmd:exit".equals(id)) {
            indx = 6;
        } else if ("cmd:help".equals(id)) {
            indx = 4;
        } else if ("cmd:community".equals(id)) {
            indx = 5;
        } else {
            indx = 3;
        }
        // Centres the icon in the row; for example itemHeight 20 and iconSize 12 put it 4 pixels
        // below the row top.
        drawIcon(g, indx, 5, (yPos + (itemHeight - iconSize) / 2));

        // label
        g.setColor(txtColor);
        g.drawString(item.getLabel(), 5 + iconSize + 5, yPos + (itemHeight - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null when the canvas has no title, and paint and canSelect then reserve no space for
     * it. The image is cached per width, and its height is the larger of icon and font plus 3
     * pixels above and below.
     */
    private Image buildTitleImage() {
        if (getTitle() == null) return null;

        int canvasWidth = getWidth();
        if (titleImage == null || titleImage.getWidth() != canvasWidth) {
            int imageHeight = (iconSize > menuFont.getHeight() ? iconSize : menuFont.getHeight()) + 3 + 3;
            titleImage = Image.createImage(canvasWidth, imageHeight);
            Graphics g = titleImage.getGraphics();

            // background & border
            g.setColor(titleBgColor);
            g.fillRect(0, 0, canvasWidth, imageHeight);
            g.setColor(titleBorderColor);
            g.drawLine(0, imageHeight - 1, canvasWidth, imageHeight - 1);

            // icon
            drawIcon(g, 0, 4, 3);

            // font
            g.setFont(menuFont);
            g.setColor(titleFontColor);
            g.drawString(getTitle(), 4 + iconSize + 4, (imageHeight - menuFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return titleImage;
    }

    /**
     * The title is drawn before the translate so it stays fixed. The clip then keeps scrolled
     * content from painting over it.
     */
    protected final void paint(Graphics g) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        Image image;
        int yPos = 0;

        // background
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        // title bar
        if ((image = buildTitleImage()) != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            yPos += image.getHeight();
            // The translate by scrollOffset that follows applies to all later drawing, so the user
            // line, logo and items all scroll together.
            g.setClip(0, image.getHeight(), canvasWidth, canvasHeight - image.getHeight());
        }

        // scroll the visible menu
        g.translate(0, scrollOffset);

        // draw the user name
        if (showUser) {
            // get the user id
            String userId = null;
            // A user id is shown only when the cache reports exactly three fields; otherwise the
            // line reads Unregistered.
            String[] toc = AdCacheManager.readTocFields();
            if (toc != null && toc.length == 3) userId = toc[0];

            g.setColor(fontColor);
            g.setFont(smallFont);
            String userMsg = "Unregistered";
            if (userId != null) {
                userMsg = "Welcome " + userId;
            }

            // draw the user message right-aligned
            g.drawString(userMsg, canvasWidth - smallFont.stringWidth(userMsg) - 5, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += smallFont.getHeight();
        }

        if ((image = logoImage) != null) {
            int xPos = 5;
            if (centerLogo) {
                xPos  = (canvasWidth - image.getWidth()) / 2;
            }
            g.drawImage(image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += image.getHeight();
        }

        // normal item
        if ((image = buildMenuImage()) != null) {
            g.drawImage(image, 0, yPos, Graphics.TOP | Graphics.LEFT);

            // draw the selected item
            g.setFont(menuFont);
            // Redraws only the selected row, in selection colours, at the same yPos as the cached
            // image so it covers that row.
            drawItem(menuItems[selectedIndex], g, canvasWidth, selectedIndex, yPos, selectBgColor, selectBorderColor, selectFontColor);
            yPos += image.getHeight();
        }
    }

    /**
     * Game actions are checked first. The numeric keys 2, 5 and 8 act only when the key maps to no
     * game action handled here.
     */
    protected final void keyPressed(int keyCode) {
        // up/left and right/down move the selection, fire activates it
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
                moveUp();
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.FIRE:
                activateSelected();
                break;
            default:
                switch (keyCode) {
                    case Canvas.KEY_NUM2:
                        moveUp();
                        break;
                    case Canvas.KEY_NUM5:
                        activateSelected();
                        break;
                    case Canvas.KEY_NUM8:
                        moveDown();
                        break;
                }
                break;
        }
    }

    /** Activate the currently selected Command instance. */
    private final void activateSelected() {
        MenuItem selectedCmd = menuItems[selectedIndex];
        if (menuItems != null) {
            owner.dispatchCommand(selectedCmd);
        }
    }

    /** Move to the next item in the list. */
    private final void moveDown() {
        // Does nothing on the last item. If the next item fails canSelect, the content scrolls up
        // one row and the selection stays put; the next press checks again with the new offset.
        if (selectedIndex + 1 < menuItems.length) {
            if (canSelect(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollOffset -= itemHeight;
            }
            repaint();
        }
    }

    /** Move to the previous item in the list. */
    private final void moveUp() {
        // On the first item, or when the previous item can't be selected, it only scrolls back
        // toward an offset of 0.
        if (selectedIndex - 1 >= 0) {
            if (canSelect(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) scrollOffset = 0;
            }
        } else {
            // scroll
            scrollOffset += itemHeight;
            if (scrollOffset > 0) scrollOffset = 0;
        }
        repaint();
    }

    /**
     * Recomputes the item's screen top as paint lays it out: scrollOffset + user line + title +
     * logo + index * itemHeight, so it must change with paint. For example, an offset of 0 with
     * values of 12, 22, 40 and 3 * 20 gives 134, and on a 160-pixel canvas 134 + 40 > 160 rejects
     * it. After one scroll the top is 114, and 154 passes.
     */
    private boolean canSelect(int index) {
        int yPos = scrollOffset;
        if (showUser) yPos += smallFont.getHeight();
        Image titleBar;
        if ((titleBar = buildTitleImage()) != null) {
            yPos += titleBar.getHeight();
        }
        if (logoImage != null) yPos += logoImage.getHeight();
        yPos += itemHeight * index;

        // keep the item below the first item row
        if (yPos < itemHeight) return false;

        // make sure we are not scrolling off the bottom of the screen
        if ((yPos + itemHeight * 2) > getHeight()) return false;

        return true;
    }

    /**
     * Full-screen mode is set again each time the canvas becomes visible.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
    }

}

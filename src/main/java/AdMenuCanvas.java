/*
 * Shows one ad image full screen, centred on black, with a title bar at the top and, at the
 * bottom, either a "Menu" tab or a numbered list of commands. handleEntry turns up to ten header
 * groups into MenuItem commands kept ordered by priority, takes the title, and decodes the body as
 * the image. keyPressed opens and closes the menu, moves the highlight and fires commands through
 * the listener stored by setCommandListener. paint draws whichever state menuOpen selects.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that shows an ad image with a title bar and a numbered
 * command menu. Any key other than the digits and the navigation keys opens
 * or closes the menu; keys 1-9 pick a command while the menu is open.
 */
public final class AdMenuCanvas extends Canvas implements AdHandler {

    /**
     * Kept here so activateCommand can call the listener directly.
     */
    private CommandListener commandListener;

    /**
     * MenuItems in ascending priority. A command's position plus one is both the number shown and
     * the digit key that fires it.
     */
    private Vector commands = new Vector();

    /**
     * Stays null, and nothing is drawn, until an image decodes.
     */
    private Image splashImage;

    private boolean menuOpen;

    /**
     * Index of the highlighted command, moved with the up and down keys.
     */
    private int selectedIndex;

    /**
     * Drawn by paint in place of the system title.
     */
    private String titleText;

    /** Constructor. */
    public AdMenuCanvas(BrowserForm controller) {
        // The controller argument is not used.
        setFullScreenMode(true);
    }

    /**
     * Commands that are not MenuItems are dropped. Each item goes before the first one with a
     * higher priority, so equal priorities keep their arrival order. With priorities 1 and 3, a
     * new 2 lands at index 1. Items are not passed to the superclass.
     */
    public final void addCommand(Command cmd) {
        if (cmd instanceof MenuItem) {
            MenuItem item = (MenuItem) cmd;
            for (int i = 0; i < commands.size(); i++) {
                MenuItem mi = (MenuItem) commands.elementAt(i);
                if (mi.getPriority() > item.getPriority()) {
                    commands.insertElementAt(cmd, i);
                    return;
                }
            }


            commands.addElement(cmd);
        }
    }

    /** Fires the selected MenuItem's command and closes the menu. */
    private void activateCommand(int idx) {
        // Does nothing while the menu is closed or when the index has no command.
        if (menuOpen && commandListener != null && idx >= 0
                && idx < commands.size()) {
            MenuItem item = (MenuItem) commands.elementAt(idx);
            commandListener.commandAction(item, this);
            menuOpen = false;
            repaint();
        }
    }

    public final void handleEntry(Hashtable headers, String contentType,
                                   long length, InputStream inputStream) {
        // Entries that are not images are ignored.
        if (contentType.startsWith("image")) {
            // Groups are numbered 0 to 9, and the list stops at the first group missing Text or
            // Uri, so a gap ends it.
            for (int i = 0; i < 10; i++) {
                String text = (String) headers.get("Text" + i);
                String uri = (String) headers.get("Uri" + i);
                if (text == null || uri == null)
                    break;

                int type = BrowserForm.parseInt(
                        (String) headers.get("Type" + i), -1);
                // Types outside the Command type range become Command.ITEM.
                if (type <= 0 || type > Command.ITEM) {
                    type = Command.ITEM;
                }

                // A missing or unparsable priority becomes 0.
                MenuItem newItem = new MenuItem(null, type,
                        BrowserForm.parseInt((String) headers.get("Priority" + i),
                                0),
                        uri, (String) headers.get("Target" + i), text);

                addCommand(newItem);
            }

            // A null title hides the title bar.
            setTitle((String) headers.get("Title"));
            try {
                // If decoding fails, the previous image, or null, stays.
                splashImage = Image.createImage(inputStream);
            } catch (Exception ignored) {
            }
            return;
        }
    }

    public final void endResponse() {
    }

    public final void beginResponse() {
    }

    protected final void keyPressed(int keyCode) {
        // The digit key codes are consecutive characters, so KEY_NUM1 gives 0 and KEY_NUM9 gives
        // 8.
        int idx = keyCode - KEY_NUM1;
        // Digits fire a command only while the menu is open and that number exists.
        if (menuOpen && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9
                && idx >= 0 && idx < commands.size()) {
            activateCommand(idx);
            return;
        }

        // Game actions are checked first, so a digit the device maps to a game action is handled
        // here and not as a number.
        switch (getGameAction(keyCode)) {
            case FIRE:
                // FIRE has no effect while the menu is closed, since activateCommand checks
                // menuOpen.
                activateCommand(selectedIndex);
                return;
            case UP:
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = 0;
                repaint();
                return;
            case DOWN:
                // With no commands, the index ends at -1.
                selectedIndex++;
                if (selectedIndex >= commands.size())
                    selectedIndex = commands.size() - 1;
                repaint();
                return;
            case LEFT:
                return;
            case RIGHT:
                return;
        }
        // The remaining digits, including 0, are ignored rather than toggling the menu.
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return;
            default:
                break;
        }

        // Any key not handled above opens or closes the menu.
        menuOpen = !menuOpen;
        repaint();
    }

    protected final void paint(Graphics g) {
        int w, h;

        w = getWidth();
        h = getHeight();

        Font font = g.getFont();
        // Bars are the font height plus 6 pixels, with text drawn 3 pixels down.
        int fontHeight = font.getHeight() + 6;

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        if (splashImage != null)
            g.drawImage(splashImage, (w - splashImage.getWidth()) / 2,
                    (h - splashImage.getHeight()) / 2, g.TOP | g.LEFT);

        if (titleText != null) {
            g.setColor(0x00333333);
            g.fillRect(0, 0, w, fontHeight);

            int textWidth = font.stringWidth(titleText);
            g.setColor(0x00FFFFFF);
            g.drawString(titleText, (w - textWidth) / 2, 3, g.TOP | g.LEFT);
        }

        if (menuOpen) {
            int maxWidth = 0;
            int itemHeight = font.getHeight() + 6;

            for (int i = 0; i < commands.size(); i++) {
                MenuItem mi = (MenuItem) commands.elementAt(i);
                int itemWidth = font.stringWidth((i + 1) + ".  "
                        + mi.getLabel());
                if (itemWidth > maxWidth)
                    maxWidth = itemWidth;
            }

            // The list is stacked upward from the bottom edge, one item height per command.
            int y = h - (commands.size() * itemHeight);
            for (int i = 0; i < commands.size(); i++) {
                MenuItem mi = (MenuItem) commands.elementAt(i);
                String label = (i + 1) + ".  " + mi.getLabel();
                if (selectedIndex == i) {
                    g.setColor(0x00DDDDDD);
                } else {
                    g.setColor(0x00FFFFFF);
                }

                // Every row has the widest label's width plus 10, so the boxes line up.
                g.fillRect(0, y, maxWidth + 10, itemHeight);

                if (selectedIndex == i) {
                    g.setColor(0x00FF0000);
                } else {
                    g.setColor(0x00888888);
                }

                g.drawRect(0, y, maxWidth + 10, itemHeight - 1);

                if (selectedIndex == i) {
                    g.setColor(0xFF000000);
                } else {
                    g.setColor(0);
                }

                g.drawString(label, 5, y + 3, g.TOP | g.LEFT);
                y += itemHeight;
            }
        } else {
            // The closed menu shows a black strip holding a grey "Menu" tab with a triangle on its
            // right side.
            g.setColor(0);
            g.fillRect(0, h - fontHeight, w, fontHeight);
            int textWidth = font.stringWidth("Menu");
            g.setColor(0x00333333);
            g.fillRect(0, h - fontHeight, textWidth + 10, fontHeight);
            g.fillTriangle(textWidth + 10, h - fontHeight, textWidth + 10, h,
                    textWidth + 30, h);
            g.setColor(0x00FFFFFF);
            g.drawString("Menu", 5, h - fontHeight + 3, g.TOP | g.LEFT);
        }
    }

    public final void setCommandListener(CommandListener lst) {
        // Registered with the superclass and also kept for direct calls from activateCommand.
        super.setCommandListener(lst);
        commandListener = lst;
    }

    public final void setTitle(String s) {
        titleText = s;
        // The system title is cleared so only the painted bar shows.
        super.setTitle(null);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font image.
 */
public final class BitmapFont
{
    /** the character bitmap font image / imagerow */
    private Image fontImage;
    /** the source x offset in the font image [in pixels] */
    private int[] charX = new int[256];
    /** the source y offset in the font image [in pixels] */
    private int[] charY = new int[256];
    /** true, if font image contains uppercaseletters only */
    private boolean upperCase = true;
    /** center the text horizontally on x */
    public boolean centered = false;
    private boolean left = false;
    /** the width of a character in the imagerow */
    public int charWidth = 0;
    /** the height of a character in the imagerow */
    private int charHeight = 0;
    /** the x-axis spacing between characters */
    public int charSpacing = 0;
    /** constructor */
    public BitmapFont() { }

    /**
     * Loads the font image, then parses for character locations within the image.
     *
     * 'imgcg' is a string containing what characters are within fontImageRow
     * 'chW' is the width of one character; 'chH' and 'upperCase' are ignored,
     * the character height is always 8 and the text is always drawn uppercase
     */
    public final void loadFont(String imgcg, Image fontImageRow, int chW, int chH, boolean upperCase) {
        // Characters sit in rows of imgWid cells, left to right; every row is 8 pixels tall
        // whatever chH is.
        this.fontImage = fontImageRow;
        this.upperCase = true;
        charWidth = chW;
        charSpacing = charWidth;
        charHeight = 8;
        byte[] c = imgcg.getBytes();                // Get string as bytes, for later lookup
        // Cells per image row, e.g. an 80 px wide image with chW 8 holds 10, so the 11th character
        // starts at (0, 8).
        int imgWid = fontImageRow.getWidth()/chW;   // Save number of char's
        int curRow = 0;                             // Used as a counter
        int curX = 0;                               // Used for determing character x pos
        int curY = 0;                               // Used for determing character y pos
        int ImgCnt = 0;
        /* initialize */
        for (int i = 0; i < 256; i++){ charX[i]=0; charY[i]=0; }
        for (int i = 0; i < c.length; i++) {    // Start at char pos 0 to pos of last char
            // Masking keeps bytes above 127 in 0..255, the valid index range of charX and charY.
            int t = 0; t = (0 | c[i]) & 0xff;      // Convert c[i] to an int
            charX[t]=curX;                          // Make note of this characters X offset
            curX+=chW;                           // Move to the next character, on the X
            charY[t]=curY;                          // Make note of this characters Y offset
            curRow++;                               // Increment the chars processed this row count
            // Wrap after imgWid characters to the start of the next 8-pixel row.
            if (curRow >= imgWid) {                // Are we at the end of the current row?
                curRow=0;                           // Resset current row count, for the next row
                curY+=8;                            // Go down one charHeight
                curX=0;                             // Go back to the beginning
            }
        }
    }
    /**
     * Displays a string on the selected graphics context, according to the previously
     * set-up font image and parsing.
     *
     * 'text' is a string of what you want to blit to 'out'
     * 'cX' is the x position you want this text to begin at
     * 'cY' is the y position you want this text to begin at
     * 'out' is the target graphics context you wish this string of text to be drawn to
     */
    public final void drawText(String text, int cX, int cY, Graphics out) {
        int clipx = out.getClipX();
        int clipy = out.getClipY();
        int clipw = out.getClipWidth();
        int cliph = out.getClipHeight();
        // The image holds uppercase glyphs only, so lowercase input is mapped onto them.
        if (upperCase) { text = text.toUpperCase(); }
        byte[] c = text.getBytes();
        if (centered) {
            // Shift left by half the total advance, e.g. 4 characters with spacing 8 start 16 px
            // left of x.
            cX -= ((c.length*charSpacing)>>1);
        }
        for (int i = 0; i < c.length; i++) {
            int t=0; t=(0 | c[i]) & 0xff;
            // Reset to the caller's clip first, since clipRect only narrows and the previous
            // cell's clip would hide this one.
            out.setClip(clipx, clipy, clipw, cliph);
            out.clipRect(cX, cY, charWidth, charHeight);
            // The whole image is offset so this character's cell lands at (cX, cY); the clip hides
            // the rest.
            out.drawImage(fontImage, cX - charX[t], cY - charY[t], Graphics.TOP|Graphics.LEFT);
            cX += charSpacing;
        }
        // Leaves the caller's clip as it was on entry.
        out.setClip(clipx, clipy, clipw, cliph);
    }
}

/*
 * Holds a horizontally moving player sprite. start sets the frames and screen-derived limits, show
 * centres the sprite and makes it drawable, move clamps it between margin and maxX, and getBounds
 * supplies the first frame's rectangle for collision tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>Slider</code> is a sprite that moves horizontally
 * near the bottom of the screen.
 *
 */
public final class Slider
{
    private int x = 0;
    private int y = 0;
    public int margin = 10;
    /**
     * Static, so it is shared by every Slider and set by the latest start call.
     */
    private static int centerX = 0;
    private static int maxX = 0;
    private int state = 0;
    public Image[] frames = new Image[2];
    public int frameIndex = 0;

    public Slider()
    {
    }

    public final void start(Image[] images)
    {
        this.x = centerX;
        state  = 0;
        frames = images;
        // For example a 176-pixel screen, margin 10 and a 30-pixel frame give maxX = 136.
        maxX = Bananas.screenWidth - margin - frames[0].getWidth();
        y = Bananas.screenHeight - 20;
        centerX  = (Bananas.screenWidth >> 1);
    }
    public final void setBounceImages(Image[] images) {
        frames = images;
    }
    public final void show() {
        this.x = centerX;
        state  = 1;
    }
    /**
     * Method that moves the player if it can.
     *
     */
    public final boolean move(int amount)
    {
        boolean moved = true;

        // Returns false when the move is clamped at either edge, though x is still set to that
        // edge.
        int newX = this.x + amount;
        if (newX < margin)
        {
            newX = margin;
            moved = false;
        }
        if (newX > maxX)
        {
            newX = maxX;
            moved = false;
        }
        this.x=newX;

        return moved;
    }
    public final void draw(Graphics out) {
        if (state == 1) {
            out.drawImage(frames[frameIndex], this.x, this.y, Graphics.TOP|Graphics.LEFT);
        }
    }
    public final Rect getBounds() {
        return new Rect(x, y, frames[0].getWidth(), frames[0].getHeight());
    }
    public final void toggleFrame() {
        if(frameIndex==0){ frameIndex=1; }
        else{ frameIndex=0; }
    }
}

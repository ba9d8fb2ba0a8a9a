import javax.microedition.lcdui.Graphics;

/**
 * <code>GameState</code> is the score popup: the points of a catch, shown
 * where the banana was caught and moving for a number of frames.
 *
 */
public final class GameState
{

    /** Position and movement per frame */
    public int posX   =   0;
    public int posY   =   0;
    public int dx     =   0;
    public int dy     =   0;
    /**
     * Always 0 here, since start makes sprites a one-font array.
     */
    public int spriteIndex = 0;
    public int life   =   0;
    public int frameIndex =  0;

    public int points;

    public int speed;

    /** Whether the popup is showing. */
    public boolean visible = false;

    public BitmapFont[] sprites;

    public GameState()
    {

    }

    /**
     * Shows the points at (x, y), moving by (dx, dy) each frame for
     * <code>life</code> frames.
     */
    public final void start(int x, int y, int dx, int dy, int life, int points, BitmapFont font)
    {
        posX = x;
        posY = y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
        this.points = points;
        frameIndex = 0;
        spriteIndex = 0;
        // The popup draws with the font it was started with.
        sprites = new BitmapFont[] {font};
        visible = true;
    }

    /** Draws the points while the popup is showing. */
    public final void drawLayer(Graphics g)
    {
        // Drawing only; position and life are not advanced here.
        if (visible) {
            sprites[spriteIndex].drawText(String.valueOf(points), posX, posY, g);
        }
    }
}

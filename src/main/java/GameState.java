import javax.microedition.lcdui.Graphics;

/**
 * <code>GameState</code> stores the state of the game.
 *
 */
public final class GameState
{

    /** Position and size */
    public int posX   =   0;
    public int posY   =   0;
    public int width  =   0;
    public int height =   0;
    public int offsetX =  0;
    public int offsetY =  0;
    public int frameIndex =  0;

    public int lives;

    public int speed;

    /** Whether the game currently paused. */
    public boolean paused = false;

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
        width = dx;
        height = dy;
        offsetY = life;
        lives = points;
        frameIndex = 0;
        offsetX = 0;
        sprites = new BitmapFont[] {font};
        paused = true;
    }

    /** Draws the points while the popup is showing. */
    public final void drawLayer(Graphics g)
    {
        if (paused) {
            sprites[offsetX].drawText(String.valueOf(lives), posX, posY, g);
        }
    }
}

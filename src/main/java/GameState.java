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

    public BitmapFont sprite;

    public GameState()
    {

    }
}

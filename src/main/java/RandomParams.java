import java.util.Random;

/**
 * A particle of a smashed coconut, moving at random.
 *
 */
public final class RandomParams
{
    public int dx;
    public int dy;
    public int x;
    public int y;
    public int life = 0;
    public int color;

    /** randomizer, recreated by each new instance */
    private static Random random;
    public RandomParams() {
        random = new Random();
    }
    public final void reset(int x, int y, int color) {
        this.x = x;
        this.y = y;
        // nextInt() can be negative, so the remainder lies in -2..2.
        this.dx = (random.nextInt() % 3);
        // dy is one of -2, 0, 2, 4 or 6.
        this.dy = ((random.nextInt() % 3) + 1) << 1;
        // life is 1..9 frames.
        this.life = ((random.nextInt() % 5) + 5);
        this.color = color;
    }
}

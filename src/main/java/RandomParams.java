import java.util.Random;

/**
 * Random parameter class.
 *
 */
public final class RandomParams
{
    public int x;
    public int y;
    public int startX;
    public int startY;
    public int range = 0;
    public int kind;

    /** randomizer, recreated by each new instance */
    private static Random random;
    public RandomParams() {
        random = new Random();
    }
    public final void reset(int startX, int startY, int right) {
        this.startX = startX;
        this.startY = startY;
        this.x = (random.nextInt() % 3);
        this.y = ((random.nextInt() % 3) + 1) << 1;
        this.range = ((random.nextInt() % 5) + 5);
        this.kind = right;
    }
}

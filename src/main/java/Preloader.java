/**
 * Created by GameCanvas when the screen is built; it holds nothing.
 */
final class Preloader
{
}

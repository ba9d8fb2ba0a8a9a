/*
 * Start signs in, stores the user, then fetches and shows the ads; the last ad's command starts
 * the game. The test checks the printed requests, the cached user fields and the ad screens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start signs in, then fetches, caches and shows the ads, and the last one goes to the game. */
public class SignInTest {

    @Test
    public void startSignsInThenShowsTheAdsAndStartsTheGame() throws Exception {
        Phone.start();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        // DisableAutoLogin=false marks the automatic sign-in; the Login entry sends true instead.
        Phone.awaitOutput("Login.ashx {GameID=YOUR_GAME_ID, DisableAutoLogin=false");
        Phone.awaitText("Welcome to the portal");
        // The cached fields are the user name, the subscriber ID and the password hash, in that
        // order.
        assertArrayEquals(new String[] {"Kim", "4471234567", "5f4dcc3b5aa765d61d8327deb882cf99"},
                AdCacheManager.readTocFields());

        Phone.select("Start");
        Phone.awaitOutput("GetAd.ashx?a=3.2&g=true&h=mx");
        Phone.await("image ad", () -> Phone.current() instanceof AdMenuCanvas);
        AdMenuCanvas ad = (AdMenuCanvas) Phone.current();
        assertEquals("Fruit Market", Phone.get(ad, "titleText"));
        // The image ad carries three commands.
        assertEquals(3, ((java.util.Vector) Phone.get(ad, "commands")).size());

        // * and then 1 move on from the image ad to the text ad.
        Phone.keys(Phone.STAR, '1');
        Phone.awaitText("Two for one");
        Phone.command("Go to game");
        Phone.await("the game", () -> Phone.current() instanceof GameCanvas);
        Phone.awaitState(17);
    }
}

/*
 * Leaving the game shows the cached ads and then the end menu, and a quick restart does not fetch
 * ads again. The test signs in through the JAD and walks the image ad, the text ad and the game.
 * It then leaves the game and checks the end menu, ends the suite, restarts it, and compares the
 * count of ad requests printed before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Leaving the game shows the cached exit ads, then the end menu; and
 * within the saved Interval the next Start goes straight to the game.
 */
public class ExitAdsTest {

    @Test
    public void leavingShowsTheExitAdsThenTheEndMenu() throws Exception {
        // Because the user is given in the JAD, Start goes straight to the ads without showing the
        // welcome page.
        Phone.start("UserName: Kim", "PasswordHash: 5f933566e6a228758725650790720349", "SubscriberID: 4471234567");
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.await("image ad", () -> Phone.current() instanceof AdMenuCanvas);
        Phone.keys(Phone.STAR, '1');
        Phone.awaitText("Two for one");
        Phone.command("Go to game");
        Phone.awaitState(17);

        // The first # answers no to "Use Sound?" and reaches the menu (state 1). The second #
        // leaves the game.
        Phone.keys(Phone.POUND);
        Phone.awaitState(1);
        Phone.keys(Phone.POUND);
        Phone.awaitText("Two for one");
        Phone.command("Next ad");
        Phone.await("exit image ad", () -> Phone.current() instanceof AdMenuCanvas);
        assertEquals("Jungle Tours", Phone.get(Phone.current(), "titleText"));
        Phone.keys(Phone.STAR, '1');

        Phone.await("end menu", () -> Phone.current() instanceof MenuCanvas);
        MenuItem[] items = (MenuItem[]) Phone.get(Phone.current(), "menuItems");
        assertEquals(3, items.length);
        assertEquals("Portal pages", items[0].getLabel());
        assertEquals("Community", items[1].getLabel());
        assertEquals("Exit", items[2].getLabel());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.await("the suite to end", Phone::ended);

        // Splitting on the path gives one more piece than there are requests, which is enough to
        // compare two counts.
        int fetches = Phone.output().split("GetAd.ashx").length;
        Phone.restart();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(17);
        // An equal count shows that Start reached the game (state 17) from the cache, without a
        // new GetAd request.
        assertEquals(fetches, Phone.output().split("GetAd.ashx").length);
        assertFalse(Phone.ended());
    }
}

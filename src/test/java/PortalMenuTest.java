/*
 * Builds the portal menu from Start followed by the JAD's Menu entries and picks an entry with the
 * number keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The portal menu, its entries from the JAD and its keys. */
public class PortalMenuTest {

    @Test
    public void showsStartThenTheJadEntriesAndPicksWithTheKeys() throws Exception {
        // The JAD holds a backslash-u escape, which becomes a space when read, giving "Top
        // Scores".
        Phone.start("Menu1Text: News", "Menu1Url: http://www.adserver.example/news",
                "Menu2Text: Top\\u0020Scores", "Menu2Url: http://www.adserver.example/scores");
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        MenuItem[] items = (MenuItem[]) Phone.get(Phone.current(), "menuItems");
        assertEquals(3, items.length);
        assertEquals("Start", items[0].getLabel());
        assertEquals("News", items[1].getLabel());
        assertEquals("Top Scores", items[2].getLabel());

        // '8' moves down to News, DOWN moves on to Top Scores, '2' moves back up to News, and '5'
        // opens it.
        Phone.keys('8', Phone.DOWN, '2', '5');
        Phone.awaitOutput("handle the following URL: http://www.adserver.example/news");
    }
}

/*
 * With no user in the JAD, the menu offers Login. Choosing it sends DisableAutoLogin=true and
 * stores the user.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The built-in menu's Login entry signs in without the automatic login. */
public class LoginTest {

    @Test
    public void loginSendsDisableAutoLoginAndSavesTheUser() throws Exception {
        Phone.start();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        MenuItem[] items = (MenuItem[]) Phone.get(Phone.current(), "menuItems");
        String labels = "";
        for (MenuItem item : items)
            labels += item.getLabel() + " ";
        assertEquals("Start Login Community Help Exit ", labels);

        // '8' moves down one entry and '5' selects, so this picks Login, the second entry.
        Phone.keys('8', '5');
        Phone.awaitOutput("Login.ashx {GameID=YOUR_GAME_ID, DisableAutoLogin=true");
        Phone.awaitText("Welcome to the portal");
        // The first field of the cached table of contents is the user name.
        assertEquals("Kim", AdCacheManager.readTocFields()[0]);
    }
}

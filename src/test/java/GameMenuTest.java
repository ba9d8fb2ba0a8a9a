/*
 * Walks the splash screens, answers "Use Sound?", opens each menu page and returns from it, and
 * toggles sound and vibration. It then restarts the suite to show that the settings were read back
 * from RMS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash screens, "Use Sound?", the menu and its pages; the settings persist in RMS. */
public class GameMenuTest {

    @Test
    public void menuPagesOpenAndReturnAndSettingsPersist() throws Exception {
        Phone.start();
        Phone.goToGame();
        assertEquals(2, Bananas.splashIndex);
        // * answers yes, while Phone.play answers no with #.
        Phone.keys(Phone.STAR);
        Phone.awaitState(1);
        assertTrue(Bananas.soundOn);

        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.awaitState(11);
        // Five presses leave the page open (state 11); the sixth returns to the menu.
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(11, Bananas.gameState);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(1);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.awaitState(10);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(1);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.awaitState(12);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(1);

        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(Bananas.soundOn);
        assertFalse(Bananas.vibrationOn);
        Phone.keys(Phone.POUND);
        Phone.await("the suite to end", Phone::ended);

        Phone.restartToGame();
        // Phone.restart sets vibrationOn to true, so false here can only have come from RMS.
        assertFalse(Bananas.vibrationOn);
    }
}

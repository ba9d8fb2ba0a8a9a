/*
 * Checks that # during play, and the phone pausing the suite, both return to the menu with
 * Continue offered. Continue resumes play (state 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** # during play, or the phone pausing the suite, returns to the menu with Continue, which resumes. */
public class PauseTest {

    @Test
    public void poundAndAPauseOfThePhoneOfferContinue() throws Exception {
        Phone.start();
        GameCanvas game = Phone.goToGame();
        Phone.play(1);

        Phone.keys(Phone.POUND);
        Phone.awaitState(1);
        assertTrue(game.hasContinue);
        // FIRE with this selection continues the game instead of starting a new one.
        assertEquals(-1, game.selectedItem);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(3);

        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp changes the state at once, so this check needs no wait.
        assertEquals(16, Bananas.gameState);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.awaitState(1);
        assertTrue(game.hasContinue);
        Phone.keys(Phone.FIRE);
        Phone.awaitState(3);
    }
}

/*
 * Enters a score of 700, saves it with a name, and checks after a restart that the list still
 * holds it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A top-5 score is entered, saved in RMS and still listed after a restart. */
public class HighScoreTest {

    @Test
    public void topScoreIsSavedAndListedAfterARestart() throws Exception {
        Phone.start();
        // With the default list 1000, 800, 600, 400, 200, a score of 700 ranks third, at index 2,
        // and pushes 600 down to index 3.
        Phone.enterScore(Phone.goToGame(), 700);
        Phone.awaitText("Enter Your Name");
        Phone.awaitText("Position 3: 700");
        ((TextField) Phone.item("Name:")).setString("ACE");
        ((ChoiceGroup) Phone.item("Upload score to RumbleX?")).setSelectedIndex(0, false);
        Phone.command("Ok");
        Phone.awaitState(1);
        assertEquals(700, Bananas.topScores[2]);
        assertEquals(600, Bananas.topScores[3]);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitState(10);
        Phone.keys(Phone.FIRE, Phone.POUND);
        Phone.await("the suite to end", Phone::ended);

        Phone.restartToGame();
        assertEquals(700, Bananas.topScores[2]);
        // The name is stored padded with spaces to ten characters: "ACE" plus seven spaces.
        assertEquals("ACE       ", Bananas.topNames[2]);
    }
}

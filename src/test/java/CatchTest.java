import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The catching rule: a banana caught on the slider scores 10 times the multiplier, shows the points and raises the multiplier. */
public class CatchTest {

    @Test
    public void caughtBananaScoresTenTimesTheMultiplier() throws Exception {
        Phone.start();
        GameCanvas game = Phone.goToGame();
        Phone.play(1);
        GameState popup = (GameState) Phone.get(game, "scorePopup");
        Rect slider = game.slider.getBounds();
        // Multiplier 3 makes the catch worth 3 × 10 = 30 points. The banana is then put 12 pixels
        // above the slider and 10 in from its left edge, in state 1, so the game sees a catch.
        Phone.field(GameCanvas.class, "multiplier").set(game, 3);
        ((int[]) Phone.get(game, "bananaX"))[0] = slider.x + 10;
        ((int[]) Phone.get(game, "bananaY"))[0] = slider.y - 12;
        ((int[]) Phone.get(game, "bananaState"))[0] = 1;
        Phone.await("the catch", () -> popup.visible);
        assertEquals(30, popup.points);
        // The multiplier only has to rise from 3, not by a set step.
        assertTrue((Integer) Phone.get(game, "multiplier") >= 4);
        // At least, not equal, since pendingScore may hold earlier points.
        assertTrue(Bananas.pendingScore >= 30);
    }
}

/*
 * Plays a two-player game, each turn ended by holding the slider left. It then checks the turn
 * order and the winner and restarts with 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A two-player game: turns pass, the winner is named, 0 restarts. */
public class PlayTest {

    @Test
    public void twoPlayersTakeTurnsAndTheWinnerIsNamed() throws Exception {
        Phone.start();
        GameCanvas game = Phone.goToGame();
        Phone.play(2);
        assertEquals(2, Phone.get(game, "playerCount"));

        for (int player = 1; player <= 2; player++) {
            assertEquals(player, Phone.get(game, "currentPlayer"));
            Phone.display().keyPressed('4');
            Phone.awaitState(4);
            Phone.display().keyReleased('4');
            // Holding the slider left ends the turn after four bounces.
            assertEquals(4, Phone.get(game, "bounceCount"));
            Phone.await("the end delay", () -> (Integer) Phone.get(game, "endDelay") >= 30);
            // '5' passes the turn on only after player 1. After player 2 the turn count runs past
            // the last player.
            if (player == 1)
                Phone.keys('5');
        }
        // currentPlayer is 3 here, one past the two players, which marks the game as over.
        assertEquals(3, Phone.get(game, "currentPlayer"));
        int[] scores = (int[]) Phone.get(game, "playerScores");
        int winner = (Integer) Phone.get(game, "winnerIndex");
        // winnerIndex counts from 1, so scores[winner - 1] must be the higher of the two scores.
        assertTrue(winner <= 2 && scores[winner - 1] == Math.max(scores[0], scores[1]));

        // '0' starts a new game from player 1 with the scores cleared.
        Phone.keys('0');
        Phone.awaitState(3);
        assertEquals(1, Phone.get(game, "currentPlayer"));
        assertEquals(0, ((int[]) Phone.get(game, "playerScores"))[1]);
    }
}

/*
 * Plays to a score of 700, names the player ACE and submits, then expects the stub server's
 * printed score line and game state 1.
 */
import java.io.File;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubserver.StubServer;

/** The upload form posts the score to the score server and returns to the menu. */
public class UploadTest {

    @Test
    public void uploadPostsTheScoreAndReturnsToTheMenu() throws Exception {
        Phone.start();
        int port = Phone.server.getPort();
        Phone.enterScore(Phone.goToGame(), 700);
        Phone.awaitText("Enter Your Name");
        Phone.command("Ok");
        Phone.awaitText("Enter name or RumbleX.com ID:");
        ((TextField) Phone.item("Enter name or RumbleX.com ID:")).setString("ACE");
        // A new server on the same port starts with no scores, so 700 ranks 1.
        Phone.server = new StubServer(new File("stubs"), port);
        Phone.command("Ok");
        Phone.awaitOutput("Score: player ACE scored 700 in game 53, rank 1");
        Phone.awaitState(1);
    }
}

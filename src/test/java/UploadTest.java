import java.io.File;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubserver.StubServer;

/** J11: the upload form posts the score to the score server and returns to the menu. */
public class UploadTest {

    @Test
    public void uploadPostsTheScoreAndReturnsToTheMenu() throws Exception {
        Phone.start();
        int port = Phone.server.getPort();
        GameCanvas game = Phone.goToGame();
        Phone.keys(Phone.POUND, Phone.FIRE, '1');
        Phone.awaitState(3);
        Phone.display().keyPressed('4');
        Phone.awaitState(4);
        Phone.display().keyReleased('4');
        Phone.await("the end delay", () -> (Integer) Phone.get(game, "endDelay") >= 30);
        Phone.field(GameCanvas.class, "winnerScore").set(game, 700);

        Phone.keys('5');
        Phone.awaitText("Enter Your Name");
        Phone.command("Ok");
        Phone.awaitText("Enter name or RumbleX.com ID:");
        ((TextField) Phone.item("Enter name or RumbleX.com ID:")).setString("ACE");
        Phone.server = new StubServer(new File("stubs"), port);
        Phone.command("Ok");
        Phone.awaitOutput("Score: player ACE scored 700 in game 53, rank 1");
        Phone.awaitState(1);
    }
}

/*
 * Checks three failures in turn: the gateway refusing, a missing page, and no gateway at all. With
 * Debug set, the last two also show the error text in an alert. Each case restarts the suite with
 * the server in a new setting.
 */
import org.junit.Test;

/**
 * A refusal shows the fallback screen; a missing page or an unreachable
 * gateway offers the game, and with Debug set the error shows in an alert.
 */
public class RefusalTest {

    @Test
    public void refusalShowsFallbackAndFailuresOfferTheGame() throws Exception {
        Phone.start("Debug: true");
        // The refusal is set before Start is pressed, so the first gateway request is already
        // refused.
        Phone.server.settings.setProperty("refuse", "true");
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.awaitText(AdStrings.fallbackText);
        Phone.command("Help");
        Phone.awaitOutput("handle the following URL: http://wap.adserver.example/wap/feedback.asp");
        Phone.command("Exit");
        Phone.await("the suite to end", Phone::ended);

        Phone.server.settings.setProperty("refuse", "false");
        Phone.restart();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.awaitText("Welcome to the portal");
        Phone.select("Portal pages");
        Phone.awaitText("Every element the portal shows.");
        Phone.select("A missing page");
        // The 404 alert appears only because Debug is set. Dismissing it leaves the option to go
        // to the game.
        Phone.awaitAlert("404: File Not Found");
        Phone.command("Go to game");

        // With the server stopped, the gateway request fails to connect. Phone.awaitAlert also
        // dismisses the alert, which is what reveals the error text underneath.
        Phone.server.stop();
        Phone.restart();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.awaitAlert("Connection refused");
        Phone.awaitText(AdStrings.errorMessage);
        Phone.command("Go to game");
        Phone.awaitState(17);
    }
}

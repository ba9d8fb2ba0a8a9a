import org.junit.Test;

/** The menu's Exit entry shows Tell a Friend, which sends the SMS; its Exit ends the game. */
public class TellFriendTest {

    @Test
    public void exitEntrySendsTheSmsThenEnds() throws Exception {
        Phone.start();
        Phone.goToGame();
        Phone.keys(Phone.POUND);
        Phone.awaitState(1);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.awaitText("Tell a Friend");
        ((javax.microedition.lcdui.TextField) Phone.item("Friends mobile number: ")).setString("5550199");
        ((javax.microedition.lcdui.TextField) Phone.item("Your message: ")).setString("Try it");
        Phone.command("Send");
        // The SMS stub prints "SMS to <number>: <text>"; the expected text is the typed message
        // followed by the game's own download line.
        Phone.awaitOutput("SMS to 5550199: Try it Get Bananas from http://www.mobile-fun.example/sms/nana/");
        Phone.command("Exit");
        Phone.await("the suite to end", Phone::ended);
    }
}

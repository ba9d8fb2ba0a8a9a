/*
 * Help and Community hand their URLs to the phone, and Exit ends the suite. The Community URL
 * comes from the JAD and carries the signed-in user's details.
 */
import org.junit.Test;

/** Help and Community ask the phone to open their sites; Exit ends the suite. */
public class PlatformRequestTest {

    @Test
    public void helpAndCommunityOpenTheirSitesAndExitEnds() throws Exception {
        Phone.start("UserName: Kim", "PasswordHash: 5f933566e6a228758725650790720349", "SubscriberID: 4471234567",
                "UrlCommunity: http://my.adserver.example/community");
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        // DOWN, DOWN picks the third entry, Community, in the five-entry menu Start, Login,
        // Community, Help, Exit.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // SubscriberID and PasswordHash from the JAD are appended as the query, the hash under the
        // name Hash.
        Phone.awaitOutput("handle the following URL: http://my.adserver.example/community"
                + "?SubscriberID=4471234567&Hash=5f933566e6a228758725650790720349");
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.awaitOutput("handle the following URL: http://wap.adserver.example/wap/feedback.asp");
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.await("the suite to end", Phone::ended);
    }
}

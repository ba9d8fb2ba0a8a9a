/*
 * Renders the portal pages and uses each kind of element on them: page links, the back link, a
 * link handed to the phone's browser, a form sent by GET and by POST, a redirect, and an alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Pages in binary XHTML, their links, forms by GET and POST, alerts and redirects. */
public class PortalPagesTest {

    @Test
    public void pagesRenderAndTheirLinksAndFormsWork() throws Exception {
        Phone.start();
        Phone.await("portal menu", () -> Phone.current() instanceof MenuCanvas);
        Phone.keys(Phone.FIRE);
        Phone.awaitText("Welcome to the portal");
        Phone.select("Portal pages");
        Phone.awaitText("Every element the portal shows.");
        // The first 13 characters are the 12-character title plus the newline that Phone.text
        // adds.
        assertEquals("Portal pages\n", Phone.text().substring(0, 13));
        // Masking with PASSWORD checks only that bit, whatever other constraints the PIN field
        // has.
        assertEquals(TextField.PASSWORD, ((TextField) Phone.item("PIN")).getConstraints() & TextField.PASSWORD);
        // Phone.item throws if the page has fewer than two image items, so this line checks the
        // second image is there.
        Phone.item("image 2");

        Phone.select("Next page");
        Phone.awaitText("This is the next page.");
        Phone.select("Back");
        Phone.awaitText("Every element the portal shows.");
        Phone.select("Open in the browser");
        Phone.awaitOutput("handle the following URL: http://www.adserver.example/more");

        ((TextField) Phone.item("Name")).setString("Kim Lee");
        ((TextField) Phone.item("PIN")).setString("1234");
        ((ChoiceGroup) Phone.item("Colour")).setSelectedIndex(1, true);
        Phone.select("Send by GET");
        Phone.awaitText("name = Kim Lee");
        // The reply echoes each field, including source = demo, which comes from the page itself
        // rather than from any field the test filled in.
        assertTrue(Phone.text().contains("pin = 1234\nsource = demo\nColour = blue"));
        // GET puts the fields in the query and encodes the space in "Kim Lee" as %20.
        assertTrue(Phone.output().contains("Gateway: GET http://www.adserver.example/submit?name=Kim%20Lee&pin=1234"));

        Phone.select("Back");
        Phone.awaitText("Every element the portal shows.");
        ((TextField) Phone.item("Comment")).setString("Nice");
        Phone.select("Send by POST");
        Phone.awaitText("comment = Nice");
        // POST sends the field in the body, so the URL has no query.
        assertTrue(Phone.output().contains("Gateway: POST http://www.adserver.example/submit {comment=Nice}"));

        Phone.select("Back");
        Phone.awaitText("Every element the portal shows.");
        // The moved page is followed through its redirect to the next page.
        Phone.select("A page that moved");
        Phone.awaitText("This is the next page.");
        Phone.select("Back");
        Phone.awaitText("Every element the portal shows.");
        Phone.select("Show a note");
        Phone.await("alert", () -> Phone.current() instanceof Alert);
        assertEquals("Hello from the portal", ((Alert) Phone.current()).getString());
    }
}

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Sends the request for a wanted URL over the gateway connection.  The
 * gateway reads the wanted URL from the X-Hovr-Url header.
 */
final class Request
{
    BrowserForm browser;
    String url;
    String body;
    int mode;
    String method;
    HttpConnection connection;
    OutputStream stream;

    /** Sends the request and returns the status of the answer. */
    final int getResponseCode() throws IOException {
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Hovr-Url", url);

        // With no body, no output stream is opened and no Content-Type is set.
        if (body != null) {
            String type = BrowserForm.contentTypeHackOf(browser);

            if (type != null)
                connection.setRequestProperty("Content-Type", type);

            // The stream is kept in the field so the caller can close it later.
            stream = connection.openOutputStream();
            // getBytes uses the platform's default encoding.
            stream.write(body.getBytes());
            stream.flush();
        }

        // Reading the status sends the request, so method and headers must be set before this.
        return connection.getResponseCode();
    }
}

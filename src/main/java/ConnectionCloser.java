import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Closes a connection and its streams on its own thread.
 */
final class ConnectionCloser extends Thread
{
    HttpConnection connection;
    OutputStream stream;
    InputStream limitedStream;

    /**
     * Closes the body stream, then the request stream, then the connection; the fields must be set
     * before start.
     */
    public final void run() {
        BrowserForm.closeStream(limitedStream);
        BrowserForm.closeOutput(stream);
        BrowserForm.closeConnection(connection);
    }
}

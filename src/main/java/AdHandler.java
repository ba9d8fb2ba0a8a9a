import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives the entries of a BinaryResponses stream.
 */
interface AdHandler
{
    /** Called before the first entry is read. */
    void beginResponse();

    /** Called for each entry with its headers, content type, length and body. */
    void handleEntry(Hashtable headers, String type, long length, InputStream is) throws IOException;

    /** Called after the last entry has been read. */
    void endResponse();
}

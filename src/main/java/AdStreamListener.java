import java.io.InputStream;

/**
 * Receives the response of a fetched URL.
 */
interface AdStreamListener
{
    /**
     * Called with the status code, content type and URL of the answer, and its body.
     */
    void handleResponse(int code, String type, String url, InputStream is);
}

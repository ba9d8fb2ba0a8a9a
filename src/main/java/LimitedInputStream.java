import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most the given count of bytes of a stream, or all of it when the
 * count is negative, and counts the bytes given.
 */
final class LimitedInputStream extends InputStream
{
    private final InputStream in;
    /**
     * A negative limit means no limit.
     */
    private final long limit;
    private long count;

    public LimitedInputStream(InputStream in, long limit) {
        this.in = in;
        this.limit = limit;
    }

    public final int read() throws IOException {
        // Once the limit is reached, this reports end of stream without touching the wrapped
        // stream.
        if (limit >= 0 && count >= limit)
            return -1;

        int b = in.read();

        if (b >= 0)
            count++;

        return b;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (limit >= 0) {
            if (count >= limit)
                return -1;

            // Shortens the read so it never passes the limit: limit 100, count 90, length 64 reads
            // at most 10. The cast fits because the value is below length.
            if (length > limit - count)
                length = (int) (limit - count);
        }

        int n = in.read(buffer, offset, length);

        // End of stream (-1) and empty reads leave the count unchanged.
        if (n > 0)
            count += n;

        return n;
    }

    public final void close() throws IOException {
        // Closing this also closes the wrapped stream.
        in.close();
    }

    /** The count of bytes given so far. */
    public final long bytesRead() {
        return count;
    }
}

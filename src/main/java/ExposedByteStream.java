import java.io.ByteArrayOutputStream;

/**
 * This is a class that extends ByteArrayOutputStream to expose the
 * underlying buf and contained bytes.
 *
 */
public final class ExposedByteStream extends ByteArrayOutputStream
{

    /** Creates a new instance of ExposedByteStream */
    public ExposedByteStream(int size) {
        super(size);
    }

    /**
     * Get the underlying buf.
     */
    public final byte[] getBuffer() {
        // This is the stream's own array, not a copy; only the first getCount() bytes are valid,
        // and later writes may replace it.
        return buf;
    }

    /**
     * Get the size of the underlying buffer that is in use.
     */
    public final int getCount() {
        return count;
    }

}

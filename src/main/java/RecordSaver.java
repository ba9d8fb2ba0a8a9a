import javax.microedition.rms.RecordStore;

/**
 * This thread is used to asynchronously write a received ad to its own
 * record store.
 *
 */
final class RecordSaver extends Thread
{

    /** The name of the underlying record store. */
    private String storeName;

    /** Data fields this thread is to persist. */
    String url;
    String transactionIds;
    String placement;
    String usesLeft;
    String expiryDate;
    String contentType;
    byte[] content;

    /** If an Exception was thrown, this field will be set. */
    private Exception error;

    /**
     * Construct a RecordSaver to write the given fields to the specified
     * <em>storeName</em> in the background.
     */
    public RecordSaver(String storeName, String url, String transactionIds,
            String placement, String usesLeft, String expiryDate, String contentType,
            byte[] content) {
        this.storeName = storeName;
        this.url = url;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.usesLeft = usesLeft;
        this.expiryDate = expiryDate;
        this.contentType = contentType;
        this.content = content;
    }

    /** Write the specified record to the record store in the background. */
    public final void run() {
        // A usesLeft of "0" writes nothing.
        if ("0".equals(usesLeft)) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            Thread.yield();
            // Fields go to fixed record slots 1 to 6 and the content to slot 7; readers depend on
            // this numbering.
            AdCacheManager.writeStringRecord(rs, 1, url);
            AdCacheManager.writeStringRecord(rs, 2, transactionIds);
            AdCacheManager.writeStringRecord(rs, 3, placement);
            AdCacheManager.writeStringRecord(rs, 4, usesLeft);
            AdCacheManager.writeStringRecord(rs, 5, expiryDate);
            AdCacheManager.writeStringRecord(rs, 6, contentType);
            Thread.yield();
            // Content is written last; the reference is dropped afterwards so the bytes can be
            // freed.
            AdCacheManager.writeRecordBytes(rs, 7, content);
            content = null;
        } catch (Exception e) {
            // Errors are kept rather than thrown; read getError once the thread has finished.
            error = e;
        } finally {
            // Runs even when the store failed to open, with rs still null.
            BrowserForm.closeStore(rs);
        }
    }

    /** Return the Exception that was thrown while writing to the store.*/
    public final Exception getError() {
        return error;
    }

}

import javax.microedition.rms.RecordStore;

/**
 * This thread is used to asynchronously write the login information to
 * the record store this app maintains.
 *
 */
final class RecordSaver extends Thread
{

    /** The name of the underlying record store. */
    private String storeName;

    /** Data fields this thread is to persist. */
    String url;
    String userName;
    String password;
    String enabled;
    String token;
    String extra;
    byte[] avatarData;

    /** If an Exception was thrown, this field will be set. */
    private Exception error;

    /**
     * Construct a RecordSaver to write the given fields to the specified
     * <em>storeName</em> in the background.
     */
    public RecordSaver(String storeName, String url, String userName,
            String password, String enabled, String token, String extra,
            byte[] avatarData) {
        this.storeName = storeName;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.enabled = enabled;
        this.token = token;
        this.extra = extra;
        this.avatarData = avatarData;
    }

    /** Write the specified record to the record store in the background. */
    public final void run() {
        if ("0".equals(enabled)) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            Thread.yield();
            AdCacheManager.writeStringRecord(rs, 1, url);
            AdCacheManager.writeStringRecord(rs, 2, userName);
            AdCacheManager.writeStringRecord(rs, 3, password);
            AdCacheManager.writeStringRecord(rs, 4, enabled);
            AdCacheManager.writeStringRecord(rs, 5, token);
            AdCacheManager.writeStringRecord(rs, 6, extra);
            Thread.yield();
            AdCacheManager.writeRecordBytes(rs, 7, avatarData);
            avatarData = null;
        } catch (Exception e) {
            error = e;
        } finally {
            BrowserForm.closeStore(rs);
        }
    }

    /** Return the Exception that was thrown while writing to the store.*/
    public final Exception getError() {
        return error;
    }

}

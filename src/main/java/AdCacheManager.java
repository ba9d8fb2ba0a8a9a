/*
 * Caches the ads from a server response in one record store per ad, named "AdCache" plus a
 * counter. It also keeps a table-of-contents store, "AdCacheTOC", that holds the login fields, the
 * list of cached ad numbers, the response settings, an event log and the menu data. A response is
 * processed in order: beginResponse, then handleEntry for each entry, then endResponse, which
 * waits for the last background save and writes the table of contents. After that, onEnd may show
 * ads at once. Ads placed "mx" or "st" are held in adsByName rather than saved, so picking and
 * reading ads always checks memory before storage.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Caches ad streams into RecordStore entries. Ads placed "mx" or "st" are
 * kept in memory until runCachedAds is called; all others are saved on a
 * background thread.
 */
public final class AdCacheManager implements AdHandler, TaskListener {
    /**
     * Receives loaded ads, errors and the error screen, and supplies the ad URL given to each new
     * saver.
     */
    private final BrowserForm controller;
    /**
     * Incremented before each use, so the first ad is "AdCache1". As a byte it wraps from 127 to
     * -128, and it is never reset between responses in this class.
     */
    private byte adCounter;
    /**
     * Set by endResponse from the "ShowAdsImmediately" header, with true passed as the fallback.
     * onEnd reads it to decide whether to load ads at once.
     */
    private boolean showImmediately;

    /**
     * Byte numbers of the ads cached during the current response. beginResponse creates the list
     * and endResponse writes it to TOC record 4 and then nulls it, so handleEntry must only run
     * between those two calls.
     */
    private Vector recordIds;

    /**
     * Unsaved "mx" and "st" ads, keyed by store name. pickAdIds and loadAdRecord look here before
     * opening a store of that name.
     */
    private Hashtable adsByName = new Hashtable();
    /**
     * The saver thread currently writing an ad, or null. waitForCurrentThread joins it before the
     * next one starts, so at most one runs at a time.
     */
    private RecordSaver currentThread;
    /**
     * Headers of the menu-options entry. endResponse reads the TOC settings from them, so a
     * response without that entry leaves this null.
     */
    private Hashtable headers;
    /**
     * Body of the menu-options entry, which endResponse stores as TOC record 11.
     */
    private byte[] menuData;

    /** Appends an ad operation to the "AdCacheTOC" table of contents. */
    public static void recordAdEntry(char type, String value) {
        // A null value adds nothing to the log.
        if (value == null) return;

        RecordStore store = null;
        try {
            // Passing false means the TOC must already exist; if it does not, the exception is
            // swallowed and nothing is logged.
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 5 is a space-separated log, and a missing record reads as empty. For example,
            // "a=0@1000" plus type 'a' and value "0" at time 2000 becomes "a=0@1000 a=0@2000".
            StringBuffer entries = new StringBuffer(readStringRecord(store, 5, ""));
            if (entries.length() > 0)
                entries.append(' ');

            entries.append(type).append('=').append(value)
                    .append('@').append(new Date().getTime());
            writeStringRecord(store, 5, entries.toString());
        } catch (RecordStoreException rex) {
        } finally {
            // Also runs when opening failed, in which case store is still null.
            BrowserForm.closeStore(store);
        }
    }


    /**
     * Determines if the "AdCacheTOC" table of contents RecordStore contains
     * the necessary data.
     */
    public static boolean hasTocRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Records 1, 2 and 3 hold the user name, subscriber ID and password hash, as
            // saveTocRecords writes them. A missing one reads as null here and makes the result
            // false.
            if (readStringRecord(store, 1, null) == null
                    || readStringRecord(store, 2, null) == null
                    || readStringRecord(store, 3, null) == null)
                return false;
        } catch (RecordStoreException ex) {
            // A TOC store that cannot be opened counts as having no data.
            return false;
        } finally {
            BrowserForm.closeStore(store);
        }
        return true;
    }

    /** Reads the first three fields from the "AdCacheTOC" RecordStore. */
    public static String[] readTocFields() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Elements follow the record order: user name, subscriber ID, password hash. Any
            // element may be null.
            String[] fields = new String[3];
            fields[0] = readStringRecord(store, 1, null);
            fields[1] = readStringRecord(store, 2, null);
            fields[2] = readStringRecord(store, 3, null);
            return fields;
        } catch (RecordStoreException e) {
            // Null signals that the TOC store could not be opened, as opposed to records that are
            // merely missing.
            return null;
        } finally {
            BrowserForm.closeStore(store);
        }
    }

    /**
     * Opens an input stream over a copy of record 11 of the table of
     * contents; the store itself is closed again before this returns.
     */
    public static DataInputStream openTocStream() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 11 holds the menu data saved by endResponse. If it is missing, null is
            // returned.
            byte[] tocParts = readRecordBytes(store, 11, null);
            return tocParts == null ? null
                    : new DataInputStream(new ByteArrayInputStream(tocParts));
        } catch (Exception ignoreEx) {
        } finally {
            BrowserForm.closeStore(store);
        }
        // Reached after any exception while opening or reading.
        return null;
    }

    /**
     * Reads the cached ads from the record store and sends them to the
     * specified controller.
     */
    public final boolean loadCachedAds(BrowserForm controller, boolean immediate) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 8 holds the "ConcurrentAds" header value; a missing or non-numeric value
            // makes the count 1.
            int numberOfAds = readIntRecord(store, 8, 1);
            // Record 4 is the list of ad numbers written by endResponse, one byte per ad.
            byte[] recordIds = readRecordBytes(store, 4, null);
            byte[] pickedIds = pickAdIds(recordIds, numberOfAds, immediate);
            // When no ad qualifies, every listed ad store is deleted, including ones whose uses
            // ran out or that expired. A store that is already gone raises
            // RecordStoreNotFoundException, which ends the deletion and falls through to return
            // false.
            if (pickedIds.length == 0) {
                if (recordIds != null) {
                    for (int i = 0; i < recordIds.length; i++)
                        RecordStore.deleteRecordStore("AdCache" + recordIds[i]);
                }
                return false;
            }

            // Control passes to the controller with the picked numbers, one byte each.
            controller.loadAd(pickedIds, immediate);
            return true;
        } catch (RecordStoreFullException e) {
            controller.showException(e);
            return false;
        } catch (RecordStoreNotFoundException ignored) {
        } catch (RecordStoreException e) {
            // RecordStoreNotFoundException is caught first because it is a subclass of
            // RecordStoreException, so a missing store gives false without an error being shown.
            controller.showException(e);
            return false;
        } finally {
            BrowserForm.closeStore(store);
        }
        return false;
    }

    /**
     * Decrements the remaining uses of the specified ad, passes the matching
     * transaction ID to the controller and returns the ad's cached content.
     */
    public final Object[] loadAdRecord(BrowserForm controller, String adName) {
        RecordStore store = null;
        String usesLeft;
        String transactionIds;
        String contentType;
        byte[] content;
        // An in-memory ad takes precedence over a record store of the same name.
        RecordSaver adRecord = (RecordSaver) adsByName.get(adName);
        if (adRecord == null) {
            try {
                store = RecordStore.openRecordStore(adName, false);
                // Record 4 counts the uses left; a missing value reads as 1 and is stored back as
                // 0. A stored "3" is rewritten as "2".
                usesLeft = "" + (readIntRecord(store, 4, 1) - 1);
                writeIntRecord(store, 4, Integer.parseInt(usesLeft));
                // The transaction IDs, content type and content come from records 2, 6 and 7; any
                // of them may be null if missing.
                transactionIds = readStringRecord(store, 2, null);
                contentType = readStringRecord(store, 6, null);
                content = readRecordBytes(store, 7, null);
            } catch (RecordStoreException ex) {
                controller.showException(ex);
                return null;
            } finally {
                BrowserForm.closeStore(store);
            }
        } else {
            // For in-memory ads the countdown changes only the saver's field, with a missing value
            // read as 1.
            int remaining = parseInt(adRecord.usesLeft, 1);
            usesLeft = "" + (remaining - 1);
            adRecord.usesLeft = usesLeft;
            transactionIds = adRecord.transactionIds;
            contentType = adRecord.contentType;
            content = adRecord.content;
        }

        // The transaction IDs form a comma-separated list, and one is chosen according to how many
        // uses have already been taken.
        if (transactionIds != null) {
            int i = 0;
            char ch = ',';
            Vector v = new Vector();
            StringBuffer sb = new StringBuffer();
            for (i = 0; i < transactionIds.length(); i++) {
                if ((ch = transactionIds.charAt(i)) == ',') {
                    v.addElement(sb.toString());
                    sb.setLength(0);
                } else sb.append(ch);
            }

            // The last segment is added after the loop, so "a,b,c" gives three entries and an
            // empty string gives one empty entry.
            v.addElement(sb.toString());
            // With three IDs and a count of 3 before this call, usesLeft is now "2", so the index
            // is 3 - 2 - 1 = 0; the next call gives 1. An index outside the list, such as when
            // more uses were granted than there are IDs, falls back to the first ID.
            int index = v.size() - Integer.parseInt(usesLeft) - 1;
            if (index >= v.size() || index < 0)
                index = 0;

            String transactionId = (String) v.elementAt(index);
            // Trimming drops spaces written around the commas.
            controller.setID(transactionId.trim());
        }

        // The type comes first, then the bytes. This array is also returned when there are no
        // transaction IDs.
        return new Object[]{contentType, content};
    }

    /**
     * @param allRecordIds All cached ad record IDs.
     * @return <code>numberOfAds</code> record IDs selected at random from the
     *         specified ids. Only unexpired records with uses left whose
     *         placement fits <code>immediate</code> are considered.
     */
    private byte[] pickAdIds(byte[] allRecordIds, int numberOfAds,
                             boolean immediate) {
        // A missing record 4 yields no picks, which makes loadCachedAds return false.
        if (allRecordIds == null)
            return new byte[0];

        long curTime = new Date().getTime();
        RecordStore store = null;
        Vector availableRecords = new Vector();
        for (int i = 0; i < allRecordIds.length; i++) {
            // Numbers are boxed as Byte so they can be held in Vectors and compared with contains.
            Byte recordId = new Byte(allRecordIds[i]);
            // The Byte prints in decimal, matching the names handleEntry builds from adCounter.
            String adName = "AdCache" + recordId;
            String disposition = null;
            long expiry = 0L;
            int usesLeft = 0;
            RecordSaver adRecord = (RecordSaver) adsByName.get(adName);
            if (adRecord == null) {
                // If the store cannot be opened, usesLeft stays 0, so the ad is skipped below.
                try {
                    store = RecordStore.openRecordStore(
                            "AdCache" + recordId, false);
                    // A missing uses count reads as 1, and a missing or unparsable expiry reads as
                    // Long.MAX_VALUE, so that ad never expires.
                    usesLeft = readIntRecord(store, 4, 1);
                    disposition = readStringRecord(store, 3, null);
                    expiry = readLongRecord(store, 5, Long.MAX_VALUE);
                } catch (RecordStoreException ignoreEx) {
                } finally {
                    BrowserForm.closeStore(store);
                }
            } else {
                usesLeft = parseInt(adRecord.usesLeft, 1);
                expiry = parseLong(adRecord.expiryDate, Long.MAX_VALUE);
                disposition = adRecord.placement;
            }

            // Ads with no uses left, or whose expiry time in milliseconds is before now, are
            // excluded.
            if (usesLeft <= 0 || expiry < curTime)
                continue;

            // An "st" ad is only offered when immediate is true and an "en" ad only when it is
            // false; any other placement is offered in both cases.
            if ("st".equals(disposition) && !immediate)
                continue;

            if ("en".equals(disposition) && immediate)
                continue;

            availableRecords.addElement(recordId);
        }
        // If there are no more candidates than requested, all are returned in list order. A count
        // of zero or less with more candidates returns an empty array.
        if (numberOfAds >= availableRecords.size())
            return toByteArray(availableRecords);
        Vector results = new Vector();
        Random randomizer = new Random();
        // Draws numberOfAds distinct ads, retrying whenever a draw repeats. With 5 candidates and
        // 2 wanted, the second draw repeats until it differs from the first. This ends because
        // numberOfAds is below the candidate count here.
        for (int i = 0; i < numberOfAds; i++) {
            Byte result;
            do {
                result = (Byte) availableRecords.elementAt(BrowserForm
                        .randomIndex(randomizer, availableRecords.size()));
            } while (results.contains(result));
            results.addElement(result);
        }
        return toByteArray(results);
    }

    /**
     * Any failure to read, including a missing record ID, returns null.
     */
    private static byte[] readRecordBytes(RecordStore store, int recordId,
                                          byte[] defaultValue) {
        try {
            return store.getRecord(recordId);
        } catch (Exception rsnfex) {
        }
        return null;
    }

    /** Reads an int record; missing or unparsable records read as 1. */
    private static int
    readIntRecord(RecordStore store, int recordId, int defaultValue) {
        return parseInt(readStringRecord(store, recordId, null), 1);
    }

    /**
     * Null or non-numeric text returns the default; for example, "x" with a default of 1 gives 1.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * A missing record or non-numeric text returns defaultValue; pickAdIds passes Long.MAX_VALUE
     * for expiry.
     */
    public static long readLongRecord(RecordStore store, int recordId,
                                      long defaultValue) {
        return parseLong(readStringRecord(store, recordId, null),
                defaultValue);
    }

    private static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Decodes with the platform default encoding, matching getBytes in writeStringRecord. Any
     * failure, including a missing record, returns defaultValue.
     */
    public static String
    readStringRecord(RecordStore store, int recordId, String defaultValue) {
        try {
            return new String(store.getRecord(recordId));
        } catch (Exception rsnfex) {
        }
        return defaultValue;
    }


    /**
     * Writes the contents of the "AdCacheTOC" table of contents to the record
     * store.
     *
     * @return <code>true</code> if the table of contents was successfully
     * updated; otherwise <code>false</code>.
     */
    public static boolean saveTocRecords(String userName, String passwordHash, String subscriberId)
            throws RecordStoreException {
        // If any argument is null, the store is left untouched and the result is false.
        if (userName == null || passwordHash == null || subscriberId == null)
            return false;

        RecordStore store = null;
        try {
            // Creates the TOC if needed. The subscriber ID goes to record 2 and the password hash
            // to record 3, the reverse of the parameter order.
            store = RecordStore.openRecordStore("AdCacheTOC", true);
            writeStringRecord(store, 1, userName);
            writeStringRecord(store, 2, subscriberId);
            writeStringRecord(store, 3, passwordHash);
        } finally {
            BrowserForm.closeStore(store);
        }
        // Store errors propagate to the caller, so true means all three writes succeeded.
        return true;
    }

    /**
     * Record IDs start at 1 and rise by one per added record, so gaps are filled with empty
     * records until the data lands exactly at recordId. For example, with next ID 3 and a target
     * of 5, empty records 3 and 4 are added and then the data becomes record 5.
     */
    public static void
    writeRecordBytes(RecordStore store, int recordId, byte[] bytes)
            throws RecordStoreException {
        // A null value is stored as an empty record.
        if (bytes == null)
            bytes = new byte[0];

        // An ID below the next ID is overwritten in place.
        if (store.getNextRecordID() > recordId) {
            store.setRecord(recordId, bytes, 0, bytes.length);
            return;
        }
        while (store.getNextRecordID() < recordId) {
            try {
                store.addRecord(new byte[0], 0, 0);
            } catch (RecordStoreException addEx) {
                // Each rethrow wraps the original exception and names the stage that failed.
                throw new RecordStoreException("Failed at addRecord part 1."
                        + "\n\n" + addEx);
            }
        }
        try {
            store.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreException addEx) {
            throw new RecordStoreException("Failed at addRecord part 2."
                    + "\n\n" + addEx);
        }
    }

    private static void
    writeIntRecord(RecordStore store, int recordId, int value)
            throws RecordStoreException {
        writeStringRecord(store, recordId, Integer.toString(value));
    }

    public static void
    writeStringRecord(RecordStore store, int recordId, String value)
            throws RecordStoreException {
        // Null writes an empty record, which readStringRecord later returns as "" rather than as
        // its default.
        byte[] bytes = null;
        if (value != null)
            bytes = value.getBytes();

        writeRecordBytes(store, recordId, bytes);
    }

    /**
     * Every element of the vector must be a Byte, or the cast fails.
     */
    private static byte[] toByteArray(Vector vector) {
        byte[] array = new byte[vector.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = ((Byte) vector.elementAt(i)).byteValue();

        return array;
    }

    /** Constructor. */
    public AdCacheManager(BrowserForm controller) {
        // No ad list exists until beginResponse is called.
        this.controller = controller;
    }


    /**
     * Called by the URL reading thread to cache a received ad. Menu options
     * are kept until endResponse. Ads placed "mx" or "st" are kept in memory
     * until runCachedAds; all others are saved by a RecordSaver thread once
     * the previous one has finished.
     */
    public final void handleEntry(Hashtable headers, String contentType,
                                   long length, InputStream bodyInput)
            throws IOException {
        // The menu-options entry is kept whole for endResponse rather than stored now.
        if (contentType.equals("application/vnd.hovr.menu+options")) {
            this.headers = headers;
            // The length is cast to int, and the entire body is read into memory.
            this.menuData = new byte[(int) length];
            BrowserForm.readFullyInto(bodyInput, 0, menuData);
            return;

        }

        // Only binary XHTML and image entries are cached; any other content type is ignored.
        if (contentType.equals("application/vnd.hovr.binary+xhtml")
                || contentType.startsWith("image")) {
            String maxCount = (String) headers.get("Count");
            String txid = (String) headers.get("TransactionIDs");
            String placement = (String) headers.get("GamePlacement");
            String expiryDate = (String) headers.get("ExpiryDate");
            // The buffer starts at 30 bytes per header.
            ExposedByteStream extraBytes = new ExposedByteStream(headers.size() * 30);
            DataOutputStream extra = new DataOutputStream(extraBytes);
            byte[] record = null;
            // Record layout: the bytes of BrowserForm.contentType, then key and value UTF pairs,
            // an empty string, the content type, the body length, and then the body itself.
            for (int i = 0; i < BrowserForm.contentType.length; i++)
                extra.writeByte(BrowserForm.contentType[i]);
            for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String value = (String) headers.get(key);
                extra.writeUTF(key);
                extra.writeUTF(value);
            }

            // The empty string marks the end of the header pairs for a reader.
            extra.writeUTF("");
            extra.writeUTF(contentType);
            extra.writeLong(length);
            record = new byte[extraBytes.getCount() + (int) length + 64];
            System.arraycopy(extraBytes.getBuffer(), 0, record, 0, extraBytes.getCount());
            // The body is read straight into the record array just after the header block.
            BrowserForm.readFullyInto(bodyInput, extraBytes.getCount(), record);
            // The number is added to the list even for in-memory ads, so the TOC lists them too.
            adCounter++;
            recordIds.addElement(new Byte(adCounter));
            RecordSaver newThread = new RecordSaver(
                    "AdCache" + adCounter, controller.getAdUrl(), txid,
                    placement, maxCount, expiryDate, contentType, record);

            // "mx" and "st" ads are not saved now; runCachedAds runs their savers later.
            if ("mx".equals(placement) || "st".equals(placement)) {
                adsByName.put("AdCache" + adCounter, newThread);
                return;
            }
            // The previous save must finish first, and any error it recorded is rethrown here as a
            // RuntimeException.
            waitForCurrentThread();
            currentThread = newThread;
            currentThread.start();
        }
    }

    /**
     * Waits for the last ad to be saved, then writes the table of contents.
     */
    public final void endResponse() {
        // The last background save must finish before the TOC lists that ad.
        waitForCurrentThread();
        final String cacheTocName = "AdCacheTOC";
        RecordStore store = null;
        try {
            // TOC layout: 4 ad numbers, 5 log cleared, 6 time written, 7 "Interval", 8
            // "ConcurrentAds", 9 "MaxReports", 10 zero, 11 menu data. A missing header writes an
            // empty record.
            writeRecordBytes(store = RecordStore.openRecordStore(
                    cacheTocName, true), 4, toByteArray(recordIds));
            writeStringRecord(store, 5, "");
            long currentTime = new Date().getTime();
            writeStringRecord(store, 6, Long.toString(currentTime));
            writeStringRecord(store, 7, (String) headers.get("Interval"));
            writeStringRecord(store, 8, (String) headers.get("ConcurrentAds"));
            writeStringRecord(store, 9, (String) headers.get("MaxReports"));
            writeIntRecord(store, 10, 0);
            writeRecordBytes(store, 11, menuData);
            showImmediately = BrowserForm.parseBooleanOr((String) headers.get(
                    "ShowAdsImmediately"), true);
        } catch (RecordStoreException x) {
            // Failures become unchecked exceptions, so callers get no boolean result.
            throw new RuntimeException("Failed to create record store.\n\n"
                    + x.toString());
        } catch (Exception x) {
            throw new RuntimeException("Error encountered caching ads.\n\n"
                    + x.toString());
        } finally {
            // State is cleared even on failure, so the next response needs beginResponse again.
            menuData = null;
            headers = null;
            recordIds = null;
            BrowserForm.closeStore(store);
        }
    }

    public final void beginResponse() {
        recordIds = new Vector();
    }

    public final void onEnd() {
        // If ads are not shown immediately, or none qualifies, an 'a' entry with value "0" is
        // logged and navigation resumes.
        boolean loaded = !showImmediately ? false
                : loadCachedAds(controller, true);
        if (!loaded) {
            recordAdEntry('a', "0");
            controller.getNavigator().resumeAfterCheck();
        }
    }

    public final void onBegin() {
    }

    public final void onError(Exception error) {
        // A SecurityException only shows the fallback. Any other error is logged, shown, and
        // replaces the form contents with an error message and a go-to-game command.
        if (error instanceof SecurityException) controller.showFallback();
        else {
            recordAdEntry('a', "0");
            controller.showException(error);
            controller.deleteAll();
            controller.setTitle(AdStrings.errorTitle);
            controller.append(AdStrings.errorMessage);
            controller.addCommand(controller.gotoGameCommand);
        }
    }

    /**
     * After joining, an error recorded by the saver is rethrown, and currentThread is cleared only
     * when there was none. An interrupt while waiting also becomes a RuntimeException.
     */
    private void waitForCurrentThread() {
        if (currentThread != null) {
            if (currentThread.isAlive()) {
                try {
                    currentThread.join();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex.toString());
                }
            }
            Throwable t;
            if ((t = currentThread.getError()) != null)
                throw new RuntimeException(t.toString());

            currentThread = null;
        }
    }

    public final void runCachedAds() {
        // Each saver's run is called directly on the caller's thread, one after another, and the
        // savers stay in adsByName afterwards.
        for (Enumeration e = adsByName.elements(); e.hasMoreElements(); ) {
            RecordSaver saver = (RecordSaver) e.nextElement();
            saver.run();
        }
    }
}

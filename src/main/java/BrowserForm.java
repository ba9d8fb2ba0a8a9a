import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Form that displays binary XHTML screens and ads.  BrowserForm keeps
 * track of the commands added to it, so they can be removed and restored
 * together.
 */
public final class BrowserForm extends Form implements AdHandler, AdStreamListener, Runnable, CommandListener {

    //* Constants for binary stream manipulation **/
    private final static byte [] menuOptionsType = {
        'M', 'e', 'n', 'u', 'O', 'p', 't', 'i', 'o', 'n', 's'
    };
    private final static byte[] binaryResponsesType = {
        'B', 'i', 'n', 'a', 'r', 'y', 'R', 'e', 's', 'p', 'o', 'n', 's', 'e',
        's'
    };
    final static byte[] contentType = {'C', 'o', 'n', 't', 'e', 'n', 't'};
    private final static byte[] binaryXhtmlType = {
        'B', 'i', 'n', 'a', 'r', 'y', 'X', 'H', 'T', 'M', 'L'
    };

    /** The form identifier **/
    private String formId;
    /** Command used to navigate to links **/
    private Command itemCommand;
    /** The command used to start the game **/
    final Command gotoGameCommand;
    /** The command used to exit the BrowserForm **/
    private Command exitCommand;
    /** Fallback end command **/
    private Command endCommand;
    /** Command used to show the next ad **/
    private Command nextAdCommand;
    /** The Image for the current ad **/
    private Image adImage;
    /** Parameters for the current ad **/
    private Hashtable adHeaders;
    /** The AdCacheManager that handles ad loading and caching **/
    private AdCacheManager adLoader = new AdCacheManager(this);
    /** The MIDlet that created this BrowserForm **/
    private final MIDlet midlet;
    //* The GameID application attribute value. **/
    private String gameId;
    //* The ContentTypeHack application attribute value. **/
    private String contentTypeHack = null;
    //* The DistributorID application attribute value. **/
    private String distributorId;
    /** The size of the screen **/
    private String screenSize;
    /** The SystemTimeout application attribute value, passed to
     * Connector.open as its timeouts flag. **/
    private boolean systemTimeout;
    /** true when ads are served from the ad cache **/
    private boolean adCaching;
    /** The Debug application attribute value. **/
    private boolean debug;
    /** The URL for the ads server. **/
    private String adUrl;
    /** The URL for the gateway **/
    private String gatewayUrl;
    /** The URL used for login **/
    private String loginUrl;
    /** The URL used to access help **/
    private String helpUrl;
    /** The URL used to access the community wap site **/
    private String communityUrl;
    /** The instance that manages this BrowserForm **/
    private WRAPPER navigator;
    /** The indexes of the records used to cache ads. **/
    private byte[] adCacheIds;
    /** Current index when displaying ads **/
    private int adIndex;
    /** When set, the last ad offers the go-to-game command instead of
     * the end command. **/
    private boolean lastAd;
    /**
     * Stack of the open form sections.  Elements read from the binary
     * XHTML stream are added to the section on top of the stack.
     **/
    private Stack sectionStack = new Stack();


    /**
     * Constructs a BrowserForm.  It relies on the AppProperties from the
     * BrowserForm's MIDlet for some initialization parameters.
     *
     * @param midlet The MIDlet that owns this form
     *
     */
    public BrowserForm (MIDlet midlet) {
        super(null);

        if (midlet == null)
            throw new NullPointerException("midlet object cannot be null.");

        itemCommand = new Command(AdStrings.backLabel, Command.OK, 1);
        gotoGameCommand = new MenuItem("cmd:gotoGame",
                AdStrings.gotoGameLabel, Command.EXIT, 0);
        exitCommand = new MenuItem("cmd:exit", AdStrings.exitLabel,
            Command.EXIT, 0);
        endCommand = new MenuItem("cmd:end", AdStrings.exitLabel, Command.EXIT, 0);
        nextAdCommand = new MenuItem("cmd:nextAd",
                AdStrings.nextAdLabel, Command.EXIT, 0);

        setCommandListener(this);

        this.midlet = midlet;

        // Read application properties
        gatewayUrl = this.midlet.getAppProperty("Gateway");
        // Defaults: SystemTimeout true, AdCaching true, Debug false. Values other than "true" or
        // "false" also fall back to these.
        systemTimeout = parseBooleanOr(this.midlet.getAppProperty("SystemTimeout"), true);
        gameId = this.midlet.getAppProperty("GameID");
        contentTypeHack = this.midlet.getAppProperty("ContentTypeHack");
        distributorId = this.midlet.getAppProperty("DistributorID");

        adUrl = this.midlet.getAppProperty("UrlAd");
        loginUrl = this.midlet.getAppProperty("UrlLogin");
        helpUrl = this.midlet.getAppProperty("UrlHelp");
        communityUrl = this.midlet.getAppProperty("UrlCommunity");

        screenSize = getWidth() + "x" + getHeight();

        adCaching = parseBooleanOr(this.midlet.getAppProperty("AdCaching"), true);
        debug = parseBooleanOr(this.midlet.getAppProperty("Debug"), false);

        String username = this.midlet.getAppProperty("UserName");
        String md5hash = this.midlet.getAppProperty("PasswordHash");
        String userid = this.midlet.getAppProperty("SubscriberID");

        // SubID and Hash are used only when SubscriberID and PasswordHash are absent.
        if (userid == null)
            userid = this.midlet.getAppProperty("SubID");

        if (md5hash == null)
            md5hash = this.midlet.getAppProperty("Hash");

        // Credentials from the application properties are saved only when no TOC records exist
        // yet. Existing records are never overwritten here.
        try {
            // Configure our login credential record store(s)
            if (!AdCacheManager.hasTocRecords())
                AdCacheManager.saveTocRecords(username, md5hash, userid);
        }
        catch (RecordStoreException e) {
            // Save errors are shown only in debug mode.
            showDebugAlert(AdStrings.saveErrorText);
        }

        // Defaults

        if (adUrl == null)
            adUrl = "http://www.adserver.example:8080/GetAd.ashx";

        if (gatewayUrl == null)
            gatewayUrl = "http://www.adserver.example:8080/Gateway.ashx";

        if (loginUrl == null)
            loginUrl = "http://www.adserver.example:8080/Login.ashx";

        if (helpUrl == null)
            helpUrl = "http://wap.adserver.example/wap/feedback.asp";

        if (communityUrl == null)
            communityUrl = "http://my.adserver.example";
    }

    /**
     * The local list mirrors the form's commands. Each add appends, even for a command already
     * present, and each remove drops one occurrence.
     */
    public final void removeCommand(Command cmd) {
        super.removeCommand(cmd);
        commands.removeElement(cmd);
    }

    /** Adds a command to the form.  BrowserForm keeps track of what
     * commands have been added.
     *
     * @param cmd Command to be added **/
    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
        commands.addElement(cmd);
    }

    /**
     * Field initializers run before the constructor body, so this list exists before any command
     * is added.
     */
    private Vector commands = new Vector();

    /**
     * Starts a new ad browsing session and shows the first set of ads.
     *
     */
    public final void startSession() {
        // With caching on and no cached ads, an 'a' entry of "-1" is recorded and the application
        // exits at once.
        if (adCaching) {
            if (!adLoader.loadCachedAds(this, false)) {
                AdCacheManager.recordAdEntry('a', "-1");
                navigator.exitApp();
                midlet.notifyDestroyed();
            }
        }
        else {
            fetchAd(false, "en", new CommandAddTask(this, exitCommand));
        }
    }

    /**
     * Fetches ads from the server.  Ads are automatically added using the
     * handleXxx methods of the AdHandler interface.
     *
     * @param forceLogin Value sent as the 'g' request parameter
     * @param placement The ads' placement, sent as the 'h' request parameter
     * @param listener Listener notified about the request task
     *
     */
    private void fetchAd(boolean forceLogin, String placement, TaskListener listener) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            // TOC record 2 holds the subscriber id and record 5 the ad entries. A missing value is
            // omitted from the parameters.
            String subscriberId = AdCacheManager.readStringRecord(rs, 2, null);
            String adEntries = AdCacheManager.readStringRecord(rs, 5, null);

            String urlParams = getAdParams(forceLogin, placement, subscriberId, adEntries);

            // When the full URL would be under 250 characters, the parameters go in the query
            // string as a GET. Otherwise they are sent as the body, which fetchUrl turns into a
            // POST.
            if (adUrl.length() + urlParams.length() < 250)
                sendRequest(adUrl + '?' + urlParams, null, listener);
            else
                sendRequest(adUrl, urlParams, listener);
        }
        catch (RecordStoreException e) {
            showDebugAlert(AdStrings.saveErrorText);
        }
        finally {
            closeStore(rs);
        }
    }

    /**
     * Parameters use one-letter names. Null values, such as an unset GameID, are left out
     * entirely.
     */
    private String getAdParams(boolean forceLogin, String placement, String subscriberId, String adEntries)
    {
        String versionValue = "3.2";
        String forceLoginValue = forceLogin+"";
        
        StringBuffer params = new StringBuffer();

        appendCharParam(params, 'a', versionValue);
        appendCharParam(params, 'g', forceLoginValue);
        appendCharParam(params, 'h', placement);
        appendCharParam(params, 'b', gameId);
        appendCharParam(params, 'c', distributorId);
        appendCharParam(params, 'i', screenSize);
        appendCharParam(params, 'e', System.getProperty("microedition.jtwi.version"));
        appendCharParam(params, 'd', subscriberId);
        appendCharParam(params, 'f', adEntries);

        return params.toString();
    }

    /**
     * A null value drops the whole pair and its '&'. Example: ("GameID", "g1") appended after
     * "a=1" gives "a=1&GameID=g1".
     */
    public static final void appendParam(StringBuffer params, String paramName, String paramValue)
    {
        if (paramValue == null)
            return;

        if (params.length() > 0)
            params.append('&');

        urlEncodeInto(paramName, params);
        urlEncodeInto(paramValue, params.append('='));
    }

    private static void appendCharParam(StringBuffer params, char paramName, String paramValue)
    {
        if (paramValue == null)
            return;

        if (params.length() > 0)
            params.append('&');

        // One-letter names are appended without encoding. Only the value is encoded.
        params.append(paramName);
        urlEncodeInto(paramValue, params.append('='));
    }

    /**
     * Displays the main menu.  Menu options are read from the TOC record
     * and the application properties "MenuXText" and "MenuXUrl".
     *
     */
    public final void showMenu() {
        // Build the menu items
        Vector menuItems = buildMenu();
        // Create the menu stack
        MenuItem[] items = new MenuItem[menuItems.size()];
        menuItems.copyInto(items);
        MenuCanvas menu = new MenuCanvas(this, items);

        setCurrent(menu);
    }

    public final void navigate(String url) {
        sendRequest(url, null, null);
    }

    public final void navigateWith(String url, String postContent) {
        sendRequest(url, postContent, null);
    }

    private void sendRequest(String url, String content,
                                            TaskListener listener) {
        // The form is made current before its items are replaced, so the loading gauge shows on
        // this form.
        setCurrent(this);

        // Display a "loading" ticker and message
        deleteAll();

        // A non-interactive gauge with maximum -1 (Gauge.INDEFINITE) and CONTINUOUS_RUNNING shows
        // activity without progress.
        Gauge ticker = new Gauge(AdStrings.loadingText, false, -1,
                Gauge.CONTINUOUS_RUNNING);
        ticker.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
                | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        append(ticker);
        append(AdStrings.waitText);

        // Create a task for loading the requested URL
        AdFetchTask fetchTask = new AdFetchTask(this, url, content);
        // Connect the task listener to any listener specified by another class
        fetchTask.setListener(new ChainedTaskListener(this, listener));

        // The check and the assignment share one lock, so two callers cannot both start a worker.
        // While a worker is alive, no new thread is started here.
        synchronized (this) {
            // Start the fetch thread if not already running
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(fetchTask);
                worker.start();
            }
        }
    }
    private Thread worker;

    /**
     * Handles a menu command: records its key, runs its action and then
     * dispatches it.
     *
     * @param command The selected command
     * @param displayable The displayable the command belongs to
     *
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command instanceof MenuItem) {
            MenuItem item = (MenuItem)command;

            String key = item.getKey();
            if (key != null)
                AdCacheManager.recordAdEntry('d', key);

            Runnable action = item.getAction();

            if (action != null)
                action.run();

            dispatchCommand(item);
        }
    }

    /**
     * Executes a link or command key.
     *
     * @param key The command to be executed
     * @param target The target to be used in executing the command
     *
     */
    public final void handleCommand(String key, String target) {
        if (key == null)
            return;

        // If an http url is specified, just request it
        if (key.startsWith("http:")) {
            // Record that the user tapped an ad
            AdCacheManager.recordAdEntry('b', formId);

            // Only target "_self" loads inside this form. Any other target goes to the platform,
            // which may end the MIDlet.
            if ("_self".equals(target))
                navigate(key);
            else
                openPlatformUrl(key);
        }
        else if (key.startsWith("tel:")) {
            AdCacheManager.recordAdEntry('c', formId);
            openPlatformUrl(key);
        }
        // Open the help site
        else if (key.equals("cmd:help")) {
            openPlatformUrl(helpUrl);
        }
        // Open the community site
        else if (key.equals("cmd:community")) {
            String[] params = AdCacheManager.readTocFields();
            StringBuffer uri = new StringBuffer(100);

            // Only fields 1 and 2 of the three TOC fields are sent. Without them the community URL
            // ends in a bare '?'.
            if ((params != null) && (params.length == 3)) {
                appendParam(uri, "SubscriberID", params[1]);
                appendParam(uri, "Hash", params[2]);
            }

            openPlatformUrl(communityUrl + '?' + uri);
        }
        // Start the application
        else if (key.equals("cmd:start")) {
            if (!AdCacheManager.hasTocRecords())
                login(false);
            else if (adCaching) {
                // If we are not loading ads from cache
                if (!adLoader.loadCachedAds(this, true)) {
                    RecordStore rs = null;
                    long interval = 0;
                    long cachedAt = 0;

                    try {
                        rs = RecordStore.openRecordStore("AdCacheTOC",
                            false);
                        interval = AdCacheManager.readLongRecord(rs, 7, 0);
                        cachedAt = AdCacheManager.readLongRecord(rs, 6,
                            0);
                    }
                    catch (RecordStoreException ex1) {}
                    finally {
                        closeStore(rs);
                    }

                    // Within the cache timeout, continue without fetching new ads
                    if ((interval + cachedAt) > (new Date()).getTime()) {
                        AdCacheManager.recordAdEntry('a', "0");
                        navigator.resumeAfterCheck();
                    }
                    else {
                        setTitle(AdStrings.loadingTitle);

                        fetchAd(true, "mx", adLoader);
                    }
                }
            }
            else {
                // Fetch ads from the server; the go-to-game command is
                // added afterwards
                fetchAd(false, "st", new CommandAddTask(this,
                        gotoGameCommand));
            }
        }
        // Exit the application
        else if (key.equals("cmd:exit")) {
            navigator.exitApp();
        }
        // Login
        else if (key.equals("cmd:login")) {
            login(true);
        }
        // Run the game
        else if (key.equals("cmd:gotoGame")) {
            new Thread(this).start();
        }
        // Return to menu
        else if (key.equals("cmd:gotoStart")) {
            showMenu();
        }
        // Next ad to be displayed in the ad chain
        else if (key.equals("cmd:nextAd")) {
            showNextAd();
        }
        // Ad chain end
        else if (key.equals("cmd:end")) {
            Vector itemlist = buildMenu();
            Vector choices = new Vector();

            for (int i = 0; i < itemlist.size(); i++) {
                MenuItem item = (MenuItem)itemlist.elementAt(i);

                String id = item.getId();

                // The end menu keeps non-command items plus the community and exit entries.
                if (!id.startsWith("cmd") || id.equals("cmd:community") ||
                        id.equals("cmd:exit")) {
                    choices.addElement(item);
                }
            }

            MenuItem[] items = new MenuItem[choices.size()];
            choices.copyInto(items);

            setCurrent(new MenuCanvas(this, items));
        }
        // Display an alert dialog, "cmd:alert:<title>:<text>"
        else if (key.startsWith("cmd:alert:")) {
            // Splits at the first ':' after the prefix, so the text may itself contain colons. A
            // key with no second ':' shows nothing.
            key = key.substring("cmd:alert:".length());

            int j = key.indexOf(':');

            if (j != -1)
                showAlert(key.substring(0, j), key.substring(j + 1),
                    AlertType.INFO);
        }
    }

    /**
     * Executes an Item command
     *
     * @param item Item command requesting the execution
     *
     */
    public final void dispatchCommand(MenuItem item) {
        if (item == null)
            return;

        handleCommand(item.getId(), item.getTarget());
    }

    private void login(boolean autoLogin) {
        StringBuffer parameters = new StringBuffer();

        appendParam(parameters, "GameID", gameId);
        appendParam(parameters, "DistributorID", distributorId);

        appendParam(parameters, "DisableAutoLogin",
                autoLogin ? "true" : "false");
        appendParam(parameters, "X-Hovr-User-Agent", "HovrBrowserV3.3");

        sendRequest(loginUrl, parameters.toString(), null);
    }

    /**
     * Handles a server response, dispatching on its status code and
     * content type.
     *
     * @param code HTTP status code
     * @param type Content type of the response
     * @param url The requested URL
     * @param is The response body
     *
     */
    public final void handleResponse(int code, String type, String url, InputStream is) {
        // Only 404 and 500 are turned into errors here. Every other status code goes on to
        // dispatch by content type.
        try {
            switch (code) {
                case HttpConnection.HTTP_NOT_FOUND :
                    throw new Exception("404: File Not Found");

                case HttpConnection.HTTP_INTERNAL_ERROR :
                    byte[] bytes = readAllBytes(is);
                    String msg = new String(bytes);

                    // A 500 whose body is exactly "1000" becomes a SecurityException, which
                    // handleFailure turns into the fallback screen.
                    if (msg.equals("1000"))
                        throw new SecurityException();

                    append(msg);

                    throw new Exception("500: Internal Server Error.\n" +
                        msg);
            }

            if (type == null)
                throw new RuntimeException("Http Content-Type is not valid.  " +
                    type);

            if (type.startsWith("text/plain"))
                append(new String(readAllBytes(is)));
            else if (type.equals("application/vnd.hovr.responses"))
                readResponsesFrom(is, this);
            else if (type.equals(
                        "application/vnd.hovr.binary+xhtml+response"))
                readResponsesFrom(is, this);
            else if (type.equals("application/vnd.hovr.ad+response"))
                readResponsesFrom(is, adLoader);
            else if (type.equals("application/vnd.hovr.binary+xhtml"))
                renderScreen(new DataInputStream(is));
            else
               throw new RuntimeException("Http Content-Type is not valid.  " +
                    type);
        }
        catch (Throwable t) {
            // Every failure, including the ones raised above, reaches the caller unchanged.
            throw rethrowUnchecked(t);
        }
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    public final WRAPPER getNavigator() {
        return navigator;
    }

    final String getAdUrl() {
        return adUrl;
    }

    /**
     * Login fields from every entry's headers are saved to the TOC before the body is handled.
     * Menu-options entries are accepted without further processing; any other unknown type is an
     * IOException.
     */
    public final void handleEntry(Hashtable headers, String type, long length, InputStream is) {
        try {
            String username = (String)headers.get("UserName");
            String password = (String)headers.get("PasswordHash");
            String uid = (String)headers.get("SubscriberID");

            try {
                AdCacheManager.saveTocRecords(username, password, uid);
            }
            catch (RecordStoreException ex) {
                throw new RuntimeException(
                    "Failed to save login information.\n\n" + ex.toString());
            }

            if (type.equals("application/vnd.hovr.binary+xhtml"))
                renderScreen(new DataInputStream(is));
            else if (type.startsWith("image")) {
                adImage = Image.createImage(is);
                adHeaders = headers;
            }
            else if (!type.equals("application/vnd.hovr.menu+options"))
                throw new IOException("Uknown content type: " + type);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private void appendImage(Image image, Hashtable params, String url, String target) {
        ImageItem item = new ImageItem(null, image, 0, null);

        if (url != null) {
            item.setDefaultCommand(itemCommand);
            item.setItemCommandListener(new LinkCommandListener(this, url,
                    target));
        }

        item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

        try {
            // A missing, null or non-numeric "Layout" value leaves the default layout, because any
            // exception from the lookup or the parse is ignored.
            int layout = Integer.parseInt((String)params.get("Layout"));

            item.setLayout(layout);
        }
        catch (Exception ex) {}

        append(item);
    }

    /**
     * Elements outside every form section are not tracked by any FormSubmitter.
     */
    private void trackElement(Element e) {
        if (!sectionStack.isEmpty()) {
            // The top of the section stack should contain the current
            // section we're in, which should be the section the current
            // element belongs to.
            FormSubmitter section = (FormSubmitter)sectionStack.peek();

            // Add our element to the current section
            section.addElement(e);
        }
    }

    private void appendChoice(String label, String[] values, String[] labels) {

        ChoiceItem item = new ChoiceItem(label);

        // Fill in choices
        for (int i = 0; i < values.length; i++)
            item.append(labels[i], null, values[i]);

        item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
        append(item);
        trackElement(item);
    }

    /**
     * Sets the font property value for the text displayed
     *
     * @param item item that the font value will be applied to
     * @param fontStyle Style bits, only the lowest three are used
     * @param fontSize 1 for small, 3 for large, medium otherwise
     * @param fontType monospace, proportional, or system
     *
     */
    private static void applyFont(StringItem item, byte fontStyle,
        byte fontSize, String fontType)
    {
        // Only the low three bits are kept, matching Font.STYLE_BOLD (1), STYLE_ITALIC (2) and
        // STYLE_UNDERLINED (4). Example: 13 becomes 5, which is bold and underlined. A style of -1
        // becomes 7.
        int style = fontStyle & 7;
        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;

        // Process Font Size
        switch (fontSize) {
        case 1 :
            size = Font.SIZE_SMALL;
            break;

        case 2 :
            size = Font.SIZE_MEDIUM;
            break;

        case 3 :
            size = Font.SIZE_LARGE;
            break;
        }

        if (fontType != null) {
            // Process Font Type
            if (fontType.equals("MONOSPACE"))
                face = Font.FACE_MONOSPACE;
            else if (fontType.equals("PROPORTIONAL"))
                face = Font.FACE_PROPORTIONAL;
        }

        // Set the font to the paragraph style
        item.setFont(Font.getFont(face, style, size));
    }

    /**
     * super is called directly so the list keeps every command for restoreCommands.
     */
    final void removeAllCommands() {
        for (int i = 0; i < commands.size(); i++)
            super.removeCommand((Command)commands.elementAt(i));
    }

    final void loadAd(byte[] adCacheIds, boolean lastAd) {
        this.adCacheIds = adCacheIds;
        adIndex = 0;
        this.lastAd = lastAd;
        showNextAd();
    }

    /**
     * Screen layout: "BinaryXHTML", a UTF title, an int element count that is ignored, then
     * elements until the stream ends.
     */
    private void renderScreen(DataInputStream dis) {
        try {
            // A new stack per screen keeps form sections from carrying over from the previous
            // screen.
            sectionStack = new Stack();

            deleteAll();

            // Read the first eleven characters of the input stream.
            // Validate that it says, "BinaryXHTML"
            expectBytes(dis, binaryXhtmlType);

            // Read the title.
            String title = dis.readUTF();

            // An empty title is shown as no title at all.
            if ((title == null) || (title.length() == 0))
                setTitle(null);
            else
                setTitle(title);

            // Read the elementCount. Drop it on the floor.
            dis.readInt();

            // Loop through all the elements, until no more elements
            // are available.
            while (renderElement(dis)) {}

            sectionStack = null;

            append("\n\n" + '.');
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns false only at end of stream. An unknown flag, or a read that fails, is thrown to the
     * caller.
     */
    private boolean renderElement(DataInputStream dataInputStream) {

        // read the next element flag
        int flag = -1;

        // keyboard paramters
        String header = null;
        String text = null;

        // common paramters
        String url = null;
        String target = null;
        int maxSize = 0;

        // fontRules
        String fontType = null;
        byte size = -1;
        byte style = -1;

        try {
            flag = dataInputStream.read();

            if (flag == -1) {
                return false;
            }

            switch (flag) {
            case 0: // Paragraph
                ///////////////////////
                // read the paragraph data.
                ///////////////////////

                // leading int, not used
                dataInputStream.readInt();

                style = dataInputStream.readByte(); // font style

                size = dataInputStream.readByte(); // font size
                fontType = dataInputStream.readUTF(); // font type
                text = dataInputStream.readUTF(); // text

                ///////////////////////
                // draw the paragraph
                ///////////////////////
                StringItem item = new StringItem(null, text);
                applyFont(item, style, size, fontType);
                item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

                append(item);
                break;

            case 1: // Link
                // leading int, not used
                dataInputStream.readInt();

                style = dataInputStream.readByte(); // font style

                size = dataInputStream.readByte(); // font size
                fontType = dataInputStream.readUTF(); // font type
                text = dataInputStream.readUTF(); // text
                url = dataInputStream.readUTF(); // link url
                target = dataInputStream.readUTF(); // link target

                // Draw Controls
                StringItem link = new StringItem(null, text,
                        StringItem.HYPERLINK);

                link.setDefaultCommand(itemCommand);
                link.setItemCommandListener(new LinkCommandListener(this,
                        url, target));

                applyFont(link, style, size, fontType);
                link.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);

                append(link);
                break;

            // readResponse with this as handler runs handleEntry, which sets adImage and adHeaders
            // for image entries. They are cleared after use so a later image element never shows a
            // stale picture.
            case 2: // image no-link
                //read next genericResponse (which holds the image)
                readResponse(dataInputStream, this);

                // Draw Controls
                appendImage(adImage, adHeaders, null, null);

                adImage = null;
                break;

            case 3: // image link
                //read next genericResponse (which holds the image)
                readResponse(dataInputStream, this);

                // Url is the URL to use to follow the link
                url = dataInputStream.readUTF(); // link url
                // Target is the string key to the hyperlink
                target = dataInputStream.readUTF(); // link target

                appendImage(adImage, adHeaders, url, target);
                adImage = null;
                break;

            case 4: // LineBreak
                StringItem lineBreak = new StringItem(null, " \n");
                lineBreak.setLayout(Item.LAYOUT_2
                    | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                append(lineBreak);

                break;

            case 5: // Form Tag
                String method = dataInputStream.readUTF();
                String action = dataInputStream.readUTF();

                FormSubmitter submitter = new FormSubmitter(this, method, action);
                sectionStack.addElement(submitter);
                break;

            case 6: // End Tag
                // An end tag with no open section is ignored.
                if (!sectionStack.isEmpty())
                    sectionStack.pop();
                break;

            case 7: // Property
                String key = dataInputStream.readUTF();
                String value = dataInputStream.readUTF();
                PropertyElement p = new PropertyElement(key, value);
                trackElement(p);
                break;

            case 8:
            case 9: // Text field, password field

                text = dataInputStream.readUTF();
                url = dataInputStream.readUTF();
                maxSize = dataInputStream.readInt();

                // A negative size falls back to 255.
                if (maxSize < 0)
                    maxSize = 255;

                int constraints = TextField.ANY;

                if (flag == 9)
                    constraints = TextField.PASSWORD;

                TextLinkItem linkItem = new TextLinkItem(text, url, maxSize,
                        constraints);
                linkItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                append(linkItem);
                trackElement(linkItem);
                break;

            case 10: // KeyboardPrompt
                ///////////////////////////
                // Read the prompt header.
                ///////////////////////////

                header = dataInputStream.readUTF();

                int choiceCount = dataInputStream.readInt();

                // A negative count is rejected before the arrays are sized. Zero gives a choice
                // with no options.
                if (choiceCount < 0)
                    throw new IOException(
                        "Input binary is not valid.  InputChoiceCount must be a positive number.");

                String[] labels = new String[choiceCount];
                String[] values = new String[choiceCount];

                ///////////////////////////
                // Read the prompt options.
                ///////////////////////////

                for (int index = 0; index < choiceCount; index++) {
                    labels[index] = dataInputStream.readUTF();
                    values[index] = dataInputStream.readUTF();
                }

                ////////////////////////////
                // Draw the inputBox.
                ////////////////////////////
                appendChoice(header, values, labels);
                break;

            case 11: // Form Button
                text = dataInputStream.readUTF();

                Item button = new StringItem(null, text, Item.BUTTON);

                // A button outside any form section gets no command, so selecting it does nothing.
                if (!sectionStack.isEmpty()) {
                    button.setDefaultCommand(itemCommand);
                    button.setItemCommandListener((FormSubmitter)sectionStack.peek());
                }

                button.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
                append(button);
                break;

            default:
                throw new IOException(
                    "Input binary is not valid.  Invalid Element " + flag);
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }

        return true;
    }

    private static void readResponsesFrom(InputStream is, AdHandler handler) throws IOException {
        readResponses(new DataInputStream(is), handler);
    }

    private static void readResponses(DataInputStream dataInputStream, AdHandler handler) throws IOException {
        handler.beginResponse();

        // Read the first bytes of the input stream.
        // Validate that they say, BinaryResponses
        expectBytes(dataInputStream, binaryResponsesType);

        // Read generic response
        while (readResponse(dataInputStream, handler)) {}

        handler.endResponse();
    }

    public final void endResponse() {}

    public final void beginResponse() {}

    /**
     * Entry layout: the bytes "Content", then UTF name/value pairs ended by an empty name, then a
     * UTF content type, a long body length and the body. Returns false only when the stream ends
     * while the marker is being read.
     */
    private static boolean readResponse(DataInputStream dis, AdHandler handler) throws IOException {
        // Validate that the input stream continues with "Content"
        try {
            expectBytes(dis, contentType);
        }
        catch (EOFException ex) {
            return false;
        }


        Hashtable params = new Hashtable();

        // names and values for each parmeter
        String names = null;
        String values = null;

        // read each parameter
        while (true) {
            // read the first param value
            names = dis.readUTF();

            // A zero-length name ends the parameter list, and no value is read for it.
            if (names.length() <= 0)
                break;

            // add it
            values = dis.readUTF();
            params.put(names, values);
        }

        // Read the contentType
        String type = dis.readUTF();

        // Read the length
        long length = dis.readLong();

        // Read the Content Body
        LimitedInputStream stream = new LimitedInputStream(dis, length);
        // The handler sees the body only through a stream limited to length, so it cannot read
        // into the next entry.
        handler.handleEntry(params, type, length, stream);

        // Any body bytes the handler left unread are skipped so the next entry starts on its
        // marker. A short skip fails the whole response.
        if (stream.bytesRead() < length) {
            long size = length - stream.bytesRead();

            if (dis.skip(size) != size)
                throw new IOException("Fail to read " + length
                    + " bytes from the Content Body.");
        }

        return true;
    }

    private void openPlatformUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served. In that case the MIDlet is destroyed here.
            if (midlet.platformRequest(url))
                midlet.notifyDestroyed();
        }
        catch (ConnectionNotFoundException e) {
            showException(e);
        }
    }

    final void showFallback() {
        setTitle(AdStrings.errorTitle);

        deleteAll();
        append(AdStrings.fallbackText);
        addCommand(exitCommand);
        addCommand(new MenuItem(null, Command.ITEM, 1, "cmd:help", "_blank",
                AdStrings.helpLabel));

        setCurrent(this);
    }

    /**
     * Runs on its own thread, started for cmd:gotoGame, which keeps this work off the thread that
     * delivers commands.
     */
    public final void run() {
        try {
            adLoader.runCachedAds();

            Form waitForm = new Form(AdStrings.startingTitle);
            setCurrent(waitForm);

            navigator.resumeAfterCheck();
        }
        catch (Exception e) {
            showAlert(AdStrings.errorTitle, AdStrings.errorPrefix + e.toString(),
                AlertType.ERROR);
        }
    }

    public final void setNavigator(WRAPPER navigator) {
        this.navigator = navigator;
    }

    public final void setGameId(String gameId) {
        this.gameId = gameId;
    }

    final void setID(String id) {
        this.formId = id;
    }

    final void restoreCommands() {
        for (int i = 0; i < commands.size(); i++)
            super.addCommand((Command)commands.elementAt(i));
    }

    final void showException(Exception e) {
        showDebugAlert(e.toString());
    }

    private void showDebugAlert(String text) {
        String title = AdStrings.errorTitle;

        if (debug)
            showAlert(title, text, AlertType.ERROR);
    }

    private void showAlert(String title, String text, AlertType type) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(Alert.FOREVER);

        Display display = Display.getDisplay(midlet);
        display.setCurrent(alert, this);
    }

    /**
     * adIndex must be below adCacheIds.length when this runs. The store name uses the signed
     * decimal byte value. Example: id 3 gives "AdCache3".
     */
    private void showNextAd() {
        String cacheName = "AdCache" + adCacheIds[adIndex];
        Object[] record = adLoader.loadAdRecord(this, cacheName);

        Command nextCommand = nextAdCommand;
        adIndex++;

        // After the last ad, the next command becomes go-to-game when lastAd is set, and the end
        // command otherwise.
        if (adIndex >= adCacheIds.length)
            nextCommand = lastAd ? gotoGameCommand : endCommand;

        removeCommand(nextAdCommand);

        setTitle(AdStrings.loadingText);

        try {
            // A cached record is expected to hold {content type String, content bytes}. Any other
            // shape deletes that store and reports an error, which is shown only in debug mode.
            if ((record != null) && (record.length == 2) && (record[0] != null) && (record[1] != null)) {
                String contentType = (String)record[0];
                byte [] content = (byte[])record[1];

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));

                // Binary XHTML is rendered into this form through handleEntry. Image ads go to an
                // AdMenuCanvas, which gets the next command and this listener.
                if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
                    readResponse(dis, this);
                    setCurrent(this);
                }
                else if (contentType.startsWith("image")) {
                    AdMenuCanvas adFrame = new AdMenuCanvas(this);
                    readResponse(dis, adFrame);
                    adFrame.addCommand(nextCommand);
                    adFrame.setCommandListener(this);
                    setCurrent(adFrame);
                }

                // Record that the user was shown the advertisement.
                AdCacheManager.recordAdEntry('a', formId);
            }
            else {
                try {
                    RecordStore.deleteRecordStore(cacheName);
                }
                catch (RecordStoreException ex) {}

                throw new Exception("Failed to load ad from record store: " + cacheName);
            }
        }
        catch (Exception ex) {
            showException(ex);
        }
        finally {
            // Make sure the next command is available
            addCommand(nextCommand);
        }
    }

    private void setCurrent(Displayable view) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(view);
    }

    private static void appendBytes(byte [] array, StringBuffer message) {
        for(int j=0; j<array.length; j++)
            message.append((char)array[j]);
    }

    final void handleFailure(Exception e) {
        // A SecurityException shows the fallback screen. Any other failure is reported (in debug
        // mode only) and offers the go-to-game command.
        if (e instanceof SecurityException)
            showFallback();
        else {
            showException(e);
            addCommand(gotoGameCommand);
        }
    }

    /**
     * Builds the menu options used by MenuCanvas: a start option followed
     * by the options read from the TOC record.  When the TOC has none, the
     * MenuXText/MenuXUrl application properties are used, and when those
     * are missing too, the built-in options.
     *
     * @return Vector Collection of menu options to be added to the MenuItem array
     *          by the caller.
     *
     */
    private Vector buildMenu() {
        // The first entry is always "cmd:start", so a size of 1 below means no other option was
        // found.
        DataInputStream is = null;
        Vector menu = new Vector();

        menu.addElement(new MenuItem("cmd:start", AdStrings.startLabel,
                 Command.ITEM, 0));

        try {
            // Read menu entry records from the TOC until the stream ends
            is = AdCacheManager.openTocStream();
            expectBytes(is, menuOptionsType);

            // This loop ends only when a read throws, normally at end of stream, so the catch
            // block is the usual exit. Entries read before that point are kept.
            while (true) {
                // The first two fields are not used
                is.readUTF();
                is.readByte();
                byte priority = is.readByte();
                String id = is.readUTF();
                String target = is.readUTF();
                String label = is.readUTF();

                menu.addElement(new MenuItem(null, Command.ITEM, priority,
                        id, target, label));
            }
        }
        catch (Exception ex) {
            closeStream(is);

            if (menu.size() == 1) {
                // Read other menu options from the MIDlet properties
                for (int i = 1; i < 100; i++) {
                    String text = midlet.getAppProperty("Menu" + i + "Text");
                    String url = midlet.getAppProperty("Menu" + i + "Url");

                    text = unescapeText(text, null);
                    url = unescapeText(url, null);

                    if ((text == null) || (url == null))
                        break;
                    else
                        menu.addElement(new MenuItem(url, text, Command.ITEM, i));
                }
            }

            // If there are no menu options, use the built-in options
            if (menu.size() == 1) {
                menu.addElement(new MenuItem("cmd:login",
                        AdStrings.loginLabel, Command.ITEM, 1));
                menu.addElement(new MenuItem("cmd:community",
                        AdStrings.communityLabel, Command.ITEM, 2));
                menu.addElement(new MenuItem("cmd:help", AdStrings.helpLabel,
                        Command.ITEM, 3));
                menu.addElement(new MenuItem("cmd:exit", AdStrings.exitLabel,
                        Command.ITEM, 4));
            }
        }
        finally {
            closeStream(is);
        }

        return menu;
    }

    /**
     * Reads exactly expected.length bytes unless one differs. A mismatch throws RuntimeException.
     * Running out of input throws EOFException, which readResponse treats as the end of the list.
     */
    private static void expectBytes(DataInputStream dis, byte[] expected) throws IOException {
        for (int j = 0; j < expected.length; j++) {
            byte b = dis.readByte();

            if (b != expected[j]) {
                StringBuffer message = new StringBuffer();
                message.append(
                    "Input stream contains invalid characters.  Expected to read ");
                appendBytes(expected, message);
                throw new RuntimeException(message.toString());
            }
        }
    }

    private static String unescapeText(String text, String text1) {
        if (text != null) {
            StringBuffer result = new StringBuffer(text.length());

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);

                if ((c == '\\') && (i + 1 < text.length())) {
                    i++;

                    char c1 = text.charAt(i);

                    switch (c1) {
                        case '\\':
                            result.append('\\');
                            break;

                        case 'u':
                            if (i + 4 < text.length()) {
                                String code = text.substring(i + 1, i + 5);

                                i += 4;
                                result.append((char)Integer.parseInt(code, 16));
                                break;
                            }

                        default:
                            result.append(c);
                            result.append(c1);
                    }
                }
                else
                    result.append(c);
            }

            return result.toString();
        }
        else
            return null;
    }

    private static byte[] readAllBytes(InputStream is) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        int bytesRead = 0;

        // Reading stops at the first read that returns 0 or -1.
        while ((bytesRead = is.read(buffer)) > 0) {
          bufferStream.write(buffer, 0, bytesRead);
        }

        return bufferStream.toByteArray();
    }

    static int randomIndex(Random rand, int length) {
        // length must not be 0, or the modulo throws ArithmeticException.
        return Math.abs(rand.nextInt()) % length;
    }

    /**
     * Matching ignores case. Example: "TRUE" gives true. Any other text, such as "yes", gives the
     * fallback.
     */
    static boolean parseBooleanOr(String value, boolean fallback) {
        if (value != null) {
            try {
                value = value.toLowerCase();

                if (value.equals("true"))
                    return true;

                if (value.equals("false"))
                    return false;
            }
            catch (Exception e) {}
        }

        return fallback;
    }

    /**
     * A null or non-numeric value returns defaultValue.
     */
    static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns the offset reached. A value below buffer.length means the stream ended or returned
     * no data before the buffer filled.
     */
    static int readFullyInto(InputStream stream, int offset, byte [] buffer) {
        try {
            int readCount = 0;

            while ((readCount = stream.read(buffer, offset, buffer.length - offset)) > 0) {
                if ((offset += readCount) == buffer.length)
                    break;
            }

            return offset;
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    static final void closeConnection(Connection c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (Exception e) {}
        }
    }

    static final void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (Exception e) {}
        }
    }

    static final void closeOutput(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            }
            catch (Exception e) {}
        }
    }

    static final void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception e) {}
        }
    }

    static final void urlEncodeInto(String value, StringBuffer buffer) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // If UTF-8 is unavailable, the platform default encoding is used.
            bytes = value.getBytes();
        }
        int size = bytes.length;

        for (int i = 0; i < size; i++) {
            // Bytes are signed, so the mask maps them to 0..255 first. Example: UTF-8 byte 0xC3 is
            // -61 as a byte and 195 after masking, which encodes as "%C3".
            char c = (char) (bytes[i] & 0xff);
            boolean unreserved = ((c >= 'a' && c <= 'z') || (c >= 'A' &&
                        c <= 'Z') || (c >= '0' && c <= '9'));

            // Only ASCII letters, digits and '.' are copied as they are. Every other byte,
            // including '-', '_' and '~', is percent-encoded.
            if (unreserved || (c == '.'))
                buffer.append(c);
            else {
                // OR-ing with 0x100 always gives three hex digits, and substring(1) keeps the last
                // two, so leading zeros are kept. Example: a space, 0x20, becomes 0x120, then
                // "120", then "20", giving "%20".
                buffer.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            }
        }
    }

    /**
     * Requests a URL through the gateway and passes the response to the
     * listener.  Redirects are followed.
     *
     * @param browser The form that owns the request
     * @param listener Receives the response
     * @param connectionUrl The requested URL
     * @param content POST body, or null for a GET request
     */
    static final void fetchUrl(BrowserForm browser, AdStreamListener listener, String connectionUrl,
        String content) {

        InputStream inputStream = null;
        HttpConnection httpConnection = null;
        String redirectionUrl = null;

        try {
            Request r = new Request();
            r.browser = browser;

            try {
                r.url = connectionUrl;
                r.body = content;

                // A null body means a GET opened read-only. A body switches to a POST with
                // read-write mode.
                r.mode = Connector.READ;
                r.method = HttpConnection.GET;

                if (r.body != null) {
                    r.mode = Connector.READ_WRITE;
                    r.method = HttpConnection.POST;
                }

                r.browser.setTitle(AdStrings.connectingTitle);
                // The connection always opens the gateway URL, never connectionUrl itself. The
                // requested URL and body are held in the Request object r. The timeouts flag comes
                // from the SystemTimeout property.
                r.connection = (HttpConnection)Connector.open(r.browser.gatewayUrl, r.mode, r.browser.systemTimeout);
                httpConnection = r.connection;

                int responseCode = r.getResponseCode();
                long bodySize = httpConnection.getLength();

                if (browser.debug) {
                    browser.setTitle(AdStrings.statusTitle + responseCode);
                }
                else {
                    browser.setTitle(AdStrings.loadingTitle);
                }

                switch (responseCode) {

                    // The status line and headers are read from the body
                    case 100:

                        inputStream = new LimitedInputStream(httpConnection.openInputStream(), bodySize);
                        InputStreamReader headerStream = new InputStreamReader(inputStream);
                        Hashtable params = new Hashtable();
                        StringBuffer headerLine = new StringBuffer(50);
                        int character;
                        boolean reading = true;
                        // If the stream ends before the first '\n', status stays 100 and is passed
                        // on unchanged.
                        int status = 100; // Until we know better

                        while (((character = headerStream.read()) != -1)) {
                            if (character == '\n') {
                                if (headerLine.length() <= 1)
                                    break;
                                if (reading) {
                                    reading = false;

                                    String response = headerLine.toString();
                                    headerLine.setLength(0);
                                    // The status is the text between the first two spaces.
                                    // Example: "HTTP/1.1 302 Found" gives 302. A line with no
                                    // second space makes substring throw, which is reported as
                                    // "Invalid HTTP Status".
                                    int first = response.indexOf(' ');
                                    int second = response.indexOf(' ', first + 1);

                                    try {
                                        status = Integer.parseInt(response.substring(first + 1, second));
                                    }
                                    catch (Exception ex) {
                                        throw new IOException("Invalid HTTP Status");
                                    }
                                }
                                else {
                                    String header = headerLine.toString();
                                    headerLine.setLength(0);

                                    int index = header.indexOf(':');

                                    // A line with no ':' or with an empty name is ignored. trim()
                                    // also removes the trailing '\r'. Names are stored exactly as
                                    // sent, so later lookups such as "Content-Length" are
                                    // case-sensitive.
                                    if (index > 0)
                                        params.put(header.substring(0, index).trim(), header.substring(index + 1).trim());
                                }
                            }
                            else
                                headerLine.append((char)character);
                        }

                        String contentLength = (String) params.get("Content-Length");

                        if (contentLength != null) {
                            try {
                                bodySize = Long.parseLong(contentLength);
                            }
                            catch (Exception e) {
                                throw new Exception("Content-Length invalid");
                            }

                            // The embedded Content-Length limits the body again, on top of the
                            // limit from the connection length.
                            inputStream = new LimitedInputStream(inputStream, bodySize);
                        }

                        listener.handleResponse(status, resolveContentType(httpConnection, params), connectionUrl, inputStream);
                        break;
                    case HttpConnection.HTTP_MOVED_PERM:
                    case HttpConnection.HTTP_MOVED_TEMP:
                    case HttpConnection.HTTP_TEMP_REDIRECT:
                        redirectionUrl = httpConnection.getHeaderField("Location");

                        if (redirectionUrl == null)
                            throw new Exception("Location Missing");

                        break;
                    default:
                        listener.handleResponse(responseCode, resolveContentType(httpConnection, null), connectionUrl, inputStream = new LimitedInputStream(httpConnection.openInputStream(), bodySize));
                }
            }
            finally {
                // Close the HTTP connection and streams on a separate thread
                ConnectionCloser closeHandle = new ConnectionCloser();
                closeHandle.connection = r.connection;
                closeHandle.stream = r.stream;
                closeHandle.limitedStream = inputStream;
                closeHandle.start();
            }

            // If there was a redirection, let this method be called once again
            if (redirectionUrl != null) {
                browser.setTitle(AdStrings.redirectTitle);
                // A redirect repeats the whole request, with the same body, against the Location
                // URL. This happens only after the earlier connection has been handed off for
                // closing.
                fetchUrl(browser, listener, redirectionUrl, content);
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Precedence: embedded Real-Content-Type, then embedded Content-Type, then the HTTP
     * Real-Content-Type header, then the connection's own type. params is null for responses other
     * than 100, so the embedded headers are skipped for them.
     */
    private static String resolveContentType(HttpConnection conn, Hashtable params) {
        String contentType = null;

        if (params != null) {
            contentType = (String) params.get("Real-Content-Type");

            if (contentType != null)
                return contentType;

            contentType = (String) params.get("Content-Type");

            if (contentType != null)
                return contentType;
        }

        try {
            contentType = conn.getHeaderField("Real-Content-Type");

            if (contentType != null)
                return contentType;
        }
        catch (IOException ex) {
        }

        return conn.getType();
    }

    static MIDlet midletOf(BrowserForm form) {
        return form.midlet;
    }

    static String contentTypeHackOf(BrowserForm form) {
        return form.contentTypeHack;
    }

    /** Rethrows a throwable, checked or not, without wrapping it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so any throwable, checked or not, is
        // thrown as it is. The method never returns normally. Callers write "throw
        // rethrowUnchecked(t)" only so the compiler sees the statement end in a throw.
        throw (T) thrown;
    }
}

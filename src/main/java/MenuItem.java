import javax.microedition.lcdui.Command;

/**
 * This class represents an item on the menu.
 *
 */
final class MenuItem extends Command
{

    private final String cmdKey;
    private final String cmdUrl;
    private final String cmdId;

    /** The action associated with this item; never set. */
    private final Runnable action;

    /**
     * Both public constructors pass null for the key and the task, so getKey and getAction always
     * return null.
     */
    private MenuItem(String cmdKey, int type, int priority, String cmdId, String cmdUrl, String label, Runnable task) {
        super(label, type, priority);
        this.cmdKey = cmdKey;
        this.cmdId = cmdId;
        this.cmdUrl = cmdUrl;
        this.action = null;
    }

    /**
     * Create this MenuItem to navigate to the specified <em>url</em>.
     * The key argument is not stored.
     *
     */
    public MenuItem(String cmdKey, int type, int priority, String cmdId, String cmdUrl, String label) {
        // The url is kept as the target.
        this(null, type, priority, cmdId, cmdUrl, label, null);
    }

    /**
     * Create this MenuItem to perform a builtin action.
     *
     * The <em>id</em> parameter names the action, such as
     * <code>cmd:start</code>.
     */
    public MenuItem(String id, String label, int type, int priority) {
        // A builtin item has no url, so getTarget returns null.
        this(null, type, priority, id, null, label, null);
    }

    public final String getKey() {
        return cmdKey;
    }

    public final String getTarget() {
        return cmdUrl;
    }

    public final String getId() {
        return cmdId;
    }

    public final Runnable getAction() {
        return action;
    }

}

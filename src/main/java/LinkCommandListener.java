import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

final public class LinkCommandListener implements ItemCommandListener
{

    /** The url to navigate. */
    private final String url;

    /** The target the url is opened in. */
    private final String target;

    /** The form that performs the navigation. */
    private final BrowserForm owner;

    public LinkCommandListener(BrowserForm owner, String url, String target)
    {
        this.owner = owner;
        this.url = url;
        this.target = target;
    }

    /** Navigate to the url of this wrapper. */
    public final void commandAction(Command command, Item item) {
        // The command and item are ignored; each listener carries its own url and target.
        owner.handleCommand(url, target);
    }

}

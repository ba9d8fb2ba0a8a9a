import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * The Vector holds this form's fields; entries that are not Element are skipped when building the
 * query.
 */
final public class FormSubmitter extends Vector implements ItemCommandListener
{

    /** The url to navigate. */
    private final String target;

    /** The http method used to navigate the url. */
    private final String method;

    /** The form that performs the navigation. */
    private final BrowserForm owner;

    public FormSubmitter(BrowserForm owner, String method, String target)
    {
        this.owner = owner;
        this.method = method;
        this.target = target;
    }

    /** Submit the collected field values to the target url. */
    public final void commandAction(Command c, Item item) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object elem = elementAt(i);
            if (elem instanceof Element) {
                Element inputElem = (Element) elem;
                BrowserForm.appendParam(sb, inputElem.getName(), inputElem.getValue());
            }
        }
        // The form is cleared so "Please wait." shows while navigating.
        owner.deleteAll();
        owner.append("Please wait.");
        // Only "post", in any case, sends the body; a null or any other method appends the
        // parameters to the url as a GET.
        if (method != null && method.toLowerCase().equals("post")) {
            owner.navigateWith(target, sb.toString());
        } else {
            owner.navigate(target + "?" + sb.toString());
        }
    }

}

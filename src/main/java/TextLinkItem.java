import javax.microedition.lcdui.TextField;

/**
 * A text entry of a form; its text is submitted under the given name.
 */
final class TextLinkItem extends TextField implements Element
{
    private final String name;

    public TextLinkItem(String label, String name, int maxSize, int constraints) {
        // Starts empty; the label is shown, the name is what the form submits.
        super(label, null, maxSize, constraints);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        // Submits the entered text as it is, possibly empty.
        return getString();
    }
}

/*
 * A popup choice prompt that keeps a submit value for each choice it shows. It reports its label
 * as the name and the value of the selected choice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * A choice prompt; it submits the value of the selected choice under its label.
 */
final class ChoiceItem extends ChoiceGroup implements Element
{
    /**
     * Holds the submit values in choice order, so the value at index i belongs to choice i,
     * provided every choice is added through the three-argument append.
     */
    private final Vector values = new Vector();

    public ChoiceItem(String label) {
        super(label, Choice.POPUP);
    }

    public final int append(String label, Image image, String value) {
        // The value is stored before the choice is added, so both lists grow together and keep the
        // same index.
        values.addElement(value);
        return append(label, image);
    }

    public final String getName() {
        return getLabel();
    }

    public final String getValue() {
        int index = getSelectedIndex();
        // When nothing is selected the index is -1, so the prompt submits null rather than failing
        // on the lookup.
        return index < 0 ? null : (String) values.elementAt(index);
    }
}

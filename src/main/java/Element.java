/**
 * A named value that a form submits.
 */
interface Element
{
    /**
     * The name the value is submitted under.
     */
    String getName();

    /**
     * ChoiceItem gives null here when nothing is selected.
     */
    String getValue();
}

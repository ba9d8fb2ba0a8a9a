/**
 * A hidden name and value that a form submits.
 */
final class PropertyElement implements Element
{
    private final String name;
    private final String value;

    /**
     * Both are kept as given, with no check for null.
     */
    public PropertyElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}

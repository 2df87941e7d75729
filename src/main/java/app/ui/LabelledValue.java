package app.ui;

public final class LabelledValue {
    public final String label;
    public final String value;
    public final int count;

    /**
     * The constructor takes count first, before label and value.
     */
    public LabelledValue(int count, String label, String value) {
        this.label = label;
        this.value = value;
        this.count = count;
    }
}

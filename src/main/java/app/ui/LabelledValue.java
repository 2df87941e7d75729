package app.ui;

public final class LabelledValue {
    public final String id;
    public final String name;
    public final int count;

    /**
     * The constructor takes count first, before id and name.
     */
    public LabelledValue(int count, String id, String name) {
        this.id = id;
        this.name = name;
        this.count = count;
    }
}

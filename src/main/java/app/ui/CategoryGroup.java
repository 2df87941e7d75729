/*
 * Holds a title together with the list of items grouped under it.
 */
package app.ui;

import java.util.ArrayList;

public final class CategoryGroup {
    public final String title;
    public final ArrayList items;

    public CategoryGroup(String title, ArrayList items) {
        this.title = title;
        this.items = items;
    }
}

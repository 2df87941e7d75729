package app.ui;

import java.util.Comparator;
import java.util.HashMap;

/**
 * With kind 0, source must be a HashMap from id to Integer position (the saved folder order).
 * Anything else fails with ClassCastException.
 */
public final class ChannelOrderComparator implements Comparator {
    public final int kind;
    public final Object source;

    public ChannelOrderComparator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0: {
                // Entries missing from the order map sort last.
                HashMap orderMap = (HashMap) source;
                LabelledValue left = (LabelledValue) first;
                LabelledValue right = (LabelledValue) second;
                // Two labels that are both absent from the map compare equal, because both map to
                // Integer.MAX_VALUE.
                return Integer.compare(orderMap.containsKey(left.id)
                                ? ((Integer) orderMap.get(left.id)).intValue()
                                : Integer.MAX_VALUE,
                        orderMap.containsKey(right.id)
                                ? ((Integer) orderMap.get(right.id)).intValue()
                                : Integer.MAX_VALUE);
            }
            default:
                // Other kinds were a library score ordering, which is left out.
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}

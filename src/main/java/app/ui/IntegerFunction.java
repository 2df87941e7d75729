/*
 * Applies a function picked by kind. Kind 0 turns its string input into a new empty list; any
 * other kind returns the count of set bits in an Integer, so 6 gives 2.
 */
package app.ui;

import java.util.ArrayList;
import java.util.function.Function;

/** Reusable one-method function wrapper. */
public final class IntegerFunction implements Function {
    public final int kind;

    /** Stores which function to apply. */
    public IntegerFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0 -> {
                String s = (String) o;
                return new ArrayList<>();
            }
            default -> {
                return Integer.bitCount((Integer) o);
            }
        }
    }
}

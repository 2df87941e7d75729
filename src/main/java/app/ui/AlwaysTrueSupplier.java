/*
 * Answers true on every call, so any caller polling it always proceeds; the static read inside has
 * no bearing on the result.
 */
package app.ui;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

public final class AlwaysTrueSupplier implements BooleanSupplier {
    public AlwaysTrueSupplier() { }

    @Override public boolean getAsBoolean() {
        // touches ArtworkCache so that it gets initialized
        ExecutorService executor = ArtworkCache.decodeExecutor;
        return true;
    }
}

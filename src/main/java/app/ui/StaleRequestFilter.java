package app.ui;

import java.util.function.Predicate;

/**
 * Selects artwork work that no longer has anyone to deliver to. Kinds 0 and 2 test an
 * ImageRequest listener of a PosterRequest (0 while pruning the pending requests, 2 before a new
 * listener joins an in-flight request); kind 1 tests a queued ArtworkFetchTask of the priority
 * executor.
 */
public final class StaleRequestFilter implements Predicate {
    public final int kind;

    public StaleRequestFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object o) {
        switch (kind) {
            case 1: {
                // A queued fetch is dropped when its request was replaced or removed (cancelStale
                // removes requests left without listeners first). A current request stays queued:
                // its task re-queues itself when no target is alive.
                return !ArtworkCache.isCurrent(((ArtworkFetchTask) o).request);
            }
            default:
                return !ArtworkCache.isTargetAlive((ImageRequest) o);
        }
    }
}

package app.ui;

import java.util.function.Predicate;

/**
 * Prunes details loads after an activity is destroyed (ActivityLifecycleTracker, under
 * ResponseCache.lock). Kind 3 tests a pending StreamSession: it goes when no waiter is left.
 * Kinds 4 and 5 test a DetailsLoadTask queued on the worker pool (4) or the deferred pool (5):
 * it goes when its session is no longer the current one for its key.
 */
public final class QueueFilter implements Predicate {
    public final int kind;

    public QueueFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object o) {
        switch (kind) {
            case 3:
                return ((StreamSession) o).waiters.isEmpty();
            default:
                return !ResponseCache.isCurrent(((DetailsLoadTask) o).request);
        }
    }
}

package tasks;

import app.ui.BooleanCallback;

/**
 * The callback of a library sync started from the app rather than by the job scheduler
 * (LibrarySync.startSyncNow). Kind 1 has nothing left to do: the sync task has already stored
 * the result, scheduled the next run and broadcast the change when onChanged is called.
 */
public final class DefaultSyncCallback implements BooleanCallback {
    public final int kind;

    public DefaultSyncCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onChanged(boolean success) {
        switch (kind) {
            case 1:
            default:
                break;
        }
    }
}

/*
 * Records a channel in the watch history when run, but only if the preview is still on the same
 * generation, still active and still showing that exact channel object.
 */
package app.ui;

public final class LiveHistoryPreview implements Runnable {
    private final LivePreview preview;
    private final MediaItem channel;
    private final int generation;

    public LiveHistoryPreview(LivePreview preview,MediaItem channel,int generation) {
        this.preview = preview;
        this.channel = channel;
        this.generation = generation;
    }

    @Override
    public void run() {
        if (preview.generation == generation
                && preview.active
                && preview.channel == channel) {
            LiveHistory.save(preview.host, channel);
        }
    }
}

/*
 * Adapts a SingleImageExtractor to the ContainerExtractor interface, choosing its settings by
 * kind. sniff, seek, read and setOutput pass straight to the delegate, while begin does nothing.
 */
package app.image;

import app.ui.LastTimeHolder;

import extract.ClearHistoryListener;
import extract.ContainerExtractor;
import extract.ExtractorSink;
import extract.SingleImageExtractor;

public final class BitmapExtractor implements ContainerExtractor {
    public final int kind;
    public final SingleImageExtractor delegate;

    public BitmapExtractor(int kind) {
        this.kind = kind;
        switch (kind) {
            // Only kind 1 gets the image/bmp configuration; every other value, such as 0 or 7,
            // gets the image/png one.
            case 1:
                this.delegate = new SingleImageExtractor(16973, 2, "image/bmp");
                return;
            default:
                this.delegate = new SingleImageExtractor(35152, 2, "image/png");
                return;
        }
    }

    private final void reset() {
    }

    private final void close() {
    }

    @Override
    public final void begin() {
    }

    @Override
    public final boolean sniff(ClearHistoryListener input) {
        return delegate.sniff(input);
    }

    @Override
    public final void seek(long a, long b) {
        delegate.seek(a, b);
    }

    @Override
    public final int read(ClearHistoryListener input, LastTimeHolder out) {
        return delegate.read(input, out);
    }

    @Override
    public final void setOutput(ExtractorSink output) {
        delegate.setOutput(output);
    }
}

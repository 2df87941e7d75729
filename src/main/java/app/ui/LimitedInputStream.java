/*
 * Wraps a stream so that reads fail with IOException once more than a byte budget has been read,
 * once a wall-clock deadline set at construction has passed, or when the reading thread is
 * interrupted. skip goes through read, so skipped bytes count against the same limits. Mark and
 * reset are disabled.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    public long remainingBytes;
    public final long deadlineNanos;

    public LimitedInputStream(InputStream source, long maxBytes, long timeoutMillis) {
        super(source);
        this.remainingBytes = maxBytes;
        this.deadlineNanos = System.nanoTime() + timeoutMillis * 1_000_000L;
    }

    @Override
    public int read() throws IOException {
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadlineNanos) throw new IOException("Response time limit exceeded");
        int value = in.read();
        // Reading exactly maxBytes is allowed; the next data byte drives the count to -1 and
        // throws.
        if (value >= 0 && --remainingBytes < 0) throw new IOException("Response size limit exceeded");
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadlineNanos) throw new IOException("Response time limit exceeded");
        if (length == 0) return 0;
        // At most one byte beyond the budget is requested, so an oversized body is caught after a
        // tiny over-read; with 0 left it asks for 1 byte, and any byte read then throws.
        int count = in.read(buffer, offset, (int) Math.min(length, Math.max(1, remainingBytes + 1)));
        if (count > 0) {
            remainingBytes -= count;
            if (remainingBytes < 0) throw new IOException("Response size limit exceeded");
        }
        return count;
    }

    @Override
    public long skip(long bytes) throws IOException {
        long skipped = 0;
        byte[] scratch = new byte[4096];
        while (skipped < bytes) {
            int count = read(scratch, 0, (int) Math.min(scratch.length, bytes - skipped));
            if (count < 0) break;
            skipped += count;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Reset is not supported");
    }
}

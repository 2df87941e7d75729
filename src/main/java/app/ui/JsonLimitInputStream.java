/*
 * Filters the body of an HTTP response byte by byte as JSON text. It tracks whether it is inside a
 * string, whether the next byte is escaped, and the current bracket depth. A string longer than
 * 65536 bytes or nesting deeper than 64 fails the read with an IOException. Every read path, skip
 * included, goes through scanJsonChar, and closing the stream also disconnects the connection.
 * Mark and reset are refused, since the scan state cannot be rewound.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public final class JsonLimitInputStream extends FilterInputStream {
    public final HttpURLConnection connection;
    public int depth;
    public boolean inString;
    public int stringLength;
    public boolean escaped;
    public JsonLimitInputStream(LimitedInputStream in, HttpURLConnection connection) { super(in); this.connection = connection; }

    // Tracks string length and nesting depth of the JSON being read and rejects oversized input
    public final void scanJsonChar(int value) throws IOException {
        // Inside a string, a backslash marks the next byte as escaped, so \" does not end the
        // string.
        if (inString) {
            if (escaped) {
                escaped = false;
            } else if (value == '\\') {
                escaped = true;
            } else if (value == '"') {
                inString = false;
                return;
            }
            // Bytes are counted, not characters. An escape counts both of its bytes, and a
            // multi-byte UTF-8 character counts once per byte.
            if (++stringLength > 65536) throw new IOException("JSON string limit exceeded");
            return;
        }
        if (value == '"') {
            inString = true;
            stringLength = 0;
        } else if (value == '{' || value == '[') {
            if (++depth > 64) throw new IOException("JSON nesting limit exceeded");
        } else if (value == '}' || value == ']') {
            depth--;
        }
    }

    @Override
    public final int read() throws IOException {
          int next = in.read();
        if (next >= 0) scanJsonChar(next);
        return next;
    }

    @Override
    public final int read(byte[] bytes, int offset, int length) throws IOException {
        int read = in.read(bytes, offset, length);
        // The & 255 mask turns a signed byte into 0 to 255, the same range single-byte read()
        // passes on.
        for (int i = 0; i < read; i++) scanJsonChar(bytes[offset + i] & 255);
        return read;
    }

    @Override
    public final long skip(long bytesToSkip) throws IOException {
        // Skipping reads through a buffer instead of delegating to the wrapped stream, so skipped
        // bytes are still scanned. At end of stream it returns fewer bytes than requested.
        long skipped = 0;
        byte[] buffer = new byte[4096];
        while (skipped < bytesToSkip) {
              int read = read(buffer, 0, (int) Math.min((long) 4096, bytesToSkip - skipped));
            if (read < 0) break;
            skipped += (long) read;
        }
        return skipped;
    }

    @Override
    public final void close() throws IOException {
          HttpURLConnection connection = this.connection;
        try {
            // The finally block disconnects even when closing the wrapped stream throws.
            super.close();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public final boolean markSupported() { return false; }

    @Override
    public final synchronized void reset() throws IOException {
        throw new IOException("Reset is not supported");
    }
}

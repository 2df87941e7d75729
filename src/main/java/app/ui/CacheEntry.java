/*
 * Holds a parsed JSON response together with its capture time, whether it came from the network,
 * and a rough size estimate.
 */
package app.ui;

import org.json.JSONObject;

public final class CacheEntry {
    public final JSONObject json;
    public final long timestamp;
    public final boolean fromNetwork;
    public final int sizeEstimate;

    public CacheEntry(JSONObject json, long timestamp, boolean fromNetwork) {
        this.json = json;
        this.timestamp = timestamp;
        this.fromNetwork = fromNetwork;
        // Four units per character, with a floor of 16384, so a 1,000-character payload counts as
        // 16384 rather than 4000.
        sizeEstimate = Math.max(16_384, json.toString().length() * 4);
    }

    // Entries stay fresh for one day.
    public boolean isFresh() {
        return System.currentTimeMillis() - timestamp < 86_400_000L;
    }
}

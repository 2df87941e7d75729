/*
 * Holds a channel group's name, key and channel list; all three fields are final and set once by
 * the constructor.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ChannelGroup {
    public final String name;
    public final String key;
    public final List channels;
    /** Builds a channel group. */
    public ChannelGroup(String name, String key, ArrayList channels) {
        this.name = name;
        this.key = key;
        this.channels = channels;
    }
}

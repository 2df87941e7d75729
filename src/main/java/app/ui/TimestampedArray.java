/*
 * Pairs a JSON array with the wall-clock millisecond time at which this wrapper was created.
 */
package app.ui;

import org.json.JSONArray;

public final class TimestampedArray
{
    public final JSONArray items;

    public final long createdAt = System.currentTimeMillis();

    public TimestampedArray( JSONArray items )
    {
        this.items = items;
    }
}

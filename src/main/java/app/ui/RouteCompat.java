/*
 * Static wrappers around platform routing calls; newRouteBuilder passes false as the builder's
 * active-scan flag.
 */
package app.ui;

import android.media.RouteDiscoveryPreference;
import android.os.IBinder;

import app.media.AudioDefaults;

public abstract class RouteCompat
{
    public static RouteDiscoveryPreference.Builder newRouteBuilder(AudioDefaults defaults)
    {
        return new RouteDiscoveryPreference.Builder(defaults, false);
    }

    public static void noop()
    {
    }

    public static void getIpcLimit()
    {
        IBinder.getSuggestedMaxIpcSizeBytes();
    }
}

package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class ResponseCache
{
    public static final ExecutorService diskExecutor;

    public static final ThreadPoolExecutor workerPool;

    public static final ThreadPoolExecutor deferredPool;

    public static final HashMap pending;

    public static final SizedLruCache memoryCache;

    public static final Handler mainHandler;

    public static final Object lock;

    public static final Object diskLock;

    public static long generation;

    public static boolean isCurrent(StreamSession session) {
        synchronized ( lock ) {
            return session.generation == generation && pending.get( session.key ) == session;
        }
    }

    public static void deliverTo( Account account, ActivityGuard waiter, CacheEntry entry ) {
        Runnable delivery = new DispatchTask( waiter, account, entry, 1 );
        if ( Looper.myLooper() == Looper.getMainLooper() ) {
            delivery.run();
        }
        else {
            mainHandler.post( delivery );
        }
    }

    public static String pickTitleKey( MediaItem item )
    {
        return item.type.equals( "series" ) && !item.parent.isEmpty() ? item.parent : item.itemId;
    }

    public static DiskCache diskCache;

    public static DiskCache getDiskCache(Context context) {
        synchronized ( diskLock ) {
            if ( diskCache == null ) {
                diskCache = new DiskCache( new File( context.getCacheDir(), "details" ), 8388608L, 64, 4195328 );
            }
            return diskCache;
        }
    }

    public static String hashedFileName(StreamSession session) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( session.key.getBytes( "UTF-8" ) );
        for ( byte b : hash ) {
            hex.append( String.format( Locale.ROOT, "%02x", b ) );
        }
        return hex + ".json";
    }

    static {
        ThreadPoolExecutor tpe = new ThreadPoolExecutor( 2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue() );
        workerPool = tpe;
        ThreadPoolExecutor executor2 = new ThreadPoolExecutor( 1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue() );
        deferredPool = executor2;
        diskExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler( Looper.getMainLooper() );
        lock = new Object();
        diskLock = new Object();
        pending = new HashMap();
        memoryCache = new SizedLruCache( 1048576, 1 );
    }

    public static void invalidateAll() {
        synchronized ( diskLock ) {
            synchronized ( lock ) {
                ++generation;
                pending.clear();
                workerPool.getQueue().clear();
                deferredPool.getQueue().clear();
                memoryCache.evictAll();
            }
        }
    }

    public static JSONObject peekCached( Context context, MediaItem item ) {
        Account account = Account.current( context );
        CacheEntry entry = account == null ? null : (CacheEntry) memoryCache.get( buildKey( account, item ) );
        return entry == null ? null : entry.json;
    }

    // Falls back to the on-disk copy when memory holds no usable entry
    public static JSONObject loadFromDisk( Context context, MediaItem item, boolean includeEpisodes )
    {
        JSONObject cached = peekCached( context, item );
        if ( cached != null && ( !includeEpisodes || cached.has( "episodes" ) ) ) {
            return cached;
        }

        Account account = Account.current( context );
        if ( account != null ) {
            try {
                ArrayList waiters = new ArrayList();
                Context appContext = context.getApplicationContext();
                String titleKey = pickTitleKey( item );
                String key = buildKey( account, item );

                DiskCache cache = getDiskCache( context );
                StringBuilder hex = new StringBuilder ();
                byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( key.getBytes( "UTF-8" ) );
                for ( byte b : hash ) {
                    hex.append( String.format( Locale.ROOT, "%02x", b ) );
                }
                byte[] data = cache.readEntry( 4195328, hex + ".json" );
                if (data != null) {
                    JSONObject document = new JSONObject( new String( data, "UTF-8" ) );
                    return document.optJSONObject( "data" );
                }
            }
            catch (Exception ignored) {
            }
        }
        return null;
    }

    public static String buildKey( Account account, MediaItem item )
    {
        return account.server + "\u0000" + account.username + "\u0000" + item.type + "\u0000" + pickTitleKey( item );
    }

    public static void writeToDisk( StreamSession session, CacheEntry entry, String json ) {
        try {
            byte[] bytes = new JSONObject().put( "savedAt", entry.timestamp ).put( "data", entry.json ).toString().getBytes( "UTF-8" );
            Account current = Account.current( session.context );
            if ( !session.source.isSame( current ) ) {
                return;
            }
            synchronized ( diskLock ) {
                if ( session.generation != generation ) {
                    return;
                }
                DiskCache cache = getDiskCache( session.context );
                String fileName = hashedFileName( session );
                synchronized ( cache ) {
                    cache.writeEntry( fileName, bytes, json, true );
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Moves a details file found under the older name (hash of server and account, type, id) to
     * the hashed name of the session: the entry is written anew and the legacy file is deleted
     * once the new one is in place.
     */
    public static void migrateLegacy( StreamSession session, CacheEntry entry, String legacyName ) {
        writeToDisk( session, entry, legacyName );
    }

    public static void load(Context context, MediaItem item, boolean options, JsonCallback callback) {
        Account account = Account.current(context);
        if (account == null) {
            callback.onJsonLoaded(new JSONObject());
            return;
        }
        String key = buildKey(account, item);
        ActivityGuard guard = new ActivityGuard(context, options, callback);
        CacheEntry cached = (CacheEntry) memoryCache.get(key);
        if ( cached != null ) {
            deliverTo(account, guard, cached);
            if ( cached.fromNetwork && cached.isFresh() ) {
                return;
            }
        }
        synchronized ( lock ) {
            if ( !options ) {
                if ( context instanceof Activity ) {
                    removeForActivity((Activity) context);
                }
            }
            StreamSession session = (StreamSession) pending.get( key );
            if ( session == null ) {
                if ( pending.size() >= 32 ) {
                    if ( cached == null ) {
                        callback.onJsonLoaded( new JSONObject() );
                    }
                    return;
                }
                session = new StreamSession( context, account, item, options );
                pending.put( key, session );
                session.waiters.add( guard );
                diskExecutor.execute( new DispatchRunnable( 4, session ) );
                return;
            }
            session.waiters.add( guard );
            if ( options ) {
                session.active = true;
                DetailsLoadTask task = session.task;
                if ( task != null && deferredPool.remove( task ) ) {
                    workerPool.execute( session.task );
                }
            }
        }
    }

    public static void notifyWaiters( StreamSession session, CacheEntry entry, boolean remove ) {
        ArrayList waiters;
        synchronized ( lock ) {
            if ( !isCurrent( session ) ) return;
            waiters = new ArrayList( session.waiters );
            if ( remove ) {
                pending.remove( session.key );
            }
        }
        for ( Object waiter : waiters ) {
            deliverTo( session.source, (ActivityGuard) waiter, entry );
        }
    }

    public static void storeResult( StreamSession session, CacheEntry entry ) {
        if ( entry.sizeEstimate > 524288 ) {
            try {
                entry = new CacheEntry( new JSONObject().put( "info", entry.json.optJSONObject( "info" ) ), entry.timestamp, false );
            }
            catch (Exception ignored) {
                return;
            }
        }
        synchronized ( lock ) {
            if ( !isCurrent( session ) ) return;
            if ( entry.sizeEstimate <= 524288 ) {
                memoryCache.put( session.key, entry );
            }
        }
    }

    public static void removeForActivity( Activity activity )
    {
        for ( Iterator iterator = pending.values().iterator(); iterator.hasNext(); ) {
            StreamSession session = (StreamSession) iterator.next();
            session.waiters.removeIf( new ActivityFilter( activity, 1 ) );
            if ( session.waiters.isEmpty() ) {
                iterator.remove();
                DetailsLoadTask task = session.task;
                if ( task != null ) {
                    deferredPool.remove( task );
                }
            }
        }
    }
}

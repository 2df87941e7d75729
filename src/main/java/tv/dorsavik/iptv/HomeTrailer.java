/*
 * Shows a trailer preview behind a hero view for the focused or chosen item, using a YouTube embed
 * in a WebView or a direct stream in a VideoView. Selecting an item resets all state, then posts a
 * start runnable and a lookup runnable on the main-thread handler. The lookup collects YouTube ids
 * from web services on a two-thread pool and feeds them into the candidate list that tryStart
 * drains. stop bumps the generation and lookupRevision counters, and every background result and
 * delayed callback checks them, so work for an earlier selection is dropped. Candidate lists,
 * tried URLs and attempt counts are main-thread state, while the static cache shares lookup
 * results across instances.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.MediaItem;
import app.ui.YoutubeTrailer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods other than the pool tasks are expected on the main thread; pool threads only read
 * generation and lookupRevision and post results back through handler.
 */
public final class HomeTrailer {
  private static final String AGENT = "TrailerPreview/1.0 (Android)";
  /**
   * Core and maximum size are both 2 with an unbounded queue, so extra lookups wait in line
   * instead of being rejected.
   */
  private static final ThreadPoolExecutor LOOKUPS = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  /**
   * Holds up to 64 entries counted by number, keyed by the lookup key built in startLookup; only
   * non-empty results are stored.
   */
  private static final LruCache<String, ArrayList<String>> CACHE = new LruCache<>(64);
  private static final Pattern YEAR = Pattern.compile("\\((19\\d{2}|20\\d{2})\\)");
  private final HomeActivity home;
  private final Activity activity;
  private final FrameLayout hero;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Trailer URLs in discovery order; add keeps them unique, so repeated metadata scans don't grow
   * it.
   */
  private final ArrayList<String> candidates = new ArrayList<>();
  /**
   * URLs already handed to a player, so a failed candidate is never retried within one selection.
   */
  private final Set<String> tried = new HashSet<>();
  private View player;
  private View videoBackdrop;
  /**
   * Number of tryStart runs that found nothing playable; a value above zero also tells lookup and
   * metadata callbacks that the first start has passed and must be re-posted.
   */
  private int attempts;
  /**
   * Volatile because pool threads compare it with the value captured when their task was queued.
   */
  private volatile int generation;
  private volatile int lookupRevision;
  private String key;
  /**
   * Inputs of the last lookup, so an identical lookup is not repeated until stop clears it.
   */
  private String lastLookupKey;
  private boolean resolving;
  private boolean youtubePlaying;

  /**
   * Home mode: selected() follows home.heroKey, and metadata comes from home.heroInfo.
   */
  public HomeTrailer(HomeActivity home, FrameLayout hero) { this.home = home; activity = home; this.hero = hero; }

  /**
   * Favorites mode: with home null, selection depends on favorite and metadata on
   * favoriteMetadata.
   */
  public HomeTrailer(Activity activity, FrameLayout hero, FavoritesScreen favoritesScreen) {
    this.home = null;
    this.activity = activity;
    this.hero = hero;
    this.favoritesScreen = favoritesScreen;
  }

  /**
   * The boolean only tells this overload apart from the favorites one.
   */
  public HomeTrailer(Activity activity, FrameLayout hero, MediaBrowser mediaBrowser, boolean ignored) {
    this.home = null;
    this.activity = activity;
    this.hero = hero;
    this.mediaBrowser = mediaBrowser;
  }

  private FavoritesScreen favoritesScreen;
  private MediaBrowser mediaBrowser;
  private MediaItem favorite;
  private JSONObject favoriteMetadata;
  /**
   * One shared instance so removeCallbacks can cancel a pending start.
   */
  private final Runnable start = new Runnable() { @Override public void run() { tryStart(); } };

  /**
   * stop runs first so the generation captured below belongs to this selection. Cached metadata
   * allows an immediate start (250 ms) and lookup, while fresh details load in the background. If
   * another item is chosen before the request returns, its stop raises generation, and both checks
   * below drop the stale response.
   */
  public void selectFavorite(MediaItem item) {
    stop();
    favorite = item;
    key = item.type + ":" + item.itemId;
    favoriteMetadata = ZivoraTrailerCache.get(activity, item);
    int id = generation;
    handler.postDelayed(start, 250);
    handler.post(lookup);
    LOOKUPS.execute(() -> {
      if (generation != id) return;
      JSONObject loaded = null;
      try {
        Account account = Account.current(activity);
        if (account != null) {
          // Series use the series info action and id parameter; every other type uses the vod
          // pair.
          String action = "series".equals(item.type) ? "get_series_info" : "get_vod_info";
          String parameter = "series".equals(item.type) ? "series_id" : "vod_id";
          JSONObject response = account.request(action, parameter, item.itemId);
          ZivoraTrailerCache.put(account, item, response);
          loaded = response;
        }
      } catch (Exception ignored) {}
      JSONObject response = loaded;
      handler.post(() -> {
        if (generation != id || !selected()) return;
        if (response != null) favoriteMetadata = response;
        if (response != null && favoritesScreen != null) favoritesScreen.updateArtwork(item, response);
        if (response != null && mediaBrowser != null) mediaBrowser.updateArtwork(item, response);
        // Reruns the lookup, since fresh metadata can carry ids the cached copy lacked.
        metadataChanged();
      });
    });
  }

  /**
   * The lookup is posted here only for the demo account, which gets no provider details; otherwise it
   * waits for metadataChanged. The first start attempt comes after one second.
   */
  public void select(String itemKey) { stop(); key = itemKey; Account account = Account.current(home); if (account != null && account.demo) { resolving = true; handler.post(lookup); } handler.postDelayed(start, 1000); }
  /**
   * Raising both counters invalidates every queued task and pending post; clearing lastLookupKey
   * lets the same item be looked up again after reselection.
   */
  public void stop() { generation++; lookupRevision++; handler.removeCallbacks(start); handler.removeCallbacks(lookup); key = null; favorite = null; favoriteMetadata = null; disposePlayer(); candidates.clear(); tried.clear(); attempts = 0; resolving = false; lastLookupKey = null; }
  /**
   * Before the first tryStart (attempts zero) the delayed start will read the new metadata anyway,
   * so start is re-posted only when earlier attempts found nothing and no player exists.
   */
  public void metadataChanged() { if (!selected()) return; handler.removeCallbacks(lookup); handler.post(lookup); if (player == null && attempts > 0) { handler.removeCallbacks(start); handler.post(start); } }

  /**
   * player is cleared first so late listener callbacks that compare against it become no-ops. The
   * WebView is blanked and paused before removal and destroyed only after it leaves the hierarchy.
   */
  private void disposePlayer() {
    View old = player;
    player = null;
    youtubePlaying = false;
    if (old != null && home != null) home.setPreviewPlaying(false);
    if (old != null && mediaBrowser != null) mediaBrowser.setPreviewPlaying(false);
    if (old instanceof VideoView) {
      VideoView video = (VideoView) old;
      video.stopPlayback();
    }
    if (old instanceof WebView) { WebView web = (WebView) old; web.stopLoading(); web.loadUrl("about:blank"); web.onPause(); }
    if (old != null) hero.removeView(old);
    if (old instanceof WebView) ((WebView) old).destroy();
    if (videoBackdrop != null) { hero.removeView(videoBackdrop); videoBackdrop = null; }
  }
  /**
   * Home mode needs the key to still match the home's focused key; favorites mode needs a
   * favorite; both need a live activity.
   */
  private boolean selected() { return key != null && (home == null ? favorite != null : key.equals(home.heroKey)) && !activity.isFinishing() && !activity.isDestroyed(); }
  /**
   * Stores the URL normalized by YoutubeTrailer.parse rather than the raw text, which lets
   * duplicates in different spellings collapse.
   */
  private void add(String raw) { if (raw == null || raw.isEmpty()) return; YoutubeTrailer trailer = YoutubeTrailer.parse(raw); if (trailer != null && !candidates.contains(trailer.url)) candidates.add(trailer.url); }

  /**
   * Rescans the metadata's trailer fields on every run, then hands the first untried, parseable
   * candidate to a player and returns. A RuntimeException while building a player disposes the
   * partly built view and moves on to the next candidate.
   */
  private void tryStart() {
    if (!selected() || player != null) return;
    JSONObject metadata = home == null ? favoriteMetadata : home.heroInfo;
    if (metadata != null) { add(DetailsActivity.findTrailerUrl(metadata.optJSONObject("info"))); add(DetailsActivity.findTrailerUrl(metadata.optJSONObject("movie_data"))); add(DetailsActivity.findTrailerUrl(metadata)); }
    for (String candidate : candidates) {
      if (!tried.add(candidate)) continue;
      YoutubeTrailer trailer = YoutubeTrailer.parse(candidate);
      if (trailer == null) continue;
      try { if (!trailer.videoId.isEmpty()) showYouTube(trailer.videoId); else showVideo(trailer.url); if (player != null) return; } catch (RuntimeException ignored) { disposePlayer(); }
    }
    // Polls every 500 ms; after 30 empty runs (about 15 seconds) it stops, and only
    // metadataChanged, a finished lookup or next can restart it.
    if (++attempts < 30) handler.postDelayed(start, 500);
  }

  /**
   * Ignores failures from a view that is no longer current. The failed URL stays in tried, and
   * attempts resets, so the next candidate gets a fresh retry budget.
   */
  private void next(View failed) { if (player != failed) return; disposePlayer(); attempts = 0; handler.removeCallbacks(start); handler.post(start); }

  private final Runnable lookup = new Runnable() { @Override public void run() { startLookup(); } };
  /**
   * Reads ids from the current metadata, validates them, and resolves trailers either from the
   * static cache right away or on the pool, adding them to candidates on the main thread.
   */
  private void startLookup() {
    if (!selected()) return;
    int token = generation;
    JSONObject metadata = home == null ? favoriteMetadata : home.heroInfo;
    JSONObject info = metadata == null ? null : metadata.optJSONObject("info");
    String tmdb = field(info, metadata, "tmdb_id", "tmdb");
    String imdb = field(info, metadata, "imdb_id", "imdb");
    // tmdb must be a positive integer of up to ten digits and imdb must be "tt" plus 5 to 12
    // digits; anything else is blanked so it never reaches a request URL.
    if (!tmdb.matches("[1-9][0-9]{0,9}")) tmdb = "";
    if (!imdb.matches("tt[0-9]{5,12}")) imdb = "";
    MediaItem item = home == null ? favorite : home.selectedItem;
    String itemName = item == null ? "" : item.name;
    boolean series = item != null && "series".equals(item.type);
    // For example, a movie named "Some Film" with tmdb 123 and no imdb gives "false\nSome
    // Film\n123\n".
    String cacheKey = series + "\n" + itemName + "\n" + tmdb + "\n" + imdb;
    if (cacheKey.equals(lastLookupKey)) return;
    lastLookupKey = cacheKey;
    // A newer lookup for the same selection raises revision, so older tasks abort at their next
    // check.
    int revision = ++lookupRevision;
    resolving = true;
    ArrayList<String> cached = CACHE.get(cacheKey);
    // A cache hit is applied synchronously, with the same restart rule as a network result.
    if (cached != null) {
      resolving = false;
      for (String candidate : cached) add(candidate);
      if (player == null && attempts > 0) { handler.removeCallbacks(start); handler.post(start); }
      return;
    }
    // tmdb and imdb were reassigned above and can't be captured directly, so final copies go to
    // the task.
    String lookupName = itemName;
    String lookupTmdb = tmdb;
    String lookupImdb = imdb;
    boolean lookupSeries = series;
    LOOKUPS.execute(new Runnable() { @Override public void run() {
      if (generation != token || lookupRevision != revision) return;
      ArrayList<String> lookupCandidates = resolve(token, revision, lookupName, lookupTmdb, lookupImdb, lookupSeries);
      // Empty results are not cached, so a later lookup with the same key can try the network
      // again.
      if (!lookupCandidates.isEmpty()) CACHE.put(cacheKey, lookupCandidates);
      handler.post(new Runnable() { @Override public void run() {
        // Checked again on the main thread because the selection may have changed while the
        // request ran.
        if (generation != token || lookupRevision != revision || !selected()) return;
        resolving = false;
        for (String candidate : lookupCandidates) add(candidate);
        if (player == null && attempts > 0) { handler.removeCallbacks(start); handler.post(start); }
      } });
    } });
  }

  /**
   * Tries info[key], info[fallback], metadata[key], metadata[fallback] in that order, and returns
   * the first non-empty value trimmed; for example, info {"tmdb":"42"} without tmdb_id gives "42".
   */
  private static String field(JSONObject info, JSONObject metadata, String key, String fallback) { String value = info == null ? "" : info.optString(key, ""); if (value.isEmpty() && info != null) value = info.optString(fallback, ""); if (value.isEmpty() && metadata != null) value = metadata.optString(key, ""); if (value.isEmpty() && metadata != null) value = metadata.optString(fallback, ""); return value.trim(); }

  /**
   * Runs sources in order until one yields ids: kino by known ids, cinemeta by imdb, a Wikidata
   * lookup by name (movies only), then a catalog title search. Between steps it returns early once
   * the selection or revision has moved on. Each source's exceptions are swallowed so the next can
   * run.
   */
  private ArrayList<String> resolve(int token, int revision, String name, String tmdb, String imdb, boolean series) {
    ArrayList<String> results = new ArrayList<>();
    try {
      if (!tmdb.isEmpty() || !imdb.isEmpty()) { try { kino(results, tmdb, imdb, series); } catch (Exception ignored) {} }
      if (generation != token || lookupRevision != revision) return results;
      if (results.isEmpty() && !imdb.isEmpty()) { try { cinemeta(results, imdb, tmdb, series); } catch (Exception ignored) {} }
      if (generation != token || lookupRevision != revision) return results;
      if (!results.isEmpty()) return results;
      WikiFilm wiki = null;
      if (!series) { try { wiki = wikidata(name); } catch (Exception ignored) {} }
      if (generation != token || lookupRevision != revision) return results;
      // A Wikidata match is used only when its ids don't conflict with known ones; for example, a
      // known tmdb "10" against a Wikidata "11" rejects it. Its own trailer ids are appended after
      // whatever kino or cinemeta found.
      if (wiki != null && (tmdb.isEmpty() || wiki.tmdb.isEmpty() || tmdb.equals(wiki.tmdb)) && (imdb.isEmpty() || wiki.imdb.isEmpty() || imdb.equals(wiki.imdb))) { if (!wiki.tmdb.isEmpty() || !wiki.imdb.isEmpty()) { try { kino(results, wiki.tmdb, wiki.imdb, false); } catch (Exception ignored) {} } if (results.isEmpty() && !wiki.imdb.isEmpty()) { try { cinemeta(results, wiki.imdb, tmdb, false); } catch (Exception ignored) {} } results.addAll(wiki.trailers); }
      if (results.isEmpty() && generation == token && lookupRevision == revision) searchCinemeta(results, name, tmdb, imdb, series);
    } catch (Exception ignored) {}
    return results;
  }

  // Non-200 responses and bodies over 512 KiB yield an empty object.
  private static JSONObject get(String url) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); try { connection.setConnectTimeout(3500); connection.setReadTimeout(3500); connection.setRequestProperty("User-Agent", AGENT); connection.setRequestProperty("Accept", "application/json"); if (connection.getResponseCode() != 200) return new JSONObject(); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int total = 0, read; while ((read = input.read(buffer)) != -1) { total += read; if (total > 512 * 1024) return new JSONObject(); output.write(buffer, 0, read); } return new JSONObject(output.toString("UTF-8")); } } finally { connection.disconnect(); } }

  /**
   * Queries by tmdb when present, else by imdb, and takes ids from the "videos" array first and
   * then the single "trailer" object.
   */
  private static void kino(ArrayList<String> results, String tmdb, String imdb, boolean series) throws Exception { String id = !tmdb.isEmpty() ? "tmdb_id=" + tmdb : "imdb_id=" + imdb; JSONObject root = get("https://api.kinocheck.com/" + (series ? "shows" : "movies") + "?" + id + "&language=en&categories=Trailer&limit=10"); JSONArray videos = root.optJSONArray("videos"); if (videos != null) for (int i = 0; i < videos.length(); i++) { JSONObject object = videos.optJSONObject(i); if (object != null) addId(results, object.optString("youtube_video_id", "")); } JSONObject trailer = root.optJSONObject("trailer"); if (trailer != null) addId(results, trailer.optString("youtube_video_id", "")); }

  /**
   * Accepts only 11-character ids from the YouTube id alphabet, and skips duplicates.
   */
  private static void addId(ArrayList<String> results, String value) { if (value.matches("[A-Za-z0-9_-]{11}") && !results.contains(value)) results.add(value); }

  /**
   * Drops the entry when its moviedb_id disagrees with a known tmdb id; a blank value or the
   * literal string "null" counts as unknown. It reads trailerStreams ytId values first, then
   * trailers whose type is "Trailer".
   */
  private static void cinemeta(ArrayList<String> results, String imdb, String tmdb, boolean series) throws Exception { if (!imdb.matches("tt[0-9]{5,12}")) return; JSONObject root = get("https://v3-cinemeta.strem.io/meta/" + (series ? "series" : "movie") + "/" + imdb + ".json"); JSONObject meta = root.optJSONObject("meta"); if (meta == null) return; String moviedb = meta.optString("moviedb_id", ""); if (!tmdb.isEmpty() && !moviedb.isEmpty() && !"null".equals(moviedb) && !tmdb.equals(moviedb)) return; JSONArray streams = meta.optJSONArray("trailerStreams"); if (streams != null) for (int i = 0; i < streams.length(); i++) { JSONObject trailer = streams.optJSONObject(i); if (trailer != null) addId(results, trailer.optString("ytId", "")); } JSONArray trailers = meta.optJSONArray("trailers"); if (trailers != null) for (int i = 0; i < trailers.length(); i++) { JSONObject trailer = trailers.optJSONObject(i); if (trailer != null && "Trailer".equalsIgnoreCase(trailer.optString("type", ""))) addId(results, trailer.optString("source", "")); } }

  /**
   * Searches the catalog by cleaned title and checks at most the first 15 hits. A hit must match
   * the title after normalization, start its releaseInfo with the year when one is known, and
   * carry the known imdb id. It stops at the first hit whose details yield ids.
   */
  private static void searchCinemeta(ArrayList<String> results, String name, String tmdb, String imdb, boolean series) throws Exception {
    if (name == null) return;
    String title = lookupTitle(name);
    String year = lookupYear(name, title);
    if (title.length() < 3) return;
    // URLEncoder encodes spaces as '+', which is rewritten to %20 because the title sits in the
    // URL path.
    String query = URLEncoder.encode(title, "UTF-8").replace("+", "%20");
    JSONArray items = get("https://v3-cinemeta.strem.io/catalog/" + (series ? "series" : "movie") + "/top/search=" + query + ".json").optJSONArray("metas");
    if (items == null) return;
    for (int i = 0; i < Math.min(items.length(), 15); i++) { JSONObject item = items.optJSONObject(i); if (item != null && normal(title).equals(normal(item.optString("name", ""))) && (year.isEmpty() || item.optString("releaseInfo", "").startsWith(year)) && (imdb.isEmpty() || imdb.equals(item.optString("id", "")))) { cinemeta(results, item.optString("id", ""), tmdb, series); if (!results.isEmpty()) return; } }
  }

  /**
   * Ids stay empty strings when Wikidata has none or they fail validation.
   */
  private static final class WikiFilm { String tmdb = "", imdb = ""; final ArrayList<String> trailers = new ArrayList<>(); }

  /**
   * Finds the film entity by exact label, first with the full title as the query and then with its
   * last word removed (the label must still equal the full title), then reads ids and trailer
   * video ids from its claims.
   */
  private static WikiFilm wikidata(String name) throws Exception {
    if (name == null) return null;
    String title = lookupTitle(name);
    String year = lookupYear(name, title);
    if (title.length() < 3) return null;
    String id = findFilm(title, title, year);
    int space = title.lastIndexOf(' ');
    if (id.isEmpty() && space > 0) id = findFilm(title, title.substring(0, space), year);
    if (id.isEmpty()) return null;
    JSONObject entity = get("https://www.wikidata.org/w/api.php?action=wbgetentities&props=claims&format=json&ids=" + id).optJSONObject("entities");
    JSONObject item = entity == null ? null : entity.optJSONObject(id);
    JSONObject claims = item == null ? null : item.optJSONObject("claims");
    if (claims == null) return null;
    WikiFilm result = new WikiFilm();
    // Takes the first claim of each listed property; values that fail the same id patterns as
    // startLookup are blanked below.
    result.tmdb = claimValue(claims.optJSONArray("P4947")); result.imdb = claimValue(claims.optJSONArray("P345"));
    if (!result.tmdb.matches("[1-9][0-9]{0,9}")) result.tmdb = "";
    if (!result.imdb.matches("tt[0-9]{5,12}")) result.imdb = "";
    JSONArray videos = claims.optJSONArray("P1651");
    // Keeps a video claim only if one of its qualifiers holds the entity id in the code. The claim
    // is wrapped in a one-element array to reuse claimValue, and break stops it being added twice.
    if (videos != null) for (int i = 0; i < videos.length(); i++) { JSONObject claim = videos.optJSONObject(i); JSONObject qualifiers = claim == null ? null : claim.optJSONObject("qualifiers"); JSONArray values = qualifiers == null ? null : qualifiers.optJSONArray("P3831"); if (values == null) continue; for (int j = 0; j < values.length(); j++) { JSONObject qualifier = values.optJSONObject(j); JSONObject datavalue = qualifier == null ? null : qualifier.optJSONObject("datavalue"); JSONObject value = datavalue == null ? null : datavalue.optJSONObject("value"); if (value != null && "Q622550".equals(value.optString("id"))) { JSONArray wrapper = new JSONArray(); wrapper.put(claim); addId(result.trailers, claimValue(wrapper)); break; } } }
    return result;
  }

  /**
   * Returns the first search hit whose normalized label equals the title, whose description
   * mentions "film" and the year when known, and whose id has the Q-plus-digits form; otherwise
   * "".
   */
  private static String findFilm(String title, String query, String year) throws Exception {
    JSONArray results = get("https://www.wikidata.org/w/api.php?action=wbsearchentities&language=en&format=json&limit=15&search=" + URLEncoder.encode(query, "UTF-8")).optJSONArray("search");
    if (results == null) return "";
    for (int i = 0; i < results.length(); i++) { JSONObject item = results.optJSONObject(i); if (item != null && normal(title).equals(normal(item.optString("label", "")))) { String description = item.optString("description", "").toLowerCase(Locale.ROOT); if (description.contains("film") && (year.isEmpty() || description.contains(year))) { String id = item.optString("id", ""); if (id.matches("Q[0-9]+")) return id; } } }
    return "";
  }

  /**
   * Strips trailing language tags and bracketed multi-sub or audio markers, repeated and
   * case-insensitive, before SourceMatching.title; for example, "Film (2020) (EN) [DUAL AUDIO]"
   * reaches it as "Film (2020)".
   */
  private static String lookupTitle(String name) {
    return SourceMatching.title(name.replaceFirst("(?iu)(?:\\s*\\([A-Z]{2,3}\\)|\\s*\\[(?:MULTI[ -]?(?:SUBS?|AUDIO)|DUAL[ -]?AUDIO)\\])+$", ""));
  }

  /**
   * When the extracted year equals the title itself, the year is dropped so it isn't also required
   * in descriptions and release dates.
   */
  private static String lookupYear(String name, String title) {
    String year = SourceMatching.year(name);
    return year.equals(title) ? "" : year;
  }

  /**
   * Reads mainsnak.datavalue.value of the first claim, giving "" when any step along the way is
   * missing.
   */
  private static String claimValue(JSONArray claims) { JSONObject claim = claims == null ? null : claims.optJSONObject(0); JSONObject snak = claim == null ? null : claim.optJSONObject("mainsnak"); JSONObject datavalue = snak == null ? null : snak.optJSONObject("datavalue"); return datavalue == null ? "" : datavalue.optString("value", ""); }
  /**
   * Decomposes accents, removes combining marks, lowercases and drops everything but letters and
   * digits; for example, "Amélie!" becomes "amelie".
   */
  private static String normal(String value) { return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""); }

  /**
   * Full width and screen height, with each side pushed out by 24 dp; at density 2 both margins
   * are -48 px.
   */
  public static FrameLayout.LayoutParams previewLayout(HomeActivity home) {
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, home.getResources().getDisplayMetrics().heightPixels);
    layout.leftMargin = -Math.round(24 * home.getResources().getDisplayMetrics().density); layout.rightMargin = layout.leftMargin; return layout;
  }

  /**
   * Returns without creating a player for a malformed id. The view stays transparent until the
   * page reports playback, and a 20 second watchdog treats silence as failure.
   */
  private void showYouTube(String videoId) {
    if (!videoId.matches("[A-Za-z0-9_-]{11}")) return;
    final WebView web = new WebView(activity);
    player = web; web.setFocusable(false); web.setAlpha(0f); web.setBackgroundColor(Color.BLACK); web.setWebChromeClient(new WebChromeClient());
    // Playback may start without a user gesture; file and content access are switched off.
    WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    // The embedded page reports player state back through this bridge.
    web.addJavascriptInterface(new Object() {
      // Bridge calls arrive off the main thread, so each posts its work to handler and checks that
      // this view is still the player.
      @JavascriptInterface public void playing() { handler.post(new Runnable() { @Override public void run() { if (player == web && selected()) { youtubePlaying = true; web.setAlpha(1f); if (home != null) home.setPreviewPlaying(true); if (mediaBrowser != null) mediaBrowser.setPreviewPlaying(true); } } }); }
      // Ending stops the preview completely instead of moving on to another candidate.
      @JavascriptInterface public void finished() { handler.post(new Runnable() { @Override public void run() { if (player == web) stop(); } }); }
      @JavascriptInterface public void unavailable() { handler.post(new Runnable() { @Override public void run() { next(web); } }); }
    }, "DorsavikTrailer");
    // In home mode the view is inserted at index 0 so it sits behind the hero's other children.
    if (home != null) hero.addView(web, 0, previewLayout(home)); else hero.addView(web, new FrameLayout.LayoutParams(-1, -1));
    String origin = "https://" + "preview.example";
    // The page sizes a 16:9 box to the window width and scales it vertically to fill the height.
    // It reports the playing and ended states through the bridge, and on a blocked autoplay it
    // retries once muted before reporting the video unavailable.
    String html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{width:100%;height:100%;margin:0;overflow:hidden}#viewport{position:absolute;left:0;top:0;transform-origin:top left}#player{width:100%;height:100%}</style></head><body style=\"margin:0;background:#000\"><div id=\"viewport\"><div id=\"player\"></div></div><script src=\"https://www.youtube.com/iframe_api\"></script><script>function fitPreview(){var v=document.getElementById('viewport'),w=window.innerWidth,h=window.innerHeight;if(w&&h){var sourceHeight=w*9/16;v.style.width=w+'px';v.style.height=sourceHeight+'px';v.style.transform='scaleY('+(h/sourceHeight)+')'}}window.addEventListener('resize',fitPreview);fitPreview();var retriedMuted=false;function onYouTubeIframeAPIReady(){new YT.Player('player',{width:'100%',height:'100%',videoId:'" + videoId + "',playerVars:{autoplay:1,playsinline:1,origin:'" + origin + "'},events:{onReady:function(e){e.target.playVideo()},onStateChange:function(e){if(e.data===1)DorsavikTrailer.playing();else if(e.data===0)DorsavikTrailer.finished()},onError:function(){DorsavikTrailer.unavailable()},onAutoplayBlocked:function(e){if(!retriedMuted){retriedMuted=true;e.target.mute();e.target.playVideo()}else DorsavikTrailer.unavailable()}}})}</script></body></html>";
    // The base URL is also passed to the player as its origin, so the two match.
    web.loadDataWithBaseURL(origin, html, "text/html", "UTF-8", null);
    // If the playing callback hasn't arrived within 20 seconds, the next candidate is tried.
    handler.postDelayed(new Runnable() { @Override public void run() { if (player == web && !youtubePlaying) next(web); } }, 20_000);
  }

  /**
   * VideoView that refuses focus and measures to the full size it is offered, ignoring the video's
   * aspect ratio.
   */
  private static final class PreviewVideo extends VideoView { PreviewVideo(Activity activity) { super(activity); } @Override public boolean requestFocus(int direction, Rect rect) { return false; } @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec)); } }

  /**
   * Plays only http and https URLs; other schemes return without creating a player.
   */
  private void showVideo(String url) {
    Uri uri = Uri.parse(url);
    if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) return;
    final VideoView video = new PreviewFillVideo(activity);
    player = video; video.setFocusable(false); video.setAlpha(0f);
    if (home != null) hero.addView(video, 0, previewLayout(home));
    else {
      // In favorites mode a black backdrop is added under the video, hidden until the first frame.
      videoBackdrop = new View(activity); videoBackdrop.setBackgroundColor(Color.BLACK); videoBackdrop.setAlpha(0f);
      hero.addView(videoBackdrop, new FrameLayout.LayoutParams(-1, -1));
      hero.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    }
    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override public void onPrepared(MediaPlayer mediaPlayer) {
      // The fill view gets the video's dimensions when prepared and again on every size change.
      if (player == video) { if (video instanceof PreviewFillVideo) { final PreviewFillVideo fillVideo = (PreviewFillVideo) video; fillVideo.setVideoDimensions(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()); mediaPlayer.setOnVideoSizeChangedListener((changedPlayer, width, height) -> fillVideo.setVideoDimensions(width, height)); } video.start(); }
    } });
    video.setOnInfoListener(new MediaPlayer.OnInfoListener() { @Override public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
      // Both views are revealed only at the first rendered frame, so the hero never shows a blank
      // surface; returning false leaves other info handling in place.
      if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && player == video && selected()) { video.setAlpha(1f); if (videoBackdrop != null) videoBackdrop.setAlpha(1f); if (home != null) home.setPreviewPlaying(true); if (mediaBrowser != null) mediaBrowser.setPreviewPlaying(true); }
      return false;
    } });
    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mediaPlayer) { stop(); } });
    // Returning true marks the error as handled, so the completion listener does not also fire and
    // stop the preview.
    video.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) { next(video); return true; } });
    video.setVideoURI(uri);
  }

  /**
   * Reselects only when nothing is selected, so a preview already running is not restarted.
   */
  public void ensureFavorite(MediaItem item) { if (!selected()) selectFavorite(item); }

  public boolean isPlaying() {
    if (player instanceof WebView) return youtubePlaying;
    if (player instanceof VideoView) return ((VideoView) player).isPlaying(); return false;
  }

  public void supplyMetadata(JSONObject metadata) { if (metadata != null && selected()) { favoriteMetadata = metadata; metadataChanged(); } }
  /**
   * Compares the item by identity; true while it is still selected and has no player yet, or has
   * one that is not playing.
   */
  public boolean waitingFor(MediaItem item) { return favorite == item && (player == null || (player instanceof WebView ? !youtubePlaying : player instanceof VideoView && !((VideoView) player).isPlaying())) && selected(); }
}

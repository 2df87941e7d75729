/*
 * Runs one of seven jobs chosen by action, each casting the untyped payload and extra to its own
 * types. Branches 1, 4 and 5 load or parse data and then hand the result on: branch 1 posts branch
 * 0 through runOnUiThread, branch 4 posts a PlayerRetryTask to the player handler, and branch 5
 * posts a DeferredTask2. The branches that change the UI compare requestId with a counter on the
 * host and drop the result when the counter has moved on. A host of the wrong class for the action
 * throws ClassCastException at the cast.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.ToolsActivity;
import tv.dorsavik.iptv.Translation;

// Runnable klasa koja prima payload i opcioni extra object za cross-component update.
public final class UiUpdateRunnable implements Runnable {
   /**
    * Cast to a concrete activity class in each branch, so the host must match the action.
    */
   public final BaseActivity host;
   /**
    * Meaning depends on action: the continue-watching list for 0, the provider for 1, the previous
    * row key for 2, the selected episode for 3, details JSON for 4, a message for 5, and EPG JSON
    * otherwise.
    */
   public final Object extra;
   // Broj zahtjeva; rezultat se odbacuje ako se ne poklapa s aktuelnim.
   public final int requestId;
   /**
    * Meaning depends on action: sections for 0, a folder id for 1, rows for 2, episodes for 3, the
    * series for 4, the Account for 5, and the loading view otherwise.
    */
   public final Object payload;
   // Bira granu u run().
   public final int action;

   /**
    * Takes requestId before payload; the next constructor takes the same values with requestId
    * after extra, so callers pick an overload by argument order.
    */
   public UiUpdateRunnable(BaseActivity host, int requestId, Object payload, Object extra, int action) {
      this.action = action;
      this.host = host;
      this.requestId = requestId;
      this.payload = payload;
      this.extra = extra;
   }

   public UiUpdateRunnable(BaseActivity host, Object payload, Object extra, int requestId, int action) {
      this.action = action;
      this.host = host;
      this.payload = payload;
      this.extra = extra;
      this.requestId = requestId;
   }

   /**
    * Fixes action 2, the MyListActivity row update.
    */
   public UiUpdateRunnable(MyListActivity host, int requestId, String extra, ArrayList payload) {
      this.action = 2;
      this.host = host;
      this.requestId = requestId;
      this.extra = extra;
      this.payload = payload;
   }

   /**
    * Fixes action 5, the account load for SignInActivity.
    */
   public UiUpdateRunnable(SignInActivity host, Account event, int requestId, String extra) {
      this.action = 5;
      this.host = host;
      this.payload = event;
      this.requestId = requestId;
      this.extra = extra;
   }

   @Override
   public final void run() {
      switch (this.action) {
      case 0: { // Prikazuje ucitane sekcije na HomeActivity ako je zahtjev jos aktuelan.
         HomeActivity activity = (HomeActivity)this.host;
         ArrayList sections = (ArrayList)this.payload;
         ArrayList continueWatching = (ArrayList)this.extra;
         // Stale-result guard: if generation changed after this request was made, or the activity
         // is closing, the result is dropped.
         if (this.requestId != activity.generation || activity.isFinishing() || activity.isDestroyed()) {
            break;
         }

         if (sections.isEmpty()) {
            continueWatching.isEmpty();
         }

         // New sections are appended, and existing shelves are kept.
         activity.shelves.addAll(sections);
         // Worked case: sections titled [Latest Movies, Latest Series] give loadShelves(2), Latest
         // Movies alone gives 1, Latest Series first gives 1, and any other first title adds no
         // call here. These capitalized titles match only the home-section groups built in action
         // 1, not the lowercase "Latest movies" titles.
         if (activity.isHomeSection() && !sections.isEmpty()) {
            String firstTitle = ((CategoryGroup)sections.get(0)).title;
            if (!"Latest Movies".equals(firstTitle)) {
               if ("Latest Series".equals(firstTitle)) {
                  activity.loadShelves(1);
               }
            } else {
               int kind = sections.size() >= 2 && "Latest Series".equals(((CategoryGroup)sections.get(1)).title) ? 2 : 1;
               activity.loadShelves(kind);
            }
         }

         // The continue-watching shelf is added only outside the home section.
         if (!activity.isHomeSection() && !continueWatching.isEmpty()) {
            activity.addShelf("Continue watching", continueWatching, true);
         }

         // This call always runs, in addition to any call made above.
         activity.loadShelves(2);
         MediaItem selectedItem;
         // Hero priority: the first continue-watching item off the home section, else the first
         // item of the first section, else the empty-state texts below.
         if (!activity.isHomeSection() && !continueWatching.isEmpty()) {
            selectedItem = (MediaItem)continueWatching.get(0);
         } else if (!sections.isEmpty()) {
            // get(0) needs a non-empty first group; action 1 adds its own groups only when their
            // item lists are non-empty.
            selectedItem = (MediaItem)((CategoryGroup)sections.get(0)).items.get(0);
         } else {
            selectedItem = null;
         }

         if (selectedItem != null) {
            activity.showHeroItem(selectedItem);
         } else {
            Translation.setText(activity.heroTitle, "Make this home yours");
            Translation.setText(activity.heroDescription, "Choose folders to show their newest titles here.");
            Translation.setText(activity.watchButton, "Choose folders");
            // With nothing to feature, the hero button is rewired to open folder selection instead
            // of playing.
            activity.watchButton.setOnClickListener(new HomeClickListener(activity, 0));
         }
         break;
      }
      case 1: { // Ucitava continue watching i latest sekcije u pozadini, pa rezultat salje na UI thread.
         HomeActivity latest = (HomeActivity)this.host;
         String folderId = (String)this.payload;
         String provider = (String)this.extra;
         // For the "latest" folder, continue watching is fetched without a provider filter (null);
         // any other folder passes the provider.
         ArrayList watchList = LibraryUtils.getContinueWatching(latest, folderId.equals("latest") ? null : provider);
         // At most 20 items. The new ArrayList detaches the list from watchList, but the MediaItem
         // objects are shared, so the image changes below alter them.
         ArrayList<MediaItem> featured = new ArrayList<>(watchList.subList(0, Math.min(20, watchList.size())));
         // The LinkedHashSet removes duplicate parent ids and keeps their order, so each series is
         // queried once.
         LinkedHashSet<String> seriesIds = new LinkedHashSet<>();
         int index = 0;
         int count = featured.size();

         while(index < count) {
            MediaItem selectedItem = featured.get(index++);
            if (selectedItem.type.equals("series") && !selectedItem.parent.isEmpty()) {
               seriesIds.add(selectedItem.parent);
            }
         }

         if (!seriesIds.isEmpty()) {
            SQLiteDatabase db = LibraryUtils.openLibrary(latest);
            if (db != null) {
               HashMap<String, String> seriesImages = new HashMap<>();
               // For three ids this builds "?,?,?"; the ids themselves are bound as selection
               // arguments and are not concatenated into the SQL.
               String placeholders = TextUtils.join(",", Collections.nCopies(seriesIds.size(), "?"));

               try {
                  // try-with-resources closes the cursor, and the finally block closes the
                  // database even if the query throws.
                  try (Cursor cursor = db.query("items", new String[]{"id", "image"}, "type='series' AND id IN (" + placeholders + ")", seriesIds.toArray(new String[0]), (String)null, (String)null, (String)null)) {
                     while (cursor.moveToNext()) {
                        String image = cursor.getString(1);
                        // Only images with these three prefixes are taken; any other value is
                        // ignored and the item keeps its own image.
                        if (image != null && (image.startsWith("https://") || image.startsWith("http://") || image.startsWith("demo://"))) {
                           seriesImages.put(cursor.getString(0), image);
                        }
                     }
                  }
               } finally {
                  db.close();
               }

               // Per-parent cache of the resolved image, so the detail file on disk is read at
               // most once per series even when several items share a parent.
               HashMap<String, String> ticket = new HashMap<>();
               index = 0;
               count = featured.size();

               while(index < count) {
                  MediaItem selectedItem = featured.get(index++);
                  if (selectedItem.type.equals("series")) {
                     String image = seriesImages.get(selectedItem.parent);
                     if (image != null) {
                        selectedItem.image = image;
                     }
                  }

                  // Only series items whose current image is not in ArtworkCache go through the
                  // fallback search.
                  if (selectedItem.type.equals("series") && !ArtworkCache.isCached(latest, selectedItem.image)) {
                     String resolvedImage = ticket.get(selectedItem.parent);
                     if (resolvedImage == null) {
                        resolvedImage = selectedItem.image;
                        JSONObject detail = ResponseCache.loadFromDisk(latest, selectedItem, false);
                        JSONObject info = detail == null ? null : detail.optJSONObject("info");
                        if (info != null) {
                           String cover = info.optString("cover");
                           String cover_big = info.optString("cover_big");
                           String movie_image = info.optString("movie_image");
                           ArrayList<String> backdrops = ArtworkPicker.collectUrls(info, ArtworkPicker.backdropKeys, 8);
                           // Candidates are tried in order and the first cached one wins. For
                           // example, if cover is not cached but cover_big is, cover_big is used;
                           // with no backdrop the last slot is an empty string.
                           String[] candidates = new String[]{cover, cover_big, movie_image, backdrops.isEmpty() ? "" : backdrops.get(0)};

                           for(int candidateIndex = 0; candidateIndex < candidates.length; ++candidateIndex) {
                              String candidate = candidates[candidateIndex];
                              if (ArtworkCache.isCached(latest, candidate)) {
                                 resolvedImage = candidate;
                                 break;
                              }
                           }
                        }

                        // Stored even when no candidate was cached, so later items with the same
                        // parent reuse the unchanged image without another disk read.
                        ticket.put(selectedItem.parent, resolvedImage);
                     }

                     selectedItem.image = resolvedImage;
                  }
               }
            }
         }

         ArrayList groups = new ArrayList<>();
         if (folderId.equals("latest")) {
            String[] types = new String[]{"vod", "series", "live"};

            for(int typeIndex = 0; typeIndex < types.length; ++typeIndex) {
               String type = types[typeIndex];
               String prefix = "latest_" + type;
               // enabledKind is 1 when tv_home_sources contains "latest_" plus the type, or for
               // vod also when it contains "latest"; otherwise it is 0.
               int enabledKind = !LibraryUtils.getProviderPrefs(latest, "tv_home_sources").contains(prefix) && (!prefix.equals("latest_vod") || !LibraryUtils.getProviderPrefs(latest, "tv_home_sources").contains("latest")) ? 0 : 1;
               String title = type.equals("vod") ? "Latest movies" : (type.equals("series") ? "Latest series" : "Latest channels");
               String key = prefix;
               if (enabledKind != 0) {
                  // When enabled, the type gets per-folder shelves whose titles begin with, for
                  // example, "Latest movies · "; otherwise it gets one combined shelf, added only
                  // if it is non-empty.
                  latest.addFolderShelves(groups, type, key, title.concat(" · "));
               } else {
                  ArrayList latestItems = LibraryUtils.getLatestItems(latest, type, (String)null);
                  if (!latestItems.isEmpty()) {
                     groups.add(new CategoryGroup(title, latestItems));
                  }
               }
            }
         } else {
            // Any other folder gets its folder shelves with an empty title prefix.
            latest.addFolderShelves(groups, provider, folderId, "");
         }

         // The home section discards everything built above. Each insert goes to index 0, so
         // Movies, added last, ends up first: [Latest Movies, Latest Series], the order that
         // branch 0 checks.
         if (latest.isHomeSection()) {
            groups.clear();
            ArrayList seriesItems = LibraryUtils.getLatestItems(latest, "series", (String)null);
            if (!seriesItems.isEmpty()) {
               groups.add(0, new CategoryGroup("Latest Series", seriesItems));
            }

            ArrayList movieItems = LibraryUtils.getLatestItems(latest, "vod", (String)null);
            if (!movieItems.isEmpty()) {
               groups.add(0, new CategoryGroup("Latest Movies", movieItems));
            }
         }

         // Hands the result to action 0 on the UI thread with the same requestId, so branch 0 can
         // detect staleness.
         latest.runOnUiThread(new UiUpdateRunnable(latest, this.requestId, groups, featured, 0));
         break;
      }
      case 2: { // Prikazuje ucitane redove na MyListActivity i vraca izbor na prethodno odabrani item.
         MyListActivity activity = (MyListActivity)this.host;
         String key = (String)this.extra;
         ArrayList<ChannelGroup> items = (ArrayList)this.payload;
         ArrayList<ChannelGroup> list = activity.rows;
         // Besides the staleness check, once a result has been applied (restoring is set true
         // below), a later result with the same key is dropped.
         if (this.requestId != activity.pendingIndex || activity.isFinishing() || activity.isDestroyed() || activity.restoring && activity.previousKey.equals(key)) {
            break;
         }

         activity.previousKey = key;
         // The title view is GONE while rows are shown, and it becomes VISIBLE again below when no
         // row can be selected.
         activity.titleView.setVisibility(8);
         list.clear();
         list.addAll(items);
         activity.restoring = true;

         boolean found = false;
         // The scan does not break, so if selectedKey appears in several places the last match
         // wins.
         for(int row = 0; row < list.size(); ++row) {
            if (list.get(row).channels != null) {
               for(int index = 0; index < list.get(row).channels.size(); ++index) {
                  if (MyListActivity.itemKey((MediaItem)list.get(row).channels.get(index)).equals(activity.selectedKey)) {
                     activity.selectedRow = row;
                     activity.selectedColumn = index;
                     found = true;
                  }
               }
            }
         }

         if (!found) {
            // When the previous selection is gone, the selection moves to nextRow(-1, 1) at column
            // 0; a negative row leads to the title-view branch below.
            activity.selectedRow = activity.nextRow(-1, 1);
            activity.selectedColumn = 0;
         }

         activity.adapter.notifyDataSetChanged();
         if (activity.selectedRow >= 0) {
            // The scroll is posted to the list rather than run inline.
            activity.list.post(new ScrollRunnable(activity, 1));
         } else {
            activity.titleView.setVisibility(0);
            activity.titleView.requestFocus();
            activity.focusTarget = activity.titleView;
         }
         break;
      }
      case 3: { // Grupise epizode po sezonama i predaje ih playeru ako je zahtjev jos aktuelan.
         PlayerActivity activity = (PlayerActivity)this.host;
         ArrayList<MediaItem> episodes = (ArrayList)this.payload;
         MediaItem selectedItem = (MediaItem)this.extra;
         // Dropped if requestToken has moved on or the player is no longer waiting for episodes.
         if (this.requestId != activity.requestToken || !activity.episodesLoading) {
            break;
         }

         EpisodeParser parsed = new EpisodeParser();
         int index = 0;
         int count = episodes.size();

         while(index < count) {
            MediaItem episode = episodes.get(index++);
            String seasonKey = EpisodeParser.getSeasonNumber(episode);
            // computeIfAbsent uses this only when the season key is new, so episodes keep their
            // input order within each season.
            IntegerFunction newList = new IntegerFunction(0);
            ((ArrayList)parsed.episodesBySeason.computeIfAbsent(seasonKey, newList)).add(episode);
         }

         MediaItem clean = MediaItem.fromJson(selectedItem.toJson());
         // Strips only the first episode suffix: "Show · S1 E2 Pilot" becomes "Show". A name
         // without " · S…" followed by " E" is kept as is.
         clean.name = selectedItem.name.replaceFirst(" · S[^ ]+ E.*$", "");
         // The requestId is passed on with the result.
         activity.onEpisodesLoaded(this.requestId, clean, parsed);
         break;
      }
      case 4: { // Parsira detalje serije i rezultat salje na player handler.
         PlayerActivity playerActivity = (PlayerActivity)this.host;
         MediaItem series = (MediaItem)this.payload;
         JSONObject json = (JSONObject)this.extra;
         EpisodeParser parsed = EpisodeParser.parseEpisodes(series, json);
         // No staleness check happens here; requestId travels with the task to the player handler.
         playerActivity.handler.post(new PlayerRetryTask(playerActivity, this.requestId, series, parsed, 1));
         break;
      }
      case 5: { // Ucitava podatke naloga i rezultat salje na UI thread; greska daje null.
         SignInActivity signInActivity = (SignInActivity)this.host;
         Account accountEvent = (Account)this.payload;
         String unavailableMessage = (String)this.extra;

         JSONObject accountJson = null;
         try {
            // Any exception from toJson is swallowed, and accountJson stays null.
            accountJson = accountEvent.toJson();
         } catch (Exception ignored) {
         }

         // The original Account and the message travel with the JSON, so the UI side has both even
         // when accountJson is null.
         signInActivity.runOnUiThread(new DeferredTask2(signInActivity, this.requestId, accountJson, accountEvent, unavailableMessage));
         break;
      }
      default: { // Prikazuje EPG raspored kanala u ToolsActivity panelu.
         ToolsActivity toolsActivity = (ToolsActivity)this.host;
         TextView loadingView = (TextView)this.payload;
         JSONObject material = (JSONObject)this.extra;
         // Dropped when detailRequest has moved on to another channel.
         if (this.requestId != toolsActivity.detailRequest) {
            break;
         }

         // The loading placeholder is removed before any schedule rows or messages are added.
         toolsActivity.detailPanel.removeView(loadingView);
         JSONArray epg = material.optJSONArray("epg_listings");
         if (epg != null && epg.length() != 0) {
            // Seconds, to match the EPG timestamps, which are multiplied by 1000 only for
            // formatting.
            long now = System.currentTimeMillis() / 1000L;
            int shown = 0;

            // At most 36 rows are shown; skipped entries do not count toward the limit.
            for(int index = 0; index < epg.length() && shown < 36; ++index) {
               JSONObject item = epg.optJSONObject(index);
               if (item != null) {
                  long start = item.optLong("start_timestamp", 0L);
                  // stop_timestamp falls back to end_timestamp, then to 0.
                  long end = item.optLong("stop_timestamp", item.optLong("end_timestamp", 0L));
                  // In the catchup tool every entry is shown; otherwise ended entries are hidden.
                  // Example: with now=1000, end=900 is hidden, while end=0 (unknown) and end=1200
                  // are shown.
                  if (toolsActivity.tool.equals("catchup") || !(end > 0L) || !(end < now)) {
                     ++shown;
                     LinearLayout row = UiHelper.createColumn(toolsActivity);
                     row.setPadding(0, DisplayUtil.dpToPx(toolsActivity, 9.0F), 0, DisplayUtil.dpToPx(toolsActivity, 10.0F));
                     // A positive start is formatted as weekday and 24-hour time in the default
                     // locale; otherwise the raw "start" string is shown.
                     TextView time = UiHelper.createTextView(toolsActivity, start > 0L ? (new SimpleDateFormat("EEE HH:mm", Locale.getDefault())).format(new Date(start * 1000L)) : item.optString("start", ""), 12, -6440499);
                     row.addView(time);
                     UiHelper.addSpacer(row, 3);
                     // Title and description both pass through decodeBase64Text; a missing title
                     // becomes "Program".
                     row.addView(UiHelper.createTextView(toolsActivity, ToolsActivity.decodeBase64Text(item.optString("title", "Program")), 16, -854277));
                     String description = ToolsActivity.decodeBase64Text(item.optString("description", ""));
                     if (!description.isEmpty()) {
                        UiHelper.addSpacer(row, 4);
                        TextView desc = UiHelper.createTextView(toolsActivity, description, 12, -4600871);
                        desc.setMaxLines(3);
                        row.addView(desc);
                     }

                     toolsActivity.detailPanel.addView(row);
                  }
               }
            }

            // Entries existed but all were filtered out or were not JSON objects.
            if (shown == 0) {
               toolsActivity.detailPanel.addView(UiHelper.createTextView(toolsActivity, "No upcoming schedule is supplied for this channel.", 14, -4534821));
            }
         } else {
            // Covers both a missing "epg_listings" array and an empty one.
            toolsActivity.detailPanel.addView(UiHelper.createTextView(toolsActivity, "Schedule data is not available for this channel.", 14, -4534821));
         }
         break;
      }
      }

   }

}

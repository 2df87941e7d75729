/*
 * A plain record of one library entry that converts to and from a flat JSON object.
 */
package app.ui;

import org.json.JSONObject;

public final class MediaItem {
    public String epg = "";
    public String itemId;
    public String parent = "";
    public String type;

    public long added;
    public int archive;

    public String name;
    public String image;
    public String category;
    public String extension;
    public String rating;
    public String kind = "";
    public String season = "";

    /**
     * Missing keys become empty strings or 0, except "type", which defaults to "vod", and
     * "extension", which defaults to "mp4". The empty-string initial values for epg, parent, kind
     * and season are always overwritten here.
     */
    public static MediaItem fromJson(JSONObject object) {
        MediaItem item = new MediaItem();
        item.itemId = object.optString("id");
        item.name = object.optString("name");
        item.image = object.optString("image");
        item.category = object.optString("category");
        item.type = object.optString("type", "vod");
        item.extension = object.optString("extension", "mp4");
        item.rating = object.optString("rating");
        item.added = object.optLong("added");
        item.kind = object.optString("kind");
        item.epg = object.optString("epg");
        item.archive = object.optInt("archive");
        item.parent = object.optString("parent");
        item.season = object.optString("season");
        return item;
    }

    /**
     * Any exception is swallowed, and because the puts are chained, a failure skips every key
     * after it, returning a partial object. org.json drops a key whose value is null, so null
     * fields are simply absent from the result.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.itemId)
                    .put("name", this.name)
                    .put("image", this.image)
                    .put("category", this.category)
                    .put("type", this.type)
                    .put("extension", this.extension)
                    .put("rating", this.rating)
                    .put("added", this.added)
                    .put("kind", this.kind)
                    .put("epg", this.epg)
                    .put("archive", this.archive)
                    .put("parent", this.parent)
                    .put("season", this.season);
        } catch (Exception ignored) {
        }
        return json;
    }
}

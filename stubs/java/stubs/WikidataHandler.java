// Stand-in for the Wikidata API (https://www.wikidata.org/w/api.php) as the details page uses it:
// action=query&list=search with srsearch=haswbstatement:P345=<imdb> | P4947=<tmdb movie> |
// P4983=<tmdb tv>; action=wbsearchentities (label search, "<year> film by <director>"
// descriptions); action=wbgetentities with props claims / labels / aliases for film, franchise and
// person items (claims P161 cast, P179 part of the series, P4947/P4983 TMDB, P345 IMDb, P1651
// YouTube video with the P3831 "trailer" qualifier, P18 image). Answered from
// stubs/data/metadata.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WikidataHandler implements HttpHandler {
    private final Metadata data;

    public WikidataHandler(Metadata data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = Metadata.query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getRawPath().equals("/w/api.php")) {
                Metadata.json(exchange, 404, new JSONObject().put("error", "not found"));
                return;
            }
            String action = query.getOrDefault("action", "");
            if (action.equals("query") && "search".equals(query.get("list"))) {
                Metadata.json(exchange, 200, new JSONObject().put("query", new JSONObject().put("search", statementSearch(query.getOrDefault("srsearch", "")))));
            } else if (action.equals("wbsearchentities")) {
                Metadata.json(exchange, 200, new JSONObject().put("search", labelSearch(query.getOrDefault("search", ""), query.getOrDefault("limit", "7"))));
            } else if (action.equals("wbgetentities")) {
                Metadata.json(exchange, 200, new JSONObject().put("entities", entities(query)));
            } else {
                Metadata.json(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "badvalue")));
            }
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** haswbstatement:P345=tt… (IMDb), P4947=… (TMDB movie) or P4983=… (TMDB series). */
    private JSONArray statementSearch(String search) throws JSONException {
        JSONArray hits = new JSONArray();
        // Only the first haswbstatement term is read and any other search words are ignored,
        // whereas Wikidata applies all terms; hits carry just ns and title, without the pageid,
        // size or snippet fields, and no srlimit cap applies.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("haswbstatement:(P\\d+)=(\\S+)").matcher(search);
        if (!m.find()) return hits;
        String property = m.group(1);
        String value = m.group(2);
        for (JSONObject title : data.titles()) {
            boolean series = "series".equals(title.optString("type"));
            if (property.equals("P345") && value.equals(title.optString("imdb"))
                    || property.equals("P4947") && !series && value.equals(title.optString("tmdb"))
                    || property.equals("P4983") && series && value.equals(title.optString("tmdb"))) {
                hits.put(new JSONObject().put("ns", 0).put("title", title.getString("wikidata")));
            }
        }
        return hits;
    }

    /** Items whose English label or alias holds the search text, with short descriptions. */
    private JSONArray labelSearch(String search, String limit) throws JSONException {
        JSONArray hits = new JSONArray();
        String wanted = Metadata.normal(search);
        int max = Integer.parseInt(limit);
        for (JSONObject title : data.titles()) {
            if (hits.length() >= max || wanted.isEmpty()) break;
            // Matches the normalised English name as a substring anywhere, titles before people;
            // Wikidata matches label and alias prefixes in the language asked, a parameter ignored
            // here, and each person gets the fixed description "actor".
            if (!Metadata.normal(title.getString("name")).contains(wanted)) continue;
            String description = "series".equals(title.optString("type"))
                    ? title.getString("year") + " television series"
                    : title.getString("year") + " film by " + title.optString("director");
            hits.put(new JSONObject().put("id", title.getString("wikidata")).put("label", title.getString("name"))
                    .put("description", description));
        }
        for (JSONObject person : data.people()) {
            if (hits.length() >= max || wanted.isEmpty()) break;
            if (Metadata.normal(person.getString("name")).contains(wanted))
                hits.put(new JSONObject().put("id", person.getString("wikidata")).put("label", person.getString("name")).put("description", "actor"));
        }
        return hits;
    }

    private JSONObject entities(Map<String, String> query) throws JSONException {
        // The default props here are labels, aliases and claims only; Wikidata's default also
        // returns descriptions, sitelinks and info, which this never produces, and no limit is put
        // on the number of ids.
        Set<String> props = new HashSet<>(Arrays.asList(query.getOrDefault("props", "labels|aliases|claims").split("\\|")));
        String languages = query.get("languages");
        JSONObject out = new JSONObject();
        for (String id : query.getOrDefault("ids", "").split("\\|")) {
            if (id.isEmpty()) continue;
            JSONObject entity = new JSONObject().put("type", "item").put("id", id);
            JSONObject title = data.title("wikidata", id, null);
            JSONObject person = data.person("wikidata", id);
            JSONObject franchise = null;
            for (JSONObject f : data.franchises()) if (id.equals(f.optString("wikidata"))) franchise = f;
            if (title == null && person == null && franchise == null) {
                out.put(id, new JSONObject().put("id", id).put("missing", ""));
                continue;
            }
            JSONObject labels = new JSONObject();
            JSONObject aliases = new JSONObject();
            JSONObject claims = new JSONObject();
            if (title != null) {
                copyLanguages(title.optJSONObject("labels"), labels, languages, true);
                copyLanguages(title.optJSONObject("aliases"), aliases, languages, false);
                boolean series = "series".equals(title.optString("type"));
                JSONArray cast = new JSONArray();
                JSONArray names = title.optJSONArray("cast");
                for (int i = 0; names != null && i < names.length(); i++) {
                    JSONObject p = data.person("name", names.getString(i));
                    if (p != null) cast.put(claim(new JSONObject().put("entity-type", "item").put("id", p.getString("wikidata")), "wikibase-entityid", null));
                }
                claims.put("P161", cast);
                if (!title.optString("franchise").isEmpty())
                    claims.put("P179", new JSONArray().put(claim(new JSONObject().put("entity-type", "item").put("id", title.getString("franchise")), "wikibase-entityid", null)));
                claims.put(series ? "P4983" : "P4947", new JSONArray().put(claim(title.getString("tmdb"), "string", null)));
                claims.put("P345", new JSONArray().put(claim(title.getString("imdb"), "string", null)));
                JSONArray videos = new JSONArray();
                JSONArray trailers = title.optJSONArray("trailers");
                for (int i = 0; trailers != null && i < trailers.length(); i++) {
                    // Q622550 is "trailer": the qualifier P3831 (object has role) marks the video.
                    JSONObject qualifier = new JSONObject().put("property", "P3831").put("datavalue", new JSONObject()
                            .put("type", "wikibase-entityid").put("value", new JSONObject().put("entity-type", "item").put("id", "Q622550")));
                    videos.put(claim(trailers.getString(i), "string", new JSONObject().put("P3831", new JSONArray().put(qualifier))));
                }
                claims.put("P1651", videos);
            } else if (person != null) {
                copyLanguages(new JSONObject().put("en", person.getString("name")), labels, languages, true);
                JSONArray alias = new JSONArray();
                JSONArray names = person.optJSONArray("aliases");
                for (int i = 0; names != null && i < names.length(); i++) alias.put(names.getString(i));
                copyLanguages(new JSONObject().put("en", alias), aliases, languages, false);
                if (!person.optString("image").isEmpty())
                    claims.put("P18", new JSONArray().put(claim(person.getString("image"), "string", null)));
            } else {
                // A franchise answers with labels alone and empty aliases and claims, where its
                // Wikidata item has statements of its own.
                copyLanguages(franchise.optJSONObject("labels"), labels, languages, true);
            }
            if (props.contains("labels")) entity.put("labels", labels);
            if (props.contains("aliases")) entity.put("aliases", aliases);
            if (props.contains("claims")) entity.put("claims", claims);
            out.put(id, entity);
        }
        return out;
    }

    /** Labels ({"en":"x"}) or aliases ({"en":["x","y"]}) in Wikidata's form, limited to languages. */
    private static void copyLanguages(JSONObject source, JSONObject target, String languages, boolean single) throws JSONException {
        if (source == null) return;
        Set<String> wanted = languages == null ? null : new HashSet<>(Arrays.asList(languages.split("\\|")));
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String language = it.next();
            if (wanted != null && !wanted.contains(language)) continue;
            if (single) {
                target.put(language, new JSONObject().put("language", language).put("value", source.getString(language)));
            } else {
                JSONArray values = new JSONArray();
                JSONArray list = source.getJSONArray(language);
                for (int i = 0; i < list.length(); i++)
                    values.put(new JSONObject().put("language", language).put("value", list.getString(i)));
                if (values.length() > 0) target.put(language, values);
            }
        }
    }

    private static JSONObject claim(Object value, String type, JSONObject qualifiers) throws JSONException {
        // Each claim lacks the statement id, and the mainsnak lacks its property and datatype
        // fields, all of which Wikidata includes; the qualifier snaks likewise carry no snaktype,
        // hash or datatype.
        JSONObject claim = new JSONObject().put("type", "statement").put("rank", "normal").put("mainsnak",
                new JSONObject().put("snaktype", "value").put("datavalue", new JSONObject().put("type", type).put("value", value)));
        if (qualifiers != null) claim.put("qualifiers", qualifiers);
        return claim;
    }
}

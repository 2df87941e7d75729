/*
 * Recognises a trailer reference given either as a bare 11-character video id or as an http(s)
 * link, and builds a watch intent for a recognised id. parse returns null for null, unparsable,
 * non-web or user-info links, and for YouTube hosts without a valid id. Links on other hosts are
 * kept with an empty videoId, which buildViewIntent rejects with IllegalStateException.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

public final class YoutubeTrailer {
    public final int kind;
    public final String url;
    public final String videoId;

    public YoutubeTrailer(int kind, String url, String videoId) {
        this.kind = kind;
        this.url = url;
        this.videoId = videoId;
    }

    public static YoutubeTrailer parse(String value) {
        if (value == null) return null;
        value = value.trim();
        // Exactly 11 letters, digits, underscores or hyphens count as a bare id and become a
        // canonical watch URL.
        if (value.matches("[A-Za-z0-9_-]{11}"))
            return new YoutubeTrailer(0, "https://www.youtube.com/watch?v=" + value, value);
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return null;
            String host = uri.getHost();
            // Links with user info before the host are refused.
            if (host == null || host.isEmpty() || uri.getUserInfo() != null) return null;
            host = host.toLowerCase(java.util.Locale.ROOT);
            String id = "";
            java.util.List<String> segments = uri.getPathSegments();
            // Hosts must match exactly or end with a dot-prefixed suffix after lowercasing, so a
            // host such as "notyoutube.com" fails.
            if (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be") || host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com")) {
                // On the short host the id is the first path segment. Otherwise it is the second
                // segment after embed, shorts, live or v, so /shorts/<id> gives segment 1, and
                // failing that the v query parameter is used.
                if (host.equals("youtu.be") && !segments.isEmpty())
                    id = segments.get(0);
                else if (segments.size() >= 2 && Arrays.asList(new String[]{"embed", "shorts", "live", "v"}).contains(segments.get(0)))
                    id = segments.get(1);
                else id = uri.getQueryParameter("v");
                if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return null;
            }
            // For non-YouTube hosts id stays empty and the link is kept exactly as given.
            return new YoutubeTrailer(0, value, id);
        } catch (Exception ignored) {
            return null;
        }
    }

    public Intent buildViewIntent(boolean youtubeApp) {
        if (videoId.isEmpty())
            throw new IllegalStateException("Not a YouTube trailer");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        // Limits the intent to one fixed package, so if that app is missing, startActivity throws
        // ActivityNotFoundException instead of opening a browser.
        if (youtubeApp)
            intent.setPackage("com.google.android.youtube.tv");
        return intent;
    }

    @Override
    public String toString() {
        // Kind 1 prints the url and id, and any other kind uses Object's default text.
        switch (kind) {
            case 1:
                return url + ", " + videoId;
            default:
                return super.toString();
        }
    }
}

/*
 * Parses and validates Xtream-style login data into a state holding the server URL, username and
 * password, and builds a focus-aware background for text views. fromLink pulls the credentials out
 * of a get.php or player_api.php link and passes them to create. create checks their length and
 * emptiness and normalizes the server through normalizeServerUrl. Every validation failure
 * surfaces as IllegalArgumentException with a user-facing message.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StreamState {
    public final int type;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    public StreamState(Serializable first, Serializable second, Serializable third, int type) {
        this.type = type;
        this.primary = first;
        this.secondary = second;
        this.tertiary = third;
    }

    public static StreamState fromLink(String link) {
        String trimmed;
        try {
            trimmed = link == null ? "" : link.trim();
            // A bare host gets an http scheme so URI parses the authority; without a scheme,
            // "host/get.php?..." would parse as a path only.
            if (!trimmed.contains("://")) {
                trimmed = "http://" + trimmed;
            }
            URI uri = new URI(trimmed);
            String path = uri.getRawPath();
            // The path must end in get.php or player_api.php (case-insensitive), and the link must
            // carry a query and no fragment.
            if (uri.getRawFragment() != null || path == null || (!path.matches("(?i).*/(get|player_api)\\.php")) || uri.getRawQuery() == null) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new HashMap<>();
            for (String parameter : uri.getRawQuery().split("&")) {
                String[] pair = parameter.split("=", 2);
                String key = URLDecoder.decode(pair[0], "UTF-8");
                // Parameters other than username and password are skipped whatever their shape.
                if (!key.equals("username") && !key.equals("password")) continue;
                // A credential with no '=' or given twice is rejected rather than one value being
                // picked; an empty value such as "password=" passes here and is caught later by
                // create.
                if (pair.length != 2 || values.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                values.put(key, URLDecoder.decode(pair[1], "UTF-8"));
            }
            String server = uri.getScheme() + "://" + uri.getRawAuthority() + path;
            return create(normalizeServerUrl(server), values.get("username"), values.get("password"));
        } catch (Exception unused) {
            throw new IllegalArgumentException("Use an Xtream account link containing a server, username and password.");
        }
    }

    public static StreamState create(String server, String username, String password) {
        // The username is trimmed but the password is not, so spaces in a password are kept; a
        // null for either is treated as empty. Length limits are checked before emptiness.
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password;
        if (username.length() > 512 || password.length() > 1024) {
            throw new IllegalArgumentException("The login details are too long.");
        }
        if (username.isEmpty() || password.isEmpty()) {
            throw new IllegalArgumentException("Enter your username and password.");
        }
        return new StreamState(normalizeServerUrl(server), username, password, 1);
    }

    public static String normalizeServerUrl(String server) {
        String trimmed = server == null ? "" : server.trim();
        if (trimmed.length() > 2048) {
            throw new IllegalArgumentException("The server address is too long.");
        }
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Enter your server URL.");
        }
        if (!trimmed.contains("://")) {
            trimmed = "http://" + trimmed;
        }
        try {
            URI uri = new URI(trimmed);
            // Only http or https with a host is accepted; embedded login details, a query, a
            // fragment, or a port of 0 or above 65535 are rejected. getPort returns -1 when no
            // port is given, which passes.
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535) {
                throw new IllegalArgumentException();
            }
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // A trailing get.php or player_api.php (optionally followed by a slash) is removed
            // first, then any trailing slashes, so "/panel/player_api.php" becomes "/panel".
            path = path.replaceFirst("(?i)/(get|player_api)\\.php/?$", "").replaceAll("/+$", "");
            // Only the scheme is lowercased, while the authority keeps its case and raw encoding.
            // The result always ends in exactly one slash.
            return uri.getScheme().toLowerCase(java.util.Locale.ROOT) + "://" + uri.getRawAuthority() + path + "/";
        } catch (Exception unused) {
            throw new IllegalArgumentException("Enter a valid HTTP or HTTPS server address, without login details.");
        }
    }

    /**
     * Gives a text view a rounded background that shows one solid fill when focused and a
     * different fill with a 1dp stroke otherwise.
     */
    public static void setupFocusBackground(BaseActivity2 context, TextView view) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            ApiCompat.disableTextFocusHighlight(view);
        }
        StateListDrawable background = new StateListDrawable();
        // The focused entry is added before the empty state set because StateListDrawable uses the
        // first matching entry, and an empty set matches every state.
        background.addState(new int[]{android.R.attr.state_focused}, UiHelper.createSolidBackground(context, 12, -854277));
        GradientDrawable normal = UiHelper.createSolidBackground(context, 12, -15062212);
        normal.setStroke(DisplayUtil.dpToPx(context, 1.0F), -11771532);
        background.addState(new int[0], normal);
        view.setBackground(background);
        // This replaces any focus listener the view already had.
        view.setOnFocusChangeListener(new FocusChangeDispatcher(2, view));
    }
}

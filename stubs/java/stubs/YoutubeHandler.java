// Stand-in for YouTube (https://www.youtube.com) as the trailers use it: /iframe_api, a small
// IFrame Player API (YT.Player with playVideo, pauseVideo, mute, onReady, onStateChange 1 playing
// / 0 ended, onError) that plays the video in an HTML5 <video>; /watch?v=<id>, a page playing it;
// /stand-in-video/<id>.mp4, the video itself: stubs/data/media/sample.mp4 for each trailer id in
// stubs/data/metadata.json, 404 for any other id (the player then reports an error).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YoutubeHandler implements HttpHandler {
    /**
     * Unlike YouTube's IFrame API, which replaces the target element with an iframe, this Player
     * appends a bare video inside it; YT.PlayerState lists only ENDED, PLAYING and PAUSED, with no
     * UNSTARTED, BUFFERING or CUED; any media error becomes onError 100; and onReady waits for
     * video metadata, so it never fires when the video fails to load.
     */
    private static final String API = "(function(){"
            + "function Player(el,o){var self=this;this.o=o||{};var box=typeof el==='string'?document.getElementById(el):el;"
            + "var v=document.createElement('video');v.setAttribute('playsinline','');v.style.width='100%';v.style.height='100%';v.style.background='#000';"
            + "v.src='https://www.youtube.com/stand-in-video/'+encodeURIComponent(this.o.videoId||'')+'.mp4';box.appendChild(v);this.v=v;"
            + "function fire(n,d){var e=self.o.events&&self.o.events[n];if(e)e({target:self,data:d});}"
            + "v.addEventListener('playing',function(){fire('onStateChange',1)});v.addEventListener('pause',function(){if(!v.ended)fire('onStateChange',2)});"
            + "v.addEventListener('ended',function(){fire('onStateChange',0)});v.addEventListener('error',function(){fire('onError',100)});"
            + "v.addEventListener('loadedmetadata',function(){fire('onReady')});}"
            + "Player.prototype.playVideo=function(){var s=this,p=this.v.play();if(p&&p.catch)p.catch(function(){var e=s.o.events&&s.o.events.onAutoplayBlocked;if(e)e({target:s})});};"
            + "Player.prototype.pauseVideo=function(){this.v.pause()};Player.prototype.mute=function(){this.v.muted=true};"
            + "Player.prototype.stopVideo=function(){this.v.pause();this.v.currentTime=0};"
            + "window.YT={Player:Player,PlayerState:{ENDED:0,PLAYING:1,PAUSED:2}};"
            + "if(typeof window.onYouTubeIframeAPIReady==='function')setTimeout(window.onYouTubeIframeAPIReady,0);})();";

    private final Metadata data;
    private final Path media;

    public YoutubeHandler(Metadata data, Path dataDir) {
        this.data = data;
        this.media = dataDir.resolve("media");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/iframe_api")) {
                ProviderHandler.send(exchange, 200, "text/javascript; charset=utf-8", API.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/watch")) {
                String id = Metadata.query(exchange.getRequestURI().getRawQuery()).getOrDefault("v", "");
                String page = "<!doctype html><html><body style=\"margin:0;background:#000\">"
                        + (known(id) ? "<video autoplay controls style=\"width:100%;height:100%\" src=\"/stand-in-video/" + id + ".mp4\"></video>"
                        : "<p style=\"color:#fff\">Video unavailable</p>") + "</body></html>";
                ProviderHandler.send(exchange, known(id) ? 200 : 404, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/stand-in-video/") && path.endsWith(".mp4")
                    && known(Metadata.decode(path.substring("/stand-in-video/".length(), path.length() - 4)))) {
                ProviderHandler.send(exchange, 200, "video/mp4", Files.readAllBytes(media.resolve("sample.mp4")));
            } else {
                ProviderHandler.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private boolean known(String id) throws JSONException {
        for (JSONObject title : data.titles()) {
            JSONArray ids = title.optJSONArray("trailers");
            for (int i = 0; ids != null && i < ids.length(); i++) if (ids.getString(i).equals(id)) return true;
        }
        return false;
    }
}

// Stand-in server for the outside hosts the app talks to and that can't be had here. One HTTP
// server on 127.0.0.1; each request goes to the handler of its Host header, and every host
// without a handler of its own gets the IPTV provider stand-in (ProviderHandler), which is what
// the user reaches by typing http://127.0.0.1:PORT/ at sign-in.
// Start (port 8080; Ctrl-C stops it):
//   mvn -q -B test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java
//       -Dexec.mainClass=stubs.StubServer -Dexec.classpathScope=test -Dexec.args=8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    private StubServer() {}

    /**
     * The handlers of the hard-coded hosts, by host name (no port). A stand-in for another host
     * adds its line here, e.g. hosts.put("updates.example", new UpdateHandler(data)).
     */
    static Map<String, HttpHandler> hostHandlers(Path data) throws IOException {
        Map<String, HttpHandler> hosts = new HashMap<>();
        // Public metadata and trailer hosts of the details page (stubs/data/metadata.json).
        Metadata metadata = new Metadata(data);
        hosts.put("v3-cinemeta.strem.io", new CinemetaHandler(metadata));
        hosts.put("www.wikidata.org", new WikidataHandler(metadata));
        hosts.put("commons.wikimedia.org", new CommonsHandler(metadata));
        hosts.put("image.tmdb.org", new TmdbImageHandler(metadata));
        hosts.put("api.kinocheck.com", new KinoCheckHandler(metadata));
        hosts.put("www.youtube.com", new YoutubeHandler(metadata, data));
        hosts.put("activation.example", new LicenceHandler());
        // The player's subtitle service (stubs/data/subtitles).
        SubtitleHandler subtitles = new SubtitleHandler(data);
        hosts.put("api.thesubtitledb.org", subtitles);
        hosts.put("files.thesubtitledb.org", subtitles);
        hosts.put("pairing.example", new PairingHandler(data));
        // The app update host (stubs/data/updates/app.apk): update notice, manifest and package.
        hosts.put("updates.example", new UpdateHandler(data));
        return hosts;
    }

    /** The data files: -Dstubs.data=DIR, else stubs/data under the working directory. */
    public static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one; getAddress().getPort() tells it). */
    public static HttpServer start(int port) throws IOException {
        Path data = dataDir();
        final Map<String, HttpHandler> hosts = hostHandlers(data);
        final HttpHandler provider = new ProviderHandler(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                HttpHandler handler = hosts.get(host);
                (handler == null ? provider : handler).handle(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ (data: "
                + dataDir().toAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}

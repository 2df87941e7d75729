// The host's part of a run for the hard-coded https hosts (Cinemeta, Wikidata, Commons, TMDB
// images, KinoCheck, YouTube, …): a URL stream handler for "https" that sends every request to the
// stand-in server (StubServer) on this machine, through it as a plain HTTP proxy, so the request
// keeps its own host name (the server picks the host's handler by it) and its path and query.
// The app's URLs stay as they are. Plain http URLs (the provider at 127.0.0.1) are not touched.
// install(port) may be called any number of times; the JVM takes one factory, so the port is
// read from the system property "stubs.port" on each connection.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HostRouting extends URLStreamHandler {
    private HostRouting() {}

    public static void install(int port) {
        System.setProperty("stubs.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HostRouting() : null);
        } catch (Error alreadySet) {
            // A factory is already in place (an earlier install in this JVM); it reads the port
            // from the property.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        int port = Integer.parseInt(System.getProperty("stubs.port", "8080"));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}

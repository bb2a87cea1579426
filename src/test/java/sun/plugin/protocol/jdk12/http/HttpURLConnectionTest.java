/*
 * Drives the plug-in's http handler end to end, the way the program wires it: PluginMain.start()
 * installs the handler package and cookie handler, and each test opens URLs through java.net.URL
 * against a local HttpServer. The server records each request URI and Cookie header, and the
 * plug-in's printed lines are captured from System.out, so tests check both what reached the wire
 * and what was logged. Cookies come from a file the tests rewrite, and system properties set by a
 * test are cleared and the plug-in restarted after each one.
 */
package sun.plugin.protocol.jdk12.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import sun.plugin.PluginMain;
import sun.plugin.security.PluginClassLoader;

/* The jobs of the plug-in's http handler, through java.net.URL as the program joins them. */
public class HttpURLConnectionTest {
    /**
     * Paths.get throws NullPointerException if JAVAPLUGIN_COOKIES is unset, so class
     * initialisation fails before any test runs.
     */
    static final Path COOKIES = Paths.get(System.getenv("JAVAPLUGIN_COOKIES"));

    HttpServer server;
    String base;
    /**
     * Synchronized because the server's handler adds to these lists on its own thread while the
     * test thread reads them.
     */
    final List<String> uris = Collections.synchronizedList(new ArrayList<>());
    final List<String> cookies = Collections.synchronizedList(new ArrayList<>());
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout;

    @BeforeClass
    public static void start() {
        PluginMain.start();
    }

    @Before
    public void serve() throws IOException {
        cookies("");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            uris.add(ex.getRequestURI().toString());
            // getFirst gives null when no Cookie header was sent, which is why the expected cookie
            // lists hold null entries.
            cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
            byte[] body = ("server " + path).getBytes(StandardCharsets.UTF_8);
            // The 404 for missing.txt makes the JDK's http connection throw FileNotFoundException
            // on getInputStream.
            ex.sendResponseHeaders(path.endsWith("missing.txt") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        stdout = System.out;
        // Auto-flush keeps the captured output current when printed() is read mid-test.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stop() {
        System.setOut(stdout);
        server.stop(0);
        for (String name : List.of("javaplugin.cachecookie", "javaplugin.cache.directory", "mozilla.workaround",
                "http.proxyHost", "http.proxyPort")) {
            System.clearProperty(name);
        }
        // Restarting builds a new ActivatorCookieHandler, so the next test does not inherit a
        // cookie handler made while a property such as javaplugin.cachecookie was set.
        PluginMain.start();
    }

    /* A cache directory holding 127.0.0.1/a/x.jar and 127.0.0.1/a/x.txt. */
    static void cache() throws IOException {
        Path dir = Files.createTempDirectory("cache");
        Files.createDirectories(dir.resolve("127.0.0.1/a"));
        Files.write(dir.resolve("127.0.0.1/a/x.jar"), "cached jar".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("127.0.0.1/a/x.txt"), "cached txt".getBytes(StandardCharsets.UTF_8));
        System.setProperty("javaplugin.cache.directory", dir.toString());
    }

    static void cookies(String lines) throws IOException {
        Files.write(COOKIES, lines.getBytes(StandardCharsets.UTF_8));
    }

    static String read(URLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String url) throws IOException {
        return read(new URL(url).openConnection());
    }

    String printed() {
        return out.toString();
    }

    @Test
    public void opensUrlThroughThePlugin() throws IOException {
        String url = base + "/a/x.txt";
        assertEquals("server /a/x.txt", get(url));
        assertEquals(List.of("/a/x.txt"), uris);
        assertTrue(printed().contains("Opening " + url + System.lineSeparator()));
        assertTrue(printed().contains("Connecting " + url + " with no proxy"));
        assertThrows(FileNotFoundException.class, () -> get(base + "/a/missing.txt"));
    }

    @Test
    public void sendsTheBrowsersCookies() throws IOException {
        cookies("127.0.0.1 /a a=1\n127.0.0.1 / b=2\nother.host / c=3\n127.0.0.1 /b d=4\n");
        String url = base + "/a/x.txt";
        get(url);
        assertTrue(printed().contains("Opening " + url + " with cookie."));

        URLConnection conn = new URL(base + "/a/y.txt").openConnection();
        // A Cookie header set by the caller is sent as is, with no browser cookies added.
        conn.setRequestProperty("Cookie", "mine=9");
        read(conn);

        cookies("");
        get(base + "/c/z.txt");
        assertEquals(Arrays.asList("a=1; b=2", "mine=9", null), cookies);
    }

    @Test
    public void cachesCookieLookupsPerDirectory() throws IOException {
        System.setProperty("javaplugin.cachecookie", "true");
        PluginMain.start();
        cookies("127.0.0.1 /a a=1\n");
        get(base + "/a/x.txt");
        get(base + "/b/x.txt");
        // With caching on, /a/y.txt still gets a=1 from the /a lookup and /b/y.txt still gets
        // null, although the file now has a=2 and b=2.
        cookies("127.0.0.1 /a a=2\n127.0.0.1 /b b=2\n");
        get(base + "/a/y.txt");
        get(base + "/b/y.txt");

        System.clearProperty("javaplugin.cachecookie");
        // Without caching each request reads the file again: /a/z.txt gets a=2, then a=3 after the
        // rewrite.
        PluginMain.start();
        get(base + "/a/z.txt");
        cookies("127.0.0.1 /a a=3\n");
        get(base + "/a/z.txt");
        assertEquals(Arrays.asList("a=1", null, "a=1", null, "a=2", "a=3"), cookies);
    }

    @Test
    public void goesThroughTheDefaultProxy() throws IOException {
        String port = String.valueOf(server.getAddress().getPort());
        // The local server acts as the proxy, so it receives the absolute URI and plugin.test
        // never has to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        assertEquals("server /a/x.txt", get("http://plugin.test/a/x.txt"));
        assertEquals(List.of("http://plugin.test/a/x.txt"), uris);
        assertTrue(printed().contains("Connecting http://plugin.test/a/x.txt with proxy=127.0.0.1:" + port));
    }

    @Test
    public void goesThroughAGivenProxyWithoutAskingTheDefault() throws IOException {
        ProxySelector selector = ProxySelector.getDefault();
        int[] asked = {0};
        // Counts lookups: a proxy passed to the constructor should bypass the default selector, so
        // the count must stay 0.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                asked[0]++;
                return List.of(Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            read(new HttpURLConnection(new URL("http://plugin.test/a/x.txt"), "127.0.0.1", server.getAddress().getPort()));
        } finally {
            ProxySelector.setDefault(selector);
        }
        assertEquals(List.of("http://plugin.test/a/x.txt"), uris);
        assertEquals(0, asked[0]);
    }

    @Test
    public void servesJarFromTheCache() throws IOException {
        // Only a cached path ending in .jar with no query is served from disk: x.txt, uncached
        // y.jar, x.jar?v=1, and any request with mozilla.workaround set all reach the server, four
        // requests in all.
        cache();
        assertEquals("cached jar", get(base + "/a/x.jar"));
        assertEquals(List.of(), uris);
        assertEquals("server /a/x.txt", get(base + "/a/x.txt"));
        assertEquals("server /a/y.jar", get(base + "/a/y.jar"));
        assertEquals("server /a/x.jar", get(base + "/a/x.jar?v=1"));
        System.setProperty("mozilla.workaround", "true");
        assertEquals("server /a/x.jar", get(base + "/a/x.jar"));
        assertEquals(4, uris.size());
    }

    @Test
    @SuppressWarnings("removal")
    public void refusedConnectThrowsEveryTime() throws IOException {
        // A cached jar is served without a socket, so only the plug-in's own check can refuse it.
        cache();
        int[] checks = {0};
        // Opened before the manager is installed so that only getInputStream meets the refusing
        // checkConnect.
        URLConnection conn = new URL(base + "/a/x.jar").openConnection();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) {
            }
            public void checkConnect(String host, int port) {
                checks[0]++;
                throw new SecurityException("refused");
            }
        });
        try {
            assertThrows(SecurityException.class, conn::getInputStream);
            assertThrows(SecurityException.class, conn::getInputStream);
        } finally {
            System.setSecurityManager(null);
        }
        // Two checks show a refusal is not remembered: each getInputStream checks again and throws
        // again.
        assertEquals(2, checks[0]);
        assertEquals(List.of(), uris);
    }

    @Test
    public void messagesComeFromTheBundle() {
        assertEquals("Opening ", HttpURLConnection.getMessage("opening_url"));
        assertEquals("no proxy", HttpURLConnection.getMessage("no_proxy"));
        assertEquals("proxy=", HttpURLConnection.getMessage("proxy_equals"));
        // An unknown key comes back as the key itself.
        assertEquals("no_such_key", HttpURLConnection.getMessage("no_such_key"));
    }

    @Test
    public void tellsAppletClassLoaderCallers() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/a/x.txt").openConnection();
        assertFalse(conn.fromClassLoader());
        // Called through PluginClassLoader.call, a frame of that class is on the stack, and
        // fromClassLoader reports true.
        assertEquals(true, PluginClassLoader.call(conn::fromClassLoader));
    }
}

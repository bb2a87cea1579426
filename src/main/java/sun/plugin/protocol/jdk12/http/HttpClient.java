package sun.plugin.protocol.jdk12.http;

import java.io.IOException;
import java.net.URL;

/**
 * The client that carries the plug-in's http connections.
 */
public class HttpClient extends sun.net.www.http.HttpClient {

    /**
     * Opens a new connection to the URL's server, or to the proxy when
     * one is given.
     *
     * @param   url         the URL.
     * @param   proxy       the proxy's host, or null to connect direct.
     * @param   proxyPort   the port to use on the proxy.
     */
    public HttpClient(URL url, String proxy, int proxyPort)
	throws IOException {
	super(url, proxy, proxyPort);
    }

    /**
     * Returns a kept-alive connection for the URL and proxy when there
     * is one, and else opens a new one.
     */
    public static sun.net.www.http.HttpClient New(URL url, String proxy, int proxyPort)
	throws IOException {
	return New(url, proxy, proxyPort, true);
    }
}

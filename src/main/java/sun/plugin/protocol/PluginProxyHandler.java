package sun.plugin.protocol;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

/**
 * The plug-in's default proxy handler: it takes the proxy that the
 * default <code>java.net.ProxySelector</code> selects, so that the
 * http.proxyHost, http.proxyPort and http.nonProxyHosts system
 * properties decide.
 */
public class PluginProxyHandler implements ProxyHandler {

    private static ProxyHandler defaultHandler = new PluginProxyHandler();

    /**
     * Returns the one shared default proxy handler.
     */
    public static ProxyHandler getDefaultProxyHandler() {
	return defaultHandler;
    }

    /**
     * Returns the first HTTP proxy selected for the URL, or null when
     * the URL is reached direct.
     */
    public ProxyInfo getProxyInfo(URL url) {
	Iterator proxies;
	try {
	    proxies = ProxySelector.getDefault().select(url.toURI()).iterator();
	} catch (URISyntaxException e) {
	    // A URL that is no URI has no proxy to select, so it goes direct.
	    return null;
	}
	while (proxies.hasNext()) {
	    Proxy p = (Proxy) proxies.next();
	    if (p.type() == Proxy.Type.HTTP) {
		InetSocketAddress addr = (InetSocketAddress) p.address();
		return new ProxyInfo(addr.getHostString(), addr.getPort());
	    }
	}
	return null;
    }
}

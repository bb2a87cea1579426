package sun.plugin.protocol;

import java.net.URL;

/**
 * A ProxyHandler decides through which proxy a URL is reached.
 */
public interface ProxyHandler {

    /**
     * Get the proxy for the specified URL.
     *
     * @param  url  the URL to connect to.
     * @return the proxy to use, or null to connect direct.
     */
    public ProxyInfo getProxyInfo(URL url);
}

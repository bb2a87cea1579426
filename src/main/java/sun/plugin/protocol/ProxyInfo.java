package sun.plugin.protocol;

/**
 * The host and port of a proxy.
 */
public class ProxyInfo {

    private String proxy;
    private int port;

    /**
     * @param  proxy  the proxy's host name.
     * @param  port   the proxy's port, or -1 when none is given.
     */
    public ProxyInfo(String proxy, int port) {
	this.proxy = proxy;
	this.port = port;
    }

    public String getProxy() {
	return proxy;
    }

    public int getPort() {
	return port;
    }
}

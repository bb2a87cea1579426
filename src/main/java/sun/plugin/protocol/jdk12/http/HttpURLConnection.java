package sun.plugin.protocol.jdk12.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import sun.plugin.CacheHandler;
import sun.plugin.protocol.CookieHandler;
import sun.plugin.protocol.PluginProxyHandler;
import sun.plugin.protocol.ProxyHandler;
import sun.plugin.protocol.ProxyInfo;
import sun.security.action.GetPropertyAction;

/**
 * This class extends the HttpURLConnection class to use the cache
 */
public class HttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection {

    /**
     * <code>proxy</code> is the name of the proxy to be used.
     */
    protected String proxy = null;

    /**
     * <code>proxyPort</code> is the number of the port on the proxy
     * to be used.
     */
    protected int proxyPort = -1;

    /**
     * <code>failedOnce</code> indicates whether a HttpURLConnection has been
     * previously attempted.
     */
    boolean failedOnce = false;

    /**
     * <code>handler</code> supplies the cookie information that is set on
     * outgoing requests.
     */
    static CookieHandler handler = null;

    /*
     * <code>connectStep1</code> indicates that first part of the connection
     * process has been completed.
     */
    private boolean connectStep1 = false;

    /*
     * <code>connectStep2</code> indicates that second part of the connection
     * process has been completed.
     */
    private boolean connectStep2 = false;

    /**
     * <code>cacheStream</code> indicates the InputStream from the cache if
     * it is available.
     */
    private InputStream cacheStream = null;

    /**
     * <code>rb</code> is the internationalized resource bundle for strings.
     */
    private static ResourceBundle rb;

    /**
     * Create an HttpURLConnection to the specified URL using the 
     * specified proxy and port.
     *
     * @param   url         the URL.
     * @param   proxy       the proxy through which the connection will be made.
     * @param   proxyPort   the port to use on the proxy.
     * @exception IOException if an I/O error occurs while
     *                                  connecting to the server.
     */
    public HttpURLConnection(java.net.URL url, String proxy, int proxyPort)
	throws IOException {
	super(url, proxy, proxyPort);

	// Remember all the info for connection time
	this.proxy = proxy;
	this.proxyPort = proxyPort;
    }

    /**
     * Create an HttpURLConnection to the specified URL using the given
     * protocol handler.
     *
     * @param   url         the URL.
     * @param   defaultHandler the protocol handler.
     * @exception IOException if an I/O error occurs while
     *                                  connecting to the server.
     */
    public HttpURLConnection(java.net.URL url, Handler defaultHandler) 
	throws IOException {
	super(url, defaultHandler);
    }

    /**
     * Open a connection to this URL and sets the <code>connected</code>
     * field to <code>true</code>. URL connections can be inactive
     * after creation until the {@link #connect} method is called.
     *
     * @exception IOException  if an I/O error occurs while opening
     *                          the connection.
     */
    public synchronized void connect() throws IOException {
	// If we are connected that's alright.  No need to throw an
	// exception
	if (connected)
	    return;

	connectStep1();
	connectStep2();

	// Actually connect in HttpURLConnection
	try {
	    // The client is opened under this class's permissions rather than the caller's. Permission
	    // to connect was already checked in connectStep1 using the caller's context.
	    AccessController.doPrivileged(new PrivilegedBlockAction(this));
	} catch (PrivilegedActionException e) {
	    throw (IOException) e.getException();
	}	

	// This is set only after the client opens. If an exception is thrown, connected stays false
	// and a later call retries, while the step flags keep steps 1 and 2 from repeating.
	connected = true;
    }

    /**
     * First connection step: reports the URL, checks the connect
     * permission and decides whether the cache may be used.
     *
     * @exception IOException  if an I/O error occurs while opening
     *                          the connection.
     */
    public synchronized void connectStep1() throws IOException {
	// If we have already gone through step 1 return
	if (connectStep1)
	    return;

	String openURL = getMessage("opening_url");
	openURL = openURL + url;
	System.out.println(openURL);

	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    // The check runs outside any privileged block, so the caller's permissions decide. A
	    // SecurityException here leaves connectStep1 false, so the next call checks again.
	    security.checkConnect(url.getHost(), url.getPort());
	}

	// When the property is "true", caching is turned off for every file type.
	String workaround = AccessController.doPrivileged(new GetPropertyAction("mozilla.workaround"));
	if (workaround != null && workaround.equalsIgnoreCase("true"))
	    setUseCaches(false);
	else {
	    // Cache only .class and .jar files
	    setUseCaches(getUseCaches() && rightExt());
	}
	connectStep1 = true;
    }

    /**
     * Second connection step: determines the proxy and sets the cookie
     * request property.
     *
     * @exception IOException  if an I/O error occurs while opening
     *                          the connection.
     */
    public synchronized void connectStep2() throws IOException {
	// If we have already gone through step 2 return
	if (connectStep2)
	    return;

	// Only look up a proxy when none was given
	if (proxy == null) {
	    // Use Default Proxy 
	    ProxyInfo hostPort = null;
            // A proxy given to the constructor is always kept. If there is no default handler, or
            // it returns no info, the connection goes direct.
            ProxyHandler defaultHandler = PluginProxyHandler.getDefaultProxyHandler();
            if (defaultHandler != null) {
		hostPort = defaultHandler.getProxyInfo(url);
                if (hostPort != null) {
                    proxy = hostPort.getProxy();
                    proxyPort = hostPort.getPort();
                }
	    }
	}

	String connStr = "Connecting " + url + " with ";
	if (proxy == null)
	    connStr = connStr + getMessage("no_proxy");
	else {
	    connStr = connStr + getMessage("proxy_equals") + proxy;
	    // A proxyPort of -1 means no port was given, so none is printed.
	    if (proxyPort != -1)
		connStr = connStr + ":" + proxyPort;
	}

	System.out.println(connStr);
	System.out.flush();

	// If we have a handler then get the cookie info and set the request
	// property.  We don't need to do anything if the request property
	// has already been set.
	if (handler != null) {
	    String hdrProp = getRequestProperty("cookie");

	    // A cookie header the caller has already set is never overwritten.
	    if (hdrProp == null) {
	       // handler is static, so one handler serves every connection.
	       String cookie = handler.getCookieInfo(url);
	       if (cookie != null) { 
	           setRequestProperty("cookie", cookie);
	       }
	    }
	}

	connectStep2 = true;
    }

    /**
     * Scans the current stack trace for applet class loader frames.
     * Returns true when a frame's class starts with one of the class
     * loader names below, false otherwise.
     */
    protected boolean fromClassLoader() {
	Throwable t = new Exception();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintStream ps = new PrintStream(baos);
	t.printStackTrace(ps);
	String s = baos.toString();

	StringTokenizer st = new StringTokenizer(s);
	String token = null;
	while (st.hasMoreTokens()) {
	    token = st.nextToken();
	    if (token.startsWith("sun.applet.AppletClassLoader") ||
	        token.startsWith("sun.applet.AppletResourceLoader") ||
		token.startsWith("sun.plugin.security.PluginClassLoader"))
		return true;
	}
	return false;
    }

    public synchronized java.io.InputStream getInputStream() throws IOException {
	// Serve from the local cache when possible, otherwise connect
	connectStep1();
	// By this point step 1 has limited useCaches to .jar and .class files, with no workaround set.
	if (useCaches) {
	    try {
		// Repeated calls return the same stream object rather than reopening the file.
		if (cacheStream != null) {
		    return cacheStream;
		}
		// Look up a cached copy on disk
		cacheStream = (java.io.InputStream) AccessController.doPrivileged(new FileCreator(this));
		if (cacheStream != null) {
		    return cacheStream;
		}
		// Turning caching off makes later calls skip the disk lookup and go to the network.
		useCaches = false;  // No file on disk
	    }
	    catch (PrivilegedActionException e) {
		// IO Exception.  Just bypass cache
		System.out.println("IO Exception, using remote copy");
		useCaches = false;
	    }
	    catch (SecurityException e) {
		// Exception thrown while getting cache file.  Just bypass cache.
		System.out.println("Security exception, using remote copy");
		useCaches = false;
	    }
	}
	// Only a cache miss reaches this point, so a cache hit never looks up a proxy or a cookie and
	// never opens a socket.
	connect();
	return super.getInputStream();
    }

    public static String getMessage(String key) {
        try {
            if( rb == null)
                rb = ResourceBundle.getBundle("sun.plugin.resources.Activator");
            // A missing key returns the key itself, so the output shows the key name instead of
            // failing.
            return rb.getString(key);
        }
        catch( MissingResourceException e) {
            return key;
        }
    }

    /*
     * Virtual method from the super class to get the real client
     */

    protected sun.net.www.http.HttpClient getNewClient(URL url) throws IOException {
	// Once this has run, privBlock builds any later client through getProxiedClient instead of
	// HttpClient.New.
	failedOnce = true;
	return getProxiedClient(url, proxy, proxyPort);
    }

    protected sun.net.www.http.HttpClient getProxiedClient(URL url, String proxy, int proxyPort) throws IOException {
	return new HttpClient(url, proxy, proxyPort);
    }

    void privBlock() throws Exception {
	try {
	    // If we already have a failedOnce, we are reusing stale HttpClient, 
	    // just get another one of the same type
	    if (("http".equals(url.getProtocol())) &&
		(!failedOnce)) {
		super.http = HttpClient.New(url, proxy, proxyPort);
	    }
	    else {
		super.http = getProxiedClient(url, proxy, proxyPort);
	    }
	    // The superclass writes its request through ps, so ps must come from the client just
	    // assigned.
	    super.ps = (PrintStream)super.http.getOutputStream();
	} catch (IOException t) {
	    throw t;
	}
    }

    protected boolean rightExt() {
	String file = url.getFile();
	// getFile includes any query, so "/a/b.jar?v=1" does not count as a jar and is not cached.
	return (file.endsWith(".jar") | file.endsWith(".class"));
    }

    public static void setCookieHandler(CookieHandler ch) {
	// The handler is static, so it applies to every connection that has not yet finished
	// connectStep2.
	handler = ch;
    }

    class FileCreator implements PrivilegedExceptionAction {
	HttpURLConnection conn;

	FileCreator(HttpURLConnection conn) {
	    this.conn = conn;
	}

	/*
	 * Opens the cached copy of the connection's URL, or returns null
	 * when there is none.
	 */
	public Object run() throws Exception {
	    // A null return means there is no cached copy. If the file fails to open, the error
	    // reaches getInputStream wrapped in a PrivilegedActionException, and the remote copy is
	    // used.
	    String cache = CacheHandler.getCacheFile(conn.getURL());
	    if (cache != null) {
		return new BufferedInputStream(new FileInputStream(cache));
	    }
	    return null;
	}
    }

    class PrivilegedBlockAction implements PrivilegedExceptionAction {
	HttpURLConnection conn;
   
	PrivilegedBlockAction(HttpURLConnection conn) {
	    this.conn = conn;
	}

	public Object run() throws Exception {
	    conn.privBlock();
	    return null;
	}
    }
}

package sun.plugin;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import sun.plugin.protocol.CookieHandler;

/**
 * The ActivatorCookieHandler class calls the native plugin code to look up
 * the cookie information for a URL.  When the javaplugin.cachecookie system
 * property is "true", the results are cached per host/path.
 */

public class ActivatorCookieHandler implements CookieHandler {

    private String cacheCookie = null;
    private Hashtable cookieTable = null;

    protected ActivatorCookieHandler() {
        try {
	    // Use AccessController.doPrivileged to check for the javaplugin.cachecookie system
	    // property. 
	    cacheCookie = (String) AccessController.doPrivileged(new CheckCookieCacheProperty()); 
	} catch(PrivilegedActionException e) {
	    // cacheCookie stays null here, so caching stays off.
	    System.out.println("Security exception, not using cookie cache."); 
        }

	if ((cacheCookie != null) && (cacheCookie.equalsIgnoreCase("true"))) 
	    cookieTable = new Hashtable();
    }

    /*
     * Call the native method to get the cookie information.  This method
     * should only be called from getCookieInfo.
     *
     * @param  URL whose cookie information we want.
     */
    private native String findCookieForURL(String url);

    /*
     * Get the cookie information for the specified URL (calls the native
     * method).
     * @param  URL whose cookie information we want.
     */

    public synchronized String getCookieInfo(URL url) {
  	String retVal = null;
  	// The cache key is the host followed by the URL's file part with its last segment removed. For
  	// example, host "a.b" and file "/x/y.jar" give "a.b/x/y.jar", which is trimmed to "a.b/x", so
  	// all files in one directory share one entry.
  	String path = url.getHost() + url.getFile();
	int fileAt = path.lastIndexOf('/');

  	// An empty file part leaves only the host, which has no '/'. That case returns null without
  	// calling native code.
  	if (fileAt < 0)
  	    return null;

  	path = path.substring(0, fileAt);

  	// This repeats the constructor's test, so cookieTable is non-null whenever this branch runs.
  	if (cacheCookie != null && cacheCookie.equalsIgnoreCase("true")) {
  	    retVal = (String) cookieTable.get(path);
  	    // A null entry means this path was never looked up. An "" entry records a lookup that
  	    // found nothing, so native code is not called again for it.
  	    if (retVal == null) {
  		retVal = findCookieForURL(url.toString());
  		// make sure retVal is really useful before we put it in the table
  		if (retVal == null || retVal.equals("") || retVal.equals("\n") || retVal.equals("\r\n")) {
  		    // Make sure this path gets an entry in the cookie table
  		    cookieTable.put(path, "");
  		    // Get rid of any useless return value.
  		    retVal = null;
  		}
  		else {
  		    cookieTable.put(path, retVal);
  		}
  	    }
  	    else {
  		// Useless retVal in table -- no alternate cookies.
  		if (retVal.equals(""))
  		    retVal = null;
  	    }
  	}
  	else {
  	    // Without the cache, every call goes to native code.
  	    retVal = findCookieForURL(url.toString());
  	}
        if (retVal != null) System.out.println("Opening " + url + " with cookie.");
        return retVal; 
    } 

    class CheckCookieCacheProperty implements PrivilegedExceptionAction {
        String useCookieCache = null;

	public Object run() throws Exception {

	    // Retrieve the using cookie cache from system property
	    useCookieCache = System.getProperty("javaplugin.cachecookie");
	    return useCookieCache;
	} 
    }
}

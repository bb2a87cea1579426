package sun.plugin.protocol;

import java.net.URL;

/**
 * A CookieHandler supplies the cookie information that is sent with
 * a request for a URL.
 */
public interface CookieHandler {

    /**
     * Get the cookie information for the specified URL.
     *
     * @param  url  the URL whose cookie information we want.
     * @return the cookie information, or null when there is none.
     */
    public String getCookieInfo(URL url);
}

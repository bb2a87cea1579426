package sun.plugin.protocol.jdk12.http;

import java.io.IOException;
import java.net.URL;

/**
 * The plug-in's http URL handler.  <code>java.net.URL</code> finds it when
 * the java.protocol.handler.pkgs system property is
 * sun.plugin.protocol.jdk12.
 */
public class Handler extends sun.net.www.protocol.http.Handler {

    protected java.net.URLConnection openConnection(URL url)
	throws IOException {
	return new HttpURLConnection(url, this);
    }
}

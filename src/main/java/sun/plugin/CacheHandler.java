package sun.plugin;

import java.io.File;
import java.net.URL;

/**
 * The CacheHandler class finds the plug-in's cached copy of a URL.  The
 * copy of http://host/path is the file host/path under the directory that
 * the javaplugin.cache.directory system property names.
 */
public class CacheHandler {

    /**
     * Returns the path of the cached copy of the URL, or null when the
     * cache directory is not set or the file does not exist.
     */
    public static String getCacheFile(URL url) {
	String dir = System.getProperty("javaplugin.cache.directory");
	if (dir == null)
	    return null;

	File file = new File(new File(dir, url.getHost()), url.getPath());
	if (file.exists())
	    return file.getPath();
	return null;
    }
}

package sun.plugin;

import sun.plugin.protocol.jdk12.http.HttpURLConnection;

/**
 * The PluginMain class starts the plug-in's networking layer.  The host
 * calls start() once it has loaded the plug-in.
 */
public class PluginMain {

    /**
     * Loads the native plugin code, makes java.net.URL use the plug-in's
     * http handler, and hands the browser's cookies to its connections.
     */
    public static void start() {
	System.loadLibrary("javaplugin");
	System.setProperty("java.protocol.handler.pkgs", "sun.plugin.protocol.jdk12");
	HttpURLConnection.setCookieHandler(new ActivatorCookieHandler());
    }
}

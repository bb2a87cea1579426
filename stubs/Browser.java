/*
 * Stand-in for the browser that hosts the plug-in: no browser runs here.  It
 * starts the plug-in, then opens each URL given on its command line through
 * java.net.URL, as an applet would, and copies what comes back to standard
 * output.  Run it in Java's source-file mode (see README.md).
 */
import java.io.InputStream;
import java.net.URL;

import sun.plugin.PluginMain;

public class Browser {

    public static void main(String[] args) throws Exception {
	PluginMain.start();
	for (int i = 0; i < args.length; i++) {
	    InputStream in = new URL(args[i]).openStream();
	    in.transferTo(System.out);
	    in.close();
	}
    }
}

package sun.plugin.security;

import java.util.concurrent.Callable;

/* Test helper: runs a call with a frame of this class, named like the applet class loader, on the stack. */
public class PluginClassLoader {
    public static Object call(Callable<?> c) throws Exception {
        return c.call();
    }
}

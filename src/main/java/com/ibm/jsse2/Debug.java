/*
 * Reads javax.net.debug once, lowercased, at class load. An empty value makes getInstance return
 * null and isOn return false; otherwise options are tested by substring. The helpers format byte
 * arrays as hex and prefix each line with the current thread's name.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Debug output, switched on by the standard javax.net.debug system property.
 */
public class Debug {

    /**
     * Captured at class load, so a later System.setOut does not redirect this output.
     */
    static final PrintStream c = System.out;

    private static final String args = System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    public static Debug getInstance(String component) {
        return args.isEmpty() ? null : new Debug(component);
    }

    public static boolean isOn(String option) {
        // Substring test: with "ssl:handshake", isOn("Handshake") is true, and "all" anywhere
        // turns every option on.
        return !args.isEmpty() && (args.contains("all") || args.contains(option.toLowerCase(Locale.ENGLISH)));
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = name.isEmpty() ? null : System.getProperty(name);
        // Only "true", in any case, gives true, and any other set value gives false. An empty name
        // or an unset property gives the default.
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }

    public static String toString(byte[] bytes) {
        // Lowercase hex with colons, e.g. {0x0a, 0xff} gives "0a:ff".
        return bytes == null ? "null" : HexFormat.ofDelimiter(":").formatHex(bytes);
    }

    public static void println(PrintStream out, String message) {
        out.println(Thread.currentThread().getName() + ", " + message);
    }

    public static void print(PrintStream out, String message) {
        out.print(Thread.currentThread().getName() + ", " + message);
    }

    public void println(String message) {
        println(c, prefix + ": " + message);
    }
}

package com.ibm.jsse2;

/**
 * FIPS and SP 800-131 policy, read once from system properties; all off by default.
 * jsse2.fips=true turns FIPS mode on; jsse2.sp800-131 is 1 (strict) or 2 (transition);
 * jsse2.fips.level is a non-zero level that restricts the protocols; jsse2.fips.protocols
 * is a comma-separated list of default protocols.
 */
final class FipsSettings {

    /**
     * All four values are read once, when the class loads. Changing a property afterwards has no
     * effect.
     */
    private static final boolean enabled = Boolean.getBoolean("jsse2.fips");

    /**
     * Integer.getInteger falls back to 0 when the property is unset or not a decimal number.
     */
    private static final int mode = Integer.getInteger("jsse2.sp800-131", 0);

    private static final int level = Integer.getInteger("jsse2.fips.level", 0);

    private static final String protocols = System.getProperty("jsse2.fips.protocols");

    private FipsSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static int getMode() {
        return mode;
    }

    static int getLevel() {
        return level;
    }

    static String[] getProtocols() {
        // Splits on commas with any surrounding spaces: " TLSv1.2 , TLSv1.1" gives {"TLSv1.2",
        // "TLSv1.1"}. Unset gives null.
        return protocols == null ? null : protocols.trim().split("\\s*,\\s*");
    }
}

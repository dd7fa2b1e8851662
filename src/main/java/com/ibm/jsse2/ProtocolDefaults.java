package com.ibm.jsse2;

public final class ProtocolDefaults implements Comparable<ProtocolDefaults>
{
    private static final String[] NAME_TABLE;

    static {
        NAME_TABLE = new String[] {
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars("")),
            fromXoredChars(toXoredChars(""))
        };
    }

    static final int VERSION_MASK = 0xffff;
    static final int NULL_VERSION = 0;

    static final ProtocolDefaults UNKNOWN = new ProtocolDefaults(-1, NAME_TABLE[5]);
    static final ProtocolDefaults SSL_2 = new ProtocolDefaults(2, NAME_TABLE[7]);
    static final ProtocolDefaults SSL_3 = new ProtocolDefaults(768, NAME_TABLE[3]);
    static final ProtocolDefaults TLS_10 = new ProtocolDefaults(769, NAME_TABLE[6]);
    static final ProtocolDefaults TLS_11 = new ProtocolDefaults(770, NAME_TABLE[8]);
    static final ProtocolDefaults TLS_12 = new ProtocolDefaults(771, NAME_TABLE[4]);

    static final int SSL_3_CODE = 768;
    static final int TLS_10_CODE = 769;
    static final int TLS_11_CODE = 770;
    static final int TLS_12_CODE = 771;

    static final ProtocolDefaults MINIMUM_SUPPORTED = SSL_3;
    static final ProtocolDefaults MAXIMUM_SUPPORTED = TLS_12;

    static final ProtocolDefaults MINIMUM_TLS = TLS_10;
    static final ProtocolDefaults DEFAULT_TLS = TLS_10;

    static final String[] DEFAULT_PROTOCOL_NAMES = { NAME_TABLE[3], fromXoredChars(toXoredChars("")) };
    static final String[] SUPPORTED_PROTOCOL_NAMES = { NAME_TABLE[3], NAME_TABLE[6], NAME_TABLE[8], NAME_TABLE[4] };
    
    static final String[] CLIENT_DEFAULT_NAMES = { NAME_TABLE[3], fromXoredChars(toXoredChars("")) };

    static final String[] SSL3_PROTOCOL_NAMES = { NAME_TABLE[3] };
    static final String[] TLS10_PROTOCOL_NAMES = { NAME_TABLE[6] };
    static final String[] TLS10_ALIAS_NAMES = { NAME_TABLE[6] };
    static final String[] TLS11_PROTOCOL_NAMES = { NAME_TABLE[8] };
    static final String[] TLS12_PROTOCOL_NAMES = { NAME_TABLE[4] };

    // default enabled protocols of a context: normal, FIPS, and SP800-131 strict mode
    static final String[] standardProtocols = { NAME_TABLE[6], NAME_TABLE[8], NAME_TABLE[4] };
    static final String[] fipsProtocols = standardProtocols;
    static final String[] restrictedProtocols = TLS12_PROTOCOL_NAMES;

    public final int code;
    public final byte major;
    public final byte minor;
    final String name;

    private ProtocolDefaults(final int code, final String name)
    {
        this.code = code;
        this.name = name;
        this.major = (byte)(code >>> 8);
        this.minor = (byte)code;
    }

    private static ProtocolDefaults forCode(final int code)
    {
        if (code == ProtocolDefaults.SSL_3.code) {
            return ProtocolDefaults.SSL_3;
        }
        if (code == ProtocolDefaults.TLS_10.code) {
            return ProtocolDefaults.TLS_10;
        }
        if (code == ProtocolDefaults.TLS_11.code) {
            return ProtocolDefaults.TLS_11;
        }
        if (code == ProtocolDefaults.TLS_12.code) {
            return ProtocolDefaults.TLS_12;
        }
        final String name = ProtocolDefaults.NAME_TABLE[0] + (code >>> 8 & 0xFF) + "" + ((code & 0xFF));
        return new ProtocolDefaults(code, name);
    }

    public static ProtocolDefaults forMajorMinor(final int major, final int minor) {
        final int code = ((major & 0xFF) << 8 | (minor & 0xFF));
        return forCode(code);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(final ProtocolDefaults protocol) {
        return code - protocol.code;
    }

    static ProtocolDefaults forName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException(ProtocolDefaults.NAME_TABLE[1]);
        }
        if (name.equals(ProtocolDefaults.SSL_3.name) || name.equals(ProtocolDefaults.NAME_TABLE[2])) {
            return ProtocolDefaults.SSL_3;
        }
        if (name.equals(ProtocolDefaults.TLS_10.name)) {
            return ProtocolDefaults.TLS_10;
        }
        if (name.equals(ProtocolDefaults.TLS_11.name)) {
            return ProtocolDefaults.TLS_11;
        }
        if (name.equals(ProtocolDefaults.TLS_12.name)) {
            return ProtocolDefaults.TLS_12;
        }
        throw new IllegalArgumentException(name);
    }

    // First decoding step: a one-char value has its char masked here; an empty value stays empty.
    private static char[] toXoredChars(final String stringValue) {
        final char[] chars = stringValue.toCharArray();
        if (chars.length >= 2 || chars.length == 0) {
            return chars;
        }
        chars[0] ^= 's';
        return chars;
    }

    // Second decoding step: each char is XORed with a five-char repeating key.
    private static String fromXoredChars(final char[] charArray) {
        if (charArray.length == 0) {
            return "";
        }
        int i = 0;
        do {
            final char[] array = charArray;
            final int n2 = i;
            final char c = array[n2];
            final int n3 = i % 5;
            char c2 = '\0';
            switch (n3) {
                case 0: {
                    c2 = 'p';
                    break;
                }
                case 1: {
                    c2 = 'A';
                    break;
                }
                case 2: {
                    c2 = 'F';
                    break;
                }
                case 3: {
                    c2 = '\u0001';
                    break;
                }
                default: {
                    c2 = 's';
                    break;
                }
            }
            array[n2] = (char)(c ^ c2);
            ++i;
        } while (i < charArray.length);
        return new String(charArray).intern();
    }
}

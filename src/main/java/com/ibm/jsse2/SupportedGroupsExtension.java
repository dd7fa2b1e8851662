/*
 * Holds the named curve ids of a supported_groups extension, either parsed or given, and writes
 * them back after the header and a 2-byte list length. The static tables map three curve ids to
 * OIDs. SUPPORTED keeps only the ids whose OID an EC KeyPairGenerator accepts at class load, and
 * DEFAULT advertises exactly those. getCurveId maps EC parameters back to an id through their OID.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * supported_groups, the elliptic_curves list of RFC 4492 5.1.1 (named curve ids of RFC 8422).
 */
final class SupportedGroupsExtension extends HandshakeMessage {

    // secp256r1, secp384r1, secp521r1 and their OIDs
    private static final int[] CURVE_IDS = { 23, 24, 25 };
    /**
     * Index i here matches index i of CURVE_IDS; both lookups depend on that.
     */
    private static final String[] CURVE_OIDS = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35" };

    // the ones the JDK can make keys on
    private static final int[] SUPPORTED = Arrays.stream(CURVE_IDS).filter(id -> {
        try {
            // Any GeneralSecurityException, such as a provider that rejects the curve, drops that
            // id from SUPPORTED.
            KeyPairGenerator.getInstance("EC").initialize(new ECGenParameterSpec(getCurveOid(id)));
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }).toArray();

    /**
     * Must stay below SUPPORTED, because static fields initialize in source order.
     */
    static final SupportedGroupsExtension DEFAULT = new SupportedGroupsExtension(SUPPORTED);

    private final int[] curveIds;

    SupportedGroupsExtension(HandshakeInput in, int len) throws IOException {
        super(ExtensionType.SUPPORTED_GROUPS);
        int listLength = in.readInt16();
        // len 8 needs listLength 6, which is three 2-byte ids; an odd listLength or a total that
        // differs from len is rejected.
        if (listLength + 2 != len || (listLength & 1) != 0) {
            throw new SSLProtocolException("Bad supported_groups extension");
        }
        curveIds = new int[listLength / 2];
        for (int i = 0; i < curveIds.length; i++) {
            curveIds[i] = in.readInt16();
        }
    }

    SupportedGroupsExtension(int[] curveIds) {
        super(ExtensionType.SUPPORTED_GROUPS);
        this.curveIds = curveIds.clone();
    }

    /** The named curve id of the parameters, 0 if unknown. */
    static int getCurveId(ECParameterSpec params) {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(params);
            // The resulting name is matched against the OID table; if it matches no entry, or the
            // conversion throws, the method answers 0.
            String oid = p.getParameterSpec(ECGenParameterSpec.class).getName();
            for (int i = 0; i < CURVE_OIDS.length; i++) {
                if (CURVE_OIDS[i].equals(oid)) {
                    return CURVE_IDS[i];
                }
            }
        } catch (GeneralSecurityException e) {
            // not a named curve
        }
        return 0;
    }

    static boolean isSupported(int curveId) {
        return Arrays.stream(SUPPORTED).anyMatch(id -> id == curveId);
    }

    /** The OID of a named curve, null if unknown. */
    static String getCurveOid(int curveId) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            if (CURVE_IDS[i] == curveId) {
                return CURVE_OIDS[i];
            }
        }
        return null;
    }

    int[] getCurveIds() {
        return curveIds.clone();
    }

    boolean contains(int curveId) {
        return Arrays.stream(curveIds).anyMatch(id -> id == curveId);
    }

    @Override
    int length() {
        // 2 type + 2 extension length + 2 list length + 2 per id, so three curves give 12.
        return 6 + 2 * curveIds.length;
    }

    @Override
    void writeTo(HandshakeOutput out) throws IOException {
        out.putInt16(type.id);
        // The extension length covers the list length field plus the ids.
        out.putInt16(2 + 2 * curveIds.length);
        out.putInt16(2 * curveIds.length);
        for (int id : curveIds) {
            out.putInt16(id);
        }
    }

    @Override
    public String toString() {
        return "Extension " + type + ", curve ids: " + Arrays.toString(curveIds);
    }
}

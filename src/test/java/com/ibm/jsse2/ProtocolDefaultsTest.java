/*
 * Checks that forMajorMinor returns the shared constants, and that a version's code is major × 256
 * + minor: 3,3 gives 771 (0x0303).
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProtocolDefaultsTest {
    @Test
    void versionsByCodeAndOrder() {
        ProtocolDefaults v = ProtocolDefaults.forMajorMinor(3, 3);
        assertSame(ProtocolDefaults.TLS_12, v);
        assertEquals(771, v.code);
        assertTrue(v.compareTo(ProtocolDefaults.TLS_10) > 0);
        assertSame(ProtocolDefaults.TLS_10, ProtocolDefaults.forMajorMinor(3, 1));
        assertEquals(0x0304, ProtocolDefaults.forMajorMinor(3, 4).code);
    }
}

/*
 * Maps the hello extension type numbers to named instances. The known types are shared constants,
 * so forId returns the same object for each known id and those objects can be compared by
 * identity. An unknown id gets a new object on each call, named after its number.
 */
package com.ibm.jsse2;

/**
 * Hello extension types (RFC 6066, RFC 4492, RFC 5246, RFC 7301, RFC 5746).
 */
final class ExtensionType {

    static final ExtensionType SERVER_NAME = new ExtensionType(0, "server_name");
    static final ExtensionType STATUS_REQUEST = new ExtensionType(5, "status_request");
    static final ExtensionType SUPPORTED_GROUPS = new ExtensionType(10, "supported_groups");
    static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType ALPN = new ExtensionType(16, "application_layer_protocol_negotiation");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    private static final ExtensionType[] KNOWN = { SERVER_NAME, STATUS_REQUEST, SUPPORTED_GROUPS,
            EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, ALPN, RENEGOTIATION_INFO };

    final int id;

    private final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    static ExtensionType forId(int id) {
        for (ExtensionType t : KNOWN) {
            if (t.id == id) {
                return t;
            }
        }
        // Unknown ids are not cached, so two lookups of id 35 give two distinct objects, both
        // named type_35.
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}

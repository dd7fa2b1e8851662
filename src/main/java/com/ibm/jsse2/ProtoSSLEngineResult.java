package com.ibm.jsse2;

/**
 * Handshake status of an engine-mode handshake.
 */
final class ProtoSSLEngineResult {

    enum Status {
        OK, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }

    private ProtoSSLEngineResult() {
    }
}

package com.ibm.jsse2;

/**
 * Marks a stream of TLS records.
 */
interface RecordStream {
}

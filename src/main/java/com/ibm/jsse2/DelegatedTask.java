package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base of the delegated handshake tasks.
 */
abstract class DelegatedTask {

    // 0 pending, 1 done, 2 failed
    volatile int d;

    IOException error;

    /**
     * Reads the volatile status, so another thread's update is seen without locking.
     */
    int getStatus() {
        return d;
    }
}

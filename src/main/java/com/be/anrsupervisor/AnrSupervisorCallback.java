package com.be.anrsupervisor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AnrSupervisorCallback
 *
 * The writer thread counts down a latch when this runnable is run, and the reader thread
 *     passively waits on that latch for a limited time.
 */
class AnrSupervisorCallback implements Runnable {
    /**
     * Count of one makes this a one-shot signal; after the first run, every wait returns true at
     * once.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public AnrSupervisorCallback() {}

    @Override
    public void run() {
        latch.countDown();
    }

    boolean waitAndGetIsCalled(int timeoutMillis) {
        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, and reports an interrupted wait as answered rather
            // than as a timeout.
            Thread.currentThread().interrupt();
            return true;
        }
    }
}

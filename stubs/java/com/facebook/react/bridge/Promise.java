package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for React Native's Promise: the answer a native module gives a JS call. It keeps the
 * one answer it is given (a value, or a code and message); later answers are ignored.
 */
public class Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private Object value;
    private String code;
    private String message;

    public synchronized void resolve(Object value) {
        if (settled.getCount() > 0) {
            this.value = value;
            settled.countDown();
        }
    }

    /**
     * This is the only rejection form; React Native's Promise also rejects with a Throwable or a
     * user-info map.
     */
    public synchronized void reject(String code, String message) {
        if (settled.getCount() > 0) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }
    }

    /** Waits up to timeoutMs for the answer; true once there is one. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized Object getValue() {
        return value;
    }

    /** The rejection code, or null when resolved or not yet answered. */
    public synchronized String getCode() {
        return code;
    }

    public synchronized String getMessage() {
        return message;
    }
}

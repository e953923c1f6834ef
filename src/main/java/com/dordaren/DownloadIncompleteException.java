/*
 * Signals a download that ended before its expected size, as an IOException carrying both byte
 * counts so a caller can report or compare how much arrived.
 */
package com.dordaren;

import java.io.IOException;

public final class DownloadIncompleteException extends IOException {
    private final long expectedBytes;
    private final long receivedBytes;

    public DownloadIncompleteException(long expectedBytes, long receivedBytes) {
        super("Download incomplete: received " + receivedBytes + " bytes, expected " + expectedBytes + " bytes");
        this.expectedBytes = expectedBytes;
        this.receivedBytes = receivedBytes;
    }

    public final long getReceivedBytes() {
        return this.receivedBytes;
    }

    public final long getExpectedBytes() {
        return this.expectedBytes;
    }
}

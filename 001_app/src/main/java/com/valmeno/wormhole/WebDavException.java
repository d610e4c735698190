/*
 * An IOException that also carries an int status, fixed at construction and read back through
 * getStatus, so code catching it can act on the status as well as the message.
 */
package com.valmeno.wormhole;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WebDavException extends IOException {
    private final int status;

    // Default-argument bridge: when the mask's 0x2 bit is set, status falls back to 0
    public WebDavException(String message, int status, int mask, DefaultConstructorMarker marker) {
        // Example: mask 2 with status 404 gives a status of 0, while mask 0 keeps 404; bits other
        // than 0x2 are ignored.
        this(message, (mask & 2) != 0 ? 0 : status);
    }

    public WebDavException(String message, int status) {
        super(message);
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }
}

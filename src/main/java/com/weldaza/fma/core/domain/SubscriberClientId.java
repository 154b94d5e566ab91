/*
 * Wraps a subscriber client id string; AppState stores the bare string and rebuilds this on read.
 */
package com.weldaza.fma.core.domain;

public record SubscriberClientId(String value) {
    public String getValue() {
        return value;
    }
}

package com.weldaza.fma.core.flags;

/**
 * Features switched on or off in this build.
 */
public enum DevelopmentFlags {
    LOCATION_GATED_CONSUMER_CHECK_IN(true);

    private final boolean enabled;

    DevelopmentFlags(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

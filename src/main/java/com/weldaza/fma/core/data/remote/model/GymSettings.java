/*
 * Per-gym options held in boxed types, so either may be null, which the tests use to mean unset.
 */
package com.weldaza.fma.core.data.remote.model;

public record GymSettings(Boolean disableGpsSignIn, Integer selfCheckInAlarmMin) {
    public Boolean getDisableGpsSignIn() {
        return disableGpsSignIn;
    }

    public Integer getSelfCheckInAlarmMin() {
        return selfCheckInAlarmMin;
    }
}

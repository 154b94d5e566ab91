package com.weldaza.fma.model.views;

import com.weldaza.fma.feature.authentication.domain.IdentityUserId;

import java.util.Date;
import java.util.Objects;

/**
 * An item to review. Its hashCode identifies its alarm, so it is built from the fields alone.
 */
public record ReviewEvent(int itemId, IdentityUserId userId, int staffId, String staffName,
                          Date dateTime, ReviewEventType reviewType) {
    public enum ReviewEventType {
        APPOINTMENT, CLASS
    }

    @Override
    public int hashCode() {
        // An enum's own hashCode changes from one process to the next; its name does not.
        return Objects.hash(itemId, userId, staffId, staffName, dateTime, String.valueOf(reviewType));
    }
}

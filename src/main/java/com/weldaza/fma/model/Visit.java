package com.weldaza.fma.model;

import java.util.Date;

/**
 * A booked visit: the class or appointment it is for and when it starts.
 */
public record Visit(String name, Date startDateTime, boolean visitTimeTBD) {
    public Date getStartDateTime() {
        return startDateTime;
    }

    public boolean isVisitTimeTBD() {
        return visitTimeTBD;
    }
}

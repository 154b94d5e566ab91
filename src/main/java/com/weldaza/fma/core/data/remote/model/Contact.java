/*
 * Pairs a site id with a location id, both kept as strings and read through getter-style
 * accessors.
 */
package com.weldaza.fma.core.data.remote.model;

public record Contact(String siteId, String locationId) {
    public String getSiteId() {
        return siteId;
    }

    public String getLocationId() {
        return locationId;
    }
}

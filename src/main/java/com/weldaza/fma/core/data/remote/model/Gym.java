/*
 * Describes one gym as AppState saves it in JSON: a numeric id and location id, a studio name, and
 * settings and contact objects, either of which the tests leave null.
 */
package com.weldaza.fma.core.data.remote.model;

public record Gym(int id, String studio, int locationId, GymSettings settings, Contact contact) {
    public int getId() {
        return id;
    }

    public String getStudio() {
        return studio;
    }

    public int getLocationId() {
        return locationId;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public Contact getContact() {
        return contact;
    }
}

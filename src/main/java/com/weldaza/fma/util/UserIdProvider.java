/*
 * Supplies the current user's id; AppState implements it and returns null when no identity id is
 * saved.
 */
package com.weldaza.fma.util;

public interface UserIdProvider {
    String getUserId();
}

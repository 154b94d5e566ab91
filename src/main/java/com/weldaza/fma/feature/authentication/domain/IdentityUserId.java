package com.weldaza.fma.feature.authentication.domain;

/**
 * The signed-in user's identity id.
 */
public record IdentityUserId(String value) {
}

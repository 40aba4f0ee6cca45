/*
 * Implemented by elements that report which permission key they require.
 */
package com.ralrino.service.security;

public interface RestrictedElement {
    String getRequiredPermission();
}

/*
 * What a key does when a config snapshot from the server leaves it out: keep its value, or go
 * back to its default.
 */
package org.telegram.utils.server.config;

public enum AbsentPolicy {
    KEEP,
    RESET_TO_DEFAULT
}

/*
 * A typed key of the server's app config: its name, and listeners that run when its value changes.
 */
package org.telegram.utils.server.config;

public interface Config {
    String key();

    void addListener(Runnable listener);

    void removeListener(Runnable listener);
}

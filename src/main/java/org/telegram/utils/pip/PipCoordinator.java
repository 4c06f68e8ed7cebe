/*
 * Gives each picture-in-picture content the session that opens and closes its window.
 */
package org.telegram.utils.pip;

public final class PipCoordinator {

    private static final PipCoordinator instance = new PipCoordinator();

    public static PipCoordinator getInstance() {
        return instance;
    }

    public PipSession register(PipContent content) {
        return new PipSession(content);
    }
}

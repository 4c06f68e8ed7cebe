/*
 * Stand-in for WebRTC's EglBase. GL can't run here: a context is only a token that others may
 * share, and making it current or giving it a surface does nothing.
 */
package org.webrtc;

public class EglBase {

    public static final int[] CONFIG_PLAIN = {};

    public static class Context {
        final Context shared;

        Context(Context shared) {
            this.shared = shared;
        }
    }

    private final Context context;

    private EglBase(Context shared) {
        context = new Context(shared);
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createDummyPbufferSurface() {
    }

    public void makeCurrent() {
    }

    public void release() {
    }
}

/*
 * What a picture-in-picture window shows: its video view, playback and looks, as the session asks.
 */
package org.telegram.utils.pip;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

public interface PipContent {

    void getPrimaryVideoRect(Rect out);

    /** The window's view is ready: the in-app view that showed the video hands it over. */
    void releasePrimary(PipTextureView view);

    /** The window closes: its video texture goes back to the in-app view. */
    void restorePrimary(SurfaceTexture texture);

    void onDismissed();

    boolean needsPipOutsideApp();

    boolean isSecure();

    boolean isPlaying();

    void play();

    void pause();

    boolean pausesWhenAppHidden();

    long getDuration();

    long getCurrentPosition();

    float getBufferedProgress();

    boolean isCompleted();

    void seekTo(long pos);

    boolean isOverlayAllowed();

    boolean hasPlaybackControls();

    int getContentWidth();

    int getContentHeight();

    /** 1: a circle; otherwise a rectangle. */
    int getFloatingShape();

    void onExpandRequested();

    boolean isPrimaryVisible();
}

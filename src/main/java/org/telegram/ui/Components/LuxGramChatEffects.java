/*
 * The particle effects of the theme modes over a chat or the chat list, drawn in the view's
 * overlay: the ambient stars (gold) or hearts (love) when the screen opens with "ambient
 * particles" on, a spark or heart burst at the send button with "sparks" on, and a gold or heart
 * rain when a message comes in with "rain" on.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.SharedConfig;

public class LuxGramChatEffects extends Drawable {

    private final View view;
    /** A wave waits for the view's first layout, which gives its size. */
    private boolean waveOnLayout;
    public final LuxGramAmbientEffect ambient = new LuxGramAmbientEffect();
    public final LuxGramSparkEffect sparks = new LuxGramSparkEffect();
    public final LuxGramHeartEffect hearts = new LuxGramHeartEffect();
    public final LuxGramGoldRainEffect goldRain = new LuxGramGoldRainEffect();

    /** Draws over the view from now on. */
    public LuxGramChatEffects(View view) {
        this.view = view;
        view.getOverlay().add(this);
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            setBounds(0, 0, r - l, b - t);
            if (waveOnLayout && r > l) {
                waveOnLayout = false;
                wave();
            }
        });
    }

    /** The screen opened: a wave of ambient particles over it. */
    public void onOpen() {
        if (SharedConfig.luxgramGoldChat) {
            if (view.getWidth() > 0) {
                wave();
            } else {
                waveOnLayout = true;
            }
        }
    }

    private void wave() {
        ambient.spawnWave(LuxGramThemeInstaller.isLoveMode(), view.getWidth(), view.getHeight());
        view.invalidate();
    }

    /** A message was sent from the button at x, y of the view. */
    public void onSend(float x, float y) {
        if (SharedConfig.luxgramSendSparks) {
            if (LuxGramThemeInstaller.isLoveMode()) {
                hearts.burst(x, y, 1f);
            } else {
                sparks.burst(x, y);
            }
            view.invalidate();
        }
    }

    /** A message came in: rain over the view's width from its bottom. */
    public void onIncoming() {
        if (SharedConfig.luxgramReactionRain) {
            if (LuxGramThemeInstaller.isLoveMode()) {
                hearts.rain(view.getWidth() / 2f, view.getHeight() * 0.8f, view.getWidth());
            } else {
                goldRain.rain(view.getWidth() / 2f, view.getHeight() * 0.8f, view.getWidth());
            }
            view.invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        ambient.onDraw(view, canvas);
        sparks.onDraw(view, canvas);
        hearts.onDraw(view, canvas);
        goldRain.onDraw(view, canvas);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

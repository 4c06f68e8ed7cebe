/*
 * Runs a short particle burst: rain() adds two batches of particles, and each onDraw() call
 * advances them by the elapsed time and paints them onto the given canvas. Particles are drawn as
 * soft dots, falling streaks or spinning four-point stars. Live particles sit in one list and
 * expired ones go back to a reuse pool, so a burst mostly avoids new allocations. Drawing keeps
 * going only because onDraw invalidates the container view while any particle is alive, so the
 * caller must call onDraw from that view's draw pass after calling rain().
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

public class LuxGramGoldRainEffect {

    private static final int GOLD_DEEP = 0xFFC08A10;
    private static final int GOLD = 0xFFF5B90D;
    private static final int GOLD_LIGHT = 0xFFFFD94D;
    private static final int GOLD_PALE = 0xFFFFF0A0;
    private static final int CRIMSON = 0xFFE63B52;

    private static final int TYPE_DUST = 0;
    private static final int TYPE_TRAIL = 1;
    private static final int TYPE_SPARKLE = 2;

    /**
     * Repeated entries weight the random pick: GOLD, GOLD_LIGHT and GOLD_PALE each come up 2 times
     * in 8, while GOLD_DEEP and CRIMSON each come up 1 time in 8.
     */
    private static final int RAIN_PALETTE[] = {
            GOLD, GOLD, GOLD_LIGHT, GOLD_LIGHT, GOLD_PALE, GOLD_PALE, GOLD_DEEP, CRIMSON
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    /**
     * Zero means no frame has been timed yet, so the next onDraw uses a time step of 0 instead of
     * the gap since the last burst.
     */
    private long lastAnimationTime = 0;
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final ArrayList<Particle> freeParticles = new ArrayList<>();

    /**
     * Fills the pool with 200 particles ahead of time, so a typical burst of 56 to 80 particles is
     * served without allocating.
     */
    public LuxGramGoldRainEffect() {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 200; i++) {
            freeParticles.add(new Particle());
        }
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    /**
     * Takes the first pooled particle when one is free, otherwise makes a new one; the caller then
     * resets every field through setup().
     */
    private Particle obtain() {
        if (!freeParticles.isEmpty()) {
            return freeParticles.remove(0);
        }
        return new Particle();
    }

    private static int randomRainColor() {
        return RAIN_PALETTE[Utilities.random.nextInt(RAIN_PALETTE.length)];
    }

    /**
     * lifeVar must be positive for nextInt; lifeTime ends up in [life, life + lifeVar). Fades
     * scale with the life, so a 2000 ms particle fades in over 160 ms and fades out over its last
     * 600 ms.
     */
    private Particle setup(Particle p, float x, float y, float vx, float vy, int life, int lifeVar, float scale) {
        p.x = x;
        p.y = y;
        p.vx = vx;
        p.vy = vy;
        p.color = randomRainColor();
        p.alpha = 1f;
        p.currentTime = 0;
        p.lifeTime = life + Utilities.random.nextInt(lifeVar);
        p.scale = scale;
        p.rotation = Utilities.random.nextFloat() * 360f;
        // Spin is 40 to 200 degrees per second, with a random direction.
        p.rotationSpeed = (Utilities.random.nextBoolean() ? -1 : 1) * (40f + Utilities.random.nextFloat() * 160f);
        p.swayPhase = Utilities.random.nextFloat() * (float) Math.PI * 2f;
        p.swaySpeed = 0.004f + Utilities.random.nextFloat() * 0.006f;
        p.swayAmp = 0.25f + Utilities.random.nextFloat() * 0.75f;
        p.fadeIn = p.lifeTime * 0.08f;
        p.fadeOut = p.lifeTime * 0.30f;
        return p;
    }

    /**
     * Adds two batches: a burst of 26 to 37 particles scattered ±21 dp sideways and ±7 dp up or
     * down around (centerX, topY), and 30 to 43 particles spread over 0..messageWidth that start
     * in the top 10 to 70 dp (they move only some px in their life, so they start on screen).
     */
    public void rain(float centerX, float topY, float messageWidth) {
        int dustCount = 26 + Utilities.random.nextInt(12);
        for (int i = 0; i < dustCount; i++) {
            float x = centerX + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(42);
            float y = topY + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(14);
            float vx = (Utilities.random.nextFloat() - 0.5f) * 0.9f;
            // Negative, so this batch first rises; gravity in updateParticles turns it around
            // after at most about 484 ms (2.2 × 220).
            float vy = -(0.8f + Utilities.random.nextFloat() * 1.4f);
            Particle p = setup(obtain(), x, y, vx, vy, 1400, 900, 0.8f + Utilities.random.nextFloat() * 1.5f);
            int roll = Utilities.random.nextInt(100);
            // Burst split is 52% dust, 24% trail and 24% sparkle; the falling batch below uses
            // 46%, 26% and 28%.
            if (roll < 52) {
                p.type = TYPE_DUST;
            } else if (roll < 52 + 24) {
                p.type = TYPE_TRAIL;
            } else {
                p.type = TYPE_SPARKLE;
            }
            particles.add(p);
        }

        int rainCount = 30 + Utilities.random.nextInt(14);
        for (int i = 0; i < rainCount; i++) {
            float x = Utilities.random.nextFloat() * messageWidth;
            float y = AndroidUtilities.dp(10) + Utilities.random.nextFloat() * AndroidUtilities.dp(60);
            float vx = (Utilities.random.nextFloat() - 0.5f) * 0.3f;
            float vy = 0.7f + Utilities.random.nextFloat() * 1.1f;
            Particle p = setup(obtain(), x, y, vx, vy, 1900, 1100, 0.6f + Utilities.random.nextFloat() * 1.4f);
            int roll = Utilities.random.nextInt(100);
            if (roll < 46) {
                p.type = TYPE_DUST;
            } else if (roll < 46 + 26) {
                p.type = TYPE_TRAIL;
            } else {
                p.type = TYPE_SPARKLE;
            }
            particles.add(p);
        }
    }

    /**
     * Expired particles are dropped before any are advanced; i and n step back so that the element
     * moved into slot i is not skipped.
     */
    private void updateParticles(long dt) {
        for (int i = 0, n = particles.size(); i < n; i++) {
            Particle p = particles.get(i);
            if (p.currentTime >= p.lifeTime) {
                // The pool is capped at 300, so anything beyond that is left for garbage
                // collection.
                if (freeParticles.size() < 300) {
                    freeParticles.add(p);
                }
                particles.remove(i);
                i--;
                n--;
                continue;
            }
            // A particle can pass lifeTime here and is still drawn once; its fade-out factor is
            // then negative, so onDraw skips it.
            p.currentTime += dt;
            // Gravity: a 17 ms step adds about 0.077 to vy, up to a cap of 2.6.
            p.vy += dt / 220f;
            if (p.vy > 2.6f) p.vy = 2.6f;
            // Damping: a 17 ms step takes away about 1.5% of vx.
            p.vx -= p.vx * dt * 0.0009f;
            p.x += p.vx * dt / 500f;
            p.y += p.vy * dt / 500f;
            // The sideways sway is added on top of vx, so paths wobble even after vx has died
            // down.
            p.x += (float) Math.sin(p.swayPhase + p.currentTime * p.swaySpeed) * p.swayAmp * dt / 900f;
            p.rotation += p.rotationSpeed * dt / 1000f;
        }
    }

    /**
     * Four quadratic curves run between the tips at radius r, with control points at 24% of r,
     * which gives a four-point star with concave sides. The canvas is rotated around the center
     * and restored afterwards.
     */
    private void drawStar(Canvas canvas, float cx, float cy, float r, float rotation) {
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        float inner = r * 0.24f;
        starPath.reset();
        starPath.moveTo(cx, cy - r);
        starPath.quadTo(cx + inner, cy - inner, cx + r, cy);
        starPath.quadTo(cx + inner, cy + inner, cx, cy + r);
        starPath.quadTo(cx - inner, cy + inner, cx - r, cy);
        starPath.quadTo(cx - inner, cy - inner, cx, cy - r);
        starPath.close();
        canvas.drawPath(starPath, paint);
        canvas.restore();
    }

    public void onDraw(View containerView, Canvas canvas) {
        if (containerView == null || canvas == null) return;
        if (!isEmpty()) {
            final long l = System.currentTimeMillis();
            if (lastAnimationTime == 0) {
                lastAnimationTime = l;
            }
            // Capping the step at 17 ms keeps particles from jumping after a stalled or late
            // frame.
            long dt = Math.min(17, l - lastAnimationTime);
            lastAnimationTime = l;
            updateParticles(dt);
            for (int i = 0, n = particles.size(); i < n; i++) {
                Particle p = particles.get(i);
                // Dividing by at least 1 avoids dividing by zero when a fade span is under one
                // millisecond.
                float fIn = Math.min(1f, p.currentTime / Math.max(1f, p.fadeIn));
                float fOut = Math.min(1f, (p.lifeTime - p.currentTime) / Math.max(1f, p.fadeOut));
                // The twinkle factor runs between 0.6 and 1.0 and is only applied to sparkles.
                float tw = 0.6f + 0.4f * (float) Math.sin(p.swayPhase + p.currentTime * 0.012f);
                float a = p.alpha * fIn * fOut * (p.type == TYPE_SPARKLE ? tw : 1f);
                if (a <= 0.02f) continue;
                float s = p.scale;
                int color = p.color;

                switch (p.type) {
                    case TYPE_TRAIL: {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(color);
                        paint.setStrokeWidth(AndroidUtilities.dp(0.9f) * s);
                        paint.setAlpha((int) (a * 255 * 0.9f));
                        // Faster-falling trails get longer streaks: at the vy cap of 2.6 the
                        // streak is 1.6 × s × 5 dp.
                        float streak = s * AndroidUtilities.dp(5) * (0.6f + p.vy / 2.6f);
                        canvas.drawLine(p.x, p.y - streak, p.x, p.y, paint);
                        break;
                    }
                    case TYPE_SPARKLE: {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(color);
                        paint.setAlpha((int) (a * 255));
                        drawStar(canvas, p.x, p.y, AndroidUtilities.dp(2.2f) * s, p.rotation);
                        break;
                    }
                    case TYPE_DUST: {
                        float r = AndroidUtilities.dp(1.4f) * s;
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(color);
                        // Dust is a faint halo 2.6 times the radius at 28% alpha, with a
                        // full-alpha core drawn over it.
                        paint.setAlpha((int) (a * 255 * 0.28f));
                        canvas.drawCircle(p.x, p.y, r * 2.6f, paint);
                        paint.setAlpha((int) (a * 255));
                        canvas.drawCircle(p.x, p.y, r, paint);
                        break;
                    }
                }
            }
            paint.setAlpha(255);

            // Once the last particle is gone, the timer is cleared instead of requesting another
            // frame, so the next rain() starts with a 0 ms step.
            if (!isEmpty()) {
                containerView.invalidate();
            } else {
                lastAnimationTime = 0;
            }
        }
    }

    private static class Particle {
        float x, y, vx, vy;
        float alpha;
        float currentTime, lifeTime;
        float scale, rotation, rotationSpeed;
        float swayPhase, swaySpeed, swayAmp;
        float fadeIn, fadeOut;
        int type;
        int color;
    }
}

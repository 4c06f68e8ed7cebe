/*
 * Animates pooled heart particles on a host view's canvas. burst and rain seed particles around
 * given points, and onDraw advances them by a clamped frame delta, draws each one, and invalidates
 * the view while any remain. Expired particles move from the live list back into a free pool, and
 * all drawing reuses one Paint and one Path. onDraw must be called from the host's draw pass after
 * spawning. It returns early when nothing is live, and it zeroes the clock once the list empties,
 * so the next spawn starts from a fresh delta.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

/**
 * Falling-love-confetti particle layer.  Hearts in pinks/reds with a few
 * pearl accents, in three styles (filled glow heart, filled tiny heart,
 * heart outline).  Particles are pooled and a single path is reused.
 */
public class LuxGramHeartEffect {

    /**
     * Style codes read by the switch in onDraw; setup assigns them at 50%, 28% and 22% odds.
     */
    private static final int TYPE_HEART = 0;
    private static final int TYPE_TINY = 1;
    private static final int TYPE_OUTLINE = 2;

    private static final int CRIMSON = 0xFFE62E3C;
    private static final int ROSE = 0xFFFF5A6E;
    private static final int BLUSH = 0xFFFF8FA3;
    private static final int PEARL = 0xFFFFE3E8;
    private static final int CRIMSON_DEEP = 0xFFB3121F;

    // weighted: mostly rose/crimson, a little blush, rare pearl/deep
    private static final int[] LOVE_PALETTE = {
            CRIMSON, CRIMSON, ROSE, ROSE, ROSE, BLUSH, BLUSH, PEARL, CRIMSON_DEEP
    };

    /**
     * Positions are in pixels, and updateParticles moves them by velocity times delta/500. Times
     * are in milliseconds, rotation is in degrees, and fadeIn/fadeOut are durations derived from
     * lifeTime.
     */
    private static class Particle {
        float x, y, vx, vy, alpha, currentTime, lifeTime, scale;
        int color, type;
        float rotation, rotationSpeed, swayPhase, swaySpeed, swayAmp;
        float fadeIn, fadeOut, pulsePhase, pulseSpeed;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heartPath = new Path();
    /**
     * Zero means no frame has been drawn yet, so the first onDraw computes a delta of 0.
     */
    private long lastAnimationTime = 0;

    /**
     * Live particles, in spawn order, which is also draw order; freeParticles holds recycled
     * instances for obtain.
     */
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final ArrayList<Particle> freeParticles = new ArrayList<>();

    public LuxGramHeartEffect() {
        paint.setStyle(Paint.Style.FILL);
        // Preallocates 240 particles so typical bursts and rains avoid allocating.
        for (int i = 0; i < 240; i++) {
            freeParticles.add(new Particle());
        }
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    private Particle obtain() {
        // Takes from the end so removal does not shift the list; it allocates only when the pool
        // is empty, so spawning never runs out.
        if (!freeParticles.isEmpty()) return freeParticles.remove(freeParticles.size() - 1);
        return new Particle();
    }

    private static int randomLoveColor() {
        return LOVE_PALETTE[Utilities.random.nextInt(LOVE_PALETTE.length)];
    }

    /**
     * Overwrites every field so a recycled particle keeps no state from its last life. lifeRangeMs
     * must be positive, since nextInt rejects zero or less.
     */
    private Particle setup(Particle particle, float x, float y, float vx, float vy,
                           int lifeMs, int lifeRangeMs, float scale) {
        particle.x = x;
        particle.y = y;
        particle.vx = vx;
        particle.vy = vy;
        particle.color = randomLoveColor();
        particle.alpha = 1f;
        particle.currentTime = 0f;
        // For example, lifeMs 1500 with range 900 gives 1500 to 2399 ms.
        particle.lifeTime = lifeMs + Utilities.random.nextInt(lifeRangeMs);
        particle.scale = scale;
        // Initial tilt is within ±22 degrees; spin is 16 to 62 degrees per second in either
        // direction, because updateParticles divides by 1000.
        particle.rotation = (Utilities.random.nextFloat() - 0.5f) * 44f;
        particle.rotationSpeed = (Utilities.random.nextBoolean() ? -1 : 1)
                * (16f + Utilities.random.nextFloat() * 46f);
        // 6.2831855 is 2π, so sway and pulse start at a random point of their cycle.
        particle.swayPhase = Utilities.random.nextFloat() * 6.2831855f;
        particle.swaySpeed = 0.004f + Utilities.random.nextFloat() * 0.006f;
        particle.swayAmp = 0.45f + Utilities.random.nextFloat() * 0.85f;
        particle.pulsePhase = Utilities.random.nextFloat() * 6.2831855f;
        particle.pulseSpeed = 0.008f + Utilities.random.nextFloat() * 0.010f;
        // With a 2000 ms life, the particle fades in over 160 ms and fades out over the last 640
        // ms.
        particle.fadeIn = particle.lifeTime * 0.08f;
        particle.fadeOut = particle.lifeTime * 0.32f;

        // Values 0–49 give a glow heart, 50–77 a tiny heart and 78–99 an outline.
        int roll = Utilities.random.nextInt(100);
        if (roll < 50) {
            particle.type = TYPE_HEART;
        } else if (roll < 78) {
            particle.type = TYPE_TINY;
        } else {
            particle.type = TYPE_OUTLINE;
        }
        return particle;
    }

    /** Burst — a heart pulse plus soft confetti hearts. */
    public void burst(float x, float y, float intensity) {
        // central pulse heart
        Particle pulse = setup(obtain(), x, y, 0f, 0f, 320, 120, intensity);
        // Replaces setup's random picks with a fixed pearl glow heart at half alpha that neither
        // moves nor pulses, living 320 to 439 ms.
        pulse.type = TYPE_HEART;
        pulse.color = PEARL;
        pulse.alpha = 0.5f;
        pulse.pulseSpeed = 0f;
        particles.add(pulse);

        // Scales confetti count by intensity: 1 gives 26–39 hearts, 0.5 gives 13–19, and zero or
        // negative gives none.
        int count = (int) ((26 + Utilities.random.nextInt(14)) * intensity);
        for (int i = 0; i < count; i++) {
            Particle p = obtain();
            p.x = x + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(18);
            p.y = y + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(12);
            // upward cone spanning 1.25 * PI around straight up
            float angle = (float) ((Utilities.random.nextFloat() - 0.5f) * Math.PI * 1.25 - Math.PI / 2);
            float speed = 1.0f + Utilities.random.nextFloat() * 2.4f;
            p.vx = (float) Math.cos(angle) * speed * 1.45f * intensity;
            p.vy = (float) Math.sin(angle) * speed * 1.45f * intensity;
            // The life multiplier is 0.85 + 0.15·intensity capped at 1.3: intensity 1 gives 1.0,
            // and intensity 3 hits the cap.
            int lifeMs = (int) ((900 + Utilities.random.nextInt(800)) * Math.min(1.3f, 0.85f + intensity * 0.15f));
            // The random factor lies in 1.1 to 2.2, and about half the draws are lifted to the 1.1
            // floor.
            float particleScale = (0.9f + 0.18f * intensity)
                    * Math.max(1.1f, Utilities.random.nextFloat() * 2.2f);
            // Passes p's own fields back in, so setup keeps them while filling the rest; lifetimes
            // gain up to 199 ms.
            particles.add(setup(p, p.x, p.y, p.vx, p.vy, lifeMs, 200, particleScale));
        }
    }

    /** Heart rain: a cluster around the given point plus hearts falling from above across the width. */
    public void rain(float centerX, float centerY, float width) {
        // The cluster starts with upward velocity and is then pulled down by the gravity in
        // updateParticles; the second group starts near the top edge and falls.
        int nearCount = 20 + Utilities.random.nextInt(10);
        for (int i = 0; i < nearCount; i++) {
            Particle p = obtain();
            float x = centerX + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(46);
            float y = centerY + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(16);
            float vx = (Utilities.random.nextFloat() - 0.5f) * 0.8f;
            float vy = -(0.7f + Utilities.random.nextFloat() * 1.3f);
            particles.add(setup(p, x, y, vx, vy, 1500, 900,
                    0.8f + Utilities.random.nextFloat() * 1.4f));
        }

        int rainCount = 24 + Utilities.random.nextInt(12);
        for (int i = 0; i < rainCount; i++) {
            Particle p = obtain();
            float x = Utilities.random.nextFloat() * width;
            // Spawns 12 to 82 dp below the top: hearts move only some px in their life, so they start in view.
            float y = AndroidUtilities.dp(12) + Utilities.random.nextFloat() * AndroidUtilities.dp(70);
            float vx = 0.3f * (Utilities.random.nextFloat() - 0.5f);
            float vy = 0.55f + Utilities.random.nextFloat() * 0.95f;
            particles.add(setup(p, x, y, vx, vy, 2000, 1100,
                    0.7f + Utilities.random.nextFloat() * 1.3f));
        }
    }

    private void updateParticles(long delta) {
        // Removes in place while iterating, so i and n step back to avoid skipping the next
        // particle. Expired particles return to the pool until it holds 300; any beyond that are
        // dropped.
        for (int i = 0, n = particles.size(); i < n; i++) {
            Particle p = particles.get(i);
            // Expiry is tested before advancing, so a particle can be drawn once with currentTime
            // past lifeTime; onDraw then gets a negative leave and skips it.
            if (p.currentTime >= p.lifeTime) {
                if (freeParticles.size() < 300) freeParticles.add(p);
                particles.remove(i);
                i--;
                n--;
            } else {
                p.currentTime += delta;
                // Gravity adds delta/150 per frame, about 0.11 at 17 ms, and vy is capped at 2.4.
                p.vy += delta / 150f;
                if (p.vy > 2.4f) p.vy = 2.4f;
                // Horizontal damping removes 0.06% of vx per millisecond, about 1% per 17 ms
                // frame.
                p.vx -= p.vx * delta * 0.0006f;
                p.x += p.vx * delta / 500f;
                p.y += p.vy * delta / 500f;
                // Sideways sway is added on top of vx and is unaffected by damping.
                p.x += (float) Math.sin(p.swayPhase + p.currentTime * p.swaySpeed)
                        * p.swayAmp * delta / 850f;
                p.rotation += p.rotationSpeed * delta / 1000f;
            }
        }
    }

    /**
     * Traces a heart whose tip is 0.92·size below center and whose notch is 0.38·size above it,
     * using two mirrored cubics. An orientation of -1 would flip it vertically; every caller
     * passes 1.
     */
    private void buildHeart(float cx, float cy, float size, float orientation) {
        heartPath.reset();
        heartPath.moveTo(cx, cy + size * 0.92f * orientation);
        heartPath.cubicTo(cx - size * 1.3f, cy + size * 0.10f * orientation,
                cx - size * 0.92f, cy - size * 1.02f * orientation,
                cx, cy - size * 0.38f * orientation);
        heartPath.cubicTo(cx + size * 0.92f, cy - size * 1.02f * orientation,
                cx + size * 1.3f, cy + size * 0.10f * orientation,
                cx, cy + size * 0.92f * orientation);
        heartPath.close();
    }

    public void onDraw(View view, Canvas canvas) {
        if (view == null || canvas == null || particles.isEmpty()) return;

        long now = System.currentTimeMillis();
        if (lastAnimationTime == 0) lastAnimationTime = now;
        // Clamping to 17 ms makes the animation slow down after a stall instead of jumping.
        long delta = Math.min(17, now - lastAnimationTime);
        lastAnimationTime = now;
        updateParticles(delta);

        for (int i = 0, n = particles.size(); i < n; i++) {
            Particle p = particles.get(i);
            float normalized = p.currentTime / p.lifeTime;
            // Math.max(1, …) keeps the divisor at least 1 ms. enter ramps from 0 to 1 and leave
            // from 1 to 0.
            float enter = Math.min(1f, p.currentTime / Math.max(1f, p.fadeIn));
            float leave = Math.min(1f, (p.lifeTime - p.currentTime) / Math.max(1f, p.fadeOut));
            float alpha = p.alpha * enter * leave;
            // Skips nearly invisible particles, including those whose leave went negative after
            // overrunning their life.
            if (alpha <= 0.02f) continue;

            float pulse = 1f;
            if (p.pulseSpeed > 0f) {
                // Uses only the positive half of the sine, so hearts swell by up to 16%, and that
                // swell shrinks to 8% by end of life.
                float osc = (float) Math.max(0.0, Math.sin(p.pulsePhase + p.currentTime * p.pulseSpeed));
                pulse = 1f + osc * 0.16f * (1f - normalized * 0.5f);
            }
            // The base heart size is 2.6 dp, times the particle scale and the pulse.
            float drawScale = AndroidUtilities.dp(2.6f) * p.scale * pulse;
            int color = p.color;

            switch (p.type) {
                case TYPE_HEART:
                    // soft outer aura
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    // The aura circle has 2.5 times the heart radius at 26% opacity. setAlpha
                    // follows setColor because setColor replaces the alpha.
                    paint.setAlpha((int) (255 * alpha * 0.26f));
                    canvas.drawCircle(p.x, p.y, drawScale * 2.5f, paint);
                    paint.setAlpha((int) (255 * alpha));
                    canvas.save();
                    canvas.rotate(p.rotation, p.x, p.y);
                    buildHeart(p.x, p.y, drawScale, 1f);
                    canvas.drawPath(heartPath, paint);
                    canvas.restore();
                    break;
                case TYPE_TINY:
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    paint.setAlpha((int) (255 * alpha));
                    canvas.save();
                    canvas.rotate(p.rotation, p.x, p.y);
                    buildHeart(p.x, p.y, drawScale * 0.55f, 1f);
                    canvas.drawPath(heartPath, paint);
                    canvas.restore();
                    break;
                case TYPE_OUTLINE:
                    // Style is set in every case because the Paint is shared; the stroke thins to
                    // 65% of its width by end of life.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    paint.setStrokeWidth(AndroidUtilities.dp(1) * p.scale
                            * (1f - normalized * 0.35f));
                    paint.setAlpha((int) (255 * alpha));
                    canvas.save();
                    canvas.rotate(p.rotation, p.x, p.y);
                    buildHeart(p.x, p.y, drawScale, 1f);
                    canvas.drawPath(heartPath, paint);
                    canvas.restore();
                    break;
            }
        }
        // Resets the shared Paint's alpha after the last draw.
        paint.setAlpha(255);

        // Keeps requesting frames while anything is live; otherwise it zeroes the clock so the
        // next spawn's first frame gets delta 0.
        if (!particles.isEmpty()) {
            view.invalidate();
        } else {
            lastAnimationTime = 0;
        }
    }
}

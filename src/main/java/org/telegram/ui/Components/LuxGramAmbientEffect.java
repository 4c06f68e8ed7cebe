/*
 * Runs a pooled particle animation drawn onto a caller's canvas: spawnWave adds a batch of stars
 * or hearts, and each onDraw call advances every particle by the elapsed time, draws it with
 * fades, twinkle or pulse, and invalidates the view while any particle remains. The caller must
 * spawn a wave and then trigger a draw, since onDraw does nothing while the list is empty. Expired
 * particles go back to a free list, so repeated waves reuse the same objects. One Paint and one
 * Path are shared by all shape drawers, so drawing must stay on one thread.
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
 * Ambient particles drawn over a view.
 *
 * Normal palette: gold, pale gold and champagne stars (4-, 5- and 6-pointed)
 * that drift down from the top edge or start in the upper part of the
 * view, with a gentle twinkle and sway.
 *
 * Love palette: crimson, rose, blush and pearl hearts rising from the
 * bottom edge, with a slight horizontal sway and a soft pulse.
 */
public class LuxGramAmbientEffect {

    /**
     * onDraw treats SHAPE_HEART separately, and any shape other than STAR4 or STAR5 falls through
     * to the six-pointed drawer.
     */
    private static final int SHAPE_STAR4 = 0;
    private static final int SHAPE_STAR5 = 1;
    private static final int SHAPE_STAR6 = 2;
    private static final int SHAPE_HEART = 3;

    /**
     * Times are in milliseconds, velocities in pixels per 500 ms, rotation in degrees, and the
     * phase and speed pairs feed sin() with time in milliseconds.
     */
    private static class Particle {
        float x, y;
        float vx, vy;
        int color;
        float baseAlpha;
        float currentTime, lifeTime;
        float scale;
        float rotation, rotationSpeed;
        float phase, twinkleSpeed;
        float swayPhase, swaySpeed, swayAmp;
        float pulsePhase, pulseSpeed;
        int shape;
    }

    // ==== Palettes ====
    // Normal: soft gold / pale gold / champagne.
    private static final int GOLD = 0xFFF5B90D;
    private static final int GOLD_LIGHT = 0xFFFFD94D;
    private static final int CHAMPAGNE = 0xFFFFF6D8;
    private static final int PEARL = 0xFFFFE3E8;
    private static final int GOLD_PALE = 0xFFFFF0A0;

    /**
     * Repeated entries weight the random pick: with 7 slots, GOLD comes up 2 times in 7 and
     * CHAMPAGNE 1 time in 7.
     */
    private static final int[] STAR_PALETTE = {
            GOLD, GOLD,
            GOLD_LIGHT, GOLD_LIGHT,
            GOLD_PALE, GOLD_PALE,
            CHAMPAGNE
    };

    // Love: crimson, rose, blush and pearl.
    private static final int CRIMSON = 0xFFE62E3C;
    private static final int ROSE = 0xFFFF5A6E;
    private static final int BLUSH = 0xFFFF8FA3;

    /**
     * Six slots, so CRIMSON and ROSE each come up 2 times in 6, and BLUSH and PEARL each 1 time in
     * 6.
     */
    private static final int[] LOVE_PALETTE = {
            CRIMSON, CRIMSON,
            ROSE, ROSE,
            BLUSH,
            PEARL,
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Zero means no frame has been timed yet; onDraw resets it to zero once every particle has
     * expired, so the first frame of the next wave advances by 0 ms.
     */
    private long lastAnimationTime = 0;
    private final ArrayList<Particle> particles = new ArrayList<>();
    /**
     * Prefilled with 64 particles; updateParticles returns expired ones here only while the pool
     * holds fewer than 96.
     */
    private final ArrayList<Particle> freeParticles = new ArrayList<>();

    public LuxGramAmbientEffect() {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 64; i++) {
            freeParticles.add(new Particle());
        }
    }

    public boolean isEmpty() {
        return particles.isEmpty();
    }

    private Particle obtain() {
        // Takes from the end so the removal shifts nothing; pooled particles keep old values,
        // which is fine because both spawnWave branches assign every field.
        if (!freeParticles.isEmpty()) return freeParticles.remove(freeParticles.size() - 1);
        return new Particle();
    }

    public void spawnWave(boolean loveMode, float viewWidth, float viewHeight) {
        // Falls back to a fixed size when the view has not been measured yet, so particles still
        // get positions.
        float w = viewWidth > 0 ? viewWidth : 1080f;
        float h = viewHeight > 0 ? viewHeight : 1920f;

        if (loveMode) {
            // Hearts rising from the bottom edge.
            int count = 12 + Utilities.random.nextInt(7); // 12..18
            for (int i = 0; i < count; i++) {
                Particle p = obtain();
                p.x = Utilities.random.nextFloat() * w;
                // Starts 16 to 86 dp above the bottom edge: a heart rises only some px in its life,
                // so one starting off-screen would never be seen.
                p.y = h - AndroidUtilities.dp(16) - Utilities.random.nextFloat() * AndroidUtilities.dp(70);
                p.vx = (Utilities.random.nextFloat() - 0.5f) * 0.20f;
                // Negative vy moves upward; at vy -0.9 a heart living 8000 ms rises 0.9 × 8000 /
                // 500 = 14.4 px.
                p.vy = -(0.4f + Utilities.random.nextFloat() * 0.5f);
                p.color = LOVE_PALETTE[Utilities.random.nextInt(LOVE_PALETTE.length)];
                p.baseAlpha = 0.13f + Utilities.random.nextFloat() * 0.15f;
                p.currentTime = 0f;
                // nextInt(3000) gives 0..2999, so life runs 5000 to 7999 ms.
                p.lifeTime = 5000 + Utilities.random.nextInt(3000);
                p.scale = 0.9f + Utilities.random.nextFloat() * 1.7f;
                p.rotation = (Utilities.random.nextFloat() - 0.5f) * 40f;
                // Random sign with a 8 to 30 degrees per second magnitude, so hearts turn either
                // way.
                p.rotationSpeed = (Utilities.random.nextBoolean() ? -1f : 1f) * (8f + Utilities.random.nextFloat() * 22f);
                // Zero twinkleSpeed makes onDraw use a twinkle factor of 1, so hearts never
                // flicker.
                p.phase = 0f;
                p.twinkleSpeed = 0f;
                // 6.2831855 is 2π, giving each particle a random start anywhere in the sway cycle.
                p.swayPhase = Utilities.random.nextFloat() * 6.2831855f;
                p.swaySpeed = 0.003f + Utilities.random.nextFloat() * 0.004f;
                p.swayAmp = 0.5f + Utilities.random.nextFloat() * 0.9f;
                p.pulsePhase = Utilities.random.nextFloat() * 6.2831855f;
                p.pulseSpeed = 0.006f + Utilities.random.nextFloat() * 0.007f;
                p.shape = SHAPE_HEART;
                particles.add(p);
            }
            return;
        }

        // ---- Stars drifting down ----
        int diamondCount = 16 + Utilities.random.nextInt(9);
        for (int i = 0; i < diamondCount; i++) {
            Particle p = obtain();
            p.x = Utilities.random.nextFloat() * w;

            // About 60% start 14 to 74 dp below the top and fall at 0.30 to 0.80; the rest start
            // in the top 72% of the view and drift at only 0.04 to 0.16.
            if (Utilities.random.nextInt(100) < 60) {
                p.y = AndroidUtilities.dp(14) + Utilities.random.nextFloat() * AndroidUtilities.dp(60);
                p.vy = 0.30f + Utilities.random.nextFloat() * 0.5f;
            } else {
                p.y = Utilities.random.nextFloat() * h * 0.72f;
                p.vy = 0.04f + Utilities.random.nextFloat() * 0.12f;
            }

            p.vx = (Utilities.random.nextFloat() - 0.5f) * 0.16f;

            p.color = STAR_PALETTE[Utilities.random.nextInt(STAR_PALETTE.length)];
            p.baseAlpha = 0.14f + Utilities.random.nextFloat() * 0.18f;
            p.currentTime = 0f;
            // nextInt(2700) gives 0..2699, so stars live 3800 to 6499 ms, shorter than hearts.
            p.lifeTime = 3800 + Utilities.random.nextInt(2700);
            p.scale = 0.8f + Utilities.random.nextFloat() * 1.6f;
            p.rotation = Utilities.random.nextFloat() * 360f;
            p.rotationSpeed = (Utilities.random.nextBoolean() ? -1f : 1f) * (10f + Utilities.random.nextFloat() * 30f);
            p.phase = Utilities.random.nextFloat() * 6.2831855f;
            p.twinkleSpeed = 0.004f + Utilities.random.nextFloat() * 0.006f;
            p.swayPhase = Utilities.random.nextFloat() * 6.2831855f;
            p.swaySpeed = 0.003f + Utilities.random.nextFloat() * 0.004f;
            p.swayAmp = 0.35f + Utilities.random.nextFloat() * 0.75f;
            // Pulse values are read only for hearts, so zero here has no visible effect.
            p.pulsePhase = 0f;
            p.pulseSpeed = 0f;

            // Rolls 0-41 give STAR4 (42%), 42-73 give STAR5 (32%), 74-99 give STAR6 (26%).
            int shapeRoll = Utilities.random.nextInt(100);
            if (shapeRoll < 42) p.shape = SHAPE_STAR4;
            else if (shapeRoll < 74) p.shape = SHAPE_STAR5;
            else p.shape = SHAPE_STAR6;

            particles.add(p);
        }
    }

    private void updateParticles(long tick) {
        // Removing in place and stepping i and size back keeps the index on the element that slid
        // into the removed slot.
        for (int i = 0, size = particles.size(); i < size; i++) {
            Particle p = particles.get(i);
            // Expiry is checked before advancing, so a particle that crosses lifeTime is drawn
            // once more with a negative fade-out, which onDraw skips, and is removed on the next
            // frame.
            if (p.currentTime >= p.lifeTime) {
                if (freeParticles.size() < 96) freeParticles.add(p);
                particles.remove(i);
                i--;
                size--;
                continue;
            }
            p.currentTime += tick;
            // Dividing by 500 makes velocity pixels per 500 ms; with a 17 ms tick, vx 0.08 moves
            // 0.0027 px.
            p.x += p.vx * tick / 500f;
            p.y += p.vy * tick / 500f;
            // swaySpeed 0.003 to 0.007 rad/ms gives a sway period of about 2.1 s down to 0.9 s,
            // and the offset is added per tick rather than set absolutely.
            p.x += (float) Math.sin(p.swayPhase + p.currentTime * p.swaySpeed) * p.swayAmp * tick / 1100f;
            p.rotation += p.rotationSpeed * tick / 1000f;
        }
    }

    // ---- Star drawers ----

    /** 4-pointed sparkle: thin centre, tip at corners (not plus-shaped). */
    private void drawStar4(Canvas canvas, float cx, float cy, float outer, float rot) {
        canvas.save();
        canvas.rotate(rot, cx, cy);
        // Curve controls sit at 22% of the tip radius, so the sides bow inward toward the centre.
        float inner = outer * 0.22f;
        path.reset();
        // Trace four outward tips — rhombus with slight curve so it never
        // collapses into a "+".
        path.moveTo(cx, cy - outer);
        // Each quadTo runs from one tip to the next with its control point pulled toward the
        // centre, giving concave sides.
        path.quadTo(cx + inner, cy - inner, cx + outer, cy);
        path.quadTo(cx + inner, cy + inner, cx, cy + outer);
        path.quadTo(cx - inner, cy + inner, cx - outer, cy);
        path.quadTo(cx - inner, cy - inner, cx, cy - outer);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /** 5-pointed star. */
    private void drawStar5(Canvas canvas, float cx, float cy, float outer, float rot) {
        canvas.save();
        canvas.rotate(rot, cx, cy);
        float inner = outer * 0.45f;
        path.reset();
        // Ten vertices alternate outer and inner radius every 36°, starting at -90° so the first
        // tip points up on screen.
        for (int i = 0; i < 10; i++) {
            float r = (i % 2 == 0) ? outer : inner;
            double angle = (i * (Math.PI / 5)) - Math.PI / 2;
            float px = cx + (float) Math.cos(angle) * r;
            float py = cy + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /** 6-pointed star (hexagram). */
    private void drawStar6(Canvas canvas, float cx, float cy, float outer, float rot) {
        canvas.save();
        canvas.rotate(rot, cx, cy);
        float inner = outer * 0.42f;
        path.reset();
        // Twelve vertices alternate every 30°, again starting with an upward tip.
        for (int i = 0; i < 12; i++) {
            float r = (i % 2 == 0) ? outer : inner;
            double angle = (i * (Math.PI / 6)) - Math.PI / 2;
            float px = cx + (float) Math.cos(angle) * r;
            float py = cy + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Symmetrical heart made of two cubic beziers joining the side lobes.
     * {@code pulseScale} stretches the heart vertically so it breathes
     * gently per-particle.
     */
    private void drawHeart(Canvas canvas, float cx, float cy, float size, float rot, float pulseScale) {
        canvas.save();
        canvas.rotate(rot, cx, cy);
        path.reset();

        // Only the vertical offsets are multiplied by pulseScale; widths stay fixed, so the heart
        // stretches up and down.
        float top = cy - size * 0.38f * pulseScale; // dip between two lobes
        float shoulder = size * 0.92f;
        float tip = cy + shoulder * pulseScale; // bottom tip
        float lobeY = cy - size * 1.02f * pulseScale; // lobe top curve
        float wide = size * 1.30f;
        float shoulderY = cy + size * 0.10f * pulseScale;

        // The outline starts at the bottom tip and the two cubics meet at the top dip, so close()
        // only joins points that already coincide.
        path.moveTo(cx, tip);
        // Left lobe: bottom tip → left shoulder → top dip.
        path.cubicTo(cx - wide, shoulderY, cx - shoulder, lobeY, cx, top);
        // Right lobe: top dip → right shoulder → bottom tip.
        path.cubicTo(cx + shoulder, lobeY, cx + wide, shoulderY, cx, tip);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public void onDraw(View view, Canvas canvas) {
        if (view == null || canvas == null || particles.isEmpty()) return;
        long newTime = System.currentTimeMillis();
        if (lastAnimationTime == 0) lastAnimationTime = newTime;
        // The step is capped at 17 ms, so after a stall or a long gap particles move at most one
        // frame's worth instead of jumping.
        long tick = Math.min(17, newTime - lastAnimationTime);
        lastAnimationTime = newTime;
        updateParticles(tick);

        for (int i = 0, size = particles.size(); i < size; i++) {
            Particle p = particles.get(i);
            // Fade-in spans the first 14% of life and fade-out the last 30%; for lifeTime 5000
            // that is 0 to 700 ms in and 3500 to 5000 ms out, and max(1, ...) avoids division by
            // zero.
            float fadeIn = Math.min(1f, p.currentTime / Math.max(1f, p.lifeTime * 0.14f));
            float fadeOut = Math.min(1f, (p.lifeTime - p.currentTime) / Math.max(1f, p.lifeTime * 0.30f));
            // The factor swings between 0.10 and 1.00 for stars; hearts keep 1.
            float twinkle = p.twinkleSpeed > 0f
                    ? 0.55f + (float) Math.sin(p.phase + p.currentTime * p.twinkleSpeed) * 0.45f
                    : 1f;

            float alpha = p.baseAlpha * fadeIn * fadeOut * twinkle;
            // Also drops expired particles, whose fade-out went negative.
            if (alpha <= 0.01f) continue;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(p.color);
            // setColor also sets alpha from the colour, so setAlpha must come after it to apply
            // the faded value.
            paint.setAlpha((int) (alpha * 255));

            if (p.shape == SHAPE_HEART) {
                // Heartbeat: gentle pulse out of phase per-particle.
                float pulse = 1f + 0.14f * (float) Math.max(0, Math.sin(p.pulsePhase + p.currentTime * p.pulseSpeed));
                // Hearts use a 2.8 dp base against 2.2 dp for stars, scaled by the particle's
                // random scale.
                float particleSize = AndroidUtilities.dp(2.8f) * p.scale;
                drawHeart(canvas, p.x, p.y, particleSize, p.rotation, pulse);
            } else {
                float particleSize = AndroidUtilities.dp(2.2f) * p.scale;
                switch (p.shape) {
                    case SHAPE_STAR4: drawStar4(canvas, p.x, p.y, particleSize, p.rotation); break;
                    case SHAPE_STAR5: drawStar5(canvas, p.x, p.y, particleSize, p.rotation); break;
                    default:          drawStar6(canvas, p.x, p.y, particleSize, p.rotation); break;
                }
            }
        }
        // Leaves the shared paint at full alpha after the loop.
        paint.setAlpha(255);

        if (!particles.isEmpty()) {
            // Requests the next frame, which keeps the animation loop going as long as particles
            // remain.
            view.invalidate();
        } else {
            lastAnimationTime = 0;
        }
    }
}

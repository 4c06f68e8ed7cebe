/*
 * Sprays a short burst of gold particles from a point and animates them on a host view's canvas.
 * burst() always adds a flash, adds a ring when strength is high, and then adds many typed
 * particles to the live list, reusing objects from a pool where it can. onDraw() advances every
 * particle by a capped time step and draws each one by its type. It keeps invalidating the view
 * until every particle has expired. One Paint and one Path are shared by all drawing code, so each
 * branch sets style, color and alpha before drawing, and none of the state is locked.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

public class LuxGramSparkEffect {
	private static final int GOLD = 0xFFF5B90D;
	private static final int GOLD_LIGHT = 0xFFFFD94D;
	private static final int GOLD_PALE = 0xFFFFF0A0;
	private static final int GOLD_DEEP = 0xFFC08A10;
	private static final int CRIMSON = 0xFFE63B52;
	/**
	 * Gold and light gold appear twice each, so a random pick gives each of them 2/7 odds against
	 * 1/7 for the other three entries.
	 */
	private static final int[] PALETTE = {
			GOLD, GOLD, GOLD_LIGHT, GOLD_LIGHT,
			GOLD_PALE,
			GOLD_DEEP, CRIMSON
	};

	private static final int TYPE_DOT = 0;
	private static final int TYPE_STAR = 1;
	private static final int TYPE_STREAK = 2;
	private static final int TYPE_FLASH = 3;
	private static final int TYPE_DIAMOND = 4;
	private static final int TYPE_HEXSTAR = 5;
	private static final int TYPE_RING = 6;
	private static final int TYPE_STAR5 = 7;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path starPath = new Path();
	private final ArrayList<Particle> particles = new ArrayList<>();
	/**
	 * Recycled particles. The constructor fills this with 240, and expired particles come back
	 * here only while it holds fewer than 260.
	 */
	private final ArrayList<Particle> freeParticles = new ArrayList<>();
	/**
	 * Zero means no frame has been timed yet. The first onDraw after that uses a dt of 0.
	 */
	private long lastAnimationTime = 0;

	/**
	 * Times are in milliseconds. Velocities are applied as dt/500, so vx and vy are distances per
	 * 500 ms.
	 */
	private static class Particle {
		float x, y;
		float vx, vy;
		int color;
		float alpha;
		float scale;
		float rotation;
		float rotationSpeed;
		float currentTime;
		float lifeTime;
		float twinklePhase;
		float twinkleSpeed;
		int type;
	}

	public LuxGramSparkEffect() {
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 240; i++) {
			freeParticles.add(new Particle());
		}
	}

	public boolean isEmpty() {
		return particles.isEmpty();
	}

	/**
	 * Takes from the tail so removal does not shift the list. It allocates a new particle only
	 * when the pool is empty.
	 */
	private Particle obtain() {
		if (!freeParticles.isEmpty()) {
			return freeParticles.remove(freeParticles.size() - 1);
		}
		return new Particle();
	}

	private static int randomGoldColor() {
		return PALETTE[Utilities.random.nextInt(PALETTE.length)];
	}

	public void burst(float x, float y) {
		burst(x, y, 1f);
	}

	public void burst(float x, float y, float strength) {
		Particle flash = obtain();
		flash.x = x;
		flash.y = y;
		flash.vx = 0;
		flash.vy = 0;
		flash.color = GOLD_PALE;
		flash.alpha = 0.55f;
		flash.currentTime = 0;
		// Strength scales only the random part. At strength 1 the life is 320 to 439 ms, and at
		// strength 2 it is 320 plus up to 238.
		flash.lifeTime = (int) (320 + Utilities.random.nextInt(120) * strength);
		flash.scale = strength;
		flash.rotation = 0;
		flash.rotationSpeed = 0;
		flash.twinklePhase = 0;
		flash.twinkleSpeed = 0;
		flash.type = TYPE_FLASH;
		particles.add(flash);

		// The expanding ring is added only for bursts of strength 1.5 or more.
		if (strength >= 1.5f) {
			Particle ring = obtain();
			ring.x = x;
			ring.y = y;
			ring.vx = 0;
			ring.vy = 0;
			ring.color = GOLD;
			ring.alpha = 0.5f;
			ring.currentTime = 0;
			ring.lifeTime = 620;
			ring.scale = strength;
			ring.rotation = 0;
			ring.rotationSpeed = 0;
			ring.twinklePhase = 0;
			ring.twinkleSpeed = 0;
			ring.type = TYPE_RING;
			particles.add(ring);
		}

		// This is 36 to 51 times strength, truncated. Strength 1.5 gives 54 to 76 particles, and
		// strength 0 gives none.
		int count = (int) ((36 + Utilities.random.nextInt(16)) * strength);
		for (int i = 0; i < count; i++) {
			Particle part = obtain();
			part.x = x + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(16);
			part.y = y + (Utilities.random.nextFloat() - 0.5f) * AndroidUtilities.dp(10);

			// Centered on straight up (-PI/2) with a spread of ±0.7·PI, about ±126 degrees, so
			// some particles start sideways and slightly downward.
			float angle = (float) (-Math.PI / 2 + (Utilities.random.nextFloat() - 0.5f) * Math.PI * 1.4);
			float speed = 1.3f + Utilities.random.nextFloat() * 2.3f;
			part.vx = (float) Math.cos(angle) * speed * 1.55f * strength;
			part.vy = (float) Math.sin(angle) * speed * 1.55f * strength;

			part.color = randomGoldColor();
			part.alpha = 1.0f;
			part.currentTime = 0;
			// The life multiplier reaches its cap of 1.3 at strength 3. At strength 1 it is
			// exactly 1.0, giving 800 to 1649 ms.
			part.lifeTime = (int) ((800 + Utilities.random.nextInt(850)) * Math.min(1.3f, 0.85f + strength * 0.15f));
			// A random value below 1.2 is raised to 1.2. Strength 1 then multiplies it by 1.1.
			part.scale = Math.max(1.2f, Utilities.random.nextFloat() * 2.6f) * (0.9f + strength * 0.2f);
			part.rotation = Utilities.random.nextFloat() * 360f;
			part.rotationSpeed = (Utilities.random.nextBoolean() ? -1f : 1f) * (120f + Utilities.random.nextFloat() * 240f);
			part.twinklePhase = Utilities.random.nextFloat() * (float) (Math.PI * 2);
			part.twinkleSpeed = 0.008f + Utilities.random.nextFloat() * 0.012f;

			// The buckets give 30% dot, 28% star, 14% streak, 10% diamond, 9% hexstar and 9%
			// five-point star.
			int roll = Utilities.random.nextInt(100);
			if (roll < 30) {
				part.type = TYPE_DOT;
			} else if (roll < 58) {
				part.type = TYPE_STAR;
			} else if (roll < 72) {
				part.type = TYPE_STREAK;
			} else if (roll < 82) {
				part.type = TYPE_DIAMOND;
			} else if (roll < 91) {
				part.type = TYPE_HEXSTAR;
			} else {
				part.type = TYPE_STAR5;
			}
			particles.add(part);
		}
	}

	/**
	 * An expired particle is removed in place, and a and sz step back so the element that shifts
	 * into slot a is not skipped. A particle whose time reaches lifeTime here is still drawn this
	 * frame at fade 0, then removed on the next update.
	 */
	private void updateParticles(long dt) {
		int sz = particles.size();
		for (int a = 0; a < sz; a++) {
			Particle p = particles.get(a);
			if (p.currentTime >= p.lifeTime) {
				if (freeParticles.size() < 260) freeParticles.add(p);
				particles.remove(a);
				a--;
				sz--;
			} else {
				p.currentTime += dt;
				// The flash stays fixed, and only its clock advances.
				if (p.type == TYPE_FLASH) continue;
				p.x += p.vx * dt / 500f;
				p.y += p.vy * dt / 500f;
				// This is gravity: vy grows by 1/90 per ms, pulling particles down the screen.
				p.vy += dt / 90f;
				// Horizontal drag removes 0.045% of vx per millisecond.
				p.vx -= p.vx * dt * 0.00045f;
				p.rotation += p.rotationSpeed * dt / 1000f;
			}
		}
	}

	/**
	 * Draws a four-point star whose sides curve inward, with quad control points at 0.22·size from
	 * the center. The caller must already have set the paint's color and alpha.
	 */
	private void drawStar(Canvas canvas, float x, float y, float size, float rotation) {
		canvas.save();
		canvas.rotate(rotation, x, y);
		float inner = size * 0.22f;
		starPath.reset();
		starPath.moveTo(x, y - size);
		starPath.quadTo(x + inner, y - inner, x + size, y);
		starPath.quadTo(x + inner, y + inner, x, y + size);
		starPath.quadTo(x - inner, y + inner, x - size, y);
		starPath.quadTo(x - inner, y - inner, x, y - size);
		starPath.close();
		canvas.drawPath(starPath, paint);
		canvas.restore();
	}

	private void drawHexStar(Canvas canvas, float x, float y, float size, float rotation) {
		canvas.save();
		canvas.rotate(rotation, x, y);
		float inner = size * 0.42f;
		starPath.reset();
		// Twelve vertices alternate between the full radius and 0.42 of it, stepping 30° from the
		// top, which gives six points.
		for (int i = 0; i < 12; i++) {
			float r = (i % 2 == 0) ? size : inner;
			double a = i * (Math.PI / 6) - Math.PI / 2;
			float px = x + (float) Math.cos(a) * r;
			float py = y + (float) Math.sin(a) * r;
			if (i == 0) starPath.moveTo(px, py);
			else starPath.lineTo(px, py);
		}
		starPath.close();
		canvas.drawPath(starPath, paint);
		canvas.restore();
	}

	private void drawStar5(Canvas canvas, float x, float y, float size, float rotation) {
		canvas.save();
		canvas.rotate(rotation, x, y);
		float inner = size * 0.45f;
		starPath.reset();
		// Ten vertices alternate between the full radius and 0.45 of it, stepping 36° from the
		// top, which gives five points.
		for (int i = 0; i < 10; i++) {
			float r = (i % 2 == 0) ? size : inner;
			double a = i * (Math.PI / 5) - Math.PI / 2;
			float px = x + (float) Math.cos(a) * r;
			float py = y + (float) Math.sin(a) * r;
			if (i == 0) starPath.moveTo(px, py);
			else starPath.lineTo(px, py);
		}
		starPath.close();
		canvas.drawPath(starPath, paint);
		canvas.restore();
	}

	/**
	 * Unlike the other shape helpers, this one sets the paint itself. It then draws a pale
	 * triangle over the upper-left half as a highlight.
	 */
	private void drawDiamond(Canvas canvas, float x, float y, float size, float rotation, int color, float alpha) {
		canvas.save();
		canvas.rotate(rotation, x, y);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAlpha((int) (alpha * 255));
		starPath.reset();
		starPath.moveTo(x, y - size);
		starPath.lineTo(x + size * 0.62f, y);
		starPath.lineTo(x, y + size);
		starPath.lineTo(x - size * 0.62f, y);
		starPath.close();
		canvas.drawPath(starPath, paint);
		paint.setColor(GOLD_PALE);
		paint.setAlpha((int) (alpha * 255 * 0.85f));
		starPath.reset();
		starPath.moveTo(x, y - size);
		starPath.lineTo(x, y + size * 0.15f);
		starPath.lineTo(x - size * 0.3f, y - size * 0.1f);
		starPath.close();
		canvas.drawPath(starPath, paint);
		canvas.restore();
	}

	public void onDraw(View parentView, Canvas canvas) {
		if (parentView == null || canvas == null || particles.isEmpty()) return;

		long newTime = System.currentTimeMillis();
		if (lastAnimationTime == 0) {
			lastAnimationTime = newTime;
		}
		// The step is capped at 17 ms, so after a stall the animation advances by one frame's
		// worth instead of jumping ahead.
		long dt = Math.min(17, newTime - lastAnimationTime);
		lastAnimationTime = newTime;
		updateParticles(dt);

		int sz = particles.size();
		for (int a = 0; a < sz; a++) {
			Particle p = particles.get(a);
			float lifeProgress = p.currentTime / p.lifeTime;
			// The decelerating curve rises quickly at first, so the fade drops quickly early in
			// life and then tails off to 0 at the end.
			float fade = 1f - AndroidUtilities.decelerateInterpolator.getInterpolation(lifeProgress);
			// This swings between 0.3 and 1.0, and only star, hexstar, diamond and five-point
			// particles use it.
			float twinkle = 0.65f + 0.35f * (float) Math.sin(p.twinklePhase + p.currentTime * p.twinkleSpeed);
			boolean sparkly = p.type == TYPE_STAR || p.type == TYPE_HEXSTAR
					|| p.type == TYPE_DIAMOND || p.type == TYPE_STAR5;
			float alpha = p.alpha * fade * (sparkly ? twinkle : 1f);
			if (alpha <= 0.02f) continue;
			int color = p.color;

			switch (p.type) {
				case TYPE_DOT: {
					float r = AndroidUtilities.dp(1.6f) * p.scale;
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha * 0.3f));
					// A halo at 2.4 times the radius and 30% alpha sits under the solid core.
					canvas.drawCircle(p.x, p.y, r * 2.4f, paint);
					paint.setAlpha((int) (255 * alpha));
					canvas.drawCircle(p.x, p.y, r, paint);
					break;
				}
				case TYPE_STAR: {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha));
					float r = AndroidUtilities.dp(2.6f) * p.scale;
					drawStar(canvas, p.x, p.y, r, p.rotation);
					break;
				}
				case TYPE_HEXSTAR: {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha));
					float r = AndroidUtilities.dp(2.2f) * p.scale;
					drawHexStar(canvas, p.x, p.y, r, p.rotation);
					break;
				}
				case TYPE_STAR5: {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha));
					float r = AndroidUtilities.dp(2.5f) * p.scale;
					drawStar5(canvas, p.x, p.y, r, p.rotation);
					break;
				}
				case TYPE_DIAMOND: {
					float r = AndroidUtilities.dp(2.4f) * p.scale;
					drawDiamond(canvas, p.x, p.y, r, p.rotation, color, alpha);
					break;
				}
				case TYPE_RING: {
					// The radius grows from 0.3 to 3.7 times dp(18)·scale over the ring's life,
					// while the stroke thins to 40%.
					float r = AndroidUtilities.dp(18) * p.scale * (0.3f + lifeProgress * 3.4f);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(AndroidUtilities.dp(1.6f) * (1f - lifeProgress * 0.6f));
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha));
					canvas.drawCircle(p.x, p.y, r, paint);
					break;
				}
				case TYPE_FLASH: {
					// The radius grows from 0.4 to 2.2 times dp(34)·scale as the flash fades.
					float r = AndroidUtilities.dp(34) * p.scale * (0.4f + lifeProgress * 1.8f);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					paint.setAlpha((int) (255 * alpha));
					canvas.drawCircle(p.x, p.y, r, paint);
					break;
				}
				case TYPE_STREAK: {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(color);
					paint.setStrokeWidth(AndroidUtilities.dp(1.1f) * p.scale);
					paint.setAlpha((int) (255 * alpha));
					// The tail trails behind along the current velocity, 3.2 times its length, so
					// it bends and shrinks as gravity and drag change the speed.
					canvas.drawLine(p.x - p.vx * 3.2f, p.y - p.vy * 3.2f, p.x, p.y, paint);
					break;
				}
			}
		}
		paint.setAlpha(255);

		// Redraws continue while particles remain. When none are left, the clock resets so the
		// next burst starts with a dt of 0 and does not count the idle gap.
		if (!particles.isEmpty()) {
			parentView.invalidate();
		} else {
			lastAnimationTime = 0;
		}
	}
}

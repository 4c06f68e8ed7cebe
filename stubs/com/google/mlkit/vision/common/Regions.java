/*
 * The stand-in engines' shared look at a bitmap (the ML libraries' own models can't be had here):
 * faces are the skin-toned regions, with eyes at the dark spots of their upper half, and a subject
 * is every pixel whose colour is not one the image's border shows.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

public final class Regions {

    private static boolean skin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    /** Boxes of the skin-toned regions large enough to be faces, largest first (at most five). */
    public static ArrayList<Rect> faces(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int step = Math.max(1, Math.max(w, h) / 128);
        int gw = w / step, gh = h / step;
        boolean[] cells = new boolean[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                cells[y * gw + x] = skin(bitmap.getPixel(x * step, y * step));
            }
        }
        ArrayList<Rect> out = new ArrayList<>();
        ArrayList<Integer> sizes = new ArrayList<>();
        int[] queue = new int[cells.length];
        for (int start = 0; start < cells.length; start++) {
            if (!cells[start]) {
                continue;
            }
            int head = 0, tail = 0;
            queue[tail++] = start;
            cells[start] = false;
            Rect box = new Rect(start % gw, start / gw, start % gw, start / gw);
            while (head < tail) {
                int i = queue[head++], x = i % gw, y = i / gw;
                box.set(Math.min(box.left, x), Math.min(box.top, y), Math.max(box.right, x), Math.max(box.bottom, y));
                int[] next = {x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1};
                for (int n : next) {
                    if (n >= 0 && cells[n]) {
                        cells[n] = false;
                        queue[tail++] = n;
                    }
                }
            }
            int bw = box.width() + 1, bh = box.height() + 1;
            if (tail < Math.max(12, cells.length / 300) || bw > bh * 3 || bh > bw * 3) {
                continue;
            }
            int at = 0;
            while (at < sizes.size() && sizes.get(at) >= tail) {
                at++;
            }
            sizes.add(at, tail);
            out.add(at, new Rect(box.left * step, box.top * step, Math.min(w, (box.right + 1) * step), Math.min(h, (box.bottom + 1) * step)));
        }
        return out.size() > 5 ? new ArrayList<>(out.subList(0, 5)) : out;
    }

    /** The eye on one side of a face: the middle of the dark non-skin pixels in that side's upper band. */
    public static PointF eye(Bitmap bitmap, Rect face, boolean left) {
        int x0 = left ? face.left : face.centerX(), x1 = left ? face.centerX() : face.right;
        int y0 = face.top + face.height() / 5, y1 = face.top + face.height() * 11 / 20;
        float sx = 0, sy = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = bitmap.getPixel(x, y);
                if (!skin(c) && ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff) < 240) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return n > 0 ? new PointF(sx / n, sy / n) : new PointF((x0 + x1) * 0.5f, face.top + face.height() * 0.38f);
    }

    /**
     * The subject: a bitmap of the pixels whose colour the border does not show (transparent
     * elsewhere), cropped to them; start gets its place in the image. Null when there are none.
     */
    public static Bitmap subject(Bitmap bitmap, int[] start) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] seen = new int[512];
        int border = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w, y = i / w;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                seen[bin(pixels[i])]++;
                border++;
            }
        }
        Rect box = null;
        for (int i = 0; i < pixels.length; i++) {
            if (seen[bin(pixels[i])] * 100 > border) {
                pixels[i] = 0;
            } else if (box == null) {
                box = new Rect(i % w, i / w, i % w + 1, i / w + 1);
            } else {
                box.union(i % w, i / w, i % w + 1, i / w + 1);
            }
        }
        if (box == null) {
            return null;
        }
        start[0] = box.left;
        start[1] = box.top;
        return Bitmap.createBitmap(pixels, box.top * w + box.left, w, box.width(), box.height(), Bitmap.Config.ARGB_8888);
    }

    private static int bin(int c) {
        return ((c >> 21) & 7) << 6 | ((c >> 13) & 7) << 3 | ((c >> 5) & 7);
    }
}

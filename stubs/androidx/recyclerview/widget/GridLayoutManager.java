/*
 * Stand-in for androidx.recyclerview's GridLayoutManager (not served here): rows of items in spans.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stands in for androidx.recyclerview's GridLayoutManager (the library is not served here).
 *
 * Items fill rows (columns when horizontal) of spanCount spans; an item takes
 * {@link SpanSizeLookup#getSpanSize} spans and starts a new row when it does not fit in the rest of
 * the current one. Spans split the width evenly; a row is as tall as its tallest item, and items
 * whose height is MATCH_PARENT are stretched to it.
 */
public class GridLayoutManager extends LinearLayoutManager {

    public static final int DEFAULT_SPAN_COUNT = -1;

    private int mSpanCount = DEFAULT_SPAN_COUNT;
    private SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();
    /** Span index of each position, built with the lines. */
    private int[] mSpanIndex = new int[0];
    private int[] mSpanSize = new int[0];

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (spanCount != mSpanCount) {
            mSpanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup != null ? spanSizeLookup : new DefaultSpanSizeLookup();
        requestLayout();
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return mOrientation == HORIZONTAL
                ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    boolean isGrid() {
        return true;
    }

    @Override
    void buildLines(int itemCount) {
        if (mLineStart.length < itemCount + 1) {
            mLineStart = new int[itemCount + 1];
        }
        if (mSpanIndex.length < itemCount) {
            mSpanIndex = new int[itemCount];
            mSpanSize = new int[itemCount];
        }
        int lines = 0;
        int used = mSpanCount;
        for (int p = 0; p < itemCount; p++) {
            int size = Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(p)));
            if (used + size > mSpanCount) {
                mLineStart[lines++] = p;
                used = 0;
            }
            mSpanIndex[p] = used;
            mSpanSize[p] = size;
            used += size;
        }
        mLineStart[lines] = itemCount;
        mLineCount = lines;
    }

    @Override
    void cellOf(int line, int k, int crossSpace, int[] out) {
        int p = mLineStart[line] + k;
        int from = mSpanIndex[p], to = from + mSpanSize[p];
        int lo = (int) ((long) crossSpace * from / mSpanCount);
        int hi = (int) ((long) crossSpace * to / mSpanCount);
        out[0] = lo;
        out[1] = hi - lo;
    }

    /** Tells how many spans each position takes (1 by default). */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);

        /** The span where the position starts in its row, for the given span count. */
        public int getSpanIndex(int position, int spanCount) {
            int index = 0;
            for (int p = 0; p <= position; p++) {
                int size = Math.max(1, Math.min(spanCount, getSpanSize(p)));
                if (index + size > spanCount) {
                    index = 0;
                }
                if (p == position) {
                    return index;
                }
                index += size;
            }
            return 0;
        }

        /** The row (column when horizontal) the position is in. */
        public int getSpanGroupIndex(int position, int spanCount) {
            int group = 0, index = 0;
            for (int p = 0; p <= position; p++) {
                int size = Math.max(1, Math.min(spanCount, getSpanSize(p)));
                if (index + size > spanCount) {
                    index = 0;
                    group++;
                }
                index += size;
            }
            return group;
        }

        public void invalidateSpanIndexCache() {
        }

        public void setSpanIndexCacheEnabled(boolean enabled) {
        }
    }

    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }

        @Override
        public int getSpanIndex(int position, int spanCount) {
            return position % spanCount;
        }
    }
}

/*
 * Picks the grid's column count when it is attached to a RecyclerView. On tablets it searches
 * upward from the constructor's span count for the count whose column width comes closest to a
 * reference width divided by that initial count; on other devices it keeps the initial count. If
 * the view has not been measured yet, a one-shot global layout listener repeats the calculation
 * once the width is known.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value given to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, from which each calculation starts.
     */
    protected final int initialSpanCount;

    /**
     * A weak reference, so the manager does not keep a detached view reachable; it is null while
     * not attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        // Not attached, so there is no width to measure and the initial count is used.
        if (recyclerView == null) return initialSpanCount;

        if (recyclerView.getWidth() == 0) {
            // Each call made while the width is 0 adds its own listener, and each listener removes
            // itself after its first layout pass.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new SpanUpdateListener(recyclerView));
            // the listener recalculates the span count once the view is laid out
            return initialSpanCount;
        }

        int retVal = initialSpanCount;
        Context ctx = recyclerView.getContext();
        final boolean isTablet = ScreenUtils.isTablet(ctx);
        if (isTablet) {
            int width = recyclerView.getWidth();
            // initialSpanCount must be positive, since it divides the reference width.
            int targetWidth = ScreenUtils.getReferenceWidth(ctx) / initialSpanCount;
            int diff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;

            // pick the span count whose column width is closest to the target width
            for (int i = 0; i < 9; i++) {
                int spanCount = initialSpanCount + i;
                int newColWidth = width / spanCount;
                int curDiff = Math.abs(newColWidth - targetWidth);
                if (curDiff < diff) {
                    diff = curDiff;
                    retVal = spanCount;
                } else if (curDiff > prevDiff) {
                    break;
                }
                prevDiff = curDiff;
            }
        }

        return retVal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the constructor value, so attaching again gives the same result.
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the earlier
            // method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The count is applied to whatever layout manager the view holds at this moment, using
            // this manager's initial count.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}

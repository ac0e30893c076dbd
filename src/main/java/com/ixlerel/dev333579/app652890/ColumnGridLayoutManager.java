/*
 * Grid layout manager that, when the theme enables adaptive columns, replaces the given column
 * count with the count whose column width is closest to a desired width. The count is recalculated
 * on attach, and if the RecyclerView has no width yet, once more after its first global layout.
 * setSpanCount stores the requested count as the base for every recalculation, while calculated
 * counts go straight to the superclass.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so this manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * See {@link #setSpanCount(int)}.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculate the number of columns that best fit the width.
     *
     * @param spanCount the "initial" spanCount, will be returned if no better number found
     *
     * @return a number of columns that best fit the width, determined by span count offsets
     * from given number of columns
     */
    protected final int calculateSpanCount(final int spanCount) {
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null) {
            return spanCount;
        }

        // A zero width means no measurement yet, so the base count is used until the listener
        // recalculates after layout.
        if (rv.getWidth() == 0) {
            // RecyclerView is not laid out yet
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(rv));
            return spanCount;
        }

        Context context = rv.getContext();
        if (ThemeUtil.isAdaptiveColumns(context)) {
            int rvWidth = rv.getWidth();
            int desColumnWidth = ThemeUtil.getDesiredGridWidth(context);
            // Desired width per column; e.g. a desired grid width of 1200 with a base count of 3
            // gives 400.
            desColumnWidth /= spanCount;

            int maxSpanCount = 9;

            int closestSpanCount = spanCount;
            int closestWidth = Integer.MAX_VALUE;

            int previousWidth = Integer.MAX_VALUE;

            // Tries counts from the base up to base plus 8, never fewer than the base. Example,
            // width 2000 and 400 desired: 3 gives 666 (off 266), 4 gives 500 (100), 5 gives 400
            // (0), 6 gives 333 (67), which is worse than the previous try, so the loop stops and 5
            // is chosen.
            for (int i = 0; i < maxSpanCount; i++) {
                int newSpanCount = spanCount + i;
                int newColumnWidth = rvWidth / newSpanCount;

                int newClosestWidth = Math.abs(desColumnWidth - newColumnWidth);
                if (newClosestWidth < closestWidth) {
                    closestWidth = newClosestWidth;
                    closestSpanCount = newSpanCount;
                } else if (newClosestWidth > previousWidth) {
                    break;
                }

                previousWidth = newClosestWidth;
            }

            return closestSpanCount;
        }

        return spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // The listener removes itself first so it runs only once, using the method name the
            // running platform version provides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass directly so the stored base count is not overwritten by the
            // calculated one.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Stored before calculating, since calculateSpanCount needs the view to measure its width.
        recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Kept so each recalculation starts from the count given here, not from a calculated one.
        this.spanCount = spanCount;
    }
}

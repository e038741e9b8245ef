package com.dormevel.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that computes the span count based on the parent RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The referenced RecyclerView
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * The super constructor calls setSpanCount, so this copy holds the initial count. It keeps
     * that count, the fallback for every calculation, whatever count is applied later.
     */
    protected int spanCount;

    /**
     * Creates a new ColumnGridLayoutManager
     *
     * @param context context of RecyclerView
     * @param spanCount span count used to calculate optimal columns
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Call the parent to perform the actual span count mutation
        super.setSpanCount(spanCount);

        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // Called when the RecyclerView is attached to the screen
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Uses the count it was made with as the fallback.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Called when the RecyclerView is detached from the screen
        super.onDetachedFromWindow(view, recycler);

        // Clear our reference
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculates the number of columns to feed to our GridLayoutManager. In landscape, the
     * columns get a width close to the portrait width divided by the fallback count.
     *
     * @param fallbackCount value to fall back on if parent RecyclerView has not laid out
     *
     * @return calculated span count
     */
    protected final int calculateSpanCount(int fallbackCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return fallbackCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The width of the RecyclerView has not calculated
            // Attach a layout handler to recalculate later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));

            return fallbackCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int viewWidth = recyclerView.getWidth();
            // Target column width is the portrait width split into fallbackCount columns.
            // fallbackCount must be positive. With a portrait width of 1080 and a fallback of 3
            // the target is 360. On a 1920-wide view, counts 3, 4, 5 and 6 give widths 640, 480,
            // 384 and 320, with differences 280, 120, 24 and 40. The loop stops at 6 and returns
            // 5.
            int minimumWidth = DisplayUtils.getPortraitWidth(context)/fallbackCount;
            int minimumDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int result = fallbackCount;

            // Tries at most nine counts, from fallbackCount to fallbackCount + 8.
            for (int i = 0; i < 9; i++) {
                int spanCount = fallbackCount + i;
                int columnWidth = viewWidth/spanCount;

                int difference = Math.abs(columnWidth - minimumWidth);
                if (difference < minimumDifference) {
                    result = spanCount;
                    minimumDifference = difference;
                    previousDifference = Integer.MAX_VALUE;
                } else if (difference > previousDifference) {
                    // The difference keeps growing, so no better count follows
                    break;
                }
                // A difference larger than the one before ends the search.
                previousDifference = difference;
            }

            return result;
        }
        else {
            return fallbackCount;
        }
    }

    /**
     * A layout change listener that should update the span count on layout changes
     */
    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // Remove the listener to prevent repeats
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Re-evaluate the span count
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Recalculates with the current width now that layout has run, then applies the result
            // through the layout manager.
            manager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

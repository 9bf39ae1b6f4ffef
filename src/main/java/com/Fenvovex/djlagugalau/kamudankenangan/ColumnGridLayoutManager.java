/*
 * A grid layout manager that picks its column count from the RecyclerView's width when attached to
 * a window. On large screens it tries up to nine counts, starting at the current one, and keeps
 * the count whose column width is closest to the screen width divided by that starting count. If
 * the view has no width yet, it waits for a global layout pass and then recalculates. On other
 * screens the count is left unchanged.
 */
package com.Fenvovex.djlagugalau.kamudankenangan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep the view alive. It is cleared on detach, and
     * calculateSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerRef = new WeakReference<>(recyclerView);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step so that each recalculation starts from the current count.
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if ( recyclerView == null ) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // If this is executed at the beginning of at runtime,
            // getWidth() might be 0 because the view wasn't layouted (drawn) yet.
            // In this case we simply register a listener and wait until we have a width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.SpanUpdateListener(recyclerView));
            return spanCount; // return the given value until the width is known
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int desiredWidth = screenWidth/spanCount;
            int bestWidthDiff = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int previousWidthDiff = Integer.MAX_VALUE;
            // Stops early once the difference starts growing. Example: screen 1000, span 3 gives a
            // target of 333. With a view width of 1000, 3 columns give 333 (difference 0) and 4
            // give 250 (difference 83, larger), so the loop stops and returns 3.
            for(int i=0; i<9; i++) {
                int candidateSpanCount = spanCount + i;
                int widthDiff = Math.abs((width/candidateSpanCount) - desiredWidth);
                if(widthDiff < bestWidthDiff) {
                    bestWidthDiff = widthDiff;
                    bestSpanCount = candidateSpanCount;
                    previousWidthDiff = widthDiff;
                }else {
                    if(widthDiff > previousWidthDiff) {
                        break;
                    }else {
                        previousWidthDiff = widthDiff;
                    }
                }

            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The older, deprecated removal method is used below API 16, where the newer name
                // is not available.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Calls the outer calculateSpanCount with the outer spanCount, now that the view has a
            // width.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

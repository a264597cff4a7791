/*
 * Sets the span count of a grid RecyclerView from its width: in landscape it picks the column
 * count whose columns come closest in width to the screen width split into the given columns,
 * otherwise it keeps the given count. If the view has no width yet, a one-shot global layout
 * listener runs the calculation again once layout is done. setSpanCount keeps the spanCount field
 * in step, and each recalculation starts from that value.
 */
package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive; it is cleared on detach, which
     * makes calculateSpanCount fall back to the given count.
     */
    protected WeakReference<RecyclerView> viewRef;
    /**
     * Mirror of the last value passed to setSpanCount, used as the starting count for each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int numberOfColumns)
    {
        super(context, numberOfColumns);

        viewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);

        viewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        viewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Four cases: no view or a portrait view keeps the given count; a view with zero width
     * registers a listener and keeps the count for now; a landscape view gets a computed count.
     */
    protected final int calculateSpanCount(int defaultNumberOfColumns)
    {
        int numberOfColumns;
        RecyclerView view = viewRef.get();

        if (view == null)
            numberOfColumns = defaultNumberOfColumns;
        else if (view.getWidth() == 0) // list view not yet laid out
        {
            // wait until layout has been done
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            numberOfColumns = defaultNumberOfColumns;
        }
        else if (ScreenUtils.isLandscape(view.getContext()))
            numberOfColumns = calculateNumberOfColumns(view, defaultNumberOfColumns);
        else
        {
            numberOfColumns = defaultNumberOfColumns;
        }

        return numberOfColumns;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once; before Jelly Bean only the older
            // removal method exists.
            RecyclerView view = recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Casts the view's layout manager and recalculates from its current spanCount mirror.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Example: screen width 720 with 2 given columns gives a target of 360; for a view 1280 wide,
     * 2 columns are 640 (offset 280), 3 are 426 (66), 4 are 320 (40), 5 are 256 (104, larger than
     * 40, so stop), giving 4. At most 9 counts are tried, from the given count to eight more.
     */
    private int calculateNumberOfColumns(RecyclerView view, int defaultNumberOfColumns)
    {
        Context context = view.getContext();
        int width = view.getWidth();
        int columnSize = ScreenUtils.getScreenWidth(context) / defaultNumberOfColumns;
        int numberOfColumns = defaultNumberOfColumns;
        int bestOffset = Integer.MAX_VALUE;
        int previousOffset = Integer.MAX_VALUE;

        // pick the column count whose column width comes closest to columnSize,
        // stopping as soon as the difference starts growing again
        for (int i = 0; i < 9; i++)
        {
            int nextCount = defaultNumberOfColumns + i;
            int nextOffset = Math.abs(width / nextCount - columnSize);

            if (nextOffset < bestOffset)
            {
                numberOfColumns = nextCount;
                bestOffset = nextOffset;
            }
            else if (nextOffset > previousOffset)
                break;

            previousOffset = nextOffset;
        }

        return numberOfColumns;
    }
}

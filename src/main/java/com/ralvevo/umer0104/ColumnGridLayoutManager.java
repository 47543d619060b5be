package com.ralvevo.umer0104;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    public ColumnGridLayoutManager(Context context, int columnCount)
    {
        super(context, columnCount);
        baseSpanCount = columnCount;
    }

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    // Last span count set on this layout manager
    protected int spanCount;
    // Span count given to the constructor, where every search starts
    protected final int baseSpanCount;

    /**
     * Returns the base count unchanged when no view is attached, when the view has no width yet,
     * or when no reference width exists. columnCount must be positive, because it divides
     * the reference width.
     */
    final protected int computeSpanCount(int columnCount)
    {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
            return columnCount;
        // Postpone if not measured yet. onGlobalLayout will be called later
        // after the view was measured.
        if (recycler.getWidth() == 0)
        {
            // The listener recomputes the count once the view has been laid out with a real width.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recycler));
            return columnCount;
        }
        Context context = recycler.getContext();
        if (ScreenUtils.hasReferenceWidth(context))
        {
            int width = recycler.getWidth();

            // Ideal width of an item
            final int idealChildWidth = ScreenUtils.getReferenceWidth(context)
                    / columnCount;
            int columns = columnCount;

            int minDifference = Integer.MAX_VALUE;

            int difference;
            // Example: reference width 1080 with base 2 gives an ideal of 540. A width of 1600
            // gives 800 (difference 260), then 533 (7), then 400 (140). The loop stops there and 3
            // columns are used.
            int lastDifference = Integer.MAX_VALUE;
            // Try up to nine column counts and keep the one whose item width is
            // closest to the ideal; stop once the difference starts growing
            for (int i = columnCount; i < columnCount + 9; i++)
            {
                int childWidth = width / i;
                difference = Math.abs(childWidth - idealChildWidth);
                if (difference < minDifference)
                {
                    minDifference = difference;
                    columns = i;
                }
                else if (difference > lastDifference)
                {
                    break;
                }
                lastDifference = difference;
            }

            return columns;
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The search starts from the constructor's count, so attaching again gives the same count.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the reference lets computeSpanCount fall back to the base count while the view
        // is detached.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeGlobalOnLayoutListener is the name before API 16. Removing the listener first
            // makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}

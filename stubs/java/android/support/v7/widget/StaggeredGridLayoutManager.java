// Stand-in for the support library's android.support.v7.widget.StaggeredGridLayoutManager: a grid on the platform's
// com.android.internal.widget.GridLayoutManager. Items laid out with full-span LayoutParams make every item of
// their view type take a whole row.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StaggeredGridLayoutManager extends com.android.internal.widget.GridLayoutManager {
    public static final int GAP_HANDLING_NONE = 0;

    private final Set<Integer> fullSpanViewTypes = new HashSet<>();
    private com.android.internal.widget.RecyclerView recyclerView;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        super(null, spanCount, orientation, false);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                com.android.internal.widget.RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
                return adapter != null && position < adapter.getItemCount()
                        && fullSpanViewTypes.contains(adapter.getItemViewType(position)) ? getSpanCount() : 1;
            }
        });
    }

    /** The rows of a grid leave no gaps between spans, so there is no gap handling to choose. */
    public void setGapStrategy(int gapStrategy) {
    }

    public void invalidateSpanAssignments() {
        getSpanSizeLookup().invalidateSpanIndexCache();
        requestLayout();
    }

    public int[] findFirstVisibleItemPositions(int[] into) {
        return visiblePositions(into, false, false);
    }

    public int[] findFirstCompletelyVisibleItemPositions(int[] into) {
        return visiblePositions(into, true, false);
    }

    public int[] findLastVisibleItemPositions(int[] into) {
        return visiblePositions(into, false, true);
    }

    private int[] visiblePositions(int[] into, boolean completely, boolean last) {
        int spans = getSpanCount();
        if (into == null) {
            into = new int[spans];
        }
        Arrays.fill(into, com.android.internal.widget.RecyclerView.NO_POSITION);
        boolean vertical = getOrientation() == VERTICAL;
        int low = vertical ? getPaddingTop() : getPaddingLeft();
        int high = vertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int start = vertical ? getDecoratedTop(child) : getDecoratedLeft(child);
            int end = vertical ? getDecoratedBottom(child) : getDecoratedRight(child);
            if (completely ? start >= low && end <= high : start < high && end > low) {
                int position = getPosition(child);
                int span = getSpanSizeLookup().getSpanIndex(position, spans);
                if (into[span] == com.android.internal.widget.RecyclerView.NO_POSITION
                        || (last ? position > into[span] : position < into[span])) {
                    into[span] = position;
                }
            }
        }
        return into;
    }

    @Override
    public void onAttachedToWindow(com.android.internal.widget.RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void addView(View child) {
        noteFullSpan(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        noteFullSpan(child);
        super.addView(child, index);
    }

    private void noteFullSpan(View child) {
        if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).isFullSpan()
                && fullSpanViewTypes.add(getItemViewType(child)) && recyclerView != null) {
            getSpanSizeLookup().invalidateSpanIndexCache();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public com.android.internal.widget.RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return getOrientation() == VERTICAL
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public com.android.internal.widget.RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public com.android.internal.widget.RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof ViewGroup.MarginLayoutParams
                ? new LayoutParams((ViewGroup.MarginLayoutParams) lp) : new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(com.android.internal.widget.RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    public static class LayoutParams extends com.android.internal.widget.GridLayoutManager.LayoutParams {
        private boolean fullSpan;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setFullSpan(boolean fullSpan) {
            this.fullSpan = fullSpan;
        }

        public boolean isFullSpan() {
            return fullSpan;
        }
    }
}

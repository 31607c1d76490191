// Stand-in for the support library's android.support.v7.widget.RecyclerView: the platform's
// com.android.internal.widget.RecyclerView (its Adapter, ViewHolder, LayoutManager, State, ItemAnimator resolve
// through it); OnScrollListener, ItemDecoration and SimpleOnItemTouchListener add the callbacks typed with this class
// and hand them on.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract static class OnScrollListener extends com.android.internal.widget.RecyclerView.OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public final void onScrollStateChanged(com.android.internal.widget.RecyclerView recyclerView, int newState) {
            onScrollStateChanged((RecyclerView) recyclerView, newState);
        }

        @Override
        public final void onScrolled(com.android.internal.widget.RecyclerView recyclerView, int dx, int dy) {
            onScrolled((RecyclerView) recyclerView, dx, dy);
        }
    }

    public abstract static class ItemDecoration extends com.android.internal.widget.RecyclerView.ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, com.android.internal.widget.RecyclerView parent, State state) {
            getItemOffsets(outRect, view, (RecyclerView) parent, state);
        }
    }

    public static class SimpleOnItemTouchListener extends com.android.internal.widget.RecyclerView.SimpleOnItemTouchListener {

        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return false;
        }

        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public final boolean onInterceptTouchEvent(com.android.internal.widget.RecyclerView rv, MotionEvent e) {
            return onInterceptTouchEvent((RecyclerView) rv, e);
        }

        @Override
        public final void onTouchEvent(com.android.internal.widget.RecyclerView rv, MotionEvent e) {
            onTouchEvent((RecyclerView) rv, e);
        }
    }
}

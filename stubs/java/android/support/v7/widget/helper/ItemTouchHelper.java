// Stand-in for the support library's android.support.v7.widget.helper.ItemTouchHelper: the platform's
// com.android.internal.widget.helper.ItemTouchHelper; SimpleCallback adds the callbacks typed with the support
// RecyclerView and hands them on.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

public class ItemTouchHelper extends com.android.internal.widget.helper.ItemTouchHelper {

    public ItemTouchHelper(Callback callback) {
        super(callback);
    }

    public abstract static class SimpleCallback extends com.android.internal.widget.helper.ItemTouchHelper.SimpleCallback {

        public SimpleCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // the platform's default UI keeps the elevation under a framework tag id that View.setTag refuses: move the row only
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        @Override
        public void clearView(com.android.internal.widget.RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        @Override
        public final boolean onMove(com.android.internal.widget.RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return onMove((RecyclerView) recyclerView, viewHolder, target);
        }

        @Override
        public final int getSwipeDirs(com.android.internal.widget.RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return getSwipeDirs((RecyclerView) recyclerView, viewHolder);
        }

        @Override
        public final void onChildDraw(Canvas c, com.android.internal.widget.RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                      boolean isCurrentlyActive) {
            onChildDraw(c, (RecyclerView) recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}

package app.velsavio;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;

public class QuestItemAnimator extends BaseItemAnimator {

    @Override
    protected void animateAdd(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        animation.b(0.0f);
        animation.a(c());
        animation.a(interpolator);
        animation.a(new AddAnimatorListener(holder));
        animation.b(getAddDelay(holder));
        animation.c();
    }

    @Override
    protected void animateRemove(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        animation.b((float) holder.itemView.getRootView().getWidth());
        animation.a(f());
        animation.a(interpolator);
        animation.a(new RemoveAnimatorListener(holder));
        animation.b(getRemoveDelay(holder));
        animation.c();
    }

    @Override
    protected void clearAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.j(holder.itemView, holder.itemView.getRootView().getWidth());
    }
}

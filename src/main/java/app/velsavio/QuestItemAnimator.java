/*
 * Slides RecyclerView rows horizontally. Added rows animate back to zero translation, removed rows
 * slide right by the root view's width, and clearing a row snaps it to that off-screen offset.
 * Durations, delays, the interpolator and the completion listeners come from the base animator.
 */
package app.velsavio;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;

public class QuestItemAnimator extends BaseItemAnimator {

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        // Animates from whatever offset the row currently has, such as the off-screen width set by
        // clearAnimation, back to its resting position.
        animation.translationX(0.0f);
        animation.setDuration(getAddDuration());
        animation.setInterpolator(interpolator);
        animation.setListener(new AddAnimatorListener(holder));
        animation.setStartDelay(getAddDelay(holder));
        animation.start();
    }

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
        // Uses the full root view width, so the row ends fully past the right edge whatever its
        // own width.
        animation.translationX(holder.itemView.getRootView().getWidth());
        animation.setDuration(getRemoveDuration());
        animation.setInterpolator(interpolator);
        animation.setListener(new RemoveAnimatorListener(holder));
        animation.setStartDelay(getRemoveDelay(holder));
        animation.start();
    }

    @Override
    protected void clearAnimation(RecyclerView.ViewHolder holder) {
        // Parks the row at the same off-screen offset that a remove animation ends on.
        ViewCompat.setTranslationX(holder.itemView, holder.itemView.getRootView().getWidth());
    }
}

/*
 * Animates the Nay result bar. On each frame of an integer animator, it sets the bar's width and
 * its percentage label on the activity, reached through the shared runnable's callback chain.
 */
package app.velsavio;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class NayWidthAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final ResultAnimationRunnable runnable;

    NayWidthAnimationListener(ResultAnimationRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        int percent = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams barParams = runnable.callback.clickListener.activity.nayProgress.getLayoutParams();

        // Width is 1.3 dp per percent, truncated to whole dp before conversion: 50 gives 65 dp, 33
        // gives 42 dp, and 100 gives 130 dp.
        barParams.width = (int) AppUtils.dpToPx((int) (percent * 1.3), runnable.callback.clickListener.activity);

        if (runnable.nayTarget == 0) {

            barParams.width = (int) AppUtils.dpToPx(1.0F, runnable.callback.clickListener.activity);
        }

        runnable.callback.clickListener.activity.nayProgressText.setText(percent + "%");
        runnable.callback.clickListener.activity.nayProgress.setLayoutParams(barParams);

    }
}

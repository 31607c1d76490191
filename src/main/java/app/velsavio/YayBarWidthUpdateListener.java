/*
 * Per-frame update listener that sizes the yay progress bar and sets its percentage label from the
 * animated integer, finding the fragment through the runnable's callback chain.
 */
package app.velsavio;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class YayBarWidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final AnimateBarsRunnable runnable;

    YayBarWidthUpdateListener(AnimateBarsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // get the value the interpolator is at
        int value = (Integer) animation.getAnimatedValue();
        BoardDetailsActivity.BoardItemFragment frag = runnable.callback.listener.fragment;
        ViewGroup.LayoutParams lp = frag.yayProgress.getLayoutParams();
        // Width is the value times 1.3, truncated, then converted from dp; a value of 100 gives
        // 130 dp.
        lp.width = (int) (AppUtils.dpToPx(((int) (value * 1.3)), frag.context));
        // A zero yay target pins the bar to 1 dp while the label still shows the animated
        // percentage.
        if (runnable.yayTarget == 0) lp.width = (int) AppUtils.dpToPx(1.0F, frag.context);
        frag.yayProgressText.setText(value + "%");
        frag.yayProgress.setLayoutParams(lp);
    }
}

/*
 * Reveals vote results: shows the loader and both progress labels, then animates the yay and nay
 * bar widths from their current measured widths to the given targets and writes the total vote
 * count. The two animators start together, each lasting one second, and every frame goes to a
 * listener that is handed this runnable.
 */
package app.velsavio;

import android.animation.ValueAnimator;
import android.view.View;

class ResultAnimationRunnable implements Runnable {
    final SingleQuestDetailActivity.VoteResultCallback callback;
    final int yayTarget;
    final int nayTarget;
    final int yayCount;
    final int nayCount;

    ResultAnimationRunnable(SingleQuestDetailActivity.VoteResultCallback callback, int yayTarget,
                            int nayTarget, int yayCount, int nayCount) {

        this.callback = callback;
        this.yayTarget = yayTarget;
        this.nayTarget = nayTarget;
        this.yayCount = yayCount;
        this.nayCount = nayCount;
    }

    @Override
    public void run() {

        callback.clickListener.activity.voteLoader.setVisibility(View.VISIBLE);

        callback.clickListener.activity.yayProgressText.setVisibility(View.VISIBLE);
        callback.clickListener.activity.nayProgressText.setVisibility(View.VISIBLE);

        // The start value is the bar's width from its last measure, in pixels, so yayTarget and
        // nayTarget are pixel widths too.
        ValueAnimator yayWidthAnimator = ValueAnimator.ofInt(callback.clickListener.activity.yayProgress.getMeasuredWidth(), yayTarget);
        yayWidthAnimator.addUpdateListener(new YayWidthAnimationListener(this));
        yayWidthAnimator.setDuration(1000);

        ValueAnimator nayWidthAnimator = ValueAnimator.ofInt(callback.clickListener.activity.nayProgress.getMeasuredWidth(), nayTarget);
        nayWidthAnimator.addUpdateListener(new NayWidthAnimationListener(this));
        nayWidthAnimator.setDuration(1000);

        yayWidthAnimator.start();
        nayWidthAnimator.start();

        // Adding an empty string turns the sum into text, e.g. 3 yays and 5 nays show "8".
        callback.clickListener.activity.savedByView.setText((yayCount + nayCount) + "");

    }
}

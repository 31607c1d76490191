/*
 * Shows the fragment's vote loader and both progress labels. It then animates the yay and nay bars
 * from their current measured widths to the given pixel targets, and writes the combined vote
 * count, so 3 yay and 2 nay shows "5". Each bar's update listener receives this runnable, so it
 * can reach the fragment through the same callback.
 */
package app.velsavio;

import android.animation.ValueAnimator;
import android.view.View;

class AnimateBarsRunnable implements Runnable {

    final BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback;
    final int yayTarget;
    final int nayTarget;
    final int yayCount;
    final int nayCount;

    AnimateBarsRunnable(BoardDetailsActivity.BoardItemFragment.VoteResultCallback callback, int yayTarget, int nayTarget, int yayCount, int nayCount) {
        this.callback = callback;
        this.yayTarget = yayTarget;
        this.nayTarget = nayTarget;
        this.yayCount = yayCount;
        this.nayCount = nayCount;
    }

    @Override
    public void run() {
        BoardDetailsActivity.BoardItemFragment frag = callback.listener.fragment;
        frag.voteLoader.setVisibility(View.VISIBLE);
        frag.yayProgressText.setVisibility(View.VISIBLE);
        frag.nayProgressText.setVisibility(View.VISIBLE);

        // Starting from getMeasuredWidth lets a bar that is already drawn grow or shrink from
        // where it is. Both animators last 1000 ms and start together.
        ValueAnimator yayAnimator = ValueAnimator.ofInt(frag.yayProgress.getMeasuredWidth(), yayTarget);
        yayAnimator.addUpdateListener(new YayBarWidthUpdateListener(this));
        yayAnimator.setDuration(1000);

        ValueAnimator nayAnimator = ValueAnimator.ofInt(frag.nayProgress.getMeasuredWidth(), nayTarget);
        nayAnimator.addUpdateListener(new NayBarWidthUpdateListener(this));
        nayAnimator.setDuration(1000);

        yayAnimator.start();
        nayAnimator.start();

        //set total vote count
        frag.savedByText.setText("" + (yayCount + nayCount));
    }
}

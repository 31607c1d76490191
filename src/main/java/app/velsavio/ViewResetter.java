/*
 * Returns a view to its untransformed state, with full opacity, unit scale, no translation or
 * rotation, and a centered pivot, and clears its animator's interpolator and start delay.
 */
package app.velsavio;

import android.view.View;

final class ViewResetter {

  public static void resetView(View view) {
    android.support.v4.view.ViewCompat.setAlpha(view, 1.0f);
    android.support.v4.view.ViewCompat.setScaleY(view, 1.0f);
    android.support.v4.view.ViewCompat.setScaleX(view, 1.0f);
    android.support.v4.view.ViewCompat.setTranslationY(view, 0.0f);
    android.support.v4.view.ViewCompat.setTranslationX(view, 0.0f);
    android.support.v4.view.ViewCompat.setRotation(view, 0.0f);
    android.support.v4.view.ViewCompat.setRotationY(view, 0.0f);
    android.support.v4.view.ViewCompat.setRotationX(view, 0.0f);
    // The pivot uses the measured size with integer division, so a width of 101 gives 50, and an
    // unmeasured view gets 0.
    android.support.v4.view.ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
    android.support.v4.view.ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
    android.support.v4.view.ViewPropertyAnimatorCompat viewAnimator = android.support.v4.view.ViewCompat.animate(view);
    viewAnimator.setInterpolator(null);
    viewAnimator.setStartDelay(0L);
  }
}

package app.velsavio;

import android.view.View;
import android.view.animation.Interpolator;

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
    android.support.v4.view.ViewCompat.setPivotY(view, (float) (view.getMeasuredHeight() / 2));
    android.support.v4.view.ViewCompat.setPivotX(view, (float) (view.getMeasuredWidth() / 2));
    android.support.v4.view.ViewPropertyAnimatorCompat viewAnimator = android.support.v4.view.ViewCompat.animate(view);
    viewAnimator.setInterpolator((Interpolator) null);
    viewAnimator.setStartDelay(0L);
  }
}

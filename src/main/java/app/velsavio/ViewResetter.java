package app.velsavio;

import android.view.View;
import android.view.animation.Interpolator;

final class ViewResetter {

  public static void resetView(View view) {
    android.support.v4.view.v.a(view, 1.0f);
    android.support.v4.view.v.i(view, 1.0f);
    android.support.v4.view.v.h(view, 1.0f);
    android.support.v4.view.v.k(view, 0.0f);
    android.support.v4.view.v.j(view, 0.0f);
    android.support.v4.view.v.e(view, 0.0f);
    android.support.v4.view.v.g(view, 0.0f);
    android.support.v4.view.v.f(view, 0.0f);
    android.support.v4.view.v.d(view, (float) (view.getMeasuredHeight() / 2));
    android.support.v4.view.v.c(view, (float) (view.getMeasuredWidth() / 2));
    android.support.v4.view.z viewAnimator = android.support.v4.view.v.a(view);
    viewAnimator.a((Interpolator) null);
    viewAnimator.b(0L);
  }
}

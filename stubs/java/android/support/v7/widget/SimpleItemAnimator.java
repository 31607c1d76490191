// Stand-in for the support library's android.support.v7.widget.SimpleItemAnimator: the platform's
// com.android.internal.widget.SimpleItemAnimator.
package android.support.v7.widget;

public abstract class SimpleItemAnimator extends com.android.internal.widget.SimpleItemAnimator {
}

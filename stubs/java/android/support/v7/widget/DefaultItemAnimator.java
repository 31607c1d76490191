// Stand-in for the support library's android.support.v7.widget.DefaultItemAnimator: the platform's
// com.android.internal.widget.DefaultItemAnimator.
package android.support.v7.widget;

public class DefaultItemAnimator extends com.android.internal.widget.DefaultItemAnimator {
}

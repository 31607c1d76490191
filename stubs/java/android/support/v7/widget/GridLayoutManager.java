// Stand-in for the support library's android.support.v7.widget.GridLayoutManager: the platform's
// com.android.internal.widget.GridLayoutManager (SpanSizeLookup resolves through it).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}

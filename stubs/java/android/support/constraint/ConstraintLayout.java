// Stand-in for the constraint-layout library's android.support.constraint.ConstraintLayout: the platform's
// RelativeLayout, the nearest platform layout for placing children relative to each other.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * ViewPager whose internal scroller is swapped by reflection for one that ignores the requested
 * duration, so every programmatic page scroll takes 500 ms. If the mScroller field cannot be found
 * or set, the error is logged and the default scroller stays.
 */
package app.velsavio;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;
import errors.reporting.core.ErrorLogger;

public class MyViewPager extends ViewPager {

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        Field scroller;

        try {
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Done in the constructor so the replacement is in place before any page change.
            scroller.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e);
        }
    }

    public class FixedSpeedScroller extends Scroller {
        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration argument is dropped; short and long scrolls alike take 500 ms.
            super.startScroll(startX, startY, dx, dy, 500);
        }
    }
}

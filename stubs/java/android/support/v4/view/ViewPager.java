// Stand-in for the support library's android.support.v4.view.ViewPager: the platform's
// com.android.internal.widget.ViewPager, plus several page-change listeners, fake dragging, and a replaceable
// mScroller (a Scroller set there before the pager is attached drives its page scrolls).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewPager extends com.android.internal.widget.ViewPager {
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private Scroller mScroller;
    private boolean fakeDragging;
    private int fakeDragStartX;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (pageChangeListeners.isEmpty()) {
            setOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    for (OnPageChangeListener l : new ArrayList<>(pageChangeListeners)) {
                        l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    for (OnPageChangeListener l : new ArrayList<>(pageChangeListeners)) {
                        l.onPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    for (OnPageChangeListener l : new ArrayList<>(pageChangeListeners)) {
                        l.onPageScrollStateChanged(state);
                    }
                }
            });
        }
        pageChangeListeners.add(listener);
    }

    public boolean beginFakeDrag() {
        if (fakeDragging) {
            return false;
        }
        fakeDragging = true;
        fakeDragStartX = getScrollX();
        return true;
    }

    public void fakeDragBy(float xOffset) {
        if (!fakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        scrollBy(-(int) xOffset, 0);
    }

    public void endFakeDrag() {
        if (!fakeDragging) {
            throw new IllegalStateException("No fake drag in progress. Call beginFakeDrag first.");
        }
        fakeDragging = false;
        scrollTo(fakeDragStartX, getScrollY());
    }

    public boolean isFakeDragging() {
        return fakeDragging;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mScroller != null) {
            try {
                Field field = com.android.internal.widget.ViewPager.class.getDeclaredField("mScroller");
                field.setAccessible(true);
                field.set(this, mScroller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

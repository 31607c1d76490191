/*
 * A ViewPager that, before each intercept check, ends any fake drag still in progress, ignoring
 * exceptions from ending it, then uses the normal interception logic.
 */
package app.velsavio;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (isFakeDragging())
				endFakeDrag();
		} catch (Exception ignored) {
		}
		return super.onInterceptTouchEvent(ev);
	}
}

// Stand-in for android-target-tooltip (it.sephiroth.android.library.tooltip.Tooltip): shows the builder's text in
// a TextView laid over the activity's content next to its anchor view, and removes it when a touch inside or
// outside it closes it (by the ClosePolicy) or when the close timeout runs out.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public static final class ClosePolicy {

        private boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class AnimationBuilder {

        // the tooltip does not float here; the animation is only named
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
        public static final AnimationBuilder SLOW = new AnimationBuilder();

        private AnimationBuilder() {
        }
    }

    public static final class Builder {

        final int id;
        int styleId;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth = -1;
        boolean arrow;
        boolean overlay;
        Typeface typeface;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    // The shown tooltip: a full-size transparent layer over the activity's content holding the text by the anchor.
    public static final class TooltipView extends FrameLayout {

        private final Builder builder;
        private final TextView textView;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long shownAt;

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(0xCC000000);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(pad, pad, pad, pad);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public void show() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = findActivity(getContext());
                    if (activity == null || builder.anchor == null) {
                        return;
                    }
                    ViewGroup content = activity.findViewById(android.R.id.content);
                    content.addView(TooltipView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    shownAt = SystemClock.uptimeMillis();
                    if (builder.closeTimeout > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        }, builder.closeTimeout);
                    }
                }
            }, builder.showDelay);
        }

        public void hide() {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        // places the text on the anchor's side given by the gravity
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] anchorPos = new int[2];
            int[] ownPos = new int[2];
            builder.anchor.getLocationInWindow(anchorPos);
            getLocationInWindow(ownPos);
            int ax = anchorPos[0] - ownPos[0], ay = anchorPos[1] - ownPos[1];
            int aw = builder.anchor.getWidth(), ah = builder.anchor.getHeight();
            int w = textView.getWidth(), h = textView.getHeight();
            int x = ax + (aw - w) / 2, y = ay + (ah - h) / 2;
            switch (builder.gravity) {
                case TOP: y = ay - h; break;
                case BOTTOM: y = ay + ah; break;
                case LEFT: x = ax - w; break;
                case RIGHT: x = ax + aw; break;
                default: break;
            }
            textView.setX(Math.max(0, Math.min(x, getWidth() - w)));
            textView.setY(Math.max(0, Math.min(y, getHeight() - h)));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
                return false;
            }
            float x = event.getX(), y = event.getY();
            boolean inside = x >= textView.getX() && x < textView.getX() + textView.getWidth()
                    && y >= textView.getY() && y < textView.getY() + textView.getHeight();
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) {
                hide();
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}

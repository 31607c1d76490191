package app.velsavio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// A button drawn under a row that SwipeActionCallback swiped open.
class SwipeButton {

    private final String text;
    private final Drawable icon;
    private final int color;
    private final SwipeButtonClickListener listener;
    private int pos;
    private RectF clickRegion;

    SwipeButton(String text, Drawable icon, int color, SwipeButtonClickListener listener) {
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.listener = listener;
    }

    boolean onClick(float x, float y) {
        if (clickRegion != null && clickRegion.contains(x, y)) {
            listener.onSwipeButtonClicked(pos);
            return true;
        }
        return false;
    }

    void onDraw(Canvas c, RectF rect, int pos) {
        Paint paint = new Paint();
        paint.setColor(color);
        c.drawRect(rect, paint);

        if (icon != null) {
            int left = (int) (rect.centerX() - icon.getIntrinsicWidth() / 2f);
            int top = (int) (rect.centerY() - icon.getIntrinsicHeight() / 2f);
            icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
            icon.draw(c);
        }
        if (!text.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(rect.height() / 4);
            c.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
        clickRegion = rect;
        this.pos = pos;
    }
}

/*
 * Draws a filled right triangle in the accent colour in the view's top-left corner.
 */
package app.velsavio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleShapeView extends View {

	public TriangleShapeView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Both legs are half the view's width and the height is ignored. For example, a
		// 200-pixel-wide view gives corners (0,0), (100,0) and (0,100).
		int width = (getWidth()/2);

		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(width, 0);
		path.lineTo(0, width);
		path.lineTo(0, 0);
		path.close();

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.colorAccent));

		canvas.drawPath(path, paint);
	}

	public TriangleShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TriangleShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

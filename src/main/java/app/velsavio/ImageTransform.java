package app.velsavio;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

// Scales the low-res preview (shown until the original image loads) down to half the screen width.
class ImageTransform implements Transformation {

    private final int maxWidth;

    ImageTransform(Context context) {
        maxWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (maxWidth <= 0 || source.getWidth() <= maxWidth) {
            return source;
        }
        int height = Math.max(1, source.getHeight() * maxWidth / source.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(source, maxWidth, height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "preview" + maxWidth;
    }
}

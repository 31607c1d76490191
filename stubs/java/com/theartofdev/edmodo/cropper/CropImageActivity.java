// Stand-in for Android-Image-Cropper's CropImageActivity: decodes the picked image, cuts the largest centred part
// of the requested aspect ratio out of it (the whole image when no fixed ratio was asked for), scales it up to at
// least the requested minimum size, writes it as a JPEG in the cache dir and returns that file's URI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        CharSequence title = options.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        try {
            Uri source = options.getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("Cannot decode image " + source);
            }
            Rect rect = cropRect(image.getWidth(), image.getHeight(),
                    options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false),
                    options.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
            Bitmap cropped = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
            int minWidth = options.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0);
            int minHeight = options.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0);
            float scale = Math.max(1f, Math.max(minWidth / (float) rect.width(), minHeight / (float) rect.height()));
            if (scale > 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(rect.width() * scale),
                        Math.round(rect.height() * scale), true);
            }
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream stream = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out))
                    .putExtra(CropImage.EXTRA_RESULT_RECT, rect));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }

    // the largest centred rectangle of the given aspect ratio inside the image
    private static Rect cropRect(int width, int height, boolean fixAspect, int aspectX, int aspectY) {
        if (!fixAspect || aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, width, height);
        }
        int w = width, h = (int) ((long) width * aspectY / aspectX);
        if (h > height) {
            h = height;
            w = (int) ((long) height * aspectX / aspectY);
        }
        int left = (width - w) / 2, top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}

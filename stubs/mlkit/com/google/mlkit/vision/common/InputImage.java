/*
 * Stand-in for ML Kit's InputImage: the bitmap that the text-recognition replacement in
 * stubs/mlkit reads, from a Bitmap or decoded from a content or file Uri.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * ML Kit throws IllegalArgumentException unless the angle is 0, 90, 180 or 270; this stub
     * rotates the pixels by any angle.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) return new InputImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap decoded = in == null ? null : BitmapFactory.decodeStream(in);
            if (decoded == null) throw new IOException("Image could not be decoded: " + uri);
            return new InputImage(decoded);
        }
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}

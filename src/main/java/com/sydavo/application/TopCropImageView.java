package com.sydavo.application;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that scales its picture to cover the whole view, centred across and kept at the
 * top, so that only its bottom (or its sides) are cropped.
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view use the matrix set in setFrame unchanged, rather than one of its
        // own scale types.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        Drawable drawable = getDrawable();
        // Skipped while there is no drawable or it has no positive size, which also avoids
        // dividing by zero.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            int width = right - left;
            // The larger ratio makes the picture cover both sides. For a 1000x400 picture in a
            // 500x500 view, max(0.5, 1.25) = 1.25 gives 1250x500.
            float scale = Math.max((float) width / drawable.getIntrinsicWidth(),
                    (float) (bottom - top) / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Centred across: (500 - 1250) / 2 = -375 crops 375 from each side. The y shift of 0
            // keeps the top edge, so vertical overflow is cut at the bottom.
            matrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2, 0);
            setImageMatrix(matrix);
        }
        return super.setFrame(left, top, right, bottom);
    }
}

/*
 * Sizes an image view so its width follows the height it is given, keeping the drawable's aspect
 * ratio; when no drawable is set, normal image view measuring applies.
 */
package it.onit.app.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Implementazione di una immageview che calcola la larghezza in base all'altezza, mantenendo le proporzioni dell'immagine
 */

public class WidthScaleImageView extends AppCompatImageView {

    public WidthScaleImageView(Context context) {
        super(context);
    }

    public WidthScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidthScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable dr = getDrawable();
        if ( dr != null ) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The scale is the given height over the drawable's own height, and the width spec is
            // ignored. For example, height 300 with a 200×100 drawable gives scale 3 and width
            // 600.
            float scale = height / (float)dr.getIntrinsicHeight();
            int newWidth = (int)(scale * dr.getIntrinsicWidth());


            setMeasuredDimension(newWidth, height);

        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

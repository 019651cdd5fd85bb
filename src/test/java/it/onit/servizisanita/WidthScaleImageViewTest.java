/*
 * Checks that WidthScaleImageView keeps an exact width when it has no image and, once it has one,
 * derives its width from the measured height and the image's aspect ratio.
 */
package it.onit.servizisanita;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.onit.app.common.view.WidthScaleImageView;

@RunWith(RobolectricTestRunner.class)
public class WidthScaleImageViewTest {

    @Test
    public void widthFollowsTheDrawablesAspectRatioForTheHeight() {
        WidthScaleImageView view = new WidthScaleImageView(AppTestSupport.context());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());

        BitmapDrawable image = new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(image);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The bitmap is 100 by 50, a 2:1 ratio, so a height of 300 gives a width of 600. The test
        // expects that value even though the width spec allows at most 200.
        assertEquals(300 * image.getIntrinsicWidth() / image.getIntrinsicHeight(), view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }
}

package com.rennono.CockatielSoundsOffline;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view set up by a layout's attributes, showing a 100x50 image. */
    private static AspectRatioImageView view(String adjustRatio, String widthRatio) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustRatio, adjustRatio);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void takesTheImageRatio() {
        assertEquals("300x150", measure(view("width", null), 300, 1000)); // height from width
        assertEquals("200x100", measure(view("height", null), 1000, 100)); // width from height
        assertEquals("200x100", measure(view("width|height", null), 400, 100)); // fits inside both
        assertEquals("100x50", measure(view("width|height", null), 100, 400));
    }

    @Test
    public void namedParentLimitsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5");
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);
        // Content at most 400 x 0.5 - 20 = 180 wide: a 180x90 image plus the padding.
        assertEquals("200x110", measure(view, 1000, 1000));
    }
}

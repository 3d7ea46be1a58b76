/*
 * Tests that AspectRatioImageView sizes itself to its image's ratio, here always a 100x50 bitmap.
 * view() builds the view from an attribute set and gives it that bitmap. measure() offers exact
 * sizes and reports what the view chose. The README test parses the README's FrameLayout snippet
 * and turns each XML attribute into an attribute id by reflection. It builds a frame and an image
 * view from those attributes inside a real activity, then checks the sizes after layout.
 */
package com.rennono.CockatielSoundsOffline;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view set up by a layout's attributes, showing a 100x50 image. */
    private static AspectRatioImageView view(String adjustRatio, String widthRatio) {
        // adjustRatio carries the raw flag text a layout would hold, such as "width", "height" or
        // "width|height".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustRatio, adjustRatio);
        if (widthRatio != null) {
            // A widthRatio is always paired with a parentViewId naming the recycler id, which
            // namedParentLimitsTheSize then gives to the view's parent.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, "@id/recycler");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        // The 2:1 bitmap is the ratio every expected size follows: each result below is twice as
        // wide as it is tall, before padding.
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so any size other than the one offered shows that the view
        // overrode the spec for its ratio.
        view.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(height, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void takesTheImageRatio() {
        // With an offered width of 300 and a 2:1 image, the height is 300 / 2 = 150, and the
        // offered 1000 is ignored.
        assertEquals("300x150", measure(view("width", null), 300, 1000)); // height from width
        assertEquals("200x100", measure(view("height", null), 1000, 100)); // width from height
        // From height 100 the width would be 200, which fits in 400; from width 400 the height
        // would be 200, which does not fit in 100, so 200x100 wins.
        assertEquals("200x100", measure(view("width|height", null), 400, 100)); // fits inside both
        // Here the width governs: 100 wide gives 50 tall, which fits inside the offered 400.
        assertEquals("100x50", measure(view("width|height", null), 100, 400));
    }

    @Test
    public void namedParentLimitsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5");
        // Ten pixels on every side add 20 to both measured dimensions, on top of the image's
        // content size.
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Adding the view makes the frame with the recycler id its ancestor, which is the parent
        // that view() named.
        parent.addView(view);
        // Content at most 400 x 0.5 - 20 = 180 wide: a 180x90 image plus the padding.
        assertEquals("200x110", measure(view, 1000, 1000));
    }

    /** The README's example as a screen's content: each element takes the attributes the README gives it. */
    @Test
    public void readmeExampleShowsWhatItSays() throws Exception {
        // The path is relative, so it resolves against the working directory; run from elsewhere,
        // the read throws and the test fails.
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), StandardCharsets.UTF_8);
        XmlPullParser parser = Xml.newPullParser();
        // Only the text from the indented opening FrameLayout tag up to, but not including, its
        // closing tag is parsed; the loop below acts only on start tags.
        parser.setInput(new StringReader(readme.substring(readme.indexOf("    <FrameLayout"), readme.indexOf("</FrameLayout>"))));
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        Activity activity = screen.get();
        FrameLayout frame = null;
        AspectRatioImageView image = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                // Id attributes are not passed on; the frame's id is set directly below, so the
                // image's ancestor lookup finds it.
                if (name.equals("id")) continue;
                // Attributes in a namespace ending in "android" resolve against the platform's
                // attrs, all others against the app's. getField then looks the name up by
                // reflection, so an attribute missing from that class throws and fails the test.
                Class<?> owner = parser.getAttributeNamespace(i).endsWith("android") ? android.R.attr.class : R.attr.class;
                // the README's ancestor id is the frame's, given here from the app's ids
                String value = parser.getAttributeValue(i).replace("@id/cover_frame", "@id/recycler");
                attrs.addAttribute(owner.getField(name).getInt(null), value);
            }
            // The first start tag becomes the frame; every later one becomes an
            // AspectRatioImageView added to that frame.
            if (frame == null) {
                frame = new FrameLayout(activity, attrs.build());
                frame.setId(R.id.recycler);
                // The same attributes also build the layout params, so the README's layout width
                // and height size the frame inside the activity.
                activity.setContentView(frame, new FrameLayout.LayoutParams(activity, attrs.build()));
            } else {
                image = new AspectRatioImageView(activity, attrs.build());
                frame.addView(image, new FrameLayout.LayoutParams(activity, attrs.build()));
            }
        }
        // Bringing the activity to visible and then idling the main looper lets the measure and
        // layout passes run before the sizes are read.
        screen.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("320x300", frame.getWidth() + "x" + frame.getHeight());
        assertEquals("160x160", image.getWidth() + "x" + image.getHeight());
    }
}

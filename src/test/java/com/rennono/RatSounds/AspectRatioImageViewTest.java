/*
 * Checks how AspectRatioImageView measures itself under its fit, widthRatio and parentViewId
 * attributes. Every view gets the same 200×100 bitmap, a 2:1 drawable, so each expected size can
 * be worked out by hand. measure() hands the view explicit MeasureSpecs, so no parent layout pass
 * is needed. One test attaches the view inside a hierarchy so it has an ancestor to find.
 */
package com.rennono.RatSounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * fit is left out when null, to test the default. widthRatio and parentViewId are always added
     * together, so a ratio never comes without an ancestor id.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String parentViewId) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (fit != null) {
            attributes.addAttribute(R.attr.fit, fit);
        }
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
            attributes.addAttribute(R.attr.parentViewId, parentViewId);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void fitWidthSizesHeightToTheDrawable() {
        AspectRatioImageView view = view("width", null, null);
        view.setPadding(0, 5, 0, 5);
        measure(view, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        // 300 of width at 2:1 gives 150 of content height; adding 5 top and 5 bottom padding gives
        // 160.
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void fitBothKeepsTheDrawablesRatioInsideTheBox() {
        AspectRatioImageView view = view("width|height", null, null);
        // In a 300×400 box, a 2:1 image 300 wide is 150 tall, which fits under 400, so width is
        // the side that limits.
        measure(view, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorBoundCapsTheWidth() {
        AspectRatioImageView view = view("width|height", "0.5", "@id/music_controls");
        view.setPadding(10, 0, 10, 0);
        FrameLayout bound = new FrameLayout(activity);
        bound.setId(R.id.music_controls);
        FrameLayout inner = new FrameLayout(activity);
        inner.addView(view);
        bound.addView(inner);
        activity.setContentView(bound, new FrameLayout.LayoutParams(1000, 800));
        measure(view, 2000, MeasureSpec.AT_MOST, 2000, MeasureSpec.AT_MOST);
        // The extra 20 is the 10 left and 10 right padding, added on top of the capped content
        // width. The 2000 the spec allows is never reached, because the music_controls ancestor
        // bounds the width.
        assertEquals(480 + 20, view.getMeasuredWidth());
    }

    @Test
    public void anIdThatNamesNoAncestorMeasuresUnbounded() {
        AspectRatioImageView view = view("width|height", "0.5", "@id/music_controls");
        // The view's parent chain holds no music_controls view, so the result matches the
        // unbounded fit-both case: 300×150.
        activity.setContentView(view);
        measure(view, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void noFlagMeasuresAsAPlainImageView() {
        AspectRatioImageView view = view(null, null, null);
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(view.getDrawable());
        // Both views get the same spec, so any difference comes from AspectRatioImageView's own
        // measuring.
        measure(view, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
        measure(plain, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
    }
}

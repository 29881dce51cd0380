/*
 * Checks how AspectRatioImageView measures itself from its drawable's aspect ratio. The scaleBy
 * attribute picks whether width, height or both drive the size, and an ancestor with the
 * referenced id caps it. Each test builds the view through view(), measures it with chosen specs
 * and reads back the measured size.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view gets a 100x50 drawable, a 2:1 ratio, and a reference id of action_bar, so only
     * scaleBy and the width ratio differ between tests.
     */
    private AspectRatioImageView view(String scaleBy, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleBy, scaleBy)
                .addAttribute(R.attr.scaleWidthRatio, widthRatio)
                .addAttribute(R.attr.scaleReferenceView, "@id/action_bar")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        AspectRatioImageView byWidth = view("width", "1.0");
        // With an exact width of 300, the 2:1 drawable gives a height of 300 * 50 / 100 = 150,
        // well under the 1000 limit.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", "1.0");
        // Scaling by height runs the ratio the other way: an exact height of 200 gives a width of
        // 200 * 100 / 50 = 400.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(400, byHeight.getMeasuredWidth());
    }

    @Test
    public void aReferenceAncestorCapsTheSize() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.action_bar);
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        // The view is added under a 200x200 parent whose id matches scaleReferenceView. The test
        // expects 0.5 of that width, 100, and then the 2:1 ratio gives a height of 50.
        AspectRatioImageView view = view("width|height", "0.5");
        reference.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void withoutAMatchingAncestorTheSearchStopsAtTheWindowRoot() {
        AspectRatioImageView view = view("width", "0.5");
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // No ancestor carries action_bar here, so the 0.5 ratio has no effect and the height is
        // the plain 300 * 50 / 100 = 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}

/*
 * Measures AspectRatioImageView with exact size specs under Robolectric and checks the size it
 * settles on. The first test covers each adjust mode against the image's intrinsic ratio. The
 * second checks that an ancestor with the reference id caps the size at widthRatio times that
 * ancestor's size, and that with no such ancestor nothing is capped.
 */
package com.Pelbero.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String adjust, int imageWidth, int imageHeight) {
        // Every view under test uses widthRatio 0.5 and looks for an ancestor with id row_root;
        // only the adjust mode and image size vary.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceViewId, "@id/row_root")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void eachAdjustModeKeepsTheImageRatio() {
        // In width mode with a 2:1 image, the 200 width is kept and the height follows as 200 / 2
        // = 100, ignoring the 500 offered.
        AspectRatioImageView width = view("width", 100, 50);
        measure(width, 200, 500);
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());

        // In height mode with a 2:3 image, the 120 height is kept and the width becomes 120 * 40 /
        // 60 = 80.
        AspectRatioImageView height = view("height", 40, 60);
        measure(height, 500, 120);
        assertEquals(80, height.getMeasuredWidth());
        assertEquals(120, height.getMeasuredHeight());

        // With both modes, a 300 width would need a height of 150, more than the 100 offered, so
        // the height of 100 wins and the width is 100 * 2 = 200.
        AspectRatioImageView both = view("width|height", 100, 50);
        measure(both, 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void referenceViewCapsTheSizeAtItsRatioAndAMissingOneCapsNothing() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.row_root);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        reference.addView(middle);
        // The view sits two levels below the reference, so the lookup must climb past its direct
        // parent; the cap is 0.5 of the reference's 400, below the 300 offered.
        AspectRatioImageView view = view("width|height", 100, 100);
        middle.addView(view);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // In a window, where no ancestor carries the id, the walk ends at the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        AspectRatioImageView alone = view("width", 100, 50);
        activity.setContentView(alone);
        measure(alone, 200, 500);
        // 200 / 2 = 100 follows from the image ratio alone, so no cap applied.
        assertEquals(100, alone.getMeasuredHeight());
    }
}

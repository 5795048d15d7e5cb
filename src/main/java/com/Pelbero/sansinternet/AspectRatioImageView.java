package com.Pelbero.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass that resizes itself based on the intrinsic dimensions of the Drawable it
 * is showing to maintain the proper aspect ratio regardless of view size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Standard constructor for creating the view at runtime, based on a special class
     * specification on the view in the XML layout file.  Not meant to be called directly.
     *
     * @param context The Context to which this view belongs
     * @param attrs Attributes parsed from the XML element that inflated this instance
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Standard constructor for creating the view at runtime, based on a class specification
     * on the view in the XML layout file.  Not meant to be called directly.
     *
     * @param context The Context to which this view belongs
     * @param attrs Attributes parsed from the XML element that inflated this instance
     * @param defStyle Style info to be applied, if any, to this instance
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Parse any attributes specified in the XML layout for this view
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust attribute enables width adjustment and bit 2 height adjustment; a
        // value of 3 enables both, 0 neither.
        adjustWidth = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no reference view, which turns off the reference-view capping in onMeasure.
        referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        // Ratios default to 1.0; with both at 1.0 the reference view is ignored even when an id is
        // given.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled after the last read, so every attribute is copied into a
        // final field first.
        ta.recycle();
    }

    /**
     * Determine the dimension(s) we want to set for the view, based on the resolution of
     * the associated image and what the system suggests from the layout.  Height is set to
     * preserve the aspect ratio when scaling to fit the measured width.
     *
     * @param widthMeasureSpec Layout-imposed width restrictions
     * @param heightMeasureSpec Layout-imposed height restrictions
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthModespec = MeasureSpec.getMode(widthMeasureSpec);
        final int heightModespec =  MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Available space excludes padding; padding is added back once the image size has been
        // computed, so it is counted only once.
        double widthAvailable = MeasureSpec.getSize(widthMeasureSpec)
                - (getPaddingLeft() + getPaddingRight());
        double heightAvailable = MeasureSpec.getSize(heightMeasureSpec)
                - (getPaddingTop() + getPaddingBottom());

        // If a referenceViewId was specified, look for it and use its size to constrain the
        // height and/or width to the appropriate percentage of the reference view's dimensions.
        // The reference view is not necessarily the direct parent of this view, so walk up the
        // view hierarchy until a match is found.
        if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent vp = getParent();
            // The walk ends at the top of the views, whose parent is null or a window's root that
            // is no View.
            while (vp instanceof View) {
                View vg = (View) vp;
                if (vg != null) {
                    if (vg.getId() == referenceViewId) {
                        // Get the parent's layout params to see if it specified explicit height
                        // and/or width rather than a wrap_content/match_parent value
                        ViewGroup.LayoutParams parentLayoutParams = vg.getLayoutParams();
                        if (parentLayoutParams != null) {
                            // An explicit pixel width in the layout params wins over the measured
                            // width, so a reference view not yet measured still gives a usable
                            // size. Example: width 400 with ratio 0.5 and padding 10+10 gives 180.
                            double parentWidth = ((parentLayoutParams.width > 0) ?
                                    (parentLayoutParams.width * widthRatio) :
                                    (vg.getMeasuredWidth() * widthRatio))
                                    - (getPaddingLeft() + getPaddingRight());

                            double parentHeight = ((parentLayoutParams.height > 0) ?
                                    (parentLayoutParams.height * heightRatio) :
                                    (vg.getMeasuredHeight() * heightRatio))
                                    - (getPaddingTop() + getPaddingBottom());

                            // Cap the current dimensions at the reference view's specified width
                            // and height (so that if reference view is larger than the other view
                            // it's going to be matched against, this view will shrink to match it)
                            if (parentWidth > 0) {
                                if (widthAvailable > parentWidth) {
                                    widthAvailable = parentWidth;
                                }
                            }
                            if (parentHeight > 0) {
                                if (heightAvailable > parentHeight) {
                                    heightAvailable = parentHeight;
                                }
                            }
                        }
                        // The walk stops at the first ancestor whose id matches, even if it has no
                        // layout params.
                        break;
                    }
                    else {
                        // Only the non-matching branch advances vp.
                        vp = vg.getParent();
                    }
                }
            }
        }

        Drawable image = getDrawable();
        if (image != null) {
            if (adjustWidth && adjustHeight) {
                // Get the intrinsic (original) dimensions of the image
                double imageWidth = image.getIntrinsicWidth();
                double imageHeight = image.getIntrinsicHeight();


                // Make sure we know the original image dimensions
                if ((imageWidth > 0.0) && (imageHeight > 0.0)) {
                    // What's the right scaling factor to shrink the image by so that it fits
                    // completely within the available size?  Need to check scaling for both axes
                    // to see which axis is the most limited
                    double scaleHorizontal = Math.abs(widthAvailable / imageWidth);
                    double scaleVertical = Math.abs(heightAvailable / imageHeight);
                    double scale = Math.min(scaleHorizontal, scaleVertical);

                    // Compute the new dimensions, making sure to account for padding
                    int finalWidth = (int) (scale * imageWidth + 0.5) + (getPaddingLeft() + getPaddingRight());
                    int finalHeight = (int) (scale * imageHeight + 0.5) + (getPaddingTop() + getPaddingBottom());

                    // Save the measurement and let the system know
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // Something went wrong in loading the image; just the let the superclass
                    // method do a best guess
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                // Get the intrinsic (original) width of the image
                double imageWidth = image.getIntrinsicWidth();

                // Make sure we know the original image width
                if (imageWidth > 0.0) {
                    // Calculate a new adjusted height and width to keep the aspect ratio fixed
                    double imageHeight = image.getIntrinsicHeight();
                    // Width stays as the layout gave it and height follows the image ratio.
                    // Example: 200 available, image 100 wide and 50 high gives a height of 100.
                    double adjustedHeight = (widthAvailable * imageHeight) / imageWidth;

                    // Compute the final height, making sure to account for padding
                    int finalHeight = (int) (adjustedHeight + 0.5) + (getPaddingTop() + getPaddingBottom());

                    // Let the system know to leave width and adjust height only
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // Something went wrong in loading the image; just the let the superclass
                    // method do a best guess
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                // Get the intrinsic (original) height of the image
                double imageHeight = image.getIntrinsicHeight();

                // Make sure we know the original image height
                if (imageHeight > 0.0) {
                    // Calculate a new adjusted height and width to keep the aspect ratio fixed
                    double imageWidth = image.getIntrinsicWidth();
                    // Height stays as the layout gave it and width follows the image ratio.
                    // Example: 120 available, image 40 wide and 60 high gives a width of 80.
                    double adjustedWidth = (heightAvailable * imageWidth) / imageHeight;

                    // Compute the final width, making sure to account for padding
                    int finalWidth = (int) (adjustedWidth + 0.5) + (getPaddingLeft() + getPaddingRight());

                    // Let the system know to leave height and adjust width only
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    // Something went wrong in loading the image; just the let the superclass
                    // method do a best guess
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Neither dimension needs to be adjusted, so use the layout measurements
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // No image to draw (as of yet), so just use the layout measurements
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads a bitmask
 * of axes to adjust, an optional ancestor id and two size fractions from XML into final fields.
 * onMeasure first subtracts padding to get the content size. It may then cap that size to a
 * fraction of the named ancestor. Finally it swaps one or both measure specs for EXACTLY specs
 * derived from the drawable's proportions before delegating to ImageView.onMeasure.
 */
package com.rennono.CockatielSoundsOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass which automatically adjusts its width or height
 * based on its drawable's intrinsic dimensions.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidthRatio;
    private final boolean adjustHeightRatio;
    private final int parentViewId;
    /**
     * Fractions of the named ancestor's size. If both stay at 1.0, the ancestor step is skipped
     * even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Standard constructor. See {@link android.widget.ImageView} for details.
     *
     * @param context context
     * @param attrs   ImageView attributes
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and theme supply values.
        this(context, attrs, 0);
    }

    /**
     * Standard constructor. See {@link android.widget.ImageView} for details.
     *
     * @param context  context
     * @param attrs    ImageView attributes
     * @param defStyle style defaults
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read only here, and the fields are final, so changing them means creating
        // a new view.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyle,
                0);

        // Bit 1 of adjustRatio turns on width adjustment and bit 2 turns on height adjustment. A
        // value of 3 sets both, and the image is then fitted inside both bounds.
        adjustWidthRatio = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 1) == 1);
        adjustHeightRatio = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 2) == 2);
        // NO_ID means no parent is named, and the parent-resizing step in onMeasure is skipped.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute read must come before this recycle call.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content size is the spec size minus padding. It can be zero in UNSPECIFIED mode, or
        // negative when the padding is larger than the spec size.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Basic support for using this as a resizing child view
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up the ancestors until one has the matching id, or until the top of the
            // hierarchy is reached.
            while (parent != null) {
                View parentView = (View) parent;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead, which
                        // may be 0 before the ancestor's first measure pass. Example: ancestor
                        // width 400, widthRatio 0.5 and padding 20 give adjustedWidth 180.
                        double parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        double parentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();

                        double adjustedWidth = parentWidth * widthRatio - horizontalPadding;
                        double adjustedHeight = parentHeight * heightRatio - verticalPadding;
                        // The cap can only shrink the content size, never enlarge it, and a
                        // non-positive cap is ignored.
                        if (adjustedWidth > 0 && width > adjustedWidth) {
                            width = adjustedWidth;
                        }
                        if (adjustedHeight > 0 && height > adjustedHeight) {
                            height = adjustedHeight;
                        }
                    }
                    // Stops at the first matching ancestor, even if it had no layout params.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {

            if (adjustWidthRatio && adjustHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Example: content 300x300 and drawable 200x100 give xscale 1.5 and yscale
                    // 3.0. The smaller value, 1.5, yields 300x150 plus padding, so the image fits
                    // both bounds.
                    double xscale = width / intrinsicWidth;
                    double yscale = height / intrinsicHeight;

                    // Math.abs keeps the scale non-negative when padding has made width or height
                    // negative.
                    double scale = Math.min(Math.abs(xscale), Math.abs(yscale));

                    // Adding .5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int finalWidth = (int) (intrinsicWidth * scale + .5)
                            + horizontalPadding;
                    int finalHeight = (int) (intrinsicHeight * scale + .5)
                            + verticalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
            } else if (adjustWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Height follows from the width. Example: width 300 and drawable 200x100 give
                    // 150 plus vertical padding.
                    int finalHeight = (int) (width * intrinsicHeight / intrinsicWidth + .5)
                            + verticalPadding;

                    // The incoming width spec is kept, and only the height is forced.
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Width follows from the height in the same way. Example: height 150 and
                    // drawable 200x100 give 300 plus horizontal padding.
                    int finalWidth = (int) (height * intrinsicWidth / intrinsicHeight + .5)
                            + horizontalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No adjustment bits are set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

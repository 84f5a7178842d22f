/*
 * An ImageView that sizes itself to its drawable's aspect ratio along the axes chosen by a flag
 * attribute, and can also be capped at a fraction of a chosen ancestor's size. The constructor
 * reads the styled attributes once into final fields. onMeasure removes padding from the offered
 * sizes and shrinks them to the ancestor cap when a ratio other than 1 is set. It then derives an
 * EXACTLY spec for the matched axis, or for both, from the drawable's intrinsic size before
 * handing off to ImageView's own measuring.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * A value of -1 means no ancestor is searched. It is compared against View ids while walking
     * up the parents.
     */
    private final int ratioTargetId;
    /**
     * These are fractions of the target ancestor's size. When both stay at their default of 1, the
     * cap is skipped entirely, even if a target id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attribs = context
                .obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // aspectMatch holds the flags: bit 1 matches the width, bit 2 matches the height
        this.matchWidth = (attribs.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;

        // An aspectMatch value of 3 sets both flags, which makes onMeasure fit the whole drawable
        // inside the available area.
        this.matchHeight = (attribs.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;

        this.ratioTargetId = attribs.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);

        this.widthRatio = attribs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = attribs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Recycling must come after the last read, because the TypedArray cannot be used once it
        // has been returned.
        attribs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // This is the content area available to the image. For example, an offered width of 300
        // with 16 + 16 padding gives 268.
        double scaledWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double scaledHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The cap applies only when a target id is set and at least one ratio differs from 1.
        if (ratioTargetId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // Limit the size to the given ratio of the target ancestor's size
            View ratioTarget = getParent() instanceof View ? (View) getParent() : null;
            double maxWidth, maxHeight;

            // Walks up the parents until the first view with the target id, or until a parent that
            // is no view, such as the window's root's, ends the search.
            while (ratioTarget != null) {
                if (ratioTarget.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams layoutParams = ratioTarget.getLayoutParams();

                    if (layoutParams != null) {
                        // A fixed positive layout width is preferred, because MATCH_PARENT and
                        // WRAP_CONTENT are negative constants. For example, a target width of 400
                        // with ratio 0.5 and padding 32 gives maxWidth = 168.
                        maxWidth = ((layoutParams.width > 0 ? layoutParams.width :
                                ratioTarget.getMeasuredWidth()) * widthRatio) - paddingWidth;

                        maxHeight = ((layoutParams.height > 0 ? layoutParams.height :
                                ratioTarget.getMeasuredHeight()) * heightRatio) - paddingHeight;

                        // A non-positive cap, such as one from a zero ratio or oversized padding,
                        // is ignored. The cap only ever shrinks the size and never enlarges it.
                        if (maxWidth > 0 && scaledWidth > maxWidth)
                            scaledWidth = maxWidth;

                        if (maxHeight > 0 && scaledHeight > maxHeight)
                            scaledHeight = maxHeight;
                    }

                    // The search ends at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                }

                ratioTarget = ratioTarget.getParent() instanceof View ? (View) ratioTarget.getParent() : null;
            }
        }

        Drawable image = getDrawable();

        if (image != null) {
            if (matchWidth && matchHeight) {
                double desiredWidth = image.getIntrinsicWidth();
                double desiredHeight = image.getIntrinsicHeight();

                // The intrinsic size is -1 for drawables that have none, such as a plain color, so
                // those fall back to normal ImageView measuring.
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // Taking the smaller scale fits the drawable inside both bounds. For example,
                    // an area of 268x400 with a 100x50 drawable gives scales 2.68 and 8, so the
                    // image measures 268x134 plus padding. Adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    double scale = Math.min(Math.abs(scaledWidth / desiredWidth),
                            Math.abs(scaledHeight / desiredHeight));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (desiredWidth * scale + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (desiredHeight * scale + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (matchWidth) {
                double desiredWidth = image.getIntrinsicWidth();

                if (desiredWidth > 0) {
                    // The width spec is passed through unchanged and only the height is derived.
                    // For example, a content width of 268 with a 100x50 drawable gives 134, plus
                    // the vertical padding.
                    double scale = scaledWidth / desiredWidth;
                    double desiredHeight = image.getIntrinsicHeight() * scale;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (matchHeight) {
                double desiredHeight = image.getIntrinsicHeight();

                if (desiredHeight > 0) {
                    // Mirrors the width case: the height spec is kept and the width is derived
                    // from the drawable's proportions.
                    double scale = scaledHeight / desiredHeight;
                    double desiredWidth = image.getIntrinsicWidth() * scale;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

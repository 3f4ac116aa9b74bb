package com.miritix.winniemashaba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView capable of scaling to keep the aspect ratio of its drawable and also, optionally, scaling relative to a
 * reference view.
 */
public class AspectRatioImageView extends ImageView {
    /** Scale the height to keep the aspect ratio of the drawable. */
    private final boolean scaleHeightWithWidth;
    /** Scale the width to keep the aspect ratio of the drawable. */
    private final boolean scaleWidthWithHeight;
    /** The reference view to which to scale. */
    private final int referenceViewId;
    /** The width ratio. */
    private final double widthRatio;
    /** The height ratio. */
    private final double heightRatio;

    /**
     * Constructs a new aspect ratio image view object.
     * 
     * @param context The context.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Constructs a new aspect ratio image view object.
     * 
     * @param context The context.
     * @param defStyle The default style.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Bit 1 of aspectScale enables scaling the height from the width, and bit 2 enables
        // scaling the width from the height. A value of 3 enables both, and the default 0
        // enables neither.
        this.scaleHeightWithWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
        this.scaleWidthWithHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
        // No id means no reference view. In that case onMeasure skips the ancestor search.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1. The reference view is only used when at least one ratio
        // differs from 1.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // All attributes must be read before recycling, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // This is the content space left after padding. It can be zero or negative when the spec
        // size is smaller than the padding, for example in UNSPECIFIED mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            // Get the max dimensions of the reference view
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent()) {
                final View view = (View) parent;
                if (view.getId() == this.referenceViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive fixed layout size is used first, otherwise the measured size,
                        // which may still be 0. Example: 400 px wide, ratio 0.5, padding 20 gives
                        // 180.
                        final double refMaxWidth =
                                (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth())
                                        * this.widthRatio - paddingWidth;
                        final double refMaxHeight =
                                (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight())
                                        * this.heightRatio - paddingHeight;
                        // A reference bound can only tighten the limit. A non-positive result is
                        // ignored.
                        if (refMaxWidth > 0 && maxWidth > refMaxWidth) {
                            maxWidth = refMaxWidth;
                        }
                        if (refMaxHeight > 0 && maxHeight > refMaxHeight) {
                            maxHeight = refMaxHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.scaleHeightWithWidth && this.scaleWidthWithHeight) {
                double maxDrawableWidth = drawable.getIntrinsicWidth();
                double maxDrawableHeight = drawable.getIntrinsicHeight();
                if (maxDrawableWidth > 0 && maxDrawableHeight > 0) {
                    // Math.abs turns a negative available size into a positive scale.
                    final double widthScale = Math.abs(maxWidth / maxDrawableWidth);
                    final double heightScale = Math.abs(maxHeight / maxDrawableHeight);
                    // The smaller scale makes the drawable fit both limits. Example: a 200x100
                    // drawable in 300x300 gives scales 1.5 and 3, so it measures 300x150.
                    final double scale = Math.min(widthScale, heightScale);
                    maxDrawableWidth *= scale;
                    maxDrawableHeight *= scale;
                    // Adding 0.5 before truncating rounds to the nearest pixel. Padding is added
                    // back because EXACTLY sizes include it.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxDrawableWidth) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxDrawableHeight) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.scaleHeightWithWidth) {
                final double maxDrawableWidth = drawable.getIntrinsicWidth();
                // getIntrinsicWidth returns -1 for drawables with no intrinsic size. Those, and a
                // width of 0, fall back to default measuring.
                if (maxDrawableWidth > 0) {
                    // The height follows the available width, and the width spec is passed through
                    // unchanged. Example: 300 available, drawable 200x100, gives a height of 150
                    // plus padding.
                    final double maxDrawableHeight = maxWidth * drawable.getIntrinsicHeight() / maxDrawableWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxDrawableHeight) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.scaleWidthWithHeight) {
                final double maxDrawableHeight = drawable.getIntrinsicHeight();
                if (maxDrawableHeight > 0) {
                    // The width follows the available height. Example: 150 available, drawable
                    // 200x100, gives a width of 300 plus padding.
                    final double maxDrawableWidth = maxHeight * drawable.getIntrinsicWidth() / maxDrawableHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxDrawableWidth) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

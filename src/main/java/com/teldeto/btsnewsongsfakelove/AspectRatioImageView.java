/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads
 * flags, two ratios and an ancestor id from styled attributes. onMeasure takes the incoming sizes
 * minus padding as a maximum box, and may shrink that box to a fraction of a named ancestor's
 * size. It then derives the free dimensions from the drawable's intrinsic size and hands ImageView
 * EXACTLY specs.
 */
package com.teldeto.btsnewsongsfakelove;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;

    private final double widthRatio;
    private final double heightRatio;
    private final int relativeToViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                LibraryR.styleable.AspectRatioImageView, defStyle, 0);

        // Both flags come from one integer at index 0 of the styleable array: 3 sets both, 1 only
        // fitWidth, 2 only fitHeight, and 0 neither.
        fitWidth = ((a.getInt(0, 0) & 1) == 1);
        fitHeight = ((a.getInt(0, 0) & 2) == 2);

        // -1 means no ancestor is named, which skips the ancestor search in onMeasure; both ratios
        // default to 1.0.
        relativeToViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int curWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int curHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();

        // Work in content size: padding comes off here and is added back to whichever exact size
        // is chosen below.
        widthSize -= horizPadding;
        heightSize -= vertPadding;

        double maxWidth = (widthSize);
        double maxHeight = (heightSize);

        // The ancestor limit applies only when an id is set and at least one ratio differs from
        // 1.0.
        if (relativeToViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            //Look for that view
            View fitToView = null;
            // Walks up the parents until the id matches or a parent that is not a View ends the
            // walk, so only ancestors are searched.
            for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
                if (((View)viewParent).getId() == this.relativeToViewId) {
                    fitToView = (View)viewParent;
                    break;
                }
            }

            if (fitToView != null) {
                ViewGroup.LayoutParams params = fitToView.getLayoutParams();
                if (params != null) {
                    double constraint;
                    // A fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are negative, so
                    // they fall back to the ancestor's last measured width.
                    if (params.width > 0) {
                        constraint = params.width;
                    }
                    else {
                        constraint = fitToView.getMeasuredWidth();
                    }
                    constraint *= this.widthRatio;
                    constraint -= horizPadding;
                    // The limit only ever narrows maxWidth. Example: ancestor width 1000,
                    // widthRatio 0.5 and padding 20 give 480, so a maxWidth of 700 becomes 480; a
                    // non-positive result is ignored.
                    if (constraint > 0 && maxWidth > constraint) {
                        maxWidth = constraint;
                    }

                    if (params.height > 0) {
                        constraint = params.height;
                    }
                    else {
                        constraint = fitToView.getMeasuredHeight();
                    }

                    constraint *= this.heightRatio;
                    constraint -= vertPadding;
                    if (constraint > 0 && maxHeight > constraint) {
                        maxHeight = constraint;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                //Measure width and height
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // A drawable reports -1 when it has no intrinsic size, which falls back to the
                // default measure.
                if (dWidth > 0 && dHeight > 0) {
                    // The smaller scale makes the image fit both limits. Example: a 200x100
                    // drawable in a 480x600 box gives scales 2.4 and 6, so 2.4 wins and the
                    // content becomes 480x240. Adding 0.5 before the int cast rounds to nearest.
                    double scale = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
                    int widthNew = (int)((scale * dWidth) + 0.5);
                    int heightNew = (int)((scale * dHeight) + 0.5);
                    int w = MeasureSpec.makeMeasureSpec(widthNew + horizPadding, MeasureSpec.EXACTLY);
                    int h = MeasureSpec.makeMeasureSpec(heightNew + vertPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                //Measure Height
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    // Height follows width while the width spec passes through unchanged. Example:
                    // maxWidth 480 and a 200x100 drawable give 480*100/200 = 240, plus vertical
                    // padding.
                    int h = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / dWidth);

                    h += vertPadding;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                //Measure Width
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    // Mirror of the case above: maxHeight 300 with a 200x100 drawable gives a
                    // width of 600 plus horizontal padding.
                    int w = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / dHeight);

                    w += horizPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

package com.rennono.RatSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that can size itself to its drawable's aspect ratio, fitting the available
 * width and/or height, optionally bounded by a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Attribute 0 is a bit mask, so both flags can be set; with both set the drawable is scaled to
	 * fit inside the box at its own aspect ratio.
	 */
	private final boolean fitWidth;
        private final boolean fitHeight;
	/**
	 * NO_ID means no ancestor bound; the bound is also skipped when both ratios are 1.0.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;


	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs,defStyle);

        // The indices read below are positions in the ResourceIds.styleable.AspectRatioImageView
        // array, so reordering that array changes which attribute each read gets.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.styleable.AspectRatioImageView, defStyle, 0);
		// attribute 0 is a bit mask: 1 fits the width, 2 fits the height
		fitWidth = (attributes.getInt(0, 0) & 0x01) == 0x01;
                fitHeight = (attributes.getInt(0, 0) & 0x02) == 0x02;
		parentViewId = attributes.getResourceId(2, NO_ID);
		widthRatio = attributes.getFloat(3, 1.0f);
		heightRatio = attributes.getFloat(1, 1.0f);
		// Recycle only after the last read; the TypedArray must not be used afterwards.
		attributes.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalBorders = getPaddingLeft() + getPaddingRight();
		final int verticalBorders = getPaddingTop() + getPaddingBottom();

		// Content box is the spec size minus padding; it can be zero or negative when the spec
		// gives little or no room.
		double width = widthSize - horizontalBorders;
		double height = heightSize - verticalBorders;

		// determine boundary
		if (parentViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the ancestors and stops at the first one whose id matches.
			ViewParent ancestor = getParent();
			while (ancestor instanceof View) {
				View parent = (View) ancestor;
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null) {
						// An explicit positive layout width wins; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						double parentWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();
						// The ratio applies to the ancestor's size before padding is removed, e.g.
						// 1000 px at 0.5 with 20 px padding gives a cap of 480.
						double parentWidthWithRatio = parentWidth * widthRatio - horizontalBorders;

						double parentHeight = parentParams.height > 0 ?
								parentParams.height * heightRatio - verticalBorders: 
									parent.getMeasuredHeight() * heightRatio - verticalBorders;

						// The bound only shrinks the box, and a cap of zero or less is ignored.
						if (parentWidthWithRatio > 0 && width > parentWidthWithRatio) {
							width = parentWidthWithRatio;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					// Only the first matching ancestor is used, even when it has no layout params.
					break;
				}
				ancestor = parent.getParent();
			}	

		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: box 300x400 and drawable 200x100 give scales 1.5 and 4; the smaller
					// one yields 300x150, and padding is added back after that.
					double widthScale = Math.abs(width / intrinsicWidth);
					double heightScale = Math.abs(height / intrinsicHeight);
					double ratio = Math.min(widthScale, heightScale);
					width = intrinsicWidth * ratio;
					height = intrinsicHeight * ratio;
					width += horizontalBorders;
					height += verticalBorders;
					// Adding .5 before the int cast rounds positive sizes to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + .5), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(height + .5), MeasureSpec.EXACTLY));
				} else {
					// can't calculate the new ratios, revert back to normal behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}					
			} else if (fitWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {			
					// Width keeps its spec and height follows the drawable, e.g. width 300 with a
					// 200x100 drawable gives 150 plus vertical padding.
					final double h = width * drawable.getIntrinsicHeight() / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + .5) + verticalBorders, MeasureSpec.EXACTLY));
				} else {
					// can't calculate the new ratios, revert back to normal behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {				
					// Height keeps its spec and width follows the drawable, e.g. height 100 with a
					// 200x100 drawable gives 200 plus horizontal padding.
					final double w = height * drawable.getIntrinsicWidth() / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + .5) + horizontalBorders, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// can't calculate the new ratios, revert back to normal behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither flag set, the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
		} else {
			// can't calculate the new ratios, revert back to normal behavior
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}

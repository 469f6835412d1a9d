/*
 * Sizes an image view so its content area keeps the aspect ratio of its drawable. The constructor
 * reads two direction flags, an optional ancestor id and two ratios from the styled attributes.
 * onMeasure starts from the offered spec sizes minus padding and, when an ancestor id and a non-1
 * ratio are set, may shrink those bounds to a fraction of that ancestor's size. It then derives
 * one or both dimensions from the drawable's intrinsic size and hands exact specs to the ImageView
 * measurement.
 */
package com.mivorio.dev378700.app441919;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that will adjust the width and/or height of this view to maintain
 * the aspect ratio of the bitmap that is set into this view as content.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 0x02 of the attribute at index 0; bit 0x01 sets heightFromWidth, and both bits
	 * together fit the drawable inside both bounds.
	 */
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		heightFromWidth = (arr.getInt(0, 0) & 0x01) == 0x01;
		widthFromHeight = (arr.getInt(0, 0) & 0x02) == 0x02;
		parentId = arr.getResourceId(2, View.NO_ID);
		widthRatio = arr.getFloat(3, 1f);
		heightRatio = arr.getFloat(1, 1f);

		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int widthMode = MeasureSpec.getMode(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);

		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Bounds are content sizes, so padding is subtracted here and added back once the scaled
		// size is known.
		double boundWidth = MeasureSpec.getSize(widthSpec) - paddingWidth;
		double boundHeight = MeasureSpec.getSize(heightSpec) - paddingHeight;

		// Walks up the parents until one has parentId; a ratio of 1 on both axes skips the walk
		// entirely.
		if ((parentId != NO_ID) && ((widthRatio != 1) || (heightRatio != 1)))
		{
			View view = (View)getParent();
			while (view != null)
			{
				if (view.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null)
					{
						// A positive layout-param size wins; wrap or match values (not positive)
						// fall back to the last measured size. Example: ancestor width 400,
						// widthRatio 0.5, horizontal padding 20 gives 180, which replaces a
						// boundWidth of 300.
						double viewBoundWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
						double viewBoundHeight = lp.height > 0 ? lp.height : view.getMeasuredHeight();

						viewBoundWidth *= widthRatio;
						viewBoundWidth -= paddingWidth;

						viewBoundHeight *= heightRatio;
						viewBoundHeight -= paddingHeight;

						if ((viewBoundWidth > 0) && (boundWidth > viewBoundWidth))
						{
							boundWidth = viewBoundWidth;
						}
						if ((viewBoundHeight > 0) && (boundHeight > viewBoundHeight))
						{
							boundHeight = viewBoundHeight;
						}
					}
					break;
				}
				view = (View)view.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			double dw = d.getIntrinsicWidth();
			double dh = d.getIntrinsicHeight();

			if (heightFromWidth && widthFromHeight)
			{
				if ((dw <= 0d) || (dh <= 0d))
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}

				// Uses the smaller scale so the image fits both bounds. Example: bounds 300x300
				// and a 200x100 drawable give coefficients 1.5 and 3, so 1.5 is used and the
				// content becomes 300x150.
				double wCoef = Math.abs(boundWidth / dw);
				double hCoef = Math.abs(boundHeight / dh);
				double coef = Math.min(wCoef, hCoef);
				int w = (int)(dw * coef + 0.5d) + paddingWidth;
				int h = (int)(dh * coef + 0.5d) + paddingHeight;

				widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
				heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			}
			else if (heightFromWidth)
			{
				if (dw <= 0d)
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}

				// Adding 0.5 before the int cast rounds to nearest. Example: boundWidth 300 and a
				// 200x100 drawable give 150.5, cast to 150, plus vertical padding.
				double actualHeight = (boundWidth * dh / dw) + 0.5d;
				int h = (int)actualHeight + paddingHeight;
				heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			}
			else if (widthFromHeight)
			{
				if (dh <= 0d)
				{
					super.onMeasure(widthSpec, heightSpec);
					return;
				}

				double actualWidth = (boundHeight * dw / dh) + 0.5d;
				int w = (int)actualWidth + paddingWidth;
				widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			}
		}

		// When there is no drawable or no flag is set, the specs reach ImageView unchanged.
		super.onMeasure(widthSpec, heightSpec);
	}
}

package com.cymelin.moksaib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The size is capped by
 * the measure spec, and optionally by a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	//TODO: HONOR THE PADDING OF ANY VIEW JUST AS THE REFERENCE VIEW???
	public AspectRatioImageView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Scale type flags: 1 scales by width, 2 scales by height, both may be set.
		scaleByWidth = (attributes.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 1) == 1;
		scaleByHeight = (attributes.getInt(R.styleable.AspectRatioImageView_scaleBy, 0) & 2) == 2;

		// Get the view to use as a reference to determine our size.
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_scaleReferenceView, View.NO_ID);
		
		// Both ratios default to 1.0. While both stay 1.0 the reference view is never looked up,
		// even if an id is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_scaleWidthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_scaleHeightRatio, 1.0f);

		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		// Room left for the drawable inside our own padding. Under an UNSPECIFIED spec the size
		// can be 0, so this can be zero or negative.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		
		/*
		 * Try to find the reference view up the hierarchy. It is determined by
		 * the resource id set by the xml layout.
		 */
		if (referenceViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = ((View) getParent());
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					/*
					 * We found it, retrieve its layout parameters and set our
					 * maximum sizes respecting current padding.
					 */
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					
					if (params != null) {
						// A positive params.width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead.
						double prWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						double prHeight = 0.0;
						
						prWidth *= widthRatio;
						prWidth -= paddingH;
						
						if (params.height > 0) {
							prHeight = params.height * heightRatio - paddingV;
						} else {
							prHeight = parent.getMeasuredHeight() * heightRatio - paddingV;
						}
						/*
						 * Our maximum size is the min between what our parent
						 * allows and what our reference view size allows.
						 */
						if (prWidth > 0 && maxWidth > prWidth) {
							maxWidth = prWidth;
						}

						if (prHeight > 0 && maxHeight > prHeight) {
							maxHeight = prHeight;
						}
					}
					// Stop the search
					break;
				}
				// Walks up until the first ancestor with a matching id. If none matches, the
				// limits stay as the spec gave them.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable bgDrawable = getDrawable();		
		if (bgDrawable != null) {
			if (scaleByWidth && scaleByHeight) {								
				double bgWidth = bgDrawable.getIntrinsicWidth();
				double bgHeight = bgDrawable.getIntrinsicHeight();			
				// Drawables without an intrinsic size report -1, so they fall back to the default
				// measure.
				if (bgWidth > 0 && bgHeight > 0) {				
					/*
					 * We need to compute both the ratio needed to increase the width and to increase
					 * the height and take the min value. This min value
					 * is the one used to increase size, otherwise our ImageView will go out of the
					 * parent's bounds. 
					 */
					// A dimension with an UNSPECIFIED spec does not limit the scale.
					double scale = Math.min(
							widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / bgWidth),
							heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeight / bgHeight));
					if (Double.isInfinite(scale)) {
						scale = 1.0;
					}

					bgWidth = bgWidth * scale;
					
					/*
					 *  After finding the min between the width and height ratio we compute 
					 *  the width for the image view. This value is fixed by the scale
					 *  previously computed but must honor the padding of the ImageView.
					 */
					bgWidth += 0.5; //rounding
					widthSize = (int) bgWidth + paddingH;

					bgHeight = bgHeight * scale;
					
					/*
					 *  After finding the min between the width and height ratio we compute 
					 *  the height for the image view. This value is fixed by the scale
					 *  previously computed but must honor the padding of the ImageView.
					 */
					bgHeight += 0.5; // rounding
					heightSize = (int) bgHeight + paddingV;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							heightSize, MeasureSpec.EXACTLY));	
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByWidth) {
				double bgWidth = bgDrawable.getIntrinsicWidth();
				if (bgWidth > 0) {
					// Width spec is kept as given. Example: maxWidth 300 and drawable 100x50 give
					// height 150 plus vertical padding.
					double bgHeight = maxWidth
							* bgDrawable.getIntrinsicHeight()
							/ bgWidth;

					/*
					 *  We compute the height for the image view from the maximum width
					 *  and the drawable's aspect ratio, honoring the padding of the ImageView.
					 */
					bgHeight += 0.5; //rounding
					heightSize = (int) bgHeight + paddingV;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							heightSize, MeasureSpec.EXACTLY));					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByHeight) {
				double bgHeight = bgDrawable.getIntrinsicHeight();				
				if (bgHeight > 0) {
					// Height spec is kept as given. Example: maxHeight 200 and drawable 100x50
					// give width 400 plus horizontal padding.
					double bgWidth = maxHeight
							* bgDrawable.getIntrinsicWidth()
							/ bgHeight;

					/*
					 *  We compute the width for the image view from the maximum height
					 *  and the drawable's aspect ratio, honoring the padding of the ImageView.
					 */
					bgWidth += 0.5; //rounding
					widthSize = (int) bgWidth + paddingH;

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);					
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

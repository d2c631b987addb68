/*
 * Image view that sizes itself from its drawable's own proportions. The constructor reads a
 * fill-mode bit set, an optional ancestor id and width and height ratios from styled attributes.
 * onMeasure takes the space inside the padding and can shrink it to a fraction of that ancestor's
 * size. It then scales the drawable to fill the width, the height or both, and passes exact specs
 * to ImageView's measuring. Without a drawable of usable intrinsic size, it measures like a plain
 * ImageView.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Used to display images with a defined aspect ratio.
 *
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 0x01 of attribute 0. When set, the width comes from the spec and the height follows the
	 * drawable's proportions.
	 */
	private final boolean fillWidth;
	/**
	 * Bit 0x02 of attribute 0. With both bits set, the whole drawable is fitted inside the
	 * available box.
	 */
	private final boolean fillHeight;
	/**
	 * Resource id of an ancestor whose size can cap the measured box. It is -1 when the attribute
	 * is absent, which skips the search.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width that is allowed; defaults to 1.
	 */
	private final double widthRatio;
	/**
	 * Fraction of the ancestor's height that is allowed; defaults to 1.
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Attributes are read by index into the styleable array, and the array is recycled only
        // after all five fields are set.
        TypedArray a = context.obtainStyledAttributes(attrs, ViewResources.styleable.AspectRatioImageView, defStyle, 0);
        
        fillWidth = ((a.getInt(0, 0) & 0x01) == 0x01);
        fillHeight = ((a.getInt(0, 0) & 0x02) == 0x02);
        parentId = a.getResourceId(2, -1);
        widthRatio = (double)a.getFloat(3, 1f);
        heightRatio = (double)a.getFloat(1, 1f);
        
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        
        // Space for the drawable itself. Padding is subtracted here and added back onto the final
        // sizes below.
        double maxWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - hPadding);
        double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - vPadding);
        
        // The ancestor search runs only when a ratio differs from 1, so an id given with both
        // ratios at 1 has no effect.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	// Go up the hierarchy till we find the view with the parent id.
        	ViewParent view = getParent();
        	// Climbs until a parent is no longer a View, which is the top of the hierarchy. The
        	// first matching id ends the loop through the break.
        	while (view instanceof View) {
        		if (((View)view).getId() == parentId) {
        			ViewGroup.LayoutParams layoutParams = ((View)view).getLayoutParams();
        			if (layoutParams != null) {
    	    			double parentWidth;
    	    			// A positive layout width is a fixed pixel size. MATCH_PARENT and
    	    			// WRAP_CONTENT are negative, so they fall back to the measured width,
    	    			// which is 0 if the ancestor is not yet measured.
    	    			if (layoutParams.width > 0)
    	    				parentWidth = (double)layoutParams.width;
    	    			else
    	    				parentWidth = (double)((View)view).getMeasuredWidth();
    	    			double parentMaxWidth = (parentWidth * widthRatio) - hPadding;
    	    			
    	    			double parentHeight;
    	    			if (layoutParams.height > 0)
    	    				parentHeight = (double)layoutParams.height;
    	    			else
    	    				parentHeight = (double)((View)view).getMeasuredHeight();
    	    			double parentMaxHeight = (parentHeight * heightRatio) - vPadding;
    	    			// only use the parent's dimensions if they are less than the current dimensions
    	    			if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
    	    				maxWidth = parentMaxWidth;
    	    			if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
    	    				maxHeight = parentMaxHeight;
        			}
	    			break;
        		}
    			view = ((View)view).getParent();
    		}
        }
                
        Drawable drawable = getDrawable();
        if (drawable != null) {
        	// Example: a 400x300 box and a 200x100 drawable give ratios 2 and 3. The scale is 2,
        	// so the result is 400x200 plus padding, and both specs become EXACTLY.
        	if (fillWidth && fillHeight) {
	        	double intrinsicWidth = (double)drawable.getIntrinsicWidth();
	        	double intrinsicHeight = (double)drawable.getIntrinsicHeight();
	        	// A drawable with no intrinsic size reports -1, so it falls through to the default
	        	// measure at the end.
	        	if (intrinsicWidth > 0 && intrinsicHeight > 0) {
		            // find the minimum ratio to fit both width and height
		        	double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
		        	// add 0.5 to round to the nearest pixel
		        	widthSize = (int)(intrinsicWidth * ratio + 0.5) + hPadding;
		        	heightSize = (int)(intrinsicHeight * ratio + 0.5) + vPadding;
		        	widthMode = heightMode = MeasureSpec.EXACTLY;
		        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	        	}
        	} else if (fillWidth) {
	        	double intrinsicWidth = (double)drawable.getIntrinsicWidth();
	        	if (intrinsicWidth > 0) {
		        	double intrinsicHeight = (double)drawable.getIntrinsicHeight();
		            // add 0.5 to round to the nearest pixel
		            heightSize = (int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + vPadding;
		            heightMode = MeasureSpec.EXACTLY;
		        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	        	}
        	} else if (fillHeight) {
	        	double intrinsicHeight = (double)drawable.getIntrinsicHeight();
	        	if (intrinsicHeight > 0) {
		        	double intrinsicWidth = (double)drawable.getIntrinsicWidth();
		            // add 0.5 to round to the nearest pixel
		            widthSize = (int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + hPadding;
		            widthMode = MeasureSpec.EXACTLY;
		        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	        	}
        	}
        }
        // Reached when there is no drawable, neither fill bit is set, or the needed intrinsic size
        // is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

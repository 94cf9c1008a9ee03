/*
 * Gallery subclass that skips layout passes unless the view's bounds changed or relayout() set a
 * flag since the last pass. relayout() only sets that flag, so the real layout happens on the next
 * onLayout call, which clears it.
 */
package com.prirenex.prirenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Gallery;

public class SceneGallery extends Gallery {
	
	private boolean shouldRelayout = false;
	
	public SceneGallery(Context context) {
		super(context);
	}
	
	public SceneGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SceneGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void relayout() {
		// flag as needs redrawing
		shouldRelayout = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("SceneGallery", "onLayout "+changed+" "+shouldRelayout);
		
		// When neither condition holds, super.onLayout is skipped and children keep their old
		// positions; relayout() does not request a pass itself, so the flag waits for the next
		// one.
		if(changed || shouldRelayout) { 
			// re-layout only if it is necessary
			shouldRelayout = false;
			super.onLayout(changed, l, t, r, b);
		}
				
	}
	
}

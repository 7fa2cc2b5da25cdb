package us.belberen.angolamaps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {

	// Required constructors
	public DetachingRecyclerView(Context pContext) { super(pContext); }
	public DetachingRecyclerView(Context pContext, AttributeSet pAttributeSet) { super(pContext, pAttributeSet); }
	public DetachingRecyclerView(Context pContext, AttributeSet pAttributeSet, int pDefStyle) { super(pContext, pAttributeSet, pDefStyle); }

	@Override
	public void onDetachedFromWindow() {
		// The base class detaches first, then the adapter is dropped. Passing true also removes
		// and recycles the views it had bound.
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}

/*
 * A RecyclerView that drops its adapter each time it is detached from its window, passing true to
 * swapAdapter so the item views it currently shows are removed and recycled.
 */
package com.miritix.winniemashaba;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}

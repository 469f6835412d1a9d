/*
 * A RecyclerView that calls swapAdapter(null, true) whenever it is detached from a window, which
 * unhooks its adapter and removes and recycles its current item views.
 */
package com.mivorio.dev378700.app441919;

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

   public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Passing true removes and recycles the existing item views; the adapter stays null, so it
      // must be set again if the view is reattached.
      swapAdapter(null, true);
   }
}

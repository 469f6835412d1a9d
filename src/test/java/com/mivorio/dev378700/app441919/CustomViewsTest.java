/*
 * Checks two custom views under Robolectric. AspectRatioImageView is configured through a built
 * attribute set and must size itself from its drawable's proportions and, when asked, from an
 * ancestor's width. DetachingRecyclerView must drop its adapter once it is removed from the
 * window. The helpers build the view, make a drawable of a given pixel size and run the AT_MOST
 * measure pass that the sizing tests rely on.
 */
package com.mivorio.dev378700.app441919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * One activity per test instance gives the views a themed context; setup takes it through
     * create, start and resume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null argument leaves that attribute out, so the view falls back to its own default for it.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String parentId) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (adjust != null) b.addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) b.addAttribute(R.attr.widthRatio, widthRatio);
        if (parentId != null) b.addAttribute(R.attr.parentId, parentId);
        AttributeSet attrs = b.build();
        return new AspectRatioImageView(activity, attrs);
    }

    /**
     * The target density is pinned to 160 so the intrinsic size the view reads does not drift with
     * the configured screen density.
     */
    private static BitmapDrawable drawable(int w, int h) {
        BitmapDrawable d = new BitmapDrawable(null, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        d.setTargetDensity(160);
        return d;
    }

    /**
     * AT_MOST on both axes lets the view pick a size below the bounds, which is what the ratio
     * tests check.
     */
    private static void measure(View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheBounds() {
        // With both flags, a 600x300 drawable in 300x200 bounds is limited by width: it is 300
        // wide, so 300 * 300 / 600 = 150 high, under the 200 cap.
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", null, null);
        v.setImageDrawable(drawable(600, 300));
        measure(v, 300, 200);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void heightFromWidthRoundsToTheNearestPixel() {
        AspectRatioImageView v = view("heightFromWidth", null, null);
        v.setImageDrawable(drawable(600, 300));
        // 301 * 300 / 600 = 150.5, and the expected 151 shows the height is rounded rather than
        // truncated.
        v.measure(MeasureSpec.makeMeasureSpec(301, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(151, v.getMeasuredHeight());
    }

    @Test
    public void ancestorWithTheGivenIdCapsTheWidth() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(R.id.heightFromWidth);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The view goes into an inner layout, so the matching id has to be found above the direct
        // parent.
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        AspectRatioImageView v = view("heightFromWidth", "0.5", "@id/heightFromWidth");
        v.setPadding(10, 0, 10, 0);
        inner.addView(v);
        v.setImageDrawable(drawable(600, 300));
        v.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 400 * 0.5 - 20 = 180 wide gives a height of 90
        assertEquals(90, v.getMeasuredHeight());
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresNormally() {
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", null, null);
        // A ColorDrawable reports no intrinsic size, so no ratio can be formed and the exact specs
        // pass through unchanged.
        v.setImageDrawable(new ColorDrawable(0xff00ff00));
        v.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(200, v.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        // The list must be attached to a window for its removal to fire the detach callback, hence
        // the content view.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() { return 3; }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Removing the list from its parent detaches it, and the adapter must be gone afterwards.
        assertNull(list.getAdapter());
    }
}

/*
 * Robolectric tests for custom widgets, run on a plain, fully set-up Activity. They cover
 * ColumnGridLayoutManager's span choice and the offsets SelectiveDividerItemDecoration gives rows
 * of a five-row adapter whose holders report their own divider. They also cover
 * DetachingRecyclerView dropping its adapter when removed, and SlidingPanel reading its duration
 * attribute and hiding when its animation ends. A last test checks the decode format that Glide
 * gets from a manifest module.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Rows 1 and 3 ask for a divider. */
    static class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        /**
         * The holder answers the decoration's DividerHolder question itself: position % 2 == 1 is
         * true for rows 1 and 3 of rows 0 to 4.
         */
        class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerHolder {
            Holder(View v) { super(v); }
            public boolean isDividerVisible() { return getAdapterPosition() % 2 == 1; }
        }
        /**
         * Each row is a bare TextView showing "row n"; the view type is ignored.
         */
        public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new TextView(parent.getContext())); }
        public void onBindViewHolder(Holder holder, int position) { ((TextView) holder.itemView).setText("row " + position); }
        public int getItemCount() { return 5; }
    }

    @Test
    public void gridTakesTheColumnCountClosestToTheDesiredWidth() {
        RecyclerView rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        rv.setLayoutManager(manager);
        // Only the width matters to the span count; layout sets it without measuring or attaching.
        rv.layout(0, 0, 1080, 1000);
        // desired grid width 480px in 2 columns: 240px each; 1080 / 5 = 216 is the closest
        manager.onAttachedToWindow(rv);
        assertEquals(5, manager.getSpanCount());
        // attached again, it starts from the 2 columns it was given, not from the 5 it took
        manager.onAttachedToWindow(rv);
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void decorationPadsTheHeaderAndReservesTheDivider() {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new Adapter());
        // The decoration is never added to the list; getItemOffsets is called on it directly
        // below, with a null state.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // Attaching the list to the window and laying it out 2000 px tall creates child views for
        // all five rows.
        activity.setContentView(rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        // The divider height comes from the theme's listDivider, so the expectations follow
        // whatever drawable the theme supplies.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect header = new Rect(), plain = new Rect(), divided = new Rect(), footer = new Rect();
        decoration.getItemOffsets(header, rv.getChildAt(1), rv, null);
        decoration.getItemOffsets(plain, rv.getChildAt(2), rv, null);
        decoration.getItemOffsets(divided, rv.getChildAt(3), rv, null);
        decoration.getItemOffsets(footer, rv.getChildAt(4), rv, null);
        // Row 1 expects two paddings plus one divider on top. Row 3, which also asks for a
        // divider, gets one padding plus the divider. Row 2 gets nothing, and the last row gets
        // padding below.
        assertEquals(new Rect(0, 2 * padding + divider, 0, 0), header);
        assertEquals(new Rect(0, 0, 0, 0), plain);
        assertEquals(new Rect(0, padding + divider, 0, 0), divided);
        assertEquals(new Rect(0, 0, 0, padding), footer);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        DetachingRecyclerView rv = new DetachingRecyclerView(activity);
        rv.setAdapter(new Adapter());
        frame.addView(rv);
        // Adding and then removing the view attaches and detaches it from the activity's window,
        // and that detach must clear the adapter.
        frame.removeView(rv);
        assertNull(rv.getAdapter());
    }

    @Test
    public void slidingPanelReadsItsAttributeAndHidesWhenTheFadeEnds() {
        // Robolectric builds an attribute set with duration "500". The test reaches the public
        // animationListener directly and ends it with a null animation.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void glideIsBuiltWithTheModuleFromTheManifest() throws Exception {
        // Glide.get builds the singleton on first use, and the private decodeFormat field is read
        // by reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}

package com.Fenvovex.djlagugalau.kamudankenangan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    // Lays out a RecyclerView of the given width with a ColumnGridLayoutManager asking for 3
    // columns; gives the span count before and after the layout.
    private static int[] spanCounts(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        int beforeLayout = ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
        Host.idle();
        return new int[] {beforeLayout, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksColumnsNearTheDesiredWidth() {
        // screen 1200 wide, 3 asked: columns near 400; a view 1000 wide keeps 3
        assertEquals(3, spanCounts(1000)[1]);
        // at width 0 (not laid out) the count waits for the layout: 1600 then takes 4 of 400
        int[] wide = spanCounts(1600);
        assertEquals(3, wide[0]);
        assertEquals(4, wide[1]);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheRequestedCount() {
        assertEquals(3, spanCounts(1600)[1]);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        View row = activity.getLayoutInflater().inflate(
            android.support.v7.preference.R.layout.preference, new FrameLayout(activity), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        TextView title = row.findViewById(android.R.id.title);
        // the layout's title is single-line; bound, it may take as many lines as it needs
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

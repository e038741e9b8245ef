/*
 * Checks the span count ColumnGridLayoutManager gives a RecyclerView in a bare activity under
 * fixed screen qualifiers, and that binding CustomCheckboxPreference lets its title wrap. showGrid
 * builds the grid with a starting count of 3 and idles the main looper so layout has run before
 * the count is read.
 */
package com.dormevel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static RecyclerView showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeCountFollowsWidthAndSurvivesReattach() {
        RecyclerView recyclerView = showGrid();
        assertEquals(1920, recyclerView.getWidth());
        assertEquals(5, spanCount(recyclerView));

        // Detaching and reattaching the view must not reset the count to 3.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsCount() {
        assertEquals(3, spanCount(showGrid()));
    }

    @Test
    public void preferenceTitleWrapsAndRowWithoutTitleBinds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        FrameLayout row = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts as a single line, so the change made by the binding can be seen.
        title.setSingleLine(true);
        row.addView(title);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());

        // A row without an android.R.id.title view must bind without throwing; reaching the end of
        // the test is the check.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(activity)));
    }
}

/*
 * Robolectric tests for the app's list and view widgets: a grid layout manager whose column count
 * follows the screen's orientation, a divider decoration that pads the first and last rows, a
 * sliding panel, and a checkbox preference. The showList helper builds a RecyclerView of fixed 40
 * px rows whose holders all accept dividers. It sets that list as the activity content and drains
 * the main looper so layout has run before a test reads child positions or span counts. No test
 * shares state with another.
 */
package com.obvavik.mohamedtablawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Every row answers true, so the decoration treats each child as one that may take a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) { super(view); }
        @Override public boolean isDividable() { return true; }
    }

    private static RecyclerView showList(Activity activity, RecyclerView.LayoutManager manager, int count) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        view.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // At mdpi, 40 dp is 40 px, so child tops fall at steady offsets plus whatever the
                // decoration adds.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new Holder(row);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            @Override public int getItemCount() { return count; }
        });
        activity.setContentView(view);
        // Idling the main looper runs the pending layout pass; without it the children and the
        // span count would not yet be set when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    // Screen 640x360 px: the upright column is 360 / 2 = 180 px; a 640 px list is closest with 4.
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeGridPicksTheColumnCountClosestToThePortraitColumn() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The 2 is the portrait column count; the manager derives its landscape count from it.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        showList(activity, manager, 8);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitGridKeepsItsColumnCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        showList(activity, manager, 8);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void decorationSpacesTheFirstAndLastItemsAndAddsDividers() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = showList(activity, new LinearLayoutManager(activity), 4);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // Expected offsets are read from the same resources the decoration uses, so the assertions
        // follow the dimension and theme values.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, list.getChildAt(0), list, null);
        assertEquals(new Rect(0, 0, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(1), list, null);
        // The second row gets the divider height plus padding, and an extra padding that serves as
        // the first item's spacing.
        assertEquals(new Rect(0, divider + padding + padding, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(3), list, null);
        // The last row gets padding below as well, so the list ends with space after its final
        // item.
        assertEquals(new Rect(0, divider + padding, 0, padding), rect);
        // The divider is drawn in the gap above the last child, not over the child.
        decoration.onDraw(new Canvas(), list, null);
        // The drawable is read by reflection; after onDraw its bounds are those set for the last
        // child drawn.
        Rect drawn = ReflectionHelpers.<Drawable>getField(decoration, "divider").getBounds();
        assertEquals(list.getChildAt(3).getTop() - divider, drawn.top);
        assertEquals(list.getChildAt(3).getTop(), drawn.bottom);
    }

    @Test(expected = IllegalArgumentException.class)
    public void decorationRefusesAnInvalidOrientation() {
        // 7 matches neither LinearLayoutManager.HORIZONTAL nor VERTICAL, so the constructor must
        // reject it.
        new SelectiveDividerItemDecoration(RuntimeEnvironment.getApplication(), null, 7);
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesAfterTheFade() {
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build());
        assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
        // Calling the listener directly stands for the fade finishing, without running the
        // animation.
        panel.animationListener.onAnimationEnd(ReflectionHelpers.getField(panel, "fadeAnimation"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(row.getContext());
        title.setId(android.R.id.title);
        // The title starts out single-line, so the assertion shows that binding changed it.
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(row.getContext())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}

/*
 * Checks the side-menu adapter and its items. Rows follow the ascending keys of the SparseArray,
 * each row's divider is shown or hidden per item, and a label click reports the item's key through
 * onItemSideMenuClicked, with repeat taps dropped until the row is bound again. It also checks
 * that the rate-us label carries a single custom typeface span over its trailing part.
 */
package com.rennenia.applib.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.utils.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplibSideMenuAdapterTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void rowsFollowTheKeysAndAClickReportsItsKeyOncePerBurst() {
        SparseArray<ApplibSideMenuItem> items = new SparseArray<ApplibSideMenuItem>();
        // 1300 is put before 1000, but SparseArray keeps its keys sorted, so position 0 is the
        // premium item and position 1 is this one.
        items.put(1300, new ApplibSideMenuItem.Builder(activity, R.drawable.applib_ic_premium, R.string.applib_sidemenu_rateus_button).build());
        items.put(1000, ApplibSideMenuItem.Builder.createPremiumItem(activity).build());
        final List<Integer> clicked = new ArrayList<Integer>();
        ApplibSideMenuAdapter adapter = new ApplibSideMenuAdapter(activity, items) {
            @Override
            public void onItemSideMenuClicked(int menuId) {
                clicked.add(menuId);
            }
        };

        FrameLayout parent = new FrameLayout(activity);
        View first = adapter.getView(0, null, parent);
        TextView label = first.findViewById(R.id.menu_elem_tv);
        assertEquals("Premium", label.getText().toString());
        // The premium row shows its divider layout, and the row of the plainly built item has it
        // GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.menu_elem_divider_layout).getVisibility());
        View second = adapter.getView(1, null, parent);
        assertEquals(View.GONE, second.findViewById(R.id.menu_elem_divider_layout).getVisibility());

        label.performClick();
        // Both taps fall inside the 1.5 s window, so only one key is recorded.
        label.performClick();
        assertEquals("a second tap within 1.5 s is dropped", List.of(1000), clicked);
        // Binding the same convert view again restarts the throttle, so the next tap is reported
        // at once.
        adapter.getView(0, first, parent);
        label.performClick();
        assertEquals("a new bind starts the throttle over", List.of(1000, 1000), clicked);

        // Removal is by key, leaving one row whose id is its key, 1300.
        adapter.removeMenuItem(1000);
        assertEquals(1, adapter.getCount());
        assertEquals(1300, adapter.getItemId(0));
    }

    @Test
    public void rateUsItemDrawsItsStarsInTheStarFont() {
        ApplibSideMenuItem item = ApplibSideMenuItem.Builder.createRateUsItem(activity).build();
        Spanned text = (Spanned) item.getItemText();
        assertEquals("Rate us OOOOO", text.toString());
        CustomTypefaceSpan[] stars = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals(1, stars.length);
        // The span covers exactly the space and the five glyphs after the words, so the words keep
        // the normal font.
        assertEquals(" OOOOO", text.subSequence(text.getSpanStart(stars[0]), text.getSpanEnd(stars[0])).toString());
        assertTrue(item.isItemHasSeparatorBelow());
    }
}

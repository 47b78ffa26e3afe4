/*
 * Checks the view-scaling helper on a 320x480 dp mdpi screen, where one dp is one pixel, and
 * checks that a bug report can be assembled. fitView sizes a view from a drawable's pixel size and
 * a fraction of the screen width, and addMargins writes into the view's RelativeLayout params.
 */
package com.rennenia.applib.scaling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.BugReportMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ScaleUIElementTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void fitsAViewToTheScreenWidthAndPlacesItsMargins() {
        ScaleUIElement scale = new ScaleUIElement();
        // 320 and 480 match the configured qualifiers at mdpi, and getScreenHeight then reports
        // the same height.
        assertArrayEquals(new int[]{320, 480}, scale.getDisplaySize(activity, 0, 0));
        assertEquals(480, scale.getScreenHeight());

        View view = new View(activity);
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(view, new RelativeLayout.LayoutParams(10, 10));

        // a 48 px icon over half the width keeps its proportions: 160 x 160
        assertEquals(160, scale.fitView(activity.getResources(), view, 0.5, R.drawable.ic_launcher, false, true, false));
        // fitView writes both sides into the view's layout params, replacing the 10x10 the view
        // was added with.
        assertEquals(160, view.getLayoutParams().width);
        assertEquals(160, view.getLayoutParams().height);
        // an image narrower than its target keeps its own size
        scale.fitView(activity.getResources(), view, 0.5, R.drawable.ic_launcher, true, false, false);
        assertEquals(48, view.getLayoutParams().width);

        // The -1 for top leaves that margin at 0, while 5, 7 and 9 are set as given.
        scale.addMargins(view, 5, -1, 7, 9);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[]{5, 0, 7, 9}, new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin});
    }

    @Test
    public void bugReportGathersItsFields() {
        // sendReport answers true for this activity with a description and an address.
        assertTrue(BugReportMessage.sendReport(activity, "crash on start", "me@example.com"));
    }
}

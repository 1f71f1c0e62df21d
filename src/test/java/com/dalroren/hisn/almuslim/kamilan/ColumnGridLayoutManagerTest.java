/*
 * Checks how ColumnGridLayoutManager sets its span count from the width of the RecyclerView it
 * lays out, under a tablet configuration and a phone configuration.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Puts a 1200 by 800 px RecyclerView into an activity, with a layout manager asked for 2
     * columns, then idles the main looper so that layout runs and the span count is set.
     */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 800));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h1200dp-mdpi")
    public void widensTheSpanCountOnATablet() {
        // 1200 px, a target column of 360 px / 2 = 180 px: 7 columns of 171 px come closest.
        ColumnGridLayoutManager layoutManager = layOut();
        assertEquals(7, layoutManager.getSpanCount());

        // Attached again, as when its screen is rebuilt: the count is worked out anew from 2.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still 7 rather than a value worked out from 7.
        assertEquals(7, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void keepsTheSpanCountOnAPhone() {
        // Under the phone configuration the requested 2 columns stand, even at 1200 px wide.
        assertEquals(2, layOut().getSpanCount());
    }
}

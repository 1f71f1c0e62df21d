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
        assertEquals(7, layOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void keepsTheSpanCountOnAPhone() {
        assertEquals(2, layOut().getSpanCount());
    }
}

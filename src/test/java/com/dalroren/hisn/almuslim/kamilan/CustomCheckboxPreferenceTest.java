/*
 * Checks that binding a CustomCheckboxPreference to its own inflated layout turns off single-line
 * mode on the title, so that a long title can wrap.
 */
package com.dalroren.hisn.almuslim.kamilan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void bindingLetsTheTitleWrap() {
        Application context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        View view = LayoutInflater.from(context)
                .inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Forcing single-line mode first means the later assertFalse proves the binding changed
        // it, whatever the layout's default.
        title.setSingleLine(true);
        assertTrue(title.isSingleLine());

        // CreateInstanceForTests wraps the inflated view so that onBindViewHolder can be called
        // without a RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}

/*
 * A checkbox preference whose title wraps over several lines instead of being cut to one; the four
 * constructors mirror the superclass ones so it can be inflated from XML.
 */
package com.dalroren.hisn.almuslim.kamilan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The view is looked up after the superclass binds the row; a layout without a standard
        // title view yields null and is left unchanged.
        TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);

        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }

}

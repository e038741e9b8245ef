/*
 * Shows a checkbox preference whose title can wrap onto several lines, by changing the title view
 * after the standard binding is done.
 */
package com.dormevel.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The superclass binds first, so the title text is in place before its single-line mode is
        // turned off.
        super.onBindViewHolder(holder);
        TextView titleTextView = (TextView)holder.findViewById(android.R.id.title);
        // A layout with no view of id android.R.id.title makes the lookup return null, and the
        // title is then left unchanged.
        if(titleTextView != null) {
            // set Long text to multiple line text
            titleTextView.setSingleLine(false);
        }
    }
}

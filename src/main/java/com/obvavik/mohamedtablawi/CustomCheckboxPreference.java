/*
 * A checkbox preference whose title can wrap onto more than one line instead of being held to one;
 * the constructors only pass their arguments to the base class.
 */
package com.obvavik.mohamedtablawi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context)
    {
		super(context);
	}

	@Override public final void onBindViewHolder(PreferenceViewHolder holder)
    {
	    super.onBindViewHolder(holder);
	    
	    // Looked up after the base binding, using the framework's standard title id; if the bound
	    // layout has no such view, the title is left as the base class set it.
	    TextView titleView = (TextView)holder.findViewById(android.R.id.title);
	    
        if (titleView != null)
            titleView.setSingleLine(false);
	}
}

/*
 * Holds the integer range and default for a dialog-backed preference, read once from the XML
 * attributes when the preference is inflated. NumberPickerDialog uses the getters to fill in and
 * clamp the value.
 */
package com.dalmeria.piratecat.custom_preferences;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.preference.DialogPreference;
import android.util.AttributeSet;

import com.dalmeria.piratecat.R;

public class NumberPickerPreference extends DialogPreference {
    private final int maxValue;
    private final int minValue;
    private final int defaultValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttr = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        // The maximum defaults to 5 and the minimum to 0.
        maxValue = styledAttr.getInt(R.styleable.NumberPickerPreference_maxValue, 5);
        minValue = styledAttr.getInt(R.styleable.NumberPickerPreference_minValue, 0);
        // The default is read as raw text from the android:defaultValue attribute and must be an
        // integer literal, or parseInt throws during inflation.
        defaultValue = Integer.parseInt(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue"));
        styledAttr.recycle();
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }
}

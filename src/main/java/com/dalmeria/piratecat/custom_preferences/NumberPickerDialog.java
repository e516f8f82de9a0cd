package com.dalmeria.piratecat.custom_preferences;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.d;
import android.support.v7.preference.f;
import android.support.v7.preference.j;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.R;

public class NumberPickerDialog extends f {
    private EditText valueInput;

    /**
     * Title and summary are passed to toString directly, so the preference must have both set or
     * this throws.
     */
    public static NumberPickerDialog newInstance(NumberPickerPreference preference) {
        NumberPickerDialog fragment = new NumberPickerDialog();
        Bundle args = new Bundle(1);
        args.putString("key", preference.C());
        args.putString("title", preference.y().toString());
        args.putString("summary", preference.o().toString());
        args.putInt("minValue", preference.getMinValue());
        args.putInt("maxValue", preference.getMaxValue());
        fragment.g(args);
        return fragment;
    }

    private void configureWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if(window != null) {
            // Keeps the soft keyboard open so the number can be typed as soon as the dialog shows.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        View view = View.inflate(n(), R.layout.number_picker_dialog, null);
        TextView summary = view.findViewById(R.id.number_picker_preference_summary);
        summary.setText(af().o());
        SharedPreferences preferences = j.a(l());
        // When nothing is stored yet, the field shows the XML default instead.
        int value = preferences.getInt(i().getString("key"), ((NumberPickerPreference) af()).getDefaultValue());
        valueInput = view.findViewById(R.id.number_picker_preference_value);
        valueInput.setText(String.valueOf(value));
        d alertDialog = ThemeUtils.createAlertBuilder(n())
                .a(i().getString("title"))
                .b(view)
                .a(R.string.ok, this)
                .b(R.string.cancel, this)
                .b();
        // The window exists only once the dialog has been built, so this must follow the builder
        // call.
        configureWindow(alertDialog);
        return alertDialog;
    }

    @Override
    public void k(boolean positiveResult) {
        if(positiveResult) {
            SharedPreferences sharedPreferences = j.a(l());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int maxValue = ((NumberPickerPreference) af()).getMaxValue();
            int minValue = ((NumberPickerPreference) af()).getMinValue();

            String preferenceValueString = valueInput.getText().toString();
            // Empty or unparsable input falls back to the minimum value
            int validValue = minValue;
            try {
                if(!preferenceValueString.isEmpty()) {
                    int value = Integer.parseInt(preferenceValueString);
                    // Clamps into [min, max]; with min 0 and max 5, typing 9 stores 5 and typing
                    // -3 stores 0.
                    validValue = Math.min(Math.max(value, minValue), maxValue);
                }
            } catch (NumberFormatException ignored){}
            editor.putInt(i().getString("key"), validValue);
            editor.apply();
            // Also passes the stored value to the preference so listeners there see the same
            // clamped number.
            af().b(validValue);
        }
    }
}

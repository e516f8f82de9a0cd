/*
 * Shows an editable number for a NumberPickerPreference in an alert dialog. When OK is pressed, it
 * clamps the typed value into the preference's range, stores it in the default shared preferences
 * under the preference key and notifies the preference's change listener. newInstance packs the
 * key, labels and limits into the fragment arguments, onCreateDialog fills the field from storage,
 * and onDialogClosed reads the field back.
 */
package com.dalmeria.piratecat.custom_preferences;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.cattorrent.util.ThemeUtils;
import com.dalmeria.piratecat.R;

public class NumberPickerDialog extends PreferenceDialogFragmentCompat {
    /**
     * Set in onCreateDialog and read in onDialogClosed, so the dialog must have been created
     * before it is closed.
     */
    private EditText valueInput;

    public static NumberPickerDialog newInstance(NumberPickerPreference preference) {
        NumberPickerDialog fragment = new NumberPickerDialog();
        Bundle args = new Bundle(1);
        // The base dialog class uses the "key" argument to look its preference up again, and
        // onCreateDialog and onDialogClosed also read it as the storage key.
        args.putString("key", preference.getKey());
        args.putString("title", preference.getTitle().toString());
        args.putString("summary", preference.getSummary().toString());
        args.putInt("minValue", preference.getMinValue());
        args.putInt("maxValue", preference.getMaxValue());
        fragment.setArguments(args);
        return fragment;
    }

    private void configureWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if(window != null) {
            // Forces the soft keyboard open together with the dialog so the number can be typed
            // right away.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.number_picker_dialog, null);
        TextView summary = view.findViewById(R.id.number_picker_preference_summary);
        summary.setText(getPreference().getSummary());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When nothing has been stored under the key yet, the preference's parsed default is shown
        // instead.
        int value = preferences.getInt(getArguments().getString("key"), ((NumberPickerPreference) getPreference()).getDefaultValue());
        valueInput = view.findViewById(R.id.number_picker_preference_value);
        valueInput.setText(String.valueOf(value));
        // Both buttons report to this fragment, and the base class turns the pressed button into
        // the positiveResult flag passed to onDialogClosed.
        AlertDialog alertDialog = ThemeUtils.createAlertBuilder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(view)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
        configureWindow(alertDialog);
        return alertDialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int maxValue = ((NumberPickerPreference) getPreference()).getMaxValue();
            int minValue = ((NumberPickerPreference) getPreference()).getMinValue();

            String preferenceValueString = valueInput.getText().toString();
            // Empty or unparsable input falls back to the minimum value
            int validValue = minValue;
            try {
                if(!preferenceValueString.isEmpty()) {
                    int value = Integer.parseInt(preferenceValueString);
                    // Clamps into [min, max]. With min 0 and max 5, "9" stores 5, "-3" stores 0
                    // and "2" stores 2. Text that is too large for an int throws and keeps the
                    // minimum.
                    validValue = Math.min(Math.max(value, minValue), maxValue);
                }
            } catch (NumberFormatException ignored){}
            editor.putInt(getArguments().getString("key"), validValue);
            editor.apply();
            // The listener runs after the value has been written and its return value is not
            // checked, so the stored value stays either way.
            getPreference().callChangeListener(validValue);
        }
    }
}

package com.dalmeria.cattorrent.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Row backgrounds that show the selection.
 */
public class BackgroundUtils {

    /**
     * Selected or activated: the colour; otherwise transparent. Animated: state changes fade.
     */
    public static Drawable createBackground(Context context, int selectedColor, boolean animate) {
        StateListDrawable states = new StateListDrawable();
        ColorDrawable selected = new ColorDrawable(selectedColor);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_activated}, selected);
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        if (animate) {
            int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            states.setEnterFadeDuration(duration);
            states.setExitFadeDuration(duration);
        }
        return states;
    }
}

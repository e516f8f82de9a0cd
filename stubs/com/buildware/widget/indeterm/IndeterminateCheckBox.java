// Stand-in for com.buildware.widget.indeterm.IndeterminateCheckBox (a CheckBox with a third, indeterminate state; no registry serves it): the members callers use.
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class IndeterminateCheckBox extends CheckBox {
    private boolean indeterminate;

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** An indeterminate box is drawn faded; checking or unchecking it ends that state. */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        setAlpha(indeterminate ? 0.5f : 1f);
    }

    /** null is the indeterminate state. */
    public void setState(Boolean state) {
        if (state == null)
            setIndeterminate(true);
        else
            setChecked(state);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (indeterminate)
            setIndeterminate(false);
    }
}

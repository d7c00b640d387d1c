package com.peldafen.passenger.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.peldafen.passenger.data.ToolbarMode;

/**
 * The screens' own toolbar.
 */
public class MenuToolbar extends Toolbar {

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * BACK turns the logo into the navigation button, which goes back in the activity.
     */
    public void setMode(ToolbarMode mode) {
        if (mode == ToolbarMode.BACK) {
            setNavigationIcon(getLogo());
            setLogo(null);
            setNavigationOnClickListener(view -> ((Activity) getContext()).onBackPressed());
        }
    }
}

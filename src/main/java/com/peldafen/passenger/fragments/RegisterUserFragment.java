/*
 * Builds the registration screen from the shared register layout. It sets a back-mode toolbar and
 * hides the intro text, the social buttons and the continue button. It then copies email, first
 * name, last name and phone from the fragment arguments into their fields. When the
 * phone-verify-only flag is set in the arguments, it also hides the email, name, password and
 * terms views, leaving only the phone field of the form.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.views.MenuToolbar;

/**
 * Registration form on the shared register layout: email, name, phone, password and terms,
 * filled from the arguments. With bundle_phone_verify_only only the phone is shown.
 */
public class RegisterUserFragment extends BaseFragment {

    public static RegisterUserFragment getInstance() {
        return new RegisterUserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        MenuToolbar menuToolbar = rootView.findViewById(R.id.menu_toolbar);
        menuToolbar.setTitle(getString("title_register"));
        menuToolbar.setLogo(R.drawable.back_arrow);
        // Must come after setLogo: BACK mode moves the current logo into the navigation icon, so
        // in this order the back arrow becomes the button that goes back in the activity.
        menuToolbar.setMode(ToolbarMode.BACK);
        for (int id : new int[]{R.id.register_text, R.id.social_container, R.id.register_continue}) {
            rootView.findViewById(id).setVisibility(View.GONE);
        }

        // With no arguments an empty Bundle is read instead, so each field gets a null text and
        // the verify-only flag reads false.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        // Each pair holds a view id and the string resource whose text is the argument key,
        // resolved with getString in the loop below.
        int[][] fields = {{R.id.register_email, R.string.bundle_email}, {R.id.register_first_name, R.string.bundle_first_name},
                {R.id.register_last_name, R.string.bundle_last_name}, {R.id.register_phone, R.string.bundle_phone_number}};
        for (int[] field : fields) {
            ((TextView) rootView.findViewById(field[0])).setText(arguments.getString(getString(field[1])));
        }
        if (arguments.getBoolean(getString(R.string.bundle_phone_verify_only))) {
            for (int id : new int[]{R.id.register_email, R.id.name_container, R.id.register_password, R.id.terms_container}) {
                rootView.findViewById(id).setVisibility(View.GONE);
            }
        }
        return rootView;
    }
}

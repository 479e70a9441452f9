/*
 * Binds the fragment_about layout, a LinearLayout root with three Buttons and one TextView, into
 * one immutable object. Both inflate overloads inflate the layout detached so that bind receives
 * the layout's own root. They then attach it only when attachToParent is true. bind resolves the
 * four required descendants in a fixed order and fails on the first one that is absent, naming it
 * in a NullPointerException.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the FragmentAbout layout.
 */
public final class FragmentAboutBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * The button3dPartySoftware view in the FragmentAbout layout.
     */
    public final Button button3dPartySoftware;
    /**
     * The buttonLicenseAgreement view in the FragmentAbout layout.
     */
    public final Button buttonLicenseAgreement;
    /**
     * The buttonPrivatePolicy view in the FragmentAbout layout.
     */
    public final Button buttonPrivatePolicy;
    /**
     * The textBuildVersion view in the FragmentAbout layout.
     */
    public final TextView textBuildVersion;

    private FragmentAboutBinding(LinearLayout rootView, Button button3dPartySoftware,
            Button buttonLicenseAgreement, Button buttonPrivatePolicy, TextView textBuildVersion) {
        this.rootView = rootView;
        this.button3dPartySoftware = button3dPartySoftware;
        this.buttonLicenseAgreement = buttonLicenseAgreement;
        this.buttonPrivatePolicy = buttonPrivatePolicy;
        this.textBuildVersion = textBuildVersion;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentAboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing attachToParent true with a null parent fails at addView. A parent passed with false
     * is used only to build the root's layout params.
     */
    public static FragmentAboutBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAboutBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // findChildViewById looks only under the root, so a view carrying this id on the root
            // itself would not be found and would be reported missing.
            id = R.id.button3dPartySoftware;
            Button button3dPartySoftware = ViewBindings.findChildViewById(rootView, id);
            if (button3dPartySoftware == null) {
                break missingId;
            }

            id = R.id.buttonLicenseAgreement;
            Button buttonLicenseAgreement = ViewBindings.findChildViewById(rootView, id);
            if (buttonLicenseAgreement == null) {
                break missingId;
            }

            id = R.id.buttonPrivatePolicy;
            Button buttonPrivatePolicy = ViewBindings.findChildViewById(rootView, id);
            if (buttonPrivatePolicy == null) {
                break missingId;
            }

            // Checked last; for example, a layout that has all three buttons but no
            // textBuildVersion throws with that id in the message.
            id = R.id.textBuildVersion;
            TextView textBuildVersion = ViewBindings.findChildViewById(rootView, id);
            if (textBuildVersion == null) {
                break missingId;
            }

            return new FragmentAboutBinding((LinearLayout) rootView, button3dPartySoftware,
                    buttonLicenseAgreement, buttonPrivatePolicy, textBuildVersion);
        }
        // getResourceName turns the numeric id back into the package:type/entry form used in the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the fragment_about_external_licenses layout, a ScrollView root with one required TextView,
 * into an immutable object. inflate creates the view tree and bind wraps an existing one, so both
 * paths go through the same check.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the FragmentAboutExternalLicenses layout.
 */
public final class FragmentAboutExternalLicensesBinding implements ViewBinding {
    private final ScrollView rootView;
    /**
     * The text3dSoftFragment view in the FragmentAboutExternalLicenses layout.
     */
    public final TextView text3dSoftFragment;

    private FragmentAboutExternalLicensesBinding(ScrollView rootView,
            TextView text3dSoftFragment) {
        this.rootView = rootView;
        this.text3dSoftFragment = text3dSoftFragment;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static FragmentAboutExternalLicensesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentAboutExternalLicensesBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, which keeps the return value the ScrollView root rather
        // than the parent, as the cast in bind needs.
        View root = inflater.inflate(R.layout.fragment_about_external_licenses, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAboutExternalLicensesBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.text3dSoftFragment;
            // There is only one lookup, so the exception, when thrown, always names
            // text3dSoftFragment.
            TextView text3dSoftFragment = ViewBindings.findChildViewById(rootView, id);
            if (text3dSoftFragment == null) {
                break missingId;
            }

            // The root is cast only after the child is found, so a wrong root type shows up as
            // ClassCastException rather than as a missing id.
            return new FragmentAboutExternalLicensesBinding((ScrollView) rootView,
                    text3dSoftFragment);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the fragment_account_info layout, a ConstraintLayout root with one LinearLayout and six
 * TextViews, into one immutable object. Both inflate overloads inflate the layout detached, attach
 * it on request and call bind. bind resolves the seven required descendants in a fixed order,
 * keeping the current id so that the first absent one can be named. It builds the binding only
 * once all seven are found.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the FragmentAccountInfo layout.
 */
public final class FragmentAccountInfoBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    /**
     * The info_copy_data_button view in the FragmentAccountInfo layout.
     */
    public final TextView infoCopyDataButton;
    /**
     * The info_issuer_textView view in the FragmentAccountInfo layout.
     */
    public final TextView infoIssuerTextView;
    /**
     * The info_label_textView view in the FragmentAccountInfo layout.
     */
    public final TextView infoLabelTextView;
    /**
     * The info_linearLayout view in the FragmentAccountInfo layout.
     */
    public final LinearLayout infoLinearLayout;
    /**
     * The info_name_textView view in the FragmentAccountInfo layout.
     */
    public final TextView infoNameTextView;
    /**
     * The info_register_date_textView view in the FragmentAccountInfo layout.
     */
    public final TextView infoRegisterDateTextView;
    /**
     * The info_sn_textView view in the FragmentAccountInfo layout.
     */
    public final TextView infoSnTextView;

    /**
     * Private, so every instance comes from bind, which returns a binding only when all eight
     * references are non-null.
     */
    private FragmentAccountInfoBinding(ConstraintLayout rootView, TextView infoCopyDataButton,
            TextView infoIssuerTextView, TextView infoLabelTextView, LinearLayout infoLinearLayout,
            TextView infoNameTextView, TextView infoRegisterDateTextView,
            TextView infoSnTextView) {
        this.rootView = rootView;
        this.infoCopyDataButton = infoCopyDataButton;
        this.infoIssuerTextView = infoIssuerTextView;
        this.infoLabelTextView = infoLabelTextView;
        this.infoLinearLayout = infoLinearLayout;
        this.infoNameTextView = infoNameTextView;
        this.infoRegisterDateTextView = infoRegisterDateTextView;
        this.infoSnTextView = infoSnTextView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentAccountInfoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true requires a non-null parent because addView is called on it; a parent
     * passed with false is used only to create the root's layout params.
     */
    public static FragmentAccountInfoBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_account_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAccountInfoBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // Lookups follow alphabetical id order: copy data button, issuer, label, linear
            // layout, name, register date, sn. If only info_name_textView and info_sn_textView
            // were absent, the message would name info_name_textView.
            id = R.id.info_copy_data_button;
            TextView infoCopyDataButton = ViewBindings.findChildViewById(rootView, id);
            if (infoCopyDataButton == null) {
                break missingId;
            }

            id = R.id.info_issuer_textView;
            TextView infoIssuerTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoIssuerTextView == null) {
                break missingId;
            }

            id = R.id.info_label_textView;
            TextView infoLabelTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoLabelTextView == null) {
                break missingId;
            }

            // The only child that is not a TextView; if the view with this id has another type,
            // the assignment throws ClassCastException rather than reporting a missing id.
            id = R.id.info_linearLayout;
            LinearLayout infoLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (infoLinearLayout == null) {
                break missingId;
            }

            id = R.id.info_name_textView;
            TextView infoNameTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoNameTextView == null) {
                break missingId;
            }

            id = R.id.info_register_date_textView;
            TextView infoRegisterDateTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoRegisterDateTextView == null) {
                break missingId;
            }

            // The last lookup, reached only when the six before it succeeded.
            id = R.id.info_sn_textView;
            TextView infoSnTextView = ViewBindings.findChildViewById(rootView, id);
            if (infoSnTextView == null) {
                break missingId;
            }

            // The ConstraintLayout cast comes after all lookups, so a root of the wrong type is
            // detected only once every child exists.
            return new FragmentAccountInfoBinding((ConstraintLayout) rootView, infoCopyDataButton,
                    infoIssuerTextView, infoLabelTextView, infoLinearLayout, infoNameTextView,
                    infoRegisterDateTextView, infoSnTextView);
        }
        // id still holds the value set just before the failed lookup, since each break leaves the
        // block before id is reassigned.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the add_menu layout's FrameLayout root and its two LinearLayout children into one
 * immutable object. Callers either inflate the layout through an inflate overload, which always
 * ends in bind, or pass an already inflated root straight to bind. bind either returns a binding
 * whose fields are all non-null or throws a NullPointerException naming the first absent view.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the AddMenu layout.
 */
public final class AddMenuBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * The manually_add view in the AddMenu layout.
     */
    public final LinearLayout manuallyAdd;
    /**
     * The qr_scan view in the AddMenu layout.
     */
    public final LinearLayout qrScan;

    private AddMenuBinding(FrameLayout rootView, LinearLayout manuallyAdd, LinearLayout qrScan) {
        this.rootView = rootView;
        this.manuallyAdd = manuallyAdd;
        this.qrScan = qrScan;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static AddMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true the parent must be non-null, since addView is called on it; a null
     * parent only means the root gets no layout params built from a parent.
     */
    public static AddMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach so that it returns the layout root and not the
        // parent, which bind needs; attaching is then done separately with addView.
        View root = inflater.inflate(R.layout.add_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static AddMenuBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // findChildViewById looks only below the root, so these ids must sit on descendants
            // and not on the root itself.
            id = R.id.manually_add;
            LinearLayout manuallyAdd = ViewBindings.findChildViewById(rootView, id);
            if (manuallyAdd == null) {
                break missingId;
            }

            id = R.id.qr_scan;
            LinearLayout qrScan = ViewBindings.findChildViewById(rootView, id);
            if (qrScan == null) {
                break missingId;
            }

            return new AddMenuBinding((FrameLayout) rootView, manuallyAdd, qrScan);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a break, so id holds the first id whose lookup returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

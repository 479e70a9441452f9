/*
 * Binds the dialog_waiting layout, a FrameLayout root with a single required TextView, into an
 * immutable object that inflate creates from the layout resource or bind creates from an existing
 * root.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the DialogWaiting layout.
 */
public final class DialogWaitingBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * The textWaiting view in the DialogWaiting layout.
     */
    public final TextView textWaiting;

    private DialogWaitingBinding(FrameLayout rootView, TextView textWaiting) {
        this.rootView = rootView;
        this.textWaiting = textWaiting;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogWaitingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogWaitingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating detached keeps the returned view the layout root; attaching here would return
        // the parent instead, and the FrameLayout cast in bind would then apply to the wrong view.
        View root = inflater.inflate(R.layout.dialog_waiting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogWaitingBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.textWaiting;
            TextView textWaiting = ViewBindings.findChildViewById(rootView, id);
            if (textWaiting == null) {
                break missingId;
            }

            // The cast runs only after textWaiting is found, so a missing child is reported before
            // a wrong root type.
            return new DialogWaitingBinding((FrameLayout) rootView, textWaiting);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

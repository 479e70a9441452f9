/*
 * Binds the fast_help_layout layout, a LinearLayout root holding four TextViews, into one
 * immutable object. inflate inflates the layout detached, adds it to a parent when asked, and
 * passes it to bind. bind checks the four required descendants in a fixed order and returns the
 * binding only when all are present; otherwise it throws with the first absent id.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the FastHelpLayout layout.
 */
public final class FastHelpLayoutBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * The fast_help_bottom view in the FastHelpLayout layout.
     */
    public final TextView fastHelpBottom;
    /**
     * The fast_help_header_textView view in the FastHelpLayout layout.
     */
    public final TextView fastHelpHeaderTextView;
    /**
     * The fast_help_mid view in the FastHelpLayout layout.
     */
    public final TextView fastHelpMid;
    /**
     * The fast_help_top view in the FastHelpLayout layout.
     */
    public final TextView fastHelpTop;

    private FastHelpLayoutBinding(LinearLayout rootView, TextView fastHelpBottom,
            TextView fastHelpHeaderTextView, TextView fastHelpMid, TextView fastHelpTop) {
        this.rootView = rootView;
        this.fastHelpBottom = fastHelpBottom;
        this.fastHelpHeaderTextView = fastHelpHeaderTextView;
        this.fastHelpMid = fastHelpMid;
        this.fastHelpTop = fastHelpTop;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The one-argument form inflates without a parent, so the root's layout_ attributes have no
     * parent to build layout params from.
     */
    public static FastHelpLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FastHelpLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fast_help_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FastHelpLayoutBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // The lookup order is bottom, header, mid, top, which is alphabetical by id; if header
            // and top are both missing, the message names fast_help_header_textView.
            id = R.id.fast_help_bottom;
            TextView fastHelpBottom = ViewBindings.findChildViewById(rootView, id);
            if (fastHelpBottom == null) {
                break missingId;
            }

            id = R.id.fast_help_header_textView;
            TextView fastHelpHeaderTextView = ViewBindings.findChildViewById(rootView, id);
            if (fastHelpHeaderTextView == null) {
                break missingId;
            }

            id = R.id.fast_help_mid;
            TextView fastHelpMid = ViewBindings.findChildViewById(rootView, id);
            if (fastHelpMid == null) {
                break missingId;
            }

            // The last lookup, so it can fail only when the other three were found.
            id = R.id.fast_help_top;
            TextView fastHelpTop = ViewBindings.findChildViewById(rootView, id);
            if (fastHelpTop == null) {
                break missingId;
            }

            // The LinearLayout cast runs after every lookup succeeds, so a root of another type
            // throws ClassCastException instead of the missing-id error.
            return new FastHelpLayoutBinding((LinearLayout) rootView, fastHelpBottom,
                    fastHelpHeaderTextView, fastHelpMid, fastHelpTop);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

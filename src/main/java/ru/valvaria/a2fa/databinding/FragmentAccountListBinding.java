/*
 * Binds the fragment_account_list layout, a ConstraintLayout root with a RecyclerView and a
 * FrameLayout, into one immutable object. inflate inflates the layout detached, attaches it when
 * asked and calls bind. bind casts the root first, then requires both descendants and throws with
 * the first absent id.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the FragmentAccountList layout.
 */
public final class FragmentAccountListBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    /**
     * The root view of the FragmentAccountList layout.
     */
    public final ConstraintLayout layoutRoot;
    /**
     * The listAccounts view in the FragmentAccountList layout.
     */
    public final RecyclerView listAccounts;
    /**
     * The list_padding view in the FragmentAccountList layout.
     */
    public final FrameLayout listPadding;

    private FragmentAccountListBinding(ConstraintLayout rootView, ConstraintLayout layoutRoot,
            RecyclerView listAccounts, FrameLayout listPadding) {
        this.rootView = rootView;
        this.layoutRoot = layoutRoot;
        this.listAccounts = listAccounts;
        this.listPadding = listPadding;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static FragmentAccountListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentAccountListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating detached returns the layout root itself, which bind requires to be a
        // ConstraintLayout.
        View root = inflater.inflate(R.layout.fragment_account_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentAccountListBinding bind(View rootView) {
        // Cast before the labeled block, so a root that is not a ConstraintLayout fails with
        // ClassCastException before any lookup runs.
        ConstraintLayout layoutRoot = (ConstraintLayout) rootView;

        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // If listAccounts is missing, list_padding is never checked, so the message names
            // listAccounts even when both are absent.
            id = R.id.listAccounts;
            RecyclerView listAccounts = ViewBindings.findChildViewById(rootView, id);
            if (listAccounts == null) {
                break missingId;
            }

            id = R.id.list_padding;
            FrameLayout listPadding = ViewBindings.findChildViewById(rootView, id);
            if (listPadding == null) {
                break missingId;
            }

            return new FragmentAccountListBinding((ConstraintLayout) rootView, layoutRoot,
                    listAccounts, listPadding);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

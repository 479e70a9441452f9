/*
 * Binds the card_account_add layout, a ScrollView root holding a Guideline and a TextView, into
 * one immutable object. Both inflate overloads inflate the layout detached, add it to the parent
 * when asked, and pass the root to bind. bind checks the two required descendants in order and
 * either builds the binding or throws, naming the first missing id.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the CardAccountAdd layout.
 */
public final class CardAccountAddBinding implements ViewBinding {
    private final ScrollView rootView;
    /**
     * The root view of the CardAccountAdd layout.
     */
    public final ScrollView cardAddAccount;
    /**
     * The guideline2 view in the CardAccountAdd layout.
     */
    public final Guideline guideline2;
    /**
     * The label_textView view in the CardAccountAdd layout.
     */
    public final TextView labelTextView;

    private CardAccountAddBinding(ScrollView rootView, ScrollView cardAddAccount, Guideline guideline2,
            TextView labelTextView) {
        this.rootView = rootView;
        this.cardAddAccount = cardAddAccount;
        this.guideline2 = guideline2;
        this.labelTextView = labelTextView;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static CardAccountAddBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CardAccountAddBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.card_account_add, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CardAccountAddBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // The root is taken by cast rather than by lookup, because findChildViewById does not
            // match the root itself. A root of any other type fails here with ClassCastException
            // before any lookup runs.
            ScrollView cardAddAccount = (ScrollView) rootView;

            id = R.id.guideline2;
            Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
            if (guideline2 == null) {
                break missingId;
            }

            id = R.id.label_textView;
            TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
            if (labelTextView == null) {
                break missingId;
            }

            return new CardAccountAddBinding((ScrollView) rootView, cardAddAccount, guideline2, labelTextView);
        }
        // Built from the id of the lookup that failed; for example, if guideline2 is found but
        // label_textView is not, the message names label_textView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

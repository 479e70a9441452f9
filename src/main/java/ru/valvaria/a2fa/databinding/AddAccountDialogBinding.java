/*
 * Inflates the add_account_dialog layout and exposes its text input field and its input layout, a
 * back button, a platform Toolbar, a detection-state text view, a linear layout and a submit text
 * view. The inflate overloads inflate the layout, optionally add it to a parent, and hand the root
 * to bind. bind looks up all seven views by id in declaration order. It passes them to the private
 * constructor, or throws NullPointerException naming the first id it cannot find.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

public final class AddAccountDialogBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The edit text and its input layout are found separately by id; the edit text is not taken
     * from inside the input layout.
     */
    @NonNull
    public final TextInputEditText accountTicketEditText;

    @NonNull
    public final TextInputLayout accountTicketInputLayout;

    @NonNull
    public final ImageButton addManuallyBackButton;

    /**
     * This is android.widget.Toolbar, the framework class, not the androidx Toolbar used in
     * ActivityMainBinding. The element at add_manually_toolbar must be of the framework class for
     * bind to assign it.
     */
    @NonNull
    public final Toolbar addManuallyToolbar;

    @NonNull
    public final TextView detectionStateTextView;

    /**
     * The linear layout is a required lookup like the others; removing it makes bind fail with its
     * id.
     */
    @NonNull
    public final LinearLayout linearLayout;

    @NonNull
    public final TextView textSubmitAccount;

    private AddAccountDialogBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextInputEditText accountTicketEditText,
            @NonNull TextInputLayout accountTicketInputLayout,
            @NonNull ImageButton addManuallyBackButton, @NonNull Toolbar addManuallyToolbar,
            @NonNull TextView detectionStateTextView, @NonNull LinearLayout linearLayout,
            @NonNull TextView textSubmitAccount) {
        // All fields are final and are assigned only here, so a binding never changes which views
        // it refers to.
        this.rootView = rootView;
        this.accountTicketEditText = accountTicketEditText;
        this.accountTicketInputLayout = accountTicketInputLayout;
        this.addManuallyBackButton = addManuallyBackButton;
        this.addManuallyToolbar = addManuallyToolbar;
        this.detectionStateTextView = detectionStateTextView;
        this.linearLayout = linearLayout;
        this.textSubmitAccount = textSubmitAccount;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AddAccountDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the inflated root has no container layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AddAccountDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attach set to false and then added by hand. When
        // attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.add_account_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AddAccountDialogBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The search stops at the first missing view with id still set to that view's id. If both
        // the back button and textSubmitAccount are absent, for example, the break fires at
        // add_manually_backButton and only that id is reported.
        missingId: {
            id = R.id.account_ticket_editText;
            TextInputEditText accountTicketEditText = ViewBindings.findChildViewById(rootView, id);
            if (accountTicketEditText == null) {
                break missingId;
            }

            id = R.id.account_ticket_inputLayout;
            TextInputLayout accountTicketInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (accountTicketInputLayout == null) {
                break missingId;
            }

            id = R.id.add_manually_backButton;
            ImageButton addManuallyBackButton = ViewBindings.findChildViewById(rootView, id);
            if (addManuallyBackButton == null) {
                break missingId;
            }

            id = R.id.add_manually_toolbar;
            Toolbar addManuallyToolbar = ViewBindings.findChildViewById(rootView, id);
            if (addManuallyToolbar == null) {
                break missingId;
            }

            id = R.id.detection_state_textView;
            TextView detectionStateTextView = ViewBindings.findChildViewById(rootView, id);
            if (detectionStateTextView == null) {
                break missingId;
            }

            id = R.id.linearLayout;
            LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.textSubmitAccount;
            TextView textSubmitAccount = ViewBindings.findChildViewById(rootView, id);
            if (textSubmitAccount == null) {
                break missingId;
            }

            // The root is cast only after all seven lookups succeed. A root that is not a
            // ConstraintLayout throws ClassCastException here instead of the missing-view error.
            return new AddAccountDialogBinding((ConstraintLayout) rootView, accountTicketEditText,
                    accountTicketInputLayout, addManuallyBackButton, addManuallyToolbar,
                    detectionStateTextView, linearLayout, textSubmitAccount);
        }
        // getResourceName turns the numeric id left from the failed lookup into readable text for
        // the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

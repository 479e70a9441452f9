/*
 * Binds a notification card layout whose CardView root contains one auto-close TextView. inflate
 * builds the card and passes it to bind. bind confirms that the text view exists before wrapping
 * both views in the binding.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class RootNotifyBinding implements ViewBinding {
    private final CardView rootView;

    public final TextView autoCloseTextView;

    private RootNotifyBinding(CardView rootView, TextView autoCloseTextView) {
        this.rootView = rootView;
        this.autoCloseTextView = autoCloseTextView;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static RootNotifyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RootNotifyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the card itself, so bind sees the CardView
        // rather than the parent.
        View root = inflater.inflate(R.layout.root_notify, parent, false);
        // A non-null parent is required when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RootNotifyBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.auto_close_textView;
            TextView autoCloseTextView = ViewBindings.findChildViewById(rootView, id);
            if (autoCloseTextView == null) {
                break missingId;
            }
            // The layout root must be a CardView for this cast to succeed.
            return new RootNotifyBinding((CardView) rootView, autoCloseTextView);
        }
        // Reached only when auto_close_textView is absent; its full resource name goes into the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

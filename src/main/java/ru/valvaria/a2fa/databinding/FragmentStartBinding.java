/*
 * Binds the start screen's layout, a FrameLayout root holding a single loading TextView. inflate
 * builds the layout and passes its root to bind, which checks that the text view is present before
 * creating the binding.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class FragmentStartBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView textLoading;

    private FragmentStartBinding(FrameLayout rootView, TextView textLoading) {
        this.rootView = rootView;
        this.textLoading = textLoading;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the layout's own root as the return value; a parent, if given, only
        // supplies layout params.
        View root = inflater.inflate(R.layout.fragment_start, parent, false);
        // A true attachToParent requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentStartBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.textLoading;
            TextView textLoading = ViewBindings.findChildViewById(rootView, id);
            if (textLoading == null) {
                break missingId;
            }
            // The cast requires the layout root to be a FrameLayout.
            return new FragmentStartBinding((FrameLayout) rootView, textLoading);
        }
        // This is reached only when textLoading was not found; the exception message carries its
        // full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

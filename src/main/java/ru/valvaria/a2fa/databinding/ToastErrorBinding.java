/*
 * Binds an error toast layout made of an icon, a title and a message text inside a LinearLayout
 * root. inflate builds the layout and passes its root to bind. bind looks up the three child views
 * in order and throws on the first one missing. The root is stored twice, as the private root and
 * as the public layoutErrorToast field.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class ToastErrorBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView imageToastError;

    /**
     * Refers to the same object that getRoot returns, because bind assigns the root view to it.
     */
    public final LinearLayout layoutErrorToast;

    public final TextView textToastError;

    public final TextView textToastErrorTitle;

    private ToastErrorBinding(LinearLayout rootView, ImageView imageToastError,
            LinearLayout layoutErrorToast, TextView textToastError, TextView textToastErrorTitle) {
        this.rootView = rootView;
        this.imageToastError = imageToastError;
        this.layoutErrorToast = layoutErrorToast;
        this.textToastError = textToastError;
        this.textToastErrorTitle = textToastErrorTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToastErrorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToastErrorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.toast_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToastErrorBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.imageToastError;
            ImageView imageToastError = ViewBindings.findChildViewById(rootView, id);
            if (imageToastError == null) {
                break missingId;
            }
            // This view is taken from the root itself rather than looked up by ID, so it cannot
            // trigger the missing-view error. It only requires the root to be a LinearLayout.
            LinearLayout layoutErrorToast = (LinearLayout) rootView;
            id = R.id.textToastError;
            TextView textToastError = ViewBindings.findChildViewById(rootView, id);
            if (textToastError == null) {
                break missingId;
            }
            id = R.id.textToastErrorTitle;
            TextView textToastErrorTitle = ViewBindings.findChildViewById(rootView, id);
            if (textToastErrorTitle == null) {
                break missingId;
            }
            // The root is passed twice, once as rootView and once as layoutErrorToast, so both
            // fields point at one view.
            return new ToastErrorBinding((LinearLayout) rootView, imageToastError, layoutErrorToast,
                    textToastError, textToastErrorTitle);
        }
        // id still holds whichever of the three looked-up IDs failed. For example, a missing title
        // reports textToastErrorTitle.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Inflates the activity_upload_backup layout, which has a CoordinatorLayout root, and exposes its
 * skip button and toolbar. An inflate overload inflates the layout, optionally adds it to a
 * parent, and calls bind. bind finds both views by id and throws NullPointerException naming the
 * first one missing.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class ActivityUploadBackupBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * The field is typed Button, so the element at skip_btn must be a Button or a subclass of it.
     */
    @NonNull
    public final Button skipBtn;

    @NonNull
    public final Toolbar toolbar;

    private ActivityUploadBackupBinding(@NonNull CoordinatorLayout rootView, @NonNull Button skipBtn,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.skipBtn = skipBtn;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUploadBackupBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUploadBackupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The view is inflated detached and added manually, so attachToParent set to true needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_upload_backup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUploadBackupBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // skip_btn is checked before toolbar, so if both are missing the message names skip_btn.
        missingId: {
            id = R.id.skip_btn;
            Button skipBtn = ViewBindings.findChildViewById(rootView, id);
            if (skipBtn == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // This cast throws ClassCastException unless the root is a CoordinatorLayout.
            return new ActivityUploadBackupBinding((CoordinatorLayout) rootView, skipBtn, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

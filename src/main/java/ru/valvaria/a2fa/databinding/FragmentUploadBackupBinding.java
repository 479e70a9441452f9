/*
 * Binds the backup restore screen: a header, an instruction text, a password field wrapped in its
 * input layout, and a done control. inflate builds the layout and passes its root to bind. bind
 * finds the six required children in order and throws on the first one absent, naming it.
 * Otherwise it hands all six children and the RelativeLayout root to the private constructor,
 * which stores them in final public fields.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

public final class FragmentUploadBackupBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView enterPasswordTextView;

    /**
     * The inner edit field that holds the typed password, looked up separately from the
     * TextInputLayout that wraps it. Each needs its own ID in the layout.
     */
    public final TextInputEditText inputPasswordTextInputEditText;

    public final TextInputLayout inputPasswordTextInputLayout;

    public final TextView recoveryHeader;

    /**
     * Typed as a TextView, so the layout's done control must be a TextView or a subclass of it for
     * the assignment to hold.
     */
    public final TextView uploadBackupDoneButton;

    public final TextView uploadBackupInstructionTextView;

    private FragmentUploadBackupBinding(RelativeLayout rootView, TextView enterPasswordTextView,
            TextInputEditText inputPasswordTextInputEditText,
            TextInputLayout inputPasswordTextInputLayout, TextView recoveryHeader,
            TextView uploadBackupDoneButton, TextView uploadBackupInstructionTextView) {
        this.rootView = rootView;
        this.enterPasswordTextView = enterPasswordTextView;
        this.inputPasswordTextInputEditText = inputPasswordTextInputEditText;
        this.inputPasswordTextInputLayout = inputPasswordTextInputLayout;
        this.recoveryHeader = recoveryHeader;
        this.uploadBackupDoneButton = uploadBackupDoneButton;
        this.uploadBackupInstructionTextView = uploadBackupInstructionTextView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentUploadBackupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentUploadBackupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false makes inflate return the layout root itself instead of the parent, so bind
        // receives the view it expects.
        View root = inflater.inflate(R.layout.fragment_upload_backup, parent, false);
        // The caller must supply a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentUploadBackupBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so after a break it identifies the missing child for the
        // error message.
        int id;
        missingId: {
            id = R.id.enterPasswordTextView;
            TextView enterPasswordTextView = ViewBindings.findChildViewById(rootView, id);
            if (enterPasswordTextView == null) {
                break missingId;
            }
            id = R.id.inputPasswordTextInputEditText;
            TextInputEditText inputPasswordTextInputEditText = ViewBindings.findChildViewById(rootView, id);
            if (inputPasswordTextInputEditText == null) {
                break missingId;
            }
            id = R.id.inputPasswordTextInputLayout;
            TextInputLayout inputPasswordTextInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (inputPasswordTextInputLayout == null) {
                break missingId;
            }
            // The resource ID uses snake_case while the field uses camelCase. Renaming the view in
            // the layout changes this constant, not the field.
            id = R.id.recovery_header;
            TextView recoveryHeader = ViewBindings.findChildViewById(rootView, id);
            if (recoveryHeader == null) {
                break missingId;
            }
            id = R.id.upload_backup_done_button;
            TextView uploadBackupDoneButton = ViewBindings.findChildViewById(rootView, id);
            if (uploadBackupDoneButton == null) {
                break missingId;
            }
            id = R.id.upload_backup_instruction_textView;
            TextView uploadBackupInstructionTextView = ViewBindings.findChildViewById(rootView, id);
            if (uploadBackupInstructionTextView == null) {
                break missingId;
            }
            // Succeeds only if the layout root is a RelativeLayout; otherwise the cast throws
            // ClassCastException.
            return new FragmentUploadBackupBinding((RelativeLayout) rootView, enterPasswordTextView,
                    inputPasswordTextInputEditText, inputPasswordTextInputLayout, recoveryHeader,
                    uploadBackupDoneButton, uploadBackupInstructionTextView);
        }
        // For example, if the password edit field is absent, the message ends with the full name
        // of inputPasswordTextInputEditText, and none of the later lookups run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

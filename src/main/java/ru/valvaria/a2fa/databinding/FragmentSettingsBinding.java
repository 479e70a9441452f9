/*
 * Holds direct references to the settings screen's views: the security section with its biometric
 * and entry PIN switches, the backup section and the other section. The static inflate methods
 * build the layout and pass its root to bind. bind looks up each required child by ID in a fixed
 * order and stops at the first one missing. The private constructor then stores the views in final
 * fields, and getRoot hands back the top-level LinearLayout for the caller to place on screen.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * The layout's top-level view, kept private and exposed only through getRoot so callers get
     * the concrete LinearLayout type.
     */
    private final LinearLayout rootView;

    public final LinearLayout aboutLinearLayout;

    public final LinearLayout backupLinearLayout;

    public final TextView backupTextView;

    public final View biometricDivider;

    public final View biometricEntryPinDivider;

    public final LinearLayout biometricLinearLayout;

    public final SwitchCompat biometricSwitch;

    public final LinearLayout createBackupLinearLayout;

    public final LinearLayout entryPinLinearLayout;

    public final SwitchCompat entryPinSwitch;

    public final TextView labelSettingsTextView;

    public final TextView otherTextView;

    public final LinearLayout pinCodeLinearLayout;

    public final TextView securityTextView;

    public final LinearLayout uploadBackupLinearLayout;

    /**
     * Private, so bind is the only way to build an instance. Every field is therefore non-null,
     * because bind throws before reaching this call if any lookup fails.
     */
    private FragmentSettingsBinding(LinearLayout rootView, LinearLayout aboutLinearLayout,
            LinearLayout backupLinearLayout, TextView backupTextView, View biometricDivider,
            View biometricEntryPinDivider, LinearLayout biometricLinearLayout, SwitchCompat biometricSwitch,
            LinearLayout createBackupLinearLayout, LinearLayout entryPinLinearLayout, SwitchCompat entryPinSwitch,
            TextView labelSettingsTextView, TextView otherTextView, LinearLayout pinCodeLinearLayout,
            TextView securityTextView, LinearLayout uploadBackupLinearLayout) {
        this.rootView = rootView;
        this.aboutLinearLayout = aboutLinearLayout;
        this.backupLinearLayout = backupLinearLayout;
        this.backupTextView = backupTextView;
        this.biometricDivider = biometricDivider;
        this.biometricEntryPinDivider = biometricEntryPinDivider;
        this.biometricLinearLayout = biometricLinearLayout;
        this.biometricSwitch = biometricSwitch;
        this.createBackupLinearLayout = createBackupLinearLayout;
        this.entryPinLinearLayout = entryPinLinearLayout;
        this.entryPinSwitch = entryPinSwitch;
        this.labelSettingsTextView = labelSettingsTextView;
        this.otherTextView = otherTextView;
        this.pinCodeLinearLayout = pinCodeLinearLayout;
        this.securityTextView = securityTextView;
        this.uploadBackupLinearLayout = uploadBackupLinearLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflated root gets no layout params from a container, and nothing
        // is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // LayoutInflater.inflate returns the parent rather than the layout's own root when
        // attachToRoot is true. Passing false keeps the layout root, which is what bind needs; the
        // parent still supplies layout params.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // Always holds the ID of the most recent lookup, so after a break it names exactly the
        // view that was not found.
        int id;
        // A break out of this labeled block skips the return and falls through to the exception
        // below. This lets each null check share one failure path.
        missingId: {
            // Lookups run in this fixed order, and only the first missing view is reported. For
            // example, if both backup_textView and security_textView are absent, the error names
            // backup_textView.
            id = R.id.about_linearLayout;
            LinearLayout aboutLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (aboutLinearLayout == null) {
                break missingId;
            }
            id = R.id.backup_linearLayout;
            LinearLayout backupLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (backupLinearLayout == null) {
                break missingId;
            }
            id = R.id.backup_textView;
            TextView backupTextView = ViewBindings.findChildViewById(rootView, id);
            if (backupTextView == null) {
                break missingId;
            }
            id = R.id.biometric_divider;
            View biometricDivider = ViewBindings.findChildViewById(rootView, id);
            if (biometricDivider == null) {
                break missingId;
            }
            id = R.id.biometric_entryPin_divider;
            View biometricEntryPinDivider = ViewBindings.findChildViewById(rootView, id);
            if (biometricEntryPinDivider == null) {
                break missingId;
            }
            id = R.id.biometric_linearLayout;
            LinearLayout biometricLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (biometricLinearLayout == null) {
                break missingId;
            }
            id = R.id.biometric_switch;
            SwitchCompat biometricSwitch = ViewBindings.findChildViewById(rootView, id);
            if (biometricSwitch == null) {
                break missingId;
            }
            id = R.id.create_backup_linearLayout;
            LinearLayout createBackupLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (createBackupLinearLayout == null) {
                break missingId;
            }
            id = R.id.entry_pin_linearLayout;
            LinearLayout entryPinLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (entryPinLinearLayout == null) {
                break missingId;
            }
            id = R.id.entry_pin_switch;
            SwitchCompat entryPinSwitch = ViewBindings.findChildViewById(rootView, id);
            if (entryPinSwitch == null) {
                break missingId;
            }
            id = R.id.label_settings_textView;
            TextView labelSettingsTextView = ViewBindings.findChildViewById(rootView, id);
            if (labelSettingsTextView == null) {
                break missingId;
            }
            id = R.id.other_textView;
            TextView otherTextView = ViewBindings.findChildViewById(rootView, id);
            if (otherTextView == null) {
                break missingId;
            }
            id = R.id.pin_code_linearLayout;
            LinearLayout pinCodeLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (pinCodeLinearLayout == null) {
                break missingId;
            }
            id = R.id.security_textView;
            TextView securityTextView = ViewBindings.findChildViewById(rootView, id);
            if (securityTextView == null) {
                break missingId;
            }
            id = R.id.upload_backup_linearLayout;
            LinearLayout uploadBackupLinearLayout = ViewBindings.findChildViewById(rootView, id);
            if (uploadBackupLinearLayout == null) {
                break missingId;
            }
            // rootView must actually be a LinearLayout; any other root type makes this cast throw
            // ClassCastException.
            return new FragmentSettingsBinding((LinearLayout) rootView, aboutLinearLayout,
                    backupLinearLayout, backupTextView, biometricDivider, biometricEntryPinDivider,
                    biometricLinearLayout, biometricSwitch, createBackupLinearLayout,
                    entryPinLinearLayout, entryPinSwitch, labelSettingsTextView, otherTextView,
                    pinCodeLinearLayout, securityTextView, uploadBackupLinearLayout);
        }
        // getResourceName returns the full "package:type/entry" form. For example, a missing
        // switch yields a name ending in "id/biometric_switch".
        String missingId = rootView.getResources().getResourceName(id);
        // The resulting message reads "Missing required view with ID: " followed by that full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

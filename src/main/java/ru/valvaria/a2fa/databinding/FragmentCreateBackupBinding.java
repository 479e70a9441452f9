/*
 * Holds typed references to the RelativeLayout at the top of fragment_create_backup and eight of
 * its descendant views. Either inflate overload builds the tree and passes it to bind, which finds
 * each view by id in a fixed order and builds the binding only when all are present; otherwise it
 * throws a NullPointerException naming the first id it could not find.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

/**
 * Instances exist only through bind and hold final references, so they stay the same for the life
 * of the inflated tree.
 */
public final class FragmentCreateBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The edit text and its TextInputLayout are looked up by separate ids, so each must carry its
   * own id in the layout.
   */
  @NonNull
  public final TextInputEditText confirmPasswordTextInputEditText;

  @NonNull
  public final TextInputLayout confirmPasswordTextInputLayout;

  /**
   * Typed as TextView although named as a button, so any TextView subclass, Button included, fits
   * this id.
   */
  @NonNull
  public final TextView createBackupDoneButton;

  @NonNull
  public final ScrollView createBackupScrollView;

  @NonNull
  public final TextInputEditText createPasswordTextInputEditText;

  @NonNull
  public final TextInputLayout createPasswordTextInputLayout;

  @NonNull
  public final SwitchCompat enablePassword;

  @NonNull
  public final LinearLayout passwordLayout;

  private FragmentCreateBackupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText confirmPasswordTextInputEditText,
      @NonNull TextInputLayout confirmPasswordTextInputLayout,
      @NonNull TextView createBackupDoneButton, @NonNull ScrollView createBackupScrollView,
      @NonNull TextInputEditText createPasswordTextInputEditText,
      @NonNull TextInputLayout createPasswordTextInputLayout,
      @NonNull SwitchCompat enablePassword, @NonNull LinearLayout passwordLayout) {
    this.rootView = rootView;
    this.confirmPasswordTextInputEditText = confirmPasswordTextInputEditText;
    this.confirmPasswordTextInputLayout = confirmPasswordTextInputLayout;
    this.createBackupDoneButton = createBackupDoneButton;
    this.createBackupScrollView = createBackupScrollView;
    this.createPasswordTextInputEditText = createPasswordTextInputEditText;
    this.createPasswordTextInputLayout = createPasswordTextInputLayout;
    this.enablePassword = enablePassword;
    this.passwordLayout = passwordLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only feeds layout params to the inflater here; when attachToParent is true the view
    // is added by hand, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_create_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateBackupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out with id holding the missing id, and the lines after this block
    // run only then; for example, if create_backup_scrollView is absent, the three lookups before
    // it succeed and the rest are skipped.
    missingId: {
      id = R.id.confirmPasswordTextInputEditText;
      // The result of findChildViewById is cast to TextInputEditText at this assignment, so a
      // different view type at this id throws ClassCastException.
      TextInputEditText confirmPasswordTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordTextInputEditText == null) {
        break missingId;
      }

      id = R.id.confirmPasswordTextInputLayout;
      TextInputLayout confirmPasswordTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordTextInputLayout == null) {
        break missingId;
      }

      id = R.id.create_backup_done_button;
      TextView createBackupDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupDoneButton == null) {
        break missingId;
      }

      id = R.id.create_backup_scrollView;
      ScrollView createBackupScrollView = ViewBindings.findChildViewById(rootView, id);
      if (createBackupScrollView == null) {
        break missingId;
      }

      id = R.id.createPasswordTextInputEditText;
      TextInputEditText createPasswordTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (createPasswordTextInputEditText == null) {
        break missingId;
      }

      id = R.id.createPasswordTextInputLayout;
      TextInputLayout createPasswordTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (createPasswordTextInputLayout == null) {
        break missingId;
      }

      id = R.id.enable_password;
      SwitchCompat enablePassword = ViewBindings.findChildViewById(rootView, id);
      if (enablePassword == null) {
        break missingId;
      }

      id = R.id.password_layout;
      LinearLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout here, after every child was found.
      return new FragmentCreateBackupBinding((RelativeLayout) rootView,
          confirmPasswordTextInputEditText, confirmPasswordTextInputLayout, createBackupDoneButton,
          createBackupScrollView, createPasswordTextInputEditText, createPasswordTextInputLayout,
          enablePassword, passwordLayout);
    }
    // The resource name is in package:type/entry form, so the message names the exact id to
    // restore in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

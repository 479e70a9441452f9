/*
 * Holds typed references to the fragment_enter_backup_pin views: a ConstraintLayout root, ten
 * digit buttons, backspace, biometric and empty buttons, and the text, layout and guideline views
 * around them. Either inflate overload builds the tree and passes it to bind, which looks up each
 * child by id in a fixed order and either returns the binding or throws a NullPointerException
 * naming the first missing id. The root is bound twice, as rootView for getRoot and as the public
 * layoutRoot field, and both refer to one object.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

/**
 * All fields are final and set once in the private constructor, which only bind calls after every
 * lookup succeeded.
 */
public final class FragmentEnterBackupPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backupPinDescription;

  @NonNull
  public final ImageButton buttonBiometric;

  @NonNull
  public final Button buttonEmpty;

  @NonNull
  public final Button buttonPin0;

  @NonNull
  public final Button buttonPin1;

  @NonNull
  public final Button buttonPin2;

  @NonNull
  public final Button buttonPin3;

  @NonNull
  public final Button buttonPin4;

  @NonNull
  public final Button buttonPin5;

  @NonNull
  public final Button buttonPin6;

  @NonNull
  public final Button buttonPin7;

  @NonNull
  public final Button buttonPin8;

  @NonNull
  public final Button buttonPin9;

  @NonNull
  public final ImageButton buttonPinBackSpace;

  /**
   * A Guideline is a ConstraintLayout helper view, yet it is found and checked like any other
   * child, so removing it from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout layoutEnterPin;

  /**
   * Not looked up by id: bind assigns the root itself, cast to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout layoutRoot;

  /**
   * Typed as the app's TableLayoutMaxHalfHeight, so the view at tableEnterPin must be that class
   * or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textWaitUnlockPin;

  private FragmentEnterBackupPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView backupPinDescription, @NonNull ImageButton buttonBiometric,
      @NonNull Button buttonEmpty, @NonNull Button buttonPin0, @NonNull Button buttonPin1,
      @NonNull Button buttonPin2, @NonNull Button buttonPin3, @NonNull Button buttonPin4,
      @NonNull Button buttonPin5, @NonNull Button buttonPin6, @NonNull Button buttonPin7,
      @NonNull Button buttonPin8, @NonNull Button buttonPin9,
      @NonNull ImageButton buttonPinBackSpace, @NonNull Guideline guideline,
      @NonNull LinearLayout layoutEnterPin, @NonNull ConstraintLayout layoutRoot,
      @NonNull TableLayoutMaxHalfHeight tableEnterPin, @NonNull TextView textPinCode,
      @NonNull TextView textView, @NonNull TextView textWaitUnlockPin) {
    this.rootView = rootView;
    this.backupPinDescription = backupPinDescription;
    this.buttonBiometric = buttonBiometric;
    this.buttonEmpty = buttonEmpty;
    this.buttonPin0 = buttonPin0;
    this.buttonPin1 = buttonPin1;
    this.buttonPin2 = buttonPin2;
    this.buttonPin3 = buttonPin3;
    this.buttonPin4 = buttonPin4;
    this.buttonPin5 = buttonPin5;
    this.buttonPin6 = buttonPin6;
    this.buttonPin7 = buttonPin7;
    this.buttonPin8 = buttonPin8;
    this.buttonPin9 = buttonPin9;
    this.buttonPinBackSpace = buttonPinBackSpace;
    this.guideline = guideline;
    this.layoutEnterPin = layoutEnterPin;
    this.layoutRoot = layoutRoot;
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
    this.textView = textView;
    this.textWaitUnlockPin = textWaitUnlockPin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object as layoutRoot.
    return rootView;
  }

  @NonNull
  public static FragmentEnterBackupPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater drops the layout_ attributes on the root element of
    // fragment_enter_backup_pin.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEnterBackupPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is only a source of layout params here; attachment happens below when asked, and
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_enter_backup_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEnterBackupPinBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // On a failed lookup, control breaks to the lines after this block with id naming that view;
    // success returns from inside, so those lines run only on failure and later views go
    // unchecked.
    missingId: {
      id = R.id.backupPinDescription;
      TextView backupPinDescription = ViewBindings.findChildViewById(rootView, id);
      if (backupPinDescription == null) {
        break missingId;
      }

      id = R.id.buttonBiometric;
      ImageButton buttonBiometric = ViewBindings.findChildViewById(rootView, id);
      if (buttonBiometric == null) {
        break missingId;
      }

      id = R.id.buttonEmpty;
      Button buttonEmpty = ViewBindings.findChildViewById(rootView, id);
      if (buttonEmpty == null) {
        break missingId;
      }

      // The ten digit buttons are checked 0 through 9; if, say, buttonPin4 is missing, buttons 0
      // to 3 are found and the error names buttonPin4.
      id = R.id.buttonPin0;
      Button buttonPin0 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin0 == null) {
        break missingId;
      }

      id = R.id.buttonPin1;
      Button buttonPin1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin1 == null) {
        break missingId;
      }

      id = R.id.buttonPin2;
      Button buttonPin2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin2 == null) {
        break missingId;
      }

      id = R.id.buttonPin3;
      Button buttonPin3 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin3 == null) {
        break missingId;
      }

      id = R.id.buttonPin4;
      Button buttonPin4 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin4 == null) {
        break missingId;
      }

      id = R.id.buttonPin5;
      Button buttonPin5 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin5 == null) {
        break missingId;
      }

      id = R.id.buttonPin6;
      Button buttonPin6 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin6 == null) {
        break missingId;
      }

      id = R.id.buttonPin7;
      Button buttonPin7 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin7 == null) {
        break missingId;
      }

      id = R.id.buttonPin8;
      Button buttonPin8 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin8 == null) {
        break missingId;
      }

      id = R.id.buttonPin9;
      Button buttonPin9 = ViewBindings.findChildViewById(rootView, id);
      if (buttonPin9 == null) {
        break missingId;
      }

      id = R.id.buttonPinBackSpace;
      ImageButton buttonPinBackSpace = ViewBindings.findChildViewById(rootView, id);
      if (buttonPinBackSpace == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.layoutEnterPin;
      LinearLayout layoutEnterPin = ViewBindings.findChildViewById(rootView, id);
      if (layoutEnterPin == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so the root cannot be found that way and
      // is cast directly; a root of another type throws ClassCastException here, before the
      // remaining lookups. id still holds layoutEnterPin at this point, but nothing in this step
      // can break out.
      ConstraintLayout layoutRoot = (ConstraintLayout) rootView;

      id = R.id.tableEnterPin;
      TableLayoutMaxHalfHeight tableEnterPin = ViewBindings.findChildViewById(rootView, id);
      if (tableEnterPin == null) {
        break missingId;
      }

      id = R.id.textPinCode;
      TextView textPinCode = ViewBindings.findChildViewById(rootView, id);
      if (textPinCode == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textWaitUnlockPin;
      TextView textWaitUnlockPin = ViewBindings.findChildViewById(rootView, id);
      if (textWaitUnlockPin == null) {
        break missingId;
      }

      // The root cast here and the layoutRoot cast above yield the same reference.
      return new FragmentEnterBackupPinBinding((ConstraintLayout) rootView, backupPinDescription,
          buttonBiometric, buttonEmpty, buttonPin0, buttonPin1, buttonPin2, buttonPin3, buttonPin4,
          buttonPin5, buttonPin6, buttonPin7, buttonPin8, buttonPin9, buttonPinBackSpace, guideline,
          layoutEnterPin, layoutRoot, tableEnterPin, textPinCode, textView, textWaitUnlockPin);
    }
    // getResourceName returns package:type/entry, so the message ends with id/ followed by the
    // missing entry name, such as id/textWaitUnlockPin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

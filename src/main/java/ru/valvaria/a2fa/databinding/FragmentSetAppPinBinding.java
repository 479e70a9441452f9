/*
 * Exposes typed references to the keypad of fragment_set_app_pin: ten digit buttons, a backspace
 * image button, a TableLayoutMaxHalfHeight table, pin code and description texts and a Guideline,
 * under a ConstraintLayout root. inflate loads the layout and passes the root to bind, which
 * resolves every id in a fixed order and constructs the object only when all are found. Otherwise
 * it throws naming the first missing id. The keypad fields share names and ids with
 * FragmentEnterJasTicketPinBinding, but the two classes share no supertype beyond ViewBinding, so
 * code using those fields must be written for each class.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public final class FragmentSetAppPinBinding implements ViewBinding {
  /**
   * bind casts the root to ConstraintLayout, so the layout's top element must be one or a
   * subclass; getRoot returns this view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each digit key has its own field and lookup, so changing the keypad means editing the field,
   * the constructor and bind together.
   */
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

  /**
   * Typed ImageButton, so the view under buttonPinBackSpace must be an ImageButton or a subclass.
   */
  @NonNull
  public final ImageButton buttonPinBackSpace;

  /**
   * The Guideline is required like every other child, so a layout without it fails to bind even
   * though it is only a layout helper.
   */
  @NonNull
  public final Guideline guideline;

  /**
   * Its id is spelled pin_description_textView, unlike the camelCase ids of the other keypad
   * views.
   */
  @NonNull
  public final TextView pinDescriptionTextView;

  /**
   * Assigned from the lookup as this project type, so a view of another class under tableEnterPin
   * throws ClassCastException in bind.
   */
  @NonNull
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  /**
   * Private, so bind is the only caller and calls it only after all fifteen lookups succeed.
   */
  private FragmentSetAppPinBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonPin0,
      @NonNull Button buttonPin1, @NonNull Button buttonPin2, @NonNull Button buttonPin3,
      @NonNull Button buttonPin4, @NonNull Button buttonPin5, @NonNull Button buttonPin6,
      @NonNull Button buttonPin7, @NonNull Button buttonPin8, @NonNull Button buttonPin9,
      @NonNull ImageButton buttonPinBackSpace, @NonNull Guideline guideline,
      @NonNull TextView pinDescriptionTextView, @NonNull TableLayoutMaxHalfHeight tableEnterPin,
      @NonNull TextView textPinCode) {
    this.rootView = rootView;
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
    this.pinDescriptionTextView = pinDescriptionTextView;
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
  }

  /**
   * Meets ViewBinding while returning the narrower ConstraintLayout type.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSetAppPinBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and false: the root is not attached and gets no layout params generated from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSetAppPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching is done by addView below so inflate
    // returns the layout's own root, which bind needs.
    View root = inflater.inflate(R.layout.fragment_set_app_pin, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works for any view inflated from fragment_set_app_pin, not only one produced by inflate.
   */
  @NonNull
  public static FragmentSetAppPinBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its resource name can be reported.
    int id;
    missingId: {
      // Example: with fifteen lookups, if guideline is missing the eleven before it have
      // succeeded, id holds R.id.guideline at the break, and pin_description_textView,
      // tableEnterPin and textPinCode are not checked.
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

      id = R.id.pin_description_textView;
      TextView pinDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (pinDescriptionTextView == null) {
        break missingId;
      }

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

      // The cast comes after every lookup, so a root that is not a ConstraintLayout but has all
      // children throws ClassCastException, while one missing a child reports that id first.
      return new FragmentSetAppPinBinding((ConstraintLayout) rootView, buttonPin0, buttonPin1,
          buttonPin2, buttonPin3, buttonPin4, buttonPin5, buttonPin6, buttonPin7, buttonPin8,
          buttonPin9, buttonPinBackSpace, guideline, pinDescriptionTextView, tableEnterPin,
          textPinCode);
    }
    // getResourceName gives the full package:type/entry name of the first missing id for the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

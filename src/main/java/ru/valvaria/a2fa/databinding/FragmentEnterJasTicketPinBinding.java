/*
 * Wraps the view tree of the fragment_enter_jas_ticket_pin layout in one object with typed
 * references to its digit keypad, backspace key, pin table and pin code text. Both inflate
 * overloads load the layout and pass its root to bind. bind looks up each required id beneath that
 * root in a fixed order, casts the root to LinearLayout, and only then calls the private
 * constructor. If any id is absent, bind throws instead of returning a partly filled object, so
 * every public field is non-null once an instance exists.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public final class FragmentEnterJasTicketPinBinding implements ViewBinding {
  /**
   * The view that bind received, already cast to LinearLayout; getRoot hands it back so callers
   * can place the whole layout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each digit key 0 through 9 has its own field and its own id lookup in bind rather than an
   * array, so adding or removing a key means changing the field, the constructor and bind
   * together.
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
   * Typed ImageButton, not Button, so the layout must declare an ImageButton (or subclass) under
   * this id.
   */
  @NonNull
  public final ImageButton buttonPinBackSpace;

  /**
   * The lookup in bind assigns to this project type, so a view of another class under
   * tableEnterPin fails with ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after all thirteen
   * lookups succeed.
   */
  private FragmentEnterJasTicketPinBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonPin0, @NonNull Button buttonPin1, @NonNull Button buttonPin2,
      @NonNull Button buttonPin3, @NonNull Button buttonPin4, @NonNull Button buttonPin5,
      @NonNull Button buttonPin6, @NonNull Button buttonPin7, @NonNull Button buttonPin8,
      @NonNull Button buttonPin9, @NonNull ImageButton buttonPinBackSpace,
      @NonNull TableLayoutMaxHalfHeight tableEnterPin, @NonNull TextView textPinCode) {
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
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
  }

  /**
   * Meets the ViewBinding contract while returning the narrower LinearLayout type.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnterJasTicketPinBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the view is not attached and its root gets no layout params
    // generated from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEnterJasTicketPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets it supply layout params for the inflated root; attaching is left to
    // the explicit addView so inflate returns the layout's own root, not the parent, and bind gets
    // the right view.
    View root = inflater.inflate(R.layout.fragment_enter_jas_ticket_pin, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from this layout, not only through inflate.
   */
  @NonNull
  public static FragmentEnterJasTicketPinBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its resource name can be reported.
    int id;
    missingId: {
      // Example: if buttonPin3 is missing, id still holds R.id.buttonPin3 at the break, the
      // lookups after it are skipped, and the message names buttonPin3 even if buttonPin9 is also
      // absent.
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

      // The cast runs only after every lookup succeeds, so a wrong root type with missing children
      // reports the missing id first.
      return new FragmentEnterJasTicketPinBinding((LinearLayout) rootView, buttonPin0, buttonPin1,
          buttonPin2, buttonPin3, buttonPin4, buttonPin5, buttonPin6, buttonPin7, buttonPin8,
          buttonPin9, buttonPinBackSpace, tableEnterPin, textPinCode);
    }
    // getResourceName turns the int id into its full package:type/entry name for the message; the
    // exception type is NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates the activity_unlock_app layout and exposes the following as typed fields: a ten-digit
 * PIN keypad with backspace, biometric and empty buttons; three text views around the PIN; a
 * clear-data view inside its own constraint layout; and a TableLayoutMaxHalfHeight table. The
 * inflate overloads inflate the layout, optionally add the root to a parent, and pass it to bind.
 * bind makes 21 id lookups in a fixed order and also takes the root itself as layoutRoot. Only if
 * every lookup succeeds does it call the private constructor, so each public field of an instance
 * holds a view found in the layout.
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

public final class ActivityUnlockAppBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * buttonBiometric is an ImageButton, not a Button, so the layout element at this id must be an
     * ImageButton or a subclass of it.
     */
    @NonNull
    public final ImageButton buttonBiometric;

    @NonNull
    public final Button buttonEmpty;

    /**
     * The ten digit buttons, buttonPin0 to buttonPin9, are separate fields in digit order. Each
     * one is its own required lookup, so removing any digit from the layout makes bind fail.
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

    @NonNull
    public final ImageButton buttonPinBackSpace;

    /**
     * clearDataButton is typed as TextView, so any TextView subclass at this id, Button included,
     * passes the lookup.
     */
    @NonNull
    public final TextView clearDataButton;

    /**
     * This nested ConstraintLayout is found by id and is a different view from the root.
     */
    @NonNull
    public final ConstraintLayout deleteDataConstraintLayout;

    @NonNull
    public final Guideline guideline;

    @NonNull
    public final LinearLayout layoutEnterPin;

    /**
     * layoutRoot is the root view cast to ConstraintLayout, so it is the same object that getRoot
     * returns.
     */
    @NonNull
    public final ConstraintLayout layoutRoot;

    @NonNull
    public final TextView middlePinTextView;

    /**
     * TableLayoutMaxHalfHeight is the project's own view class. The element at tableEnterPin must
     * be of that class for the assignment in bind to succeed.
     */
    @NonNull
    public final TableLayoutMaxHalfHeight tableEnterPin;

    @NonNull
    public final TextView textPinCode;

    @NonNull
    public final TextView topPinTextView;

    /**
     * The constructor takes 23 parameters, and many share the types Button or TextView. Swapping
     * two of them in the call from bind would still compile and silently bind the wrong view, so
     * the argument order must match the parameter order exactly.
     */
    private ActivityUnlockAppBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton buttonBiometric, @NonNull Button buttonEmpty,
            @NonNull Button buttonPin0, @NonNull Button buttonPin1, @NonNull Button buttonPin2,
            @NonNull Button buttonPin3, @NonNull Button buttonPin4, @NonNull Button buttonPin5,
            @NonNull Button buttonPin6, @NonNull Button buttonPin7, @NonNull Button buttonPin8,
            @NonNull Button buttonPin9, @NonNull ImageButton buttonPinBackSpace,
            @NonNull TextView clearDataButton,
            @NonNull ConstraintLayout deleteDataConstraintLayout, @NonNull Guideline guideline,
            @NonNull LinearLayout layoutEnterPin, @NonNull ConstraintLayout layoutRoot,
            @NonNull TextView middlePinTextView,
            @NonNull TableLayoutMaxHalfHeight tableEnterPin, @NonNull TextView textPinCode,
            @NonNull TextView topPinTextView) {
        this.rootView = rootView;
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
        this.clearDataButton = clearDataButton;
        this.deleteDataConstraintLayout = deleteDataConstraintLayout;
        this.guideline = guideline;
        this.layoutEnterPin = layoutEnterPin;
        this.layoutRoot = layoutRoot;
        this.middlePinTextView = middlePinTextView;
        this.tableEnterPin = tableEnterPin;
        this.textPinCode = textPinCode;
        this.topPinTextView = topPinTextView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUnlockAppBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent leaves the root unattached and without layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUnlockAppBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached and then added by hand. When attachToParent is true,
        // parent must not be null, or addView throws.
        View root = inflater.inflate(R.layout.activity_unlock_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUnlockAppBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is reassigned before each lookup, and the first null result breaks out with id still
        // set. If buttonPin7 is missing, for example, the search stops there, the views after it
        // are never searched, and the message names buttonPin7.
        missingId: {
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

            id = R.id.clear_data_button;
            TextView clearDataButton = ViewBindings.findChildViewById(rootView, id);
            if (clearDataButton == null) {
                break missingId;
            }

            id = R.id.delete_data_constraintLayout;
            ConstraintLayout deleteDataConstraintLayout = ViewBindings.findChildViewById(rootView, id);
            if (deleteDataConstraintLayout == null) {
                break missingId;
            }

            // The guideline is a required lookup even though it draws nothing; its absence fails
            // bind like any other view.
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

            // The cast falls between the layoutEnterPin and middle_pin_textView lookups. A root
            // that is not a ConstraintLayout throws ClassCastException before the last three views
            // are searched.
            ConstraintLayout layoutRoot = (ConstraintLayout) rootView;

            id = R.id.middle_pin_textView;
            TextView middlePinTextView = ViewBindings.findChildViewById(rootView, id);
            if (middlePinTextView == null) {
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

            id = R.id.top_pin_textView;
            TextView topPinTextView = ViewBindings.findChildViewById(rootView, id);
            if (topPinTextView == null) {
                break missingId;
            }

            // The root is cast again for rootView, so rootView and layoutRoot are the same object.
            return new ActivityUnlockAppBinding((ConstraintLayout) rootView, buttonBiometric,
                    buttonEmpty, buttonPin0, buttonPin1, buttonPin2, buttonPin3, buttonPin4,
                    buttonPin5, buttonPin6, buttonPin7, buttonPin8, buttonPin9, buttonPinBackSpace,
                    clearDataButton, deleteDataConstraintLayout, guideline, layoutEnterPin,
                    layoutRoot, middlePinTextView, tableEnterPin, textPinCode, topPinTextView);
        }
        // The failed id is turned into its resource name for the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

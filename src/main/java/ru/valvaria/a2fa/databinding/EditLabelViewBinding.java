/*
 * Binds the edit_label_view layout, a CardView root with six required descendants (table rows, a
 * table, a text input with its edit text, and a TextView), into one immutable object. Each inflate
 * overload inflates the layout detached, adds it to the parent when asked, and hands the root to
 * bind. bind looks up the six descendants one after another in a fixed order and stops at the
 * first that is absent. A layout missing several of them therefore reports only the earliest in
 * that order.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

/**
 * A view binding implementation for the EditLabelView layout.
 */
public final class EditLabelViewBinding implements ViewBinding {
    private final CardView rootView;
    /**
     * The bottomRow view in the EditLabelView layout.
     */
    public final TableRow bottomRow;
    /**
     * The createPasswordTextInputLayout view in the EditLabelView layout.
     */
    public final TextInputLayout createPasswordTextInputLayout;
    /**
     * The icons_tableLayout view in the EditLabelView layout.
     */
    public final TableLayout iconsTableLayout;
    /**
     * The label_editText view in the EditLabelView layout.
     */
    public final TextInputEditText labelEditText;
    /**
     * The save_changes_textView view in the EditLabelView layout.
     */
    public final TextView saveChangesTextView;
    /**
     * The topRow view in the EditLabelView layout.
     */
    public final TableRow topRow;

    private EditLabelViewBinding(CardView rootView, TableRow bottomRow,
            TextInputLayout createPasswordTextInputLayout, TableLayout iconsTableLayout,
            TextInputEditText labelEditText, TextView saveChangesTextView, TableRow topRow) {
        this.rootView = rootView;
        this.bottomRow = bottomRow;
        this.createPasswordTextInputLayout = createPasswordTextInputLayout;
        this.iconsTableLayout = iconsTableLayout;
        this.labelEditText = labelEditText;
        this.saveChangesTextView = saveChangesTextView;
        this.topRow = topRow;
    }

    @Override
    public CardView getRoot() {
        return rootView;
    }

    public static EditLabelViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, since addView is then called on it; with a null
     * parent the root gets no layout params built from a parent.
     */
    public static EditLabelViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.edit_label_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static EditLabelViewBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            // Lookups run in the order bottomRow, createPasswordTextInputLayout,
            // icons_tableLayout, label_editText, save_changes_textView, topRow. For example, if
            // both icons_tableLayout and topRow are absent, the exception names icons_tableLayout.
            id = R.id.bottomRow;
            TableRow bottomRow = ViewBindings.findChildViewById(rootView, id);
            if (bottomRow == null) {
                break missingId;
            }

            id = R.id.createPasswordTextInputLayout;
            // The generic findChildViewById takes its return type from this variable, so a view
            // with this id but of another type surfaces as a ClassCastException here rather than a
            // missing-id error.
            TextInputLayout createPasswordTextInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (createPasswordTextInputLayout == null) {
                break missingId;
            }

            id = R.id.icons_tableLayout;
            TableLayout iconsTableLayout = ViewBindings.findChildViewById(rootView, id);
            if (iconsTableLayout == null) {
                break missingId;
            }

            id = R.id.label_editText;
            TextInputEditText labelEditText = ViewBindings.findChildViewById(rootView, id);
            if (labelEditText == null) {
                break missingId;
            }

            id = R.id.save_changes_textView;
            TextView saveChangesTextView = ViewBindings.findChildViewById(rootView, id);
            if (saveChangesTextView == null) {
                break missingId;
            }

            id = R.id.topRow;
            TableRow topRow = ViewBindings.findChildViewById(rootView, id);
            if (topRow == null) {
                break missingId;
            }

            // The CardView cast happens last, so a root of another type is detected only after all
            // six children are found.
            return new EditLabelViewBinding((CardView) rootView, bottomRow,
                    createPasswordTextInputLayout, iconsTableLayout, labelEditText,
                    saveChangesTextView, topRow);
        }
        // Reached only by a break, when id still holds the id of the failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

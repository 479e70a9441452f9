/*
 * Gives typed access to the views of the account_card layout. inflate builds the layout and passes
 * its root to bind. bind looks up each required child by id and fails on the first one that is
 * absent; otherwise it hands every view to the private constructor. Callers then reach the views
 * through the public final fields, and getRoot returns the card's top-level ConstraintLayout.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.MidLineProgressBar;

/**
 * Holds no state beyond final view references set once, so a binding belongs to the single
 * inflated card it was built from.
 */
public final class AccountCardBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same object here and as accountCardView.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout accountCardView;

  @NonNull
  public final LinearLayout accountInfoLayout;

  @NonNull
  public final ImageView editButtonImageView;

  @NonNull
  public final FrameLayout editButtonLayout;

  @NonNull
  public final ConstraintLayout foregroundAccountLayout;

  @NonNull
  public final TextView issuerTextView;

  @NonNull
  public final TextView labelTextView;

  @NonNull
  public final ImageView leftButtonImageView;

  @NonNull
  public final FrameLayout leftButtonLayout;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final ImageView rightButtonImageView;

  @NonNull
  public final FrameLayout rightButtonLayout;

  @NonNull
  public final ImageView selectAccImageView;

  @NonNull
  public final ImageView swipeEditButtonImageView;

  @NonNull
  public final FrameLayout swipeEditButtonLayout;

  @NonNull
  public final ConstraintLayout swipeMenuLayout;

  @NonNull
  public final ImageView swipeRightButtonImageView;

  @NonNull
  public final FrameLayout swipeRightButtonLayout;

  @NonNull
  public final TextView userTextView;

  /**
   * App-specific progress view; its lookup is assigned to this type, so a view of another class
   * under the same id fails bind with ClassCastException.
   */
  @NonNull
  public final MidLineProgressBar visualToUpdateProgressBar;

  /**
   * Private and reached only from bind after every lookup has succeeded, so each field is non-null
   * for the life of the binding.
   */
  private AccountCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout accountCardView, @NonNull LinearLayout accountInfoLayout,
      @NonNull ImageView editButtonImageView, @NonNull FrameLayout editButtonLayout,
      @NonNull ConstraintLayout foregroundAccountLayout, @NonNull TextView issuerTextView,
      @NonNull TextView labelTextView, @NonNull ImageView leftButtonImageView,
      @NonNull FrameLayout leftButtonLayout, @NonNull TextView mainTextView,
      @NonNull ImageView rightButtonImageView, @NonNull FrameLayout rightButtonLayout,
      @NonNull ImageView selectAccImageView, @NonNull ImageView swipeEditButtonImageView,
      @NonNull FrameLayout swipeEditButtonLayout, @NonNull ConstraintLayout swipeMenuLayout,
      @NonNull ImageView swipeRightButtonImageView, @NonNull FrameLayout swipeRightButtonLayout,
      @NonNull TextView userTextView, @NonNull MidLineProgressBar visualToUpdateProgressBar) {
    this.rootView = rootView;
    this.accountCardView = accountCardView;
    this.accountInfoLayout = accountInfoLayout;
    this.editButtonImageView = editButtonImageView;
    this.editButtonLayout = editButtonLayout;
    this.foregroundAccountLayout = foregroundAccountLayout;
    this.issuerTextView = issuerTextView;
    this.labelTextView = labelTextView;
    this.leftButtonImageView = leftButtonImageView;
    this.leftButtonLayout = leftButtonLayout;
    this.mainTextView = mainTextView;
    this.rightButtonImageView = rightButtonImageView;
    this.rightButtonLayout = rightButtonLayout;
    this.selectAccImageView = selectAccImageView;
    this.swipeEditButtonImageView = swipeEditButtonImageView;
    this.swipeEditButtonLayout = swipeEditButtonLayout;
    this.swipeMenuLayout = swipeMenuLayout;
    this.swipeRightButtonImageView = swipeRightButtonImageView;
    this.swipeRightButtonLayout = swipeRightButtonLayout;
    this.userTextView = userTextView;
    this.visualToUpdateProgressBar = visualToUpdateProgressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout attributes on the root of account_card cannot be resolved against
   * one; use the three-argument form when the card goes into a container.
   */
  @NonNull
  public static AccountCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AccountCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view afterwards, but still passes parent so the
    // layout params suit its type; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.account_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup and checking happen in bind, so inflate fails the same way a direct bind call on a
    // broken layout would.
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout, or the cast at the start throws ClassCastException before
   * any lookup.
   */
  @NonNull
  public static AccountCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labelled block: any failed lookup breaks out to the error path with id still holding the id
    // just tried.
    missingId: {
      // The card root doubles as accountCardView; it comes from a cast, not from an id lookup.
      ConstraintLayout accountCardView = (ConstraintLayout) rootView;

      // findChildViewById searches the views below rootView and returns null, not an exception,
      // when nothing matches.
      id = R.id.account_info_layout;
      LinearLayout accountInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (accountInfoLayout == null) {
        break missingId;
      }

      id = R.id.edit_button_imageView;
      ImageView editButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (editButtonImageView == null) {
        break missingId;
      }

      id = R.id.edit_button_layout;
      FrameLayout editButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (editButtonLayout == null) {
        break missingId;
      }

      id = R.id.foreground_account_layout;
      ConstraintLayout foregroundAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (foregroundAccountLayout == null) {
        break missingId;
      }

      id = R.id.issuer_textView;
      TextView issuerTextView = ViewBindings.findChildViewById(rootView, id);
      if (issuerTextView == null) {
        break missingId;
      }

      // Lookups run in a fixed order: if this view and user_textView were both absent, id would
      // hold R.id.label_textView when the block exits, so only this one is reported.
      id = R.id.label_textView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      id = R.id.left_button_imageView;
      ImageView leftButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonImageView == null) {
        break missingId;
      }

      id = R.id.left_button_layout;
      FrameLayout leftButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftButtonLayout == null) {
        break missingId;
      }

      id = R.id.main_textView;
      TextView mainTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainTextView == null) {
        break missingId;
      }

      id = R.id.right_button_imageView;
      ImageView rightButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonImageView == null) {
        break missingId;
      }

      id = R.id.right_button_layout;
      FrameLayout rightButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonLayout == null) {
        break missingId;
      }

      id = R.id.select_acc_imageView;
      ImageView selectAccImageView = ViewBindings.findChildViewById(rootView, id);
      if (selectAccImageView == null) {
        break missingId;
      }

      id = R.id.swipe_edit_button_imageView;
      ImageView swipeEditButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (swipeEditButtonImageView == null) {
        break missingId;
      }

      id = R.id.swipe_edit_button_layout;
      FrameLayout swipeEditButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeEditButtonLayout == null) {
        break missingId;
      }

      id = R.id.swipe_menu_layout;
      ConstraintLayout swipeMenuLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeMenuLayout == null) {
        break missingId;
      }

      id = R.id.swipe_right_button_imageView;
      ImageView swipeRightButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (swipeRightButtonImageView == null) {
        break missingId;
      }

      id = R.id.swipe_right_button_layout;
      FrameLayout swipeRightButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRightButtonLayout == null) {
        break missingId;
      }

      id = R.id.user_textView;
      TextView userTextView = ViewBindings.findChildViewById(rootView, id);
      if (userTextView == null) {
        break missingId;
      }

      // Last check; reaching the return below means every view was found.
      id = R.id.visual_to_update_progressBar;
      MidLineProgressBar visualToUpdateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (visualToUpdateProgressBar == null) {
        break missingId;
      }

      return new AccountCardBinding((ConstraintLayout) rootView, accountCardView,
          accountInfoLayout, editButtonImageView, editButtonLayout, foregroundAccountLayout,
          issuerTextView, labelTextView, leftButtonImageView, leftButtonLayout, mainTextView,
          rightButtonImageView, rightButtonLayout, selectAccImageView, swipeEditButtonImageView,
          swipeEditButtonLayout, swipeMenuLayout, swipeRightButtonImageView,
          swipeRightButtonLayout, userTextView, visualToUpdateProgressBar);
    }
    // getResourceName turns the numeric id into package:id/entry form for the message; it throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, matching the non-null contract of the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

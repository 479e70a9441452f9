/*
 * Holds typed references to the top ConstraintLayout of the fragment_confirm layout and to twenty
 * of its descendant views, so callers reach each one without searching the tree again. Control
 * runs from either inflate overload, which builds the tree from the layout resource, into bind,
 * which looks up every required child by id in a fixed order. If all are found, bind returns a new
 * binding; the first one missing stops the lookup and becomes a NullPointerException naming that
 * id. The fields are final and set only in the private constructor, so a binding never changes
 * after bind returns it.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.MidLineProgressBar;

public final class FragmentConfirmBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is non-null once bind succeeds, because bind refuses to construct the
   * binding while any lookup is null.
   */
  @NonNull
  public final LinearLayout authInfoLayout;

  @NonNull
  public final FloatingActionButton confirmButton;

  @NonNull
  public final ProgressBar confirmProgressBar;

  /**
   * Declared as the app's own MidLineProgressBar, so the view at countdown_time_progressBar must
   * be that class or a subclass; any other type makes the assignment in bind throw
   * ClassCastException.
   */
  @NonNull
  public final MidLineProgressBar countdownTimeProgressBar;

  @NonNull
  public final TextView countdownTimerTextView;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final ConstraintLayout headerConstraintLayout;

  @NonNull
  public final TextView metadataValueTextView;

  /**
   * Typed as ImageView although named as a button, so bind accepts any ImageView subclass at
   * reject_button.
   */
  @NonNull
  public final ImageView rejectButton;

  @NonNull
  public final TextView requestExpiredTextView;

  @NonNull
  public final TextView requestToLoginTextView;

  @NonNull
  public final TextView resourceTextView;

  @NonNull
  public final ImageView successConfirmImageView;

  @NonNull
  public final TextView successConfirmTextView;

  @NonNull
  public final ImageView successRejectImageView;

  @NonNull
  public final TextView successRejectTextView;

  @NonNull
  public final TextView timeExpiredTextView;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView verificationTextView;

  @NonNull
  public final TextView waitingBottomTextView;

  /**
   * Private, so bind is the only way in; by the time it runs, bind has already rejected every null
   * reference.
   */
  private FragmentConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout authInfoLayout, @NonNull FloatingActionButton confirmButton,
      @NonNull ProgressBar confirmProgressBar,
      @NonNull MidLineProgressBar countdownTimeProgressBar,
      @NonNull TextView countdownTimerTextView, @NonNull TextView dateTextView,
      @NonNull ConstraintLayout headerConstraintLayout, @NonNull TextView metadataValueTextView,
      @NonNull ImageView rejectButton, @NonNull TextView requestExpiredTextView,
      @NonNull TextView requestToLoginTextView, @NonNull TextView resourceTextView,
      @NonNull ImageView successConfirmImageView, @NonNull TextView successConfirmTextView,
      @NonNull ImageView successRejectImageView, @NonNull TextView successRejectTextView,
      @NonNull TextView timeExpiredTextView, @NonNull TextView timeTextView,
      @NonNull TextView verificationTextView, @NonNull TextView waitingBottomTextView) {
    this.rootView = rootView;
    this.authInfoLayout = authInfoLayout;
    this.confirmButton = confirmButton;
    this.confirmProgressBar = confirmProgressBar;
    this.countdownTimeProgressBar = countdownTimeProgressBar;
    this.countdownTimerTextView = countdownTimerTextView;
    this.dateTextView = dateTextView;
    this.headerConstraintLayout = headerConstraintLayout;
    this.metadataValueTextView = metadataValueTextView;
    this.rejectButton = rejectButton;
    this.requestExpiredTextView = requestExpiredTextView;
    this.requestToLoginTextView = requestToLoginTextView;
    this.resourceTextView = resourceTextView;
    this.successConfirmImageView = successConfirmImageView;
    this.successConfirmTextView = successConfirmTextView;
    this.successRejectImageView = successRejectImageView;
    this.successRejectTextView = successRejectTextView;
    this.timeExpiredTextView = timeExpiredTextView;
    this.timeTextView = timeTextView;
    this.verificationTextView = verificationTextView;
    this.waitingBottomTextView = waitingBottomTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so the layout_
    // attributes on the root element of fragment_confirm are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing false makes the inflater generate layout params from it without
    // attaching; attaching, when asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_confirm, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfirmBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every lookup that fails breaks out of this block to the lines after it, with id still
    // holding the failing id; the success path returns from inside, so those lines run only on
    // failure. Views after the first missing one are never checked.
    missingId: {
      id = R.id.auth_info_layout;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and yields null when nothing matches; the result is cast to the declared type at
      // this assignment.
      LinearLayout authInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (authInfoLayout == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      FloatingActionButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.confirm_progressBar;
      ProgressBar confirmProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (confirmProgressBar == null) {
        break missingId;
      }

      id = R.id.countdown_time_progressBar;
      MidLineProgressBar countdownTimeProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (countdownTimeProgressBar == null) {
        break missingId;
      }

      id = R.id.countdown_timer_textView;
      TextView countdownTimerTextView = ViewBindings.findChildViewById(rootView, id);
      if (countdownTimerTextView == null) {
        break missingId;
      }

      id = R.id.date_textView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.header_constraintLayout;
      // A nested ConstraintLayout, separate from the root one returned by getRoot.
      ConstraintLayout headerConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerConstraintLayout == null) {
        break missingId;
      }

      id = R.id.metadata_value_textView;
      TextView metadataValueTextView = ViewBindings.findChildViewById(rootView, id);
      if (metadataValueTextView == null) {
        break missingId;
      }

      id = R.id.reject_button;
      ImageView rejectButton = ViewBindings.findChildViewById(rootView, id);
      if (rejectButton == null) {
        break missingId;
      }

      id = R.id.request_expired_textView;
      TextView requestExpiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (requestExpiredTextView == null) {
        break missingId;
      }

      id = R.id.request_to_login_textView;
      TextView requestToLoginTextView = ViewBindings.findChildViewById(rootView, id);
      if (requestToLoginTextView == null) {
        break missingId;
      }

      id = R.id.resource_textView;
      TextView resourceTextView = ViewBindings.findChildViewById(rootView, id);
      if (resourceTextView == null) {
        break missingId;
      }

      id = R.id.success_confirm_imageView;
      ImageView successConfirmImageView = ViewBindings.findChildViewById(rootView, id);
      if (successConfirmImageView == null) {
        break missingId;
      }

      id = R.id.success_confirm_textView;
      TextView successConfirmTextView = ViewBindings.findChildViewById(rootView, id);
      if (successConfirmTextView == null) {
        break missingId;
      }

      id = R.id.success_reject_imageView;
      ImageView successRejectImageView = ViewBindings.findChildViewById(rootView, id);
      if (successRejectImageView == null) {
        break missingId;
      }

      id = R.id.success_reject_textView;
      TextView successRejectTextView = ViewBindings.findChildViewById(rootView, id);
      if (successRejectTextView == null) {
        break missingId;
      }

      id = R.id.time_expired_textView;
      TextView timeExpiredTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeExpiredTextView == null) {
        break missingId;
      }

      id = R.id.time_textView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.verification_textView;
      TextView verificationTextView = ViewBindings.findChildViewById(rootView, id);
      if (verificationTextView == null) {
        break missingId;
      }

      id = R.id.waiting_bottom_textView;
      TextView waitingBottomTextView = ViewBindings.findChildViewById(rootView, id);
      if (waitingBottomTextView == null) {
        break missingId;
      }

      // The root is cast last, so a layout whose top element is not a ConstraintLayout fails with
      // ClassCastException only after all twenty children were found.
      return new FragmentConfirmBinding((ConstraintLayout) rootView, authInfoLayout, confirmButton,
          confirmProgressBar, countdownTimeProgressBar, countdownTimerTextView, dateTextView,
          headerConstraintLayout, metadataValueTextView, rejectButton, requestExpiredTextView,
          requestToLoginTextView, resourceTextView, successConfirmImageView, successConfirmTextView,
          successRejectImageView, successRejectTextView, timeExpiredTextView, timeTextView,
          verificationTextView, waitingBottomTextView);
    }
    // getResourceName gives the package:type/entry form, so a layout without confirm_button yields
    // a message ending in id/confirm_button, preceded by the resource package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

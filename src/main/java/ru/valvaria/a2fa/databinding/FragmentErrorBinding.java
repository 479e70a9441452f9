/*
 * Holds typed references to the views of the fragment_error layout: a FrameLayout root, a
 * LinearLayout, an image, two ScrollViews and four text views. inflate loads the layout,
 * optionally adds it to a parent, and passes the root to bind. bind resolves each id beneath that
 * root and constructs the object only when all eight are found. A missing id ends in an exception
 * naming it, so callers never see a null field.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class FragmentErrorBinding implements ViewBinding {
  /**
   * bind casts the root to FrameLayout, so the layout's top element must be a FrameLayout or a
   * subclass.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final ImageView imageError;

  /**
   * layoutDetails and layoutSubMessage are separate ids, each required to be a ScrollView or
   * subclass, or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ScrollView layoutDetails;

  @NonNull
  public final ScrollView layoutSubMessage;

  @NonNull
  public final TextView textDetails;

  @NonNull
  public final TextView textDetailsLink;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textSubMessage;

  /**
   * Private, so instances come only from bind after every lookup succeeds.
   */
  private FragmentErrorBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout errorLayout,
      @NonNull ImageView imageError, @NonNull ScrollView layoutDetails,
      @NonNull ScrollView layoutSubMessage, @NonNull TextView textDetails,
      @NonNull TextView textDetailsLink, @NonNull TextView textError,
      @NonNull TextView textSubMessage) {
    this.rootView = rootView;
    this.errorLayout = errorLayout;
    this.imageError = imageError;
    this.layoutDetails = layoutDetails;
    this.layoutSubMessage = layoutSubMessage;
    this.textDetails = textDetails;
    this.textDetailsLink = textDetailsLink;
    this.textError = textError;
    this.textSubMessage = textSubMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is neither attached nor given parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachment happens in the addView below, so
    // inflate returns the layout's root for bind rather than the parent.
    View root = inflater.inflate(R.layout.fragment_error, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view inflated from fragment_error; lookups run from errorLayout through
   * textSubMessage in that order.
   */
  @NonNull
  public static FragmentErrorBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.errorLayout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.imageError;
      ImageView imageError = ViewBindings.findChildViewById(rootView, id);
      if (imageError == null) {
        break missingId;
      }

      id = R.id.layoutDetails;
      ScrollView layoutDetails = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetails == null) {
        break missingId;
      }

      id = R.id.layoutSubMessage;
      ScrollView layoutSubMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubMessage == null) {
        break missingId;
      }

      id = R.id.textDetails;
      TextView textDetails = ViewBindings.findChildViewById(rootView, id);
      if (textDetails == null) {
        break missingId;
      }

      id = R.id.textDetailsLink;
      TextView textDetailsLink = ViewBindings.findChildViewById(rootView, id);
      if (textDetailsLink == null) {
        break missingId;
      }

      // Example: if textError is missing, the six lookups before it have succeeded, id holds
      // R.id.textError at the break, and textSubMessage is never looked up.
      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.textSubMessage;
      TextView textSubMessage = ViewBindings.findChildViewById(rootView, id);
      if (textSubMessage == null) {
        break missingId;
      }

      // The cast follows all lookups, so a missing child is reported before a wrong root type.
      return new FragmentErrorBinding((FrameLayout) rootView, errorLayout, imageError, layoutDetails,
          layoutSubMessage, textDetails, textDetailsLink, textError, textSubMessage);
    }
    // The message carries the full resource name of the first missing id, not its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of fragment_error_help: an image, title and message texts, two
 * FrameLayout containers, a text view and an inner ConstraintLayout. The inflate overloads load
 * the layout and pass its root to bind, which finds each id beneath that root in turn. bind builds
 * the object only when all seven are present and otherwise throws naming the first missing id. The
 * inner rootLayout is found by id like any other child and is distinct from the FrameLayout that
 * getRoot returns.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valvaria.a2fa.R;

public final class FragmentErrorHelpBinding implements ViewBinding {
  /**
   * This is the view given to bind, cast to FrameLayout; rootLayout is a separate child looked up
   * by id.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView errorImageView;

  @NonNull
  public final TextView errorMessageTextView;

  @NonNull
  public final TextView errorTitleTextView;

  /**
   * helpButton and retryButton are typed FrameLayout, not Button, so the layout must declare
   * FrameLayouts under these ids and Button methods are not available on these fields.
   */
  @NonNull
  public final FrameLayout helpButton;

  @NonNull
  public final TextView helpButtonTextView;

  @NonNull
  public final FrameLayout retryButton;

  /**
   * A required child like the others; a layout without it fails to bind.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Private, reached only from bind once every lookup succeeds.
   */
  private FragmentErrorHelpBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView errorImageView, @NonNull TextView errorMessageTextView,
      @NonNull TextView errorTitleTextView, @NonNull FrameLayout helpButton,
      @NonNull TextView helpButtonTextView, @NonNull FrameLayout retryButton,
      @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.errorImageView = errorImageView;
    this.errorMessageTextView = errorMessageTextView;
    this.errorTitleTextView = errorTitleTextView;
    this.helpButton = helpButton;
    this.helpButtonTextView = helpButtonTextView;
    this.retryButton = retryButton;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentErrorHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentErrorHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes the root's layout params; attaching is done with addView
    // below so bind receives the layout's root and not the parent.
    View root = inflater.inflate(R.layout.fragment_error_help, parent, false);
    // With attachToParent true a null parent cannot be used, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids use underscore names such as R.id.error_imageView, while the fields use camelCase;
   * only rootLayout keeps the same spelling.
   */
  @NonNull
  public static FragmentErrorHelpBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its resource name can be reported.
    int id;
    missingId: {
      id = R.id.error_imageView;
      ImageView errorImageView = ViewBindings.findChildViewById(rootView, id);
      if (errorImageView == null) {
        break missingId;
      }

      id = R.id.error_message_textView;
      TextView errorMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorMessageTextView == null) {
        break missingId;
      }

      id = R.id.error_title_textView;
      TextView errorTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTitleTextView == null) {
        break missingId;
      }

      id = R.id.help_button;
      FrameLayout helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.help_button_textView;
      TextView helpButtonTextView = ViewBindings.findChildViewById(rootView, id);
      if (helpButtonTextView == null) {
        break missingId;
      }

      id = R.id.retry_button;
      FrameLayout retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // Looked up last, so reaching this point means the six earlier ids were all found; a missing
      // rootLayout is reported by name like any other.
      id = R.id.rootLayout;
      ConstraintLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all lookups, so a missing child is reported before a
      // wrong root type.
      return new FragmentErrorHelpBinding((FrameLayout) rootView, errorImageView, errorMessageTextView,
          errorTitleTextView, helpButton, helpButtonTextView, retryButton, rootLayout);
    }
    // Converts the id left by the break into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

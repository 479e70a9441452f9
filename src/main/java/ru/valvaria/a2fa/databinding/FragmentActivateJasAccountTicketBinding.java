/*
 * Gives typed access to the single LinearLayout at the top of the
 * fragment_activate_jas_account_ticket layout, with no child views bound. Both inflate overloads
 * build that tree and hand it to bind, which only checks for null and casts the root.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class FragmentActivateJasAccountTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FragmentActivateJasAccountTicketBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is done by hand below,
    // and a true attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_activate_jas_account_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentActivateJasAccountTicketBinding((LinearLayout) rootView);
  }
}

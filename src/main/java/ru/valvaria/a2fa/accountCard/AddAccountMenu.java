/*
 * Shows a dialog anchored to the bottom of the screen with two choices, scanning a QR code or
 * adding an account manually. onCreate sets the no-title style, onCreateDialog places the window
 * at the bottom with its animation, and onCreateView wires up the two rows. A tap sends a fragment
 * result to the parent fragment manager under the key "addAccountRequestKey", with ARG_MENU_ID set
 * to ADD_QR or ADD_MANUALLY, and then dismisses the dialog.
 */
package ru.valvaria.a2fa.accountCard;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.valvaria.a2fa.R;

public class AddAccountMenu extends DialogFragment
{
    //----------------------------------------------------------------------------------------------

    public static final String  ARG_MENU_ID         = "menuId";
    public static final int     ADD_QR              = 1;
    public static final int     ADD_MANUALLY        = 2;

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.add_menu, container, false);

        LinearLayout qrLayout       = rootView.findViewById(R.id.qr_scan);
        LinearLayout manuallyLayout = rootView.findViewById(R.id.manually_add);

        // One Bundle serves both rows. Each tap overwrites ARG_MENU_ID before sending, and the
        // dialog is dismissed right after, so the result carries the tapped choice.
        Bundle bundle = new Bundle();

        qrLayout.setOnClickListener((v) ->
        {
            bundle.putInt(ARG_MENU_ID, ADD_QR);
            getParentFragmentManager().setFragmentResult("addAccountRequestKey", bundle);

            dismiss();
        });

        manuallyLayout.setOnClickListener((v) ->
        {
            bundle.putInt(ARG_MENU_ID, ADD_MANUALLY);
            getParentFragmentManager().setFragmentResult("addAccountRequestKey", bundle);

            dismiss();
        });

        return rootView;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The window is adjusted only when the dialog has one; gravity and animation are set here,
        // before the dialog is shown.
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Window;
        }
        return dialog;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called in onCreate because DialogFragment applies the style when it builds the dialog,
        // which happens later.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AddMenuDialog);
    }

    //----------------------------------------------------------------------------------------------
}

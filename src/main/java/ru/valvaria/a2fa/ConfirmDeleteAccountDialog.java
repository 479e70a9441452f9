package ru.valvaria.a2fa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks before an account is deleted. Yes hands the account id back under
 * AccountListFragment.REQUEST_KEY_DELETE_ACCOUNT; No or Back deletes nothing.
 */
public class ConfirmDeleteAccountDialog extends DialogFragment {

    private static final String ARG_ACCOUNT_ID = "accountId";

    public static ConfirmDeleteAccountDialog newInstance(long accountId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_ACCOUNT_ID, accountId);

        ConfirmDeleteAccountDialog fragment = new ConfirmDeleteAccountDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long accountId = requireArguments().getLong(ARG_ACCOUNT_ID, 0);
        return new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                .setMessage(R.string.confirmDeleteAccount)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Bundle result = new Bundle();
                    result.putLong(ARG_ACCOUNT_ID, accountId);
                    getParentFragmentManager().setFragmentResult(AccountListFragment.REQUEST_KEY_DELETE_ACCOUNT, result);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The list set this before showing the dialog.
        App.instance().m_avoidDoubleClick = false;
        super.onDismiss(dialog);
    }
}

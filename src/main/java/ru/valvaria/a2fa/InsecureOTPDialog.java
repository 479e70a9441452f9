/*
 * Shows a title and message in a dialog that cannot be cancelled and whose OK button stays
 * disabled through a one-second countdown. newInstance puts the title and message in the arguments
 * bundle and keeps the listener in a field. onCreateDialog builds the dialog from those arguments.
 * Its show listener disables the button and starts the runnable, which relabels the button each
 * second until it enables it. Dismissing the dialog notifies the listener.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.MessageFormat;

public class InsecureOTPDialog extends DialogFragment {

    public interface InsecureOTPListener {
        void onDismiss();
    }

    private static final String TITLE_ID = "title";
    private static final String MESSAGE_ID = "message";

    private InsecureOTPListener listener;

    private Button okButton = null;
    /**
     * Seconds left before OK is enabled; the runnable counts it down to zero and then leaves it
     * there.
     */
    private int buttonCountdownCounter = 5;
    private final Handler countDownEnableHandler = new Handler();
    /**
     * From 5, runs one to five each decrement the counter and show "(5) OK" down to "(1) OK", then
     * repost themselves. The sixth run, about five seconds after showing, sees zero, restores the
     * plain OK label and enables the button.
     */
    private final Runnable countDownEnableRunnable = new Runnable() {
        @Override
        public void run() {
            if (buttonCountdownCounter == 0) {
                okButton.setText(android.R.string.ok);
                okButton.setEnabled(true);
                countDownEnableHandler.removeCallbacks(countDownEnableRunnable);
            }
            if (buttonCountdownCounter > 0) {
                buttonCountdownCounter--;
                okButton.setText(MessageFormat.format("({0}) OK", buttonCountdownCounter + 1));
                countDownEnableHandler.postDelayed(this, 1000L);
            }
        }
    };

    public static InsecureOTPDialog newInstance(String title, String message, InsecureOTPListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_ID, title);
        bundle.putString(MESSAGE_ID, message);

        InsecureOTPDialog fragment = new InsecureOTPDialog();
        // The listener is held only in this field and never in the bundle, so a fragment rebuilt
        // from its arguments alone has none, which is why onDismiss checks for null.
        fragment.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null)
            listener.onDismiss();
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme);
        Bundle arguments = getArguments();
        if (arguments != null) {
            builder.setTitle(arguments.getString(TITLE_ID));
            builder.setMessage(arguments.getString(MESSAGE_ID));
        } else {
            dismiss();
        }
        // The empty click handler still lets the button dismiss the dialog. The key listener
        // consumes the back key, so besides setCancelable(false) the countdown cannot be skipped
        // with back.
        AlertDialog dialog = builder.setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                }).setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK).create();
        // The positive button exists only once the dialog is shown, so it is fetched and disabled
        // here rather than right after create().
        dialog.setOnShowListener(d -> {
            okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setEnabled(false);
            countDownEnableHandler.post(countDownEnableRunnable);
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

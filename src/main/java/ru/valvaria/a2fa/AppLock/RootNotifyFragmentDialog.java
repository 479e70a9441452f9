/*
 * Shows a notice dialog that closes itself after a countdown shown on a label. A main-thread
 * `Handler` runs a runnable once per second while the fragment is resumed; `onPause` and
 * `onDestroyView` remove it. When the count reaches zero, `dismissAllowingStateLoss` is scheduled,
 * and dismissal calls `DismissListener.onDismiss`.
 */
package ru.valvaria.a2fa.AppLock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.UITools;

public class RootNotifyFragmentDialog extends DialogFragment {

    /**
     * Not reset on resume, so it carries the remaining seconds across pauses.
     */
    int buttonCountdownCounter = 5;
    Handler mCheckStatusHandler = new Handler();

    /**
     * Called without a null check, so it must be assigned before the dialog is dismissed.
     */
    DismissListener listener;

    TextView autoCloseTextView;

    private final Runnable mCheckStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the count and then decrements it, so the label reads 5, 4, 3, 2, 1,
            // 0 one second apart. At 0 the dismissal is posted 400 ms later.
            if (buttonCountdownCounter == 0) {
                autoCloseTextView.setText(getResources()
                        .getQuantityString(R.plurals.autoCloseAfter, buttonCountdownCounter, buttonCountdownCounter));
                try {
                    Handler handler = new Handler();
                    handler.postDelayed(RootNotifyFragmentDialog.this::dismissAllowingStateLoss, 400);
                } catch (Exception ignored) {
                }
            }

            autoCloseTextView.setText(
                    getResources().getQuantityString(R.plurals.autoCloseAfter, buttonCountdownCounter, buttonCountdownCounter)
            );
            buttonCountdownCounter--;
            // Reposts itself every 1000 ms until the dialog pauses.
            mCheckStatusHandler.postDelayed(this, 1000);
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.root_notify);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: a 1080 px wide screen with 60 dp equal to 180 px gives a dialog 900 px
            // wide.
            params.width = (getResources().getDisplayMetrics().widthPixels) - UITools.dpToPx(60);
            window.setAttributes(params);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `autoCloseTextView` comes from this view. `onResume` runs after this point in the
        // fragment lifecycle, so the runnable finds the label already set.
        View v = View.inflate(requireActivity(), R.layout.root_notify, null);
        if (v != null) {
            autoCloseTextView = v.findViewById(R.id.auto_close_textView);
        }
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start the initial runnable task by posting through the handler
        mCheckStatusHandler.post(mCheckStatusRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown waits while the dialog is not shown; onResume goes on with it
        mCheckStatusHandler.removeCallbacks(mCheckStatusRunnable);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // `requireNonNull` throws if the dialog has no window. The inset background comes from the
        // app theme.
        Objects.requireNonNull(requireDialog().getWindow()).setBackgroundDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.confirm_dialog_inset, App.instance().getTheme())
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove the callback for the handler
        mCheckStatusHandler.removeCallbacks(mCheckStatusRunnable);
    }

    public interface DismissListener {
        void onDismiss();
    }

}

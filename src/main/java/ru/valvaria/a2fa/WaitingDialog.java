/*
 * Shows one app-wide modal waiting dialog, tracked in a static field. `startWaiting` dismisses any
 * previous dialog, then passes the type and optional text through fragment arguments.
 * `onCreateDialog` reads those arguments to build the matching `AlertDialog`. The DELAYED type
 * starts invisible and turns gray after one second. `onDismiss` and an activity lifecycle observer
 * keep the static field pointing at the live dialog only.
 */
package ru.valvaria.a2fa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class WaitingDialog extends DialogFragment {

    /**
     * STANDARD is a normal dialog with optional text. INVISIBLE uses a translucent theme. DELAYED
     * starts transparent with no dim and grays after 1000 ms.
     */
    public enum Type { STANDARD, INVISIBLE, DELAYED }

    private Type m_type = Type.STANDARD;

    /**
     * Both are set only for DELAYED. `onDismiss` uses them to cancel a pending gray-out.
     */
    private Runnable m_makeGrayed = null;
    private Handler m_handler = null;

    /**
     * Static, so only one waiting dialog is tracked at a time across all screens.
     */
    private static WaitingDialog m_currentInstance = null;

    public static void startWaiting(AppCompatActivity activity) { startWaiting(activity.getSupportFragmentManager(), Type.STANDARD, null); }
    public static void startWaiting(AppCompatActivity activity, String text) { startWaiting(activity.getSupportFragmentManager(), Type.STANDARD, text); }
    public static void startWaiting(AppCompatActivity activity, Type type) { startWaiting(activity.getSupportFragmentManager(), type, null); }

    public static void startWaiting(Fragment fragment) { startWaiting(fragment.getParentFragmentManager(), Type.STANDARD, null); }
    public static void startWaiting(Fragment fragment, String text) { startWaiting(fragment.getParentFragmentManager(), Type.STANDARD, text); }
    public static void startWaiting(Fragment fragment, Type type) { startWaiting(fragment.getParentFragmentManager(), type, null); }

    /**
     * Text is stored only for STANDARD; the other types ignore it.
     */
    private static void startWaiting(FragmentManager fragmentManager, Type type, String text)
    {
        stopWaiting();

        Bundle bundle = new Bundle();
        bundle.putString("type", type.name());
        if (type == Type.STANDARD && text != null)
            bundle.putString("text", text);

        m_currentInstance = newInstance();
        m_currentInstance.setArguments(bundle);
        m_currentInstance.show(fragmentManager, "WaitingDialog");
    }

    /**
     * Does nothing when no dialog is current. Otherwise it dismisses the dialog and forgets it.
     */
    public static void stopWaiting()
    {
        if (m_currentInstance == null)
            return;
        m_currentInstance.dismiss();
        m_currentInstance = null;
    }

    public static boolean isWaiting()
    {
        return m_currentInstance != null;
    }

    private static WaitingDialog newInstance()
    {
        return new WaitingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The type and text come from the arguments rather than fields, so they are read again
        // whenever the dialog is rebuilt from saved state.
        Bundle bundle = getArguments();
        String text = null;
        if (bundle != null)
        {
            String sType = bundle.getString("type");
            // Only enum names are written by `startWaiting`, so `valueOf` sees valid names.
            if (sType != null)
                m_type = Type.valueOf(sType);
            text = bundle.getString("text");
        }

        AlertDialog.Builder builder;

        if (m_type == Type.INVISIBLE) {
            builder = new AlertDialog.Builder(requireContext(), android.R.style.Theme_Translucent);
        } else {
            builder = new AlertDialog.Builder(requireContext());
        }

        // Without text, no custom view is set and the dialog has no content of its own.
        if (m_type == Type.STANDARD && text != null) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_waiting, null);
            TextView textWaiting = view.findViewById(R.id.textWaiting);
            textWaiting.setText(text);

            builder.setView(view);
        }

        setStyle(STYLE_NO_TITLE, 0);
        // Not cancelable, so neither back nor an outside touch dismisses it; only `stopWaiting` or
        // `dismiss` does.
        setCancelable(false);

        builder.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Back is consumed on key release, unless the press was cancelled, and sends the whole
            // task to the background. The dialog stays open. Other keys pass through.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
            {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.moveTaskToBack(true);
                }
                return true;
            }
            return false;
        });

        AlertDialog dialog = builder.create();

        // If a DELAYED wait ends within one second, the user never sees a visible dialog, because
        // `onDismiss` removes the pending gray-out.
        if (m_type == Type.DELAYED) {
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0);
            }

            m_handler = new Handler();
            m_makeGrayed = this::makeGrayed;
            m_handler.postDelayed(m_makeGrayed, 1000);
        }

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_handler != null) {
            m_handler.removeCallbacks(m_makeGrayed);
        }
        // The static field is cleared only if it still points here. This way an older dialog
        // finishing late does not clear a newer one started since.
        if (m_currentInstance == this) {
            m_currentInstance = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The observer's callback dismisses this dialog whenever it is no longer the current
        // instance, for example a copy the fragment manager restored after the static field was
        // replaced or cleared.
        requireActivity().getLifecycle().addObserver(new A2FAActivityObserver(() -> {
            if (m_currentInstance != this) {
                dismiss();
            }
        }));
    }

    private void makeGrayed()
    {
        // The delayed call may fire after the dialog or its window is gone, hence both null
        // checks.
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            getDialog().getWindow().setDimAmount(0.5f);
        }
    }

}

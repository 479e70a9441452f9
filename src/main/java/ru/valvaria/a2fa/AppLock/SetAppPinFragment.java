/*
 * A four-digit PIN keypad. The user types a PIN, then types it again to confirm; a match is saved
 * through accountsLiveData().setAppPin and reported to the host's onAppPinSaved, while a mismatch
 * shows a toast and restarts entry. onCreateView binds the views, but the keypad listeners are
 * attached only in canNotification. That method runs either directly or after the
 * notification-permission flow on a first start on Tiramisu. The m_confirmPin flag chooses which
 * buffer onPinButton and onBackSpace edit and which buffer updateCode draws.
 */
package ru.valvaria.a2fa.AppLock;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseFragment;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.A2FAActivityObserver;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class SetAppPinFragment extends BaseFragment {
    public interface Listener {
        void onAppPinSaved();
        int getTypeMode();
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // PIN entry is enabled whether or not the permission was granted
                if (isGranted) {
                    canNotification();
                } else {
                    canNotification();
                }
            });
    /**
     * CHAR_FILL marks an entered digit and CHAR_EMPTY a slot still to fill; updateCode draws them.
     */
    private static final char CHAR_FILL = 0x25CF;
    private static final char CHAR_EMPTY = 0x25CB;

    private Listener m_listener = null;
    private final int m_pinLen = 4;
    private TextView pinDescriptionTextView;

    private TextView textPinCode;
    private Button buttonPin0;
    private Button buttonPin1;
    private Button buttonPin2;
    private Button buttonPin3;
    private Button buttonPin4;
    private Button buttonPin5;
    private Button buttonPin6;
    private Button buttonPin7;
    private Button buttonPin8;
    private Button buttonPin9;
    private ImageButton imageButton;
    private String m_pin;
    private boolean m_confirmPin = false;
    private String m_pinConfirmation;
    /**
     * Stays empty until canNotification sets it to a space, so a row drawn before the keypad is
     * enabled has no gaps.
     */
    private  String STRING_SPACE = "";

    //region Overrides

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails at attach time rather than with a null listener later.
        if (!(context instanceof Listener))
            throw new RuntimeException(context
                    + " must implement SetAppPinFragment.Listener");

        m_listener = (Listener) context;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (App.instance().accountsLiveData().isAppPinSet()) {
            // Registered only when a PIN is already set. In change mode, the callback enables a
            // toolbar back button that finishes the activity.
            requireActivity().getLifecycle().addObserver(new A2FAActivityObserver(() -> {
                // Assumes the host is SetAppPinActivity and reads m_type directly instead of
                // calling getTypeMode.
                if (((SetAppPinActivity)requireActivity()).m_type == SetAppPinActivity.TYPE_CHANGE_PIN) {
                    enableBackToolbarButton(v -> requireActivity().finish());
                }
            }));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_app_pin, container, false);

        pinDescriptionTextView = view.findViewById(R.id.pin_description_textView);
        // Outside change mode, the description shows setup text and the toolbar back button is
        // cleared.
        if (((SetAppPinActivity) requireActivity()).m_type != SetAppPinActivity.TYPE_CHANGE_PIN) {
            pinDescriptionTextView.setText(R.string.textSetupAppPin);
            clearBackToolbarButton();
        }
        // The buffers are reset each time the view is created, so a recreated view starts at an
        // empty first phase.
        m_pin = "";
        m_pinConfirmation = "";
        m_confirmPin = false;
        textPinCode = view.findViewById(R.id.textPinCode);

        TableLayoutMaxHalfHeight tableEnterPin = view.findViewById(R.id.tableEnterPin);
        tableEnterPin.init(getActivity());

        buttonPin0 = view.findViewById(R.id.buttonPin0);
        buttonPin1 = view.findViewById(R.id.buttonPin1);
        buttonPin2 = view.findViewById(R.id.buttonPin2);
        buttonPin3 = view.findViewById(R.id.buttonPin3);
        buttonPin4 = view.findViewById(R.id.buttonPin4);
        buttonPin5 = view.findViewById(R.id.buttonPin5);
        buttonPin6 = view.findViewById(R.id.buttonPin6);
        buttonPin7 = view.findViewById(R.id.buttonPin7);
        buttonPin8 = view.findViewById(R.id.buttonPin8);
        buttonPin9 = view.findViewById(R.id.buttonPin9);
        imageButton = view.findViewById(R.id.buttonPinBackSpace);

        // On a first start on Tiramisu, the permission flow runs first and decides when the keypad
        // is wired.
        if (App.instance().isFirstStartOnTiramisu()) {
            askNotificationPermission();
        } else {
            canNotification();
        }
        return view;
    }

    private void canNotification() {
        // Each button's own findViewById matches its own id and returns the button itself.
        buttonPin0.findViewById(R.id.buttonPin0).setOnClickListener(this::onPinButton);
        buttonPin1.findViewById(R.id.buttonPin1).setOnClickListener(this::onPinButton);
        buttonPin2.findViewById(R.id.buttonPin2).setOnClickListener(this::onPinButton);
        buttonPin3.findViewById(R.id.buttonPin3).setOnClickListener(this::onPinButton);
        buttonPin4.findViewById(R.id.buttonPin4).setOnClickListener(this::onPinButton);
        buttonPin5.findViewById(R.id.buttonPin5).setOnClickListener(this::onPinButton);
        buttonPin6.findViewById(R.id.buttonPin6).setOnClickListener(this::onPinButton);
        buttonPin7.findViewById(R.id.buttonPin7).setOnClickListener(this::onPinButton);
        buttonPin8.findViewById(R.id.buttonPin8).setOnClickListener(this::onPinButton);
        buttonPin9.findViewById(R.id.buttonPin9).setOnClickListener(this::onPinButton);
        imageButton.findViewById(R.id.buttonPinBackSpace).setOnClickListener(this::onBackSpace);
        // Turns on the space separator, then draws the empty row.
        STRING_SPACE = " ";
        updateCode();
    }
    //permissions
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the permission is already granted, the keypad is enabled straight away.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                canNotification();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The toast asks the user to grant the permission in settings; the keypad is
                // enabled anyway.
                Toast.makeText(this.requireContext(),"Пожалуйста, предоставьте разрешение в настройках",Toast.LENGTH_SHORT).show();
                canNotification();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            canNotification();
        }
    }

    //endregion

    //region Events

    private void changeAppPinText(final int resID) {
        // Cancels any running fade, fades out over 250 ms, swaps the text, then fades back in over
        // 250 ms.
        pinDescriptionTextView.clearAnimation();

        pinDescriptionTextView.animate()
                .alpha(0.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        pinDescriptionTextView.setText(resID);

                        // The fade-in drops the listener so its end does not trigger another text
                        // swap.
                        pinDescriptionTextView.animate()
                                .alpha(1.0f)
                                .setDuration(250)
                                .setListener(null);
                    }
                });
    }

    private void updateCode() {
        StringBuilder stringBuilder = new StringBuilder();

        // During confirmation the row reflects the confirmation buffer, not the first PIN.
        String pin = m_confirmPin ? m_pinConfirmation : m_pin;

        int i;
        // Example: with "12" entered and a space separator, the row is two fill marks, then two
        // empty marks, joined by three spaces, seven characters in all.
        for (i = 0; i != pin.length(); ++i) {
            if (stringBuilder.length() > 0) stringBuilder.append(STRING_SPACE);
            stringBuilder.append(CHAR_FILL);
        }
        // Continues from the number of entered digits. A buffer of m_pinLen or more adds no empty
        // slots.
        for (; i < m_pinLen; ++i) {
            if (stringBuilder.length() > 0) stringBuilder.append(STRING_SPACE);
            stringBuilder.append(CHAR_EMPTY);
        }

        textPinCode.setText(stringBuilder.toString());
    }

    private void onPinButton(View sender) {
        // The digit is the last character of the button's resource entry name, so buttonPin7 gives
        // '7'. The ids must keep that naming.
        String senderIdStr = getResources().getResourceEntryName(sender.getId());
        char ch = senderIdStr.charAt(senderIdStr.length() - 1);
        if (m_confirmPin) {
            m_pinConfirmation += ch;
            updateCode();
            // The fourth confirmation digit triggers the comparison and save.
            if (m_pinConfirmation.length() == m_pinLen) {
                savePin();
            }
        } else {
            m_pin += ch;
            // On the fourth digit the flow switches to confirmation. Because updateCode runs after
            // the switch, the row shows an empty confirmation line, never a full first PIN.
            if (m_pin.length() == m_pinLen) {
                m_confirmPin = true;
                changeAppPinText(R.string.textConfirmAppPin);
            }
            updateCode();
        }
    }

    private void onBackSpace(View sender) {
        if (m_confirmPin) {
            // Backspace on an empty confirmation returns to the first phase and drops the last PIN
            // digit, so "1234" becomes "123".
            if (m_pinConfirmation.length() == 0) {
                m_confirmPin = false;
                m_pin = m_pin.substring(0, m_pin.length() - 1);
                changeAppPinText(R.string.textCreateAppPin);
            } else {
                m_pinConfirmation = m_pinConfirmation.substring(0, m_pinConfirmation.length() - 1);
            }
            updateCode();
        } else {
            // This guard avoids substring(0, -1) on an empty buffer.
            if (m_pin.length() == 0) return;
            m_pin = m_pin.substring(0, m_pin.length() - 1);
            updateCode();
        }
    }

    private void savePin() {
        // A mismatch clears both buffers and returns to the first phase with the create-PIN
        // prompt.
        if (!m_pin.equals(m_pinConfirmation)) {
            Error.showToast(new Exception(getString(R.string.errorAppPinConfirmNotEqual)));
            m_pin = "";
            m_pinConfirmation = "";
            m_confirmPin = false;
            changeAppPinText(R.string.textCreateAppPin);
            updateCode();
            return;
        }

        // On success, the host is notified only while attached, since onDetach nulls m_listener.
        // On failure, the app navigates to the error destination with the errorSaveData message
        // and the exception.
        App.instance().accountsLiveData().setAppPin(m_pin, RH.live(this, RH.consumer(v -> {
            if (m_listener != null) m_listener.onAppPinSaved();
        }, (e) -> {
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_fragmentSetAppPin_to_fragmentError,
                            Error.info(Error.builder()
                                    .setMessageID(R.string.errorSaveData)
                                    .build(e))
                                    .toBundle());
        })));
    }

    //endregion
}

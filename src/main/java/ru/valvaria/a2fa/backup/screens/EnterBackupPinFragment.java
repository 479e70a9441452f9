/*
 * Collects a four-digit PIN from ten on-screen digit buttons and a backspace, showing progress as
 * a row of filled and empty marks. When the fourth digit arrives it navigates to
 * UploadBackupFragment with the PIN as its argument and resets the entry.
 */
package ru.valvaria.a2fa.backup.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseFragment;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.databinding.FragmentEnterBackupPinBinding;
import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class EnterBackupPinFragment extends BaseFragment {
    private final static char CHAR_FILL = '\u25CF';
    private final static char CHAR_EMPTY = '\u25CB';
    private final static String STRING_SPACE = " ";

    /**
     * Both the input limit and the number of marks drawn depend on this length.
     */
    private final static int m_pinLen = 4;
    private FragmentEnterBackupPinBinding binding;
    private String m_pin;

    @Override
    public void onStart()
    {
        super.onStart();
        // With an app PIN set, the toolbar back button is replaced by one that pops the navigation
        // stack, falling back to the activity's back handling when nothing is popped.
        if(App.instance().accountsLiveData().isAppPinSet()) {
            A2FAActivityObserver observer = new A2FAActivityObserver(() -> {
                clearBackToolbarButton();
                enableBackToolbarButton(v -> {
                    if (!NavHostFragment.findNavController(this).popBackStack())
                        requireActivity().onBackPressed();
                });
            });
            requireActivity().getLifecycle().addObserver(observer);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEnterBackupPinBinding.inflate(inflater, container, false);
        // Entry restarts empty each time the view is created.
        m_pin = "";
        updateCode();
        binding.tableEnterPin.init(requireActivity());

        binding.buttonPin0.setOnClickListener(this::onPinButton);
        binding.buttonPin1.setOnClickListener(this::onPinButton);
        binding.buttonPin2.setOnClickListener(this::onPinButton);
        binding.buttonPin3.setOnClickListener(this::onPinButton);
        binding.buttonPin4.setOnClickListener(this::onPinButton);
        binding.buttonPin5.setOnClickListener(this::onPinButton);
        binding.buttonPin6.setOnClickListener(this::onPinButton);
        binding.buttonPin7.setOnClickListener(this::onPinButton);
        binding.buttonPin8.setOnClickListener(this::onPinButton);
        binding.buttonPin9.setOnClickListener(this::onPinButton);

        binding.buttonPinBackSpace.setOnClickListener(this::onBackSpace);
        return binding.getRoot();
    }

    private void onPinButton(View view) {
        // Presses are ignored once four digits are held.
        if (m_pin.length() >= m_pinLen) return;
        // The digit is the last character of the button's resource entry name, so an id named
        // buttonPin7 adds '7'; this relies on every digit button's id ending in its digit.
        String name = getResources().getResourceEntryName(view.getId());
        char digit = name.charAt(name.length() - 1);
        m_pin += digit;
        updateCode();
    }

    private void onBackSpace(View view) {
        // Backspace with nothing entered does nothing.
        if (m_pin.length() == 0) return;
        m_pin = m_pin.substring(0, m_pin.length() - 1);
        updateCode();
    }

    /**
     * Draws one filled mark per entered digit, then empty marks up to four, separated by single
     * spaces; with 12 entered the text is two filled marks followed by two empty ones, seven
     * characters in all.
     */
    private void updateCode() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (; i != m_pin.length(); ++i) {
            if (sb.length() > 0)
                sb.append(STRING_SPACE);
            sb.append(CHAR_FILL);
        }
        for (; i < m_pinLen; ++i) {
            if (sb.length() > 0)
                sb.append(STRING_SPACE);
            sb.append(CHAR_EMPTY);
        }
        binding.textPinCode.setText(sb.toString());
        if (m_pin.length() == m_pinLen) {
            NavHostFragment.findNavController(this).navigate(
                    R.id.action_enterBackupPinFragment_to_uploadBackupFragment, UploadBackupFragment.makeArgs(m_pin));
            // Cleared after navigating so that coming back to this screen starts a fresh entry;
            // the marks already drawn stay until the next update.
            m_pin = "";
        }
    }
}

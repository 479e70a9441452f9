/*
 * Builds the settings screen with rows for changing the PIN, biometric unlock, forced PIN entry,
 * creating and uploading backups, and the about screen. Both toggle handlers take null from a row
 * click, meaning flip the stored state, or the new state from their switch. They return early when
 * that equals the stored state, which also ends the extra listener call their own setChecked
 * causes. The biometric rows appear only when biometrics are available, and the forced PIN row
 * only while biometric unlock is enabled. Uploading a backup may first request storage permission,
 * then opens the upload screen through a result launcher.
 */
package ru.valvaria.a2fa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.backup.screens.CreateBackupActivity;
import ru.valvaria.a2fa.backup.screens.UploadBackupActivity;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.rh.RH;

public class SettingsFragment extends BaseFragment implements BackPressedListener {

    private SwitchCompat biometricSwitch;
    private SwitchCompat entryPinSwitch;
    private LinearLayout entryPinLinearLayout;
    private View biometricEntryPinDivider;

    /**
     * Both launchers are registered as field initializers, during construction, as
     * registerForActivityResult requires. The forward reference to uploadBackupResultLauncher sits
     * inside the callback, so it is read only after both fields are set.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            this.uploadBackupResultLauncher.launch(new Intent(requireActivity(), UploadBackupActivity.class));
        } else {
            Toast.makeText(requireContext(), R.string.noBackupAccess, Toast.LENGTH_SHORT).show();
        }
    });

    private final ActivityResultLauncher<Intent> uploadBackupResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        try {
            // A cancelled upload may carry a string resource id under receivingFailedText; -1
            // means none. An id that does not resolve throws Resources.NotFoundException and shows
            // the generic not-found toast instead.
            if (result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null) {
                int receivingFailedText = result.getData().getIntExtra("receivingFailedText", -1);
                if (receivingFailedText != -1) {
                    Toast.makeText(requireContext(), receivingFailedText, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Resources.NotFoundException e) {
            Toast.makeText(requireContext(), R.string.backupNotFound, Toast.LENGTH_SHORT).show();
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearBackToolbarButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The toolbar back button takes the same route to the account list as onBackPressed.
        enableBackToolbarButton(v -> {
            NavHostFragment.findNavController(this).navigate(R.id.action_settingsFragment_to_fragmentAccountList);
        });

        LinearLayout pinCodeLinearLayout = view.findViewById(R.id.pin_code_linearLayout);
        LinearLayout biometricLinearLayout = view.findViewById(R.id.biometric_linearLayout);
        entryPinLinearLayout = view.findViewById(R.id.entry_pin_linearLayout);
        LinearLayout createBackupLinearLayout = view.findViewById(R.id.create_backup_linearLayout);
        LinearLayout uploadBackupLinearLayout = view.findViewById(R.id.upload_backup_linearLayout);
        View biometricDivider = view.findViewById(R.id.biometric_divider);
        biometricEntryPinDivider = view.findViewById(R.id.biometric_entryPin_divider);
        LinearLayout aboutLinearLayout = view.findViewById(R.id.about_linearLayout);
        TextView backupTextView = view.findViewById(R.id.backup_textView);
        LinearLayout backupLinearLayout = view.findViewById(R.id.backup_linearLayout);
        biometricSwitch = view.findViewById(R.id.biometric_switch);
        entryPinSwitch = view.findViewById(R.id.entry_pin_switch);

        pinCodeLinearLayout.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), SetAppPinActivity.class);
            intent.putExtra(SetAppPinActivity.TYPE, SetAppPinActivity.TYPE_CHANGE_PIN);
            startActivity(intent);
            // After starting the PIN change screen, the app lock is enabled with the current-PIN
            // prompt text.
            App.instance().appLock().enable(true, true, getString(R.string.inputCurrentPin));
        });
        biometricLinearLayout.setOnClickListener(v -> onAppPinBiometric(null));
        entryPinLinearLayout.setOnClickListener(v -> onAppForcePinEntry(null));
        createBackupLinearLayout.setOnClickListener(v -> {
            // A null or empty account list blocks backup creation before storage availability is
            // checked.
            if (App.instance().accountsLiveData().accounts().getValue() == null || Objects.requireNonNull(App.instance().accountsLiveData().accounts().getValue()).isEmpty()) {
                Toast.makeText(requireContext(), R.string.tokens_not_present, Toast.LENGTH_SHORT).show();
            } else if (App.instance().backupStore() == null) {
                App.instance().showInfoToast(R.string.extStorageNotAvailable);
            } else {
                startActivity(new Intent(requireActivity(), CreateBackupActivity.class));
            }
        });
        uploadBackupLinearLayout.setOnClickListener(v -> {
            if (App.instance().backupStore() == null) {
                App.instance().showInfoToast(R.string.extStorageNotAvailable);
            }
            else if (ContextCompat.checkSelfPermission(requireContext(), BackupMediaStore.STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                uploadBackupResultLauncher.launch(new Intent(requireActivity(), UploadBackupActivity.class));
            } else
                requestPermissionLauncher.launch(BackupMediaStore.STORAGE_PERMISSION);
        });
        aboutLinearLayout.setOnClickListener(v -> {
            startActivity(new Intent(requireActivity(), AboutActivity.class));
        });

        // These listeners are attached before the initial setChecked calls below, so those calls
        // reach the handlers, which return early because the state matches the stored value.
        biometricSwitch.setOnCheckedChangeListener((compoundButton, state) -> onAppPinBiometric(state));
        entryPinSwitch.setOnCheckedChangeListener((compoundButton, state) -> onAppForcePinEntry(state));

        // Without biometrics all four biometric and forced PIN views are hidden, whatever the
        // stored settings say.
        if (!App.instance().appLock().isBiometricAvailable()) {
            entryPinLinearLayout.setVisibility(View.GONE);
            biometricEntryPinDivider.setVisibility(View.GONE);
            biometricLinearLayout.setVisibility(View.GONE);
            biometricDivider.setVisibility(View.GONE);
        }

        boolean biometricChecked = App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled;
        if (!biometricChecked) {
            entryPinLinearLayout.setVisibility(View.GONE);
            biometricEntryPinDivider.setVisibility(View.GONE);
        }
        biometricSwitch.setChecked(biometricChecked);
        boolean entryPinChecked = App.instance().accountsLiveData().getForcePin();
        entryPinSwitch.setChecked(entryPinChecked);

        return view;
    }

    /**
     * Example: with the stored flag false, a row click passes null, which becomes true.
     * setForcePin(true) runs, and setChecked(true) fires this handler again with true. That now
     * equals the stored value, so the second call returns at once.
     */
    private void onAppForcePinEntry(Boolean newState) {
        boolean currentState = App.instance().accountsLiveData().getForcePin();

        if (newState == null)
            newState = !currentState;

        if (newState == currentState) return;

        if (!newState) {
                    try {
                        App.instance().accountsLiveData().setForcePin(false);
                        entryPinSwitch.setChecked(false);
                    } catch (Exception ignore) {
                        // The switch goes back on with the stored flag.
                        entryPinSwitch.setChecked(true);
                    }
        } else {
            try {
                App.instance().accountsLiveData().setForcePin(true);
                entryPinSwitch.setChecked(true);
            } catch (Exception ignore) {
                biometricSwitch.setChecked(false);
            }
        }
    }

    /**
     * Turning biometrics off takes effect at once and hides the forced PIN row. Turning them on
     * waits for the prompt: only a callback with no error and a null or true result checks the
     * switch and shows the forced PIN row. Otherwise the switch is unchecked again.
     */
    private void onAppPinBiometric(Boolean state) {
        boolean currentState = App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled;

        if (state == null) {
            state = !currentState;
        }

        if (state == currentState) return;

        if (!state) {
            App.instance().appLock().disableBiometricPrompt();
            biometricSwitch.setChecked(false);
            entryPinLinearLayout.setVisibility(View.GONE);
            biometricEntryPinDivider.setVisibility(View.GONE);
        } else {
            App.instance().appLock().showBiometricPrompt(requireActivity(), getString(R.string.confirmAppPinBiometric),
            null, getString(android.R.string.cancel),
            AppLock.PROMPT_SHOW_ERROR | AppLock.PROMPT_SETUP_BIOMETRIC, RH.live(this, (res, e) -> {
                if (e == null && (res == null || res == true)) {
                    biometricSwitch.setChecked(true);
                    entryPinLinearLayout.setVisibility(View.VISIBLE);
                    biometricEntryPinDivider.setVisibility(View.VISIBLE);
                } else {
                    biometricSwitch.setChecked(false);
                }
            }));
        }
    }

    @Override
    public boolean onBackPressed() {
        NavHostFragment.findNavController(SettingsFragment.this).navigate(R.id.action_settingsFragment_to_fragmentAccountList);
        // Returns true after navigating, marking the back press as handled here.
        return true;
    }
}

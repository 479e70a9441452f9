/*
 * Lets the user create a backup, optionally protected by a password typed twice. Done checks that
 * password against a rule of exactly 16 non-whitespace characters with at least one digit, one
 * lowercase and one uppercase letter, checks that the confirmation equals it, then saves. With the
 * password toggle off, the stored backup PIN is used instead. On Android 10 and below the save
 * waits for WRITE_EXTERNAL_STORAGE, asking through requestPermissionLauncher when it is missing.
 * Success finishes the host activity with RESULT_OK, a save error opens the error screen, and a
 * denied permission finishes it with RESULT_CANCELED.
 */
package ru.valvaria.a2fa.backup.screens;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;
import java.util.regex.Pattern;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseFragment;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.backup.tools.RandomString;
import ru.valvaria.a2fa.databinding.FragmentCreateBackupBinding;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class CreateBackupFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and read by every listener and error helper below.
     */
    FragmentCreateBackupBinding binding;
    /**
     * Written by the Done click, from the typed text or the backup PIN, and read later by
     * saveBackup, including when saveBackup runs from the permission callback after the click has
     * returned.
     */
    String password;

    @Override
    public void onStart()
    {
        super.onStart();
        // Only when an app PIN is set, an observer on the activity lifecycle swaps the toolbar
        // back button for one that pops this navigation stack and finishes the activity when
        // nothing is left to pop.
        if(App.instance().accountsLiveData().isAppPinSet()) {
            A2FAActivityObserver observer = new A2FAActivityObserver(() -> {
                clearBackToolbarButton();
                enableBackToolbarButton(v -> {
                    if (!NavHostFragment.findNavController(this).popBackStack())
                        requireActivity().finish();
                });
            });
            requireActivity().getLifecycle().addObserver(observer);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentCreateBackupBinding.inflate(inflater, container, false);
        // Turning the toggle on shows the password field pre-filled with a RandomString value;
        // turning it off clears focus and text and hides the field, so Done takes the backup PIN
        // branch.
        binding.enablePassword.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(checked){
                binding.passwordLayout.setVisibility(View.VISIBLE);
                RandomString rec = new RandomString();
                binding.createPasswordTextInputEditText.setText(rec.nextString());
            }
            else {
                binding.createPasswordTextInputEditText.clearFocus();
                binding.createPasswordTextInputEditText.setText(null);
                binding.passwordLayout.setVisibility(View.GONE);
            }
        });

        binding.createPasswordTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Live check of the first field: the whole text must be exactly 16 characters with
                // a digit, a lowercase and an uppercase letter and no whitespace; e.g.
                // Abcdefgh12345678 passes, while Abcdefgh1234567 (15 characters) or any text with
                // a space sets the error.
                if(Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{16}$", charSequence))
                    onPasswordMatchesRequirements();
                else
                    onPasswordDoesNotMatchRequirements();
            }
            @Override
            public void afterTextChanged(Editable editable) {   }
        });

        binding.confirmPasswordTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The confirm field only clears its error here, once its text meets the same rule;
                // it is not compared with the first field and never sets an error, which is left
                // to the Done button.
                if(Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{16}$", charSequence))
                    onPasswordMatches();
            }
            @Override
            public void afterTextChanged(Editable editable) {   }
        });

        binding.createBackupDoneButton.setOnClickListener(v -> {
            if(binding.enablePassword.isChecked()){
                // The assignment inside the condition stores the typed text in password before it
                // is checked; requireNonNull throws if the field has no Editable.
                if (Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{16}$",
                        password = Objects.requireNonNull(binding.createPasswordTextInputEditText.getText()).toString())) {
                    if (binding.confirmPasswordTextInputEditText.getText() != null
                            && binding.confirmPasswordTextInputEditText.getText().toString().equals(password)) {
                        // The runtime storage permission is checked only up to API 29 (Q); on
                        // newer versions saveBackup runs directly.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            if (ContextCompat.checkSelfPermission(requireContext(),
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                saveBackup();
                            else requestPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        else saveBackup();
                    } else {
                        onPasswordDoesNotMatch();
                        // Shake feedback: a 7-pixel horizontal move that CycleInterpolator repeats
                        // over five cycles within 300 ms.
                        Animation shake = new TranslateAnimation(0, 7, 0, 0);
                        shake.setInterpolator(new CycleInterpolator(5));
                        shake.setDuration(300);
                        binding.confirmPasswordTextInputEditText.startAnimation(shake);
                    }
                } else {
                    onPasswordDoesNotMatchRequirements();
                    Animation shake = new TranslateAnimation(0, 7, 0, 0);
                    shake.setInterpolator(new CycleInterpolator(5));
                    shake.setDuration(300);
                    binding.createPasswordTextInputEditText.startAnimation(shake);
                }
            }
            else{
                // Without a typed password, whatever getBackupPin returns is passed to backup as
                // the password.
                password = App.instance().accountsLiveData().getBackupPin();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(requireContext(),
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        saveBackup();
                    else requestPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                else saveBackup();
            }
        });
        return binding.getRoot();
    }

    /**
     * The create-field error is set by the first watcher and by Done and cleared by the first
     * watcher; the confirm error is set only by Done and cleared only by the second watcher.
     */
    public void onPasswordDoesNotMatchRequirements() {
        binding.createPasswordTextInputLayout.setError(getString(R.string.backupPasswordPatternText));
    }

    public void onPasswordDoesNotMatch() {
        binding.confirmPasswordTextInputLayout.setError(getString(R.string.passDoNotMatch));
    }

    public void onPasswordMatchesRequirements() {
        binding.createPasswordTextInputLayout.setError(null);
    }

    public void onPasswordMatches() {
        binding.confirmPasswordTextInputLayout.setError(null);
    }

    /**
     * Starts the backup with the current password and a handler wrapped by RH.live with this
     * fragment. Success shows a toast, sets RESULT_OK and finishes the activity; failure navigates
     * to the error screen with errorSaveData and the exception.
     */
    private void saveBackup(){
        App.instance().accountsLiveData().backup(
                password,
                RH.live(this,
                        RH.consumer((r)-> {
                            Toast.makeText(requireContext(), R.string.createBackupSuccess, Toast.LENGTH_SHORT).show();
                            requireActivity().setResult(Activity.RESULT_OK);
                            requireActivity().finish();
                        }, (e) -> NavHostFragment.findNavController(this)
                                .navigate(R.id.action_createBackupFragment_to_errorFragment,
                                        ru.valvaria.a2fa.tools.Error.info(ru.valvaria.a2fa.tools.Error.builder()
                                                .setMessageID(R.string.errorSaveData).build(e)).toBundle()))
                )
        );
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; it is launched only from the Done click.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Granted: saveBackup is retried, and an exception thrown directly by it cancels
                // and finishes the activity with an error toast. Denied: the activity finishes
                // with RESULT_CANCELED and a no-access toast.
                if (isGranted) try {
                    saveBackup();
                } catch (Exception e){
                    requireActivity().setResult(Activity.RESULT_CANCELED);
                    requireActivity().finish();
                    App.instance().showErrorToast(e.toString(), getString(R.string.recoveryError));
                }
                else {
                    requireActivity().setResult(Activity.RESULT_CANCELED);
                    requireActivity().finish();
                    App.instance().showInfoToast(R.string.noBackupAccess);
                }
            });

    @Override
    public void onDestroy() {
        // Clears the stored backup PIN when this screen is destroyed, whether or not a backup was
        // saved; a screen rebuilt for a configuration change (a rotation) still needs it.
        if (!requireActivity().isChangingConfigurations())
            App.instance().accountsLiveData().setBackupPin(null);
        super.onDestroy();
    }
}

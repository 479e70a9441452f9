/*
 * Restores accounts from a backup, using the data and type read by UploadBackupActivity. Type sP
 * needs no typed password and uses the PIN passed in through makeArgs; other types show a password
 * field whose text must meet the 16-character rule before upload. uploadFromBackup reports back
 * through a handler: success finishes the activity with a result code that depends on the type,
 * and failure opens the error screen with details chosen from the exception message.
 */
package ru.valvaria.a2fa.backup.screens;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import com.nimbusds.jose.JOSEException;

import java.util.Objects;
import java.util.regex.Pattern;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseFragment;
import ru.valvaria.a2fa.MainActivity;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.databinding.FragmentUploadBackupBinding;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class UploadBackupFragment extends BaseFragment {

    private static final String PARAM_PIN = "backupPin";

    /**
     * Used by EnterBackupPinFragment to pass the entered PIN; uploadBackup reads it under
     * PARAM_PIN when the password field is empty.
     */
    static public Bundle makeArgs(String pin) {
        Bundle args = new Bundle();
        args.putString(PARAM_PIN, pin);
        return args;
    }

    FragmentUploadBackupBinding binding;
    /**
     * Copied from the host activity by completeBackupData; type selects the layout in
     * setUploadButton and the result code after upload.
     */
    private String data;
    private String password;
    private String type;

    @Override
    public void onStart()
    {
        super.onStart();
        // Same toolbar back-button replacement as on the PIN screen, only when an app PIN is set.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Backup data is copied from the host activity when an app PIN is set (the upload button
        // is then wired without a permission check) or storage access is already granted.
        // Otherwise data and type stay null until completeBackupData runs.
        if (App.instance().accountsLiveData().isAppPinSet() || ContextCompat.checkSelfPermission(requireContext(), BackupMediaStore.STORAGE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED)
            completeBackupData();
    }

    private void completeBackupData(){
        // Casts the host to UploadBackupActivity, so this fragment works only inside it. A missing
        // image URI or null data finishes with backupNotFound; type is copied only when both are
        // present.
        if(((UploadBackupActivity) requireActivity()).imageUri == null) onFailedReceivingBackup(R.string.backupNotFound);
        else if((data = ((UploadBackupActivity) requireActivity()).data)==null) onFailedReceivingBackup(R.string.backupNotFound);
        else type = ((UploadBackupActivity) requireActivity()).type;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentUploadBackupBinding.inflate(inflater, container, false);

        // The button is wired under the same condition that made onCreate copy the backup data, so
        // type is already set unless completeBackupData failed.
        if(App.instance().accountsLiveData().isAppPinSet()) {
            setUploadButton();
        } else if (ContextCompat.checkSelfPermission(requireContext(), BackupMediaStore.STORAGE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED) {
            setUploadButton();
        } else onFailedReceivingBackup(R.string.noBackupAccess);

        return binding.getRoot();
    }

    private void onFailedReceivingBackup(int receivingFailedText){
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
        App.instance().showInfoToast(receivingFailedText);
    }

    private void setUploadButton(){
        // Objects.equals tolerates a null type, which takes the password branch.
        if(Objects.equals(type, "sP")){
            binding.uploadBackupInstructionTextView.setVisibility(View.VISIBLE);
            binding.uploadBackupInstructionTextView.setText(R.string.simple_backup_instruction);
        }
        else {
            binding.enterPasswordTextView.setVisibility(View.VISIBLE);
            binding.inputPasswordTextInputLayout.setVisibility(View.VISIBLE);
            binding.uploadBackupInstructionTextView.setVisibility(View.VISIBLE);
            binding.uploadBackupInstructionTextView.setText(R.string.full_backup_instruction);
        }

        binding.uploadBackupDoneButton.setOnClickListener(v -> {
            // Only non-sP backups are checked against the rule of exactly 16 characters with a
            // digit, a lowercase and an uppercase letter and no whitespace; an sP backup or a null
            // Editable goes straight to upload.
            if (!type.equals("sP") && binding.inputPasswordTextInputEditText.getText() != null &&
                    !Pattern.matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{16}$",
                            binding.inputPasswordTextInputEditText.getText().toString()))
                onPasswordDoesNotMatchRequirements();
            else uploadBackup();
        });
        // Tapping the password layout clears its error.
        binding.inputPasswordTextInputLayout.setOnClickListener(v -> onPasswordMatchesRequirements());
    }

    public void onPasswordDoesNotMatchRequirements() {
        binding.inputPasswordTextInputLayout.setError(getString(R.string.backupPasswordPatternText));
    }
    public void onPasswordMatchesRequirements() {
        binding.inputPasswordTextInputLayout.setError(null);
    }

    public void uploadBackup() {
        // The typed text wins when it is not empty; otherwise the PIN argument is used, e.g. 1234
        // from the PIN screen for an sP backup.
        if(binding.inputPasswordTextInputEditText.getText() != null &&
                !binding.inputPasswordTextInputEditText.getText().toString().isEmpty())
            password = binding.inputPasswordTextInputEditText.getText().toString();
        else if(getArguments() != null){
            password = getArguments().getString(PARAM_PIN);
        }
        else onFailedReceivingBackup(R.string.backupNotFound);

        App.instance().accountsLiveData().uploadFromBackup(data, type, password,
                RH.live(this, RH.consumer(
                        (r) -> {
                            Toast.makeText(requireContext(), R.string.uploadBackupSuccess, Toast.LENGTH_SHORT).show();
                            // sP restores report MainActivity.RESULT_BACKUP_SIMPLE, all others
                            // RESULT_OK.
                            if(type.equals("sP"))
                                requireActivity().setResult(MainActivity.RESULT_BACKUP_SIMPLE);
                            else requireActivity().setResult(Activity.RESULT_OK);
                            requireActivity().finish();
                        },
                        (e) -> {
                            ru.valvaria.a2fa.tools.Error.Info info = ru.valvaria.a2fa.tools.Error.info(ru.valvaria.a2fa.tools.Error.builder()
                                    .setMessageID(R.string.errorLoadData).build(e));
                            // For a JOSE exception, a message containing MAC check failed picks
                            // details by type: fL gives errorMacFailed, sP gives errorMacPinFailed
                            // and any other type errorOldMacFailed; a message containing DRM
                            // FAILED gives drm_failed_error. Other errors keep only errorLoadData.
                            if(e instanceof JOSEException && e.getMessage() != null) {
                                if (e.getMessage().contains("MAC check failed")){
                                    if(Objects.equals(type, "fL")) info.details = getString(R.string.errorMacFailed);
                                    else if(Objects.equals(type, "sP")) info.details = getString(R.string.errorMacPinFailed);
                                    else info.details = getString(R.string.errorOldMacFailed);
                                }
                                else if(e.getMessage().contains("DRM FAILED")) info.details = getString(R.string.drm_failed_error);
                            }
                            NavHostFragment.findNavController(this)
                                    .navigate(R.id.action_uploadBackupFragment_to_errorFragment, info.toBundle());
                        })
                )
        );
    }

    // Continues loading the backup data once storage access is granted
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // completeBackupData runs first so that setUploadButton sees the copied type; a
                // denial only shows a toast and leaves the screen open.
                if (isGranted){
                    completeBackupData();
                    setUploadButton();

                }
                else Toast.makeText(requireContext(), R.string.noBackupAccess, Toast.LENGTH_SHORT).show();
            });

    @Override
    public void onDestroy() {
        // Clears the stored backup PIN on every destroy, configuration changes included.
        App.instance().accountsLiveData().setBackupPin(null);
        super.onDestroy();
    }
}

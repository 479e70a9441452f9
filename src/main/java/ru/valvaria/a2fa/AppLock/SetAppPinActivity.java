/*
 * Hosts the PIN-setup screen. It reads the mode (enable or change) from the launching intent,
 * titles the toolbar to match, and marks the window secure. The embedded fragment calls back
 * through SetAppPinFragment.Listener: getTypeMode reports the mode, and onAppPinSaved ends the
 * activity with RESULT_OK. When a new PIN is being enabled on API 23+ and biometrics are available
 * but not yet enabled, a yes/no dialog comes first, and its answer is returned as the boolean
 * extra "enableBiometric".
 */
package ru.valvaria.a2fa.AppLock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseAppCompatActivity;
import ru.valvaria.a2fa.R;

public class SetAppPinActivity extends BaseAppCompatActivity implements SetAppPinFragment.Listener {
    /**
     * Pairs the shown dialog with the user's answer. The positive button sets the flag and the
     * dismiss listener reads it later, so the choice survives until dismissal.
     */
    private static class EnableBiometricAlertDialog {
        final AlertDialog dialog;
        boolean enableBiometric = false;

        private EnableBiometricAlertDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }
    }

    public static final String TYPE = "type";

    public static final int TYPE_ENABLE_PIN = 0;
    public static final int TYPE_CHANGE_PIN = 1;

    protected int m_type;
    private EnableBiometricAlertDialog m_enableBiometricAlertDialog = null;

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed to the superclass, so previously saved fragment state is not
        // restored and entry starts fresh.
        super.onCreate(null);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while digits are
        // typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        // A missing extra falls back to TYPE_ENABLE_PIN.
        m_type = intent.getIntExtra(TYPE, TYPE_ENABLE_PIN);
        setContentView(R.layout.activity_set_app_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        m_toolbar.setTitle("");
        if (m_type == TYPE_CHANGE_PIN) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.changePin);
        } else {
            ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.setPin);
        }

        // The layout is built first, but the activity still closes at once if the app is not
        // initialized.
        if (!App.instance().isInitialized()) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is cleared before dismiss, so the dismiss listener's identity check fails and
        // no result is set and finish is not called again during teardown.
        if (m_enableBiometricAlertDialog != null) {
            EnableBiometricAlertDialog enableBiometricAlertDialog = m_enableBiometricAlertDialog;
            m_enableBiometricAlertDialog = null;
            enableBiometricAlertDialog.dialog.dismiss();
        }
    }

    //endregion

    //region SetAppPinFragment.Listener

    public void onAppPinSaved() {
        // Unless every condition holds, the activity finishes with RESULT_OK and no extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTypeMode() == TYPE_ENABLE_PIN &&
                App.instance().appLock().isBiometricAvailable() &&
                App.instance().appLock().isBiometricEnabled() != AppLock.BiometricState.Enabled) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.questionEnableBiometric);
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, i) -> {
                // The identity check makes only the currently tracked dialog record the choice.
                if (m_enableBiometricAlertDialog != null && m_enableBiometricAlertDialog.dialog == dialog) {
                    m_enableBiometricAlertDialog.enableBiometric = true;
                }
                dialog.dismiss();
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), (dialog, i) -> dialog.dismiss());
            // Both buttons end here through dismiss. Nulling the field first means the result is
            // sent once; for example, "No" leaves the flag false, so the extra is false.
            alertDialogBuilder.setOnDismissListener(dialog -> {
                if (m_enableBiometricAlertDialog != null && m_enableBiometricAlertDialog.dialog == dialog) {
                    boolean enableBiometric = m_enableBiometricAlertDialog.enableBiometric;
                    m_enableBiometricAlertDialog = null;

                    Intent intent = new Intent();
                    intent.putExtra("enableBiometric", enableBiometric);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // The field is assigned before show, so the listeners can find it.
            m_enableBiometricAlertDialog = new EnableBiometricAlertDialog(alertDialogBuilder.create());
            m_enableBiometricAlertDialog.dialog.show();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    public int getTypeMode() { return m_type; }

    //endregion
}

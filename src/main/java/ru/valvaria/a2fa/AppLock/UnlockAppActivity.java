/*
 * Shows a PIN lock screen that must be passed before the app goes on, taking digits from ten
 * on-screen buttons or a biometric prompt, and finishes itself once the PIN check succeeds.
 * onCreate secures the window and finds the views, then either asks for the notification
 * permission or goes straight to canNotification, which wires the keypad, loads the attempt info
 * and may open the biometric prompt after a root check. Each key press rebuilds the indicator in
 * updateCode, which submits the PIN to checkPin once it reaches the configured length. Failed
 * checks feed the new attempt info to applyAppPinInfo, which swaps the keypad for a clear-data
 * panel at 15 or more failures and decides whether the biometric button is offered. Flags such as
 * m_systemBiometricChanged and m_waitUnlockPin carry state between these steps.
 */
package ru.valvaria.a2fa.AppLock;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.scottyab.rootbeer.RootBeer;

import java.util.Date;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class UnlockAppActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; whatever the user answers, the keypad is then set up through canNotification.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                canNotification();
            });

    private TextView textPinCode;
    /**
     * Number of digits the stored PIN has; the indicator shows this many slots and the check fires
     * when this many digits are typed.
     */
    private int m_pinLen = 0;
    private String m_pin;
    private static final char CHAR_FILL = '\u25CF';
    private static final char CHAR_EMPTY = '\u25CB';
    /**
     * Set to true only by unlock(); onBackPressed uses it to decide whether the back key may leave
     * normally.
     */
    private boolean m_unlocked = false;
    private boolean m_showBiometric;
    private boolean m_backupPin;
    /**
     * True while the keypad is hidden and the clear-data panel is shown because of too many failed
     * attempts.
     */
    private boolean m_waitUnlockPin = false;
    private TextView topPinTextView, middlePinTextView;
    private ConstraintLayout deleteDataConstraintLayout;
    private View layoutEnterPin;
    /**
     * Once set, the biometric button stays off and the key-change alert is not shown again until a
     * correct PIN re-enables the biometric prompt.
     */
    private boolean m_systemBiometricChanged = false;
    private boolean m_biometricButtonEnabled = false;
    /**
     * Must be loaded in canNotification before applyAppPinInfo or showBiometricPrompt read its
     * failedCount and enterTime.
     */
    private AccountsLiveData.AppPinInfo m_appPinInfo = null;
    private AlertDialog m_alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means no saved state is restored, so the screen always starts with an empty
        // PIN.
        super.onCreate(null);


        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_unlock_app);

        m_pin = "";
        m_unlocked = false;

        m_pinLen = App.instance().accountsLiveData().appPinLen();

        String str_heading = getIntent().getStringExtra("Heading");

        m_backupPin = getIntent().getBooleanExtra("Backup pin", false);
        m_showBiometric = getIntent().getBooleanExtra("Show biometric", true);

        m_systemBiometricChanged = false;

        textPinCode = findViewById(R.id.textPinCode);
        topPinTextView = findViewById(R.id.top_pin_textView);
        layoutEnterPin = findViewById(R.id.layoutEnterPin);
        middlePinTextView = findViewById(R.id.middle_pin_textView);
        deleteDataConstraintLayout = findViewById(R.id.delete_data_constraintLayout);

        // Only when the caller passes the inputCurrentPin text as heading does the screen switch
        // to the change-PIN title; otherwise the layout's default texts stay.
        if (getString(R.string.inputCurrentPin).equals(str_heading)) {
            topPinTextView.setText(R.string.changePin);
            middlePinTextView.setTextSize(16);
            middlePinTextView.setText(str_heading);
        }

        // Wipes all of the app's data, the way out offered once too many wrong PINs were entered.
        findViewById(R.id.clear_data_button).setOnClickListener(view -> {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            activityManager.clearApplicationUserData();
        });

        TableLayoutMaxHalfHeight tbl = findViewById(R.id.tableEnterPin);
        tbl.init(this);

        // On a first start on API 33 or later the permission flow runs first, and the keypad is
        // wired only after it ends.
        if (App.instance().isFirstStartOnTiramisu()) {
            askNotificationPermission();
        } else {
            canNotification();
        }
    }

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                canNotification();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // The permission was denied before; point the user to the settings
                Toast.makeText(UnlockAppActivity.this, "Пожалуйста, предоставьте разрешение в настройках", Toast.LENGTH_SHORT).show();
                canNotification();
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            canNotification();
        }
    }

    private void canNotification(){
        findViewById(R.id.buttonPin0).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin1).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin2).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin3).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin4).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin5).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin6).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin7).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin8).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPin9).setOnClickListener(this::onPinButton);
        findViewById(R.id.buttonPinBackSpace).setOnClickListener(this::onBackSpace);

        // Short PINs get a space between indicator characters; longer ones are packed so they fit
        // on the line.
        STRING_SPACE = m_pinLen <= 6 ? " ":"";
        updateCode();

        m_biometricButtonEnabled = false;
        m_appPinInfo = App.instance().accountsLiveData().appPinInfo();
        applyAppPinInfo();

        // RootBeer checks the device for signs of root; on a rooted device a warning dialog is
        // shown first.
        RootBeer rootBeer = new RootBeer(this);
        if (rootBeer.isRooted()) {
            RootNotifyFragmentDialog dialog = new RootNotifyFragmentDialog();
            // The biometric prompt is shown only after the root warning has been handled
            dialog.listener = () -> {
                if (m_biometricButtonEnabled && m_showBiometric) {
                    showBiometricPrompt(false);
                }
            };
            dialog.show(getSupportFragmentManager(), "root_dialog");
        } else {
            // Without root the biometric prompt opens right away, but only if applyAppPinInfo
            // enabled the button and the caller allowed biometrics.
            if (m_biometricButtonEnabled && m_showBiometric) {
                showBiometricPrompt(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the alert from outliving the activity's window.
        if (m_alertDialog != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity in the task, so backing out of a locked screen
        // can't reveal the screens behind it.
        if (!m_unlocked) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isUnlocked() {
        return m_unlocked;
    }

    private void onPinButton(@NonNull View v) {
        // Ignores extra presses once the PIN is full, while the check is still running; checkPin
        // clears m_pin on failure.
        if (m_pin.length() >= m_pinLen) {
            return;
        }

        // The digit is the last character of the button's resource name (buttonPinN)
        String str = getResources().getResourceEntryName(v.getId());
        // For example, the view with id buttonPin7 yields '7'.
        char last = str.charAt(str.length() - 1);
        m_pin += last;
        updateCode();
    }

    private void onBackSpace(@NonNull View v) {
        if (m_pin.length() == 0) {
            return;
        }

        m_pin = m_pin.substring(0, m_pin.length() - 1);
        updateCode();
    }

    private void onBiometric(View v){
        showBiometricPrompt(true);
    }

    private String STRING_SPACE = "";

    /**
     * Builds the indicator: one fill character per typed digit, then empty characters up to
     * m_pinLen. With m_pinLen 4 and two digits typed the text is fill, fill, empty, empty,
     * separated by STRING_SPACE.
     */
    private void updateCode() {
        StringBuilder str = new StringBuilder();
        int n;
        for (n = 0; n != m_pin.length(); n++) {


            if (str.length() > 0)
                str.append(STRING_SPACE);
            str.append(CHAR_FILL);
        }

        for (; n < m_pinLen; n++) {
            if (str.length() > 0)
                str.append(STRING_SPACE);
            str.append(CHAR_EMPTY);
        }

        textPinCode.setText(str.toString());

        // Reaching the full length submits the PIN automatically; there is no confirm button.
        if (m_pin.length() == m_pinLen) {
            checkPin();
        }
    }

    private void checkPin() {
        App.instance().accountsLiveData().checkPin(m_pin, RH.live(this, RH.consumer(appPinInfo -> {
            if (appPinInfo.ok) {
                // A correct PIN after a biometric key change re-enables the biometric prompt on
                // API 23 and later, which the system change had invalidated.
                if (m_systemBiometricChanged) {
                    m_systemBiometricChanged = false;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            App.instance().appLock().enableBiometricPrompt();
                        }
                    }
                    catch (Exception e) {
                    }
                }

                // When the caller asked for it, the correct PIN is also stored as the backup PIN.
                if (m_backupPin) {
                    App.instance().accountsLiveData().setBackupPin(m_pin);
                }

                unlock();
                return;
            }
            else {
                m_pin = "";
                updateCode();

                m_appPinInfo = appPinInfo;
                // applyAppPinInfo returns true only when this failure just switched to the
                // clear-data panel; otherwise the red message shows the attempts left, e.g.
                // failedCount 3 gives 15 - 3 = 12.
                if (!applyAppPinInfo()) {
                    middlePinTextView.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.holo_red_light, getTheme()));
                    middlePinTextView.setTextSize(14);
                    middlePinTextView.setText(getString(R.string.invalid_pin_toast,
                            15 - m_appPinInfo.failedCount));
                }

                return;
            }
        }, e -> {
            // On an error the typed digits are dropped so the user can try again, and the failure
            // is shown as a toast.
            m_pin = "";
            updateCode();
            ru.valvaria.a2fa.tools.Error.showToast(ru.valvaria.a2fa.tools.Error.builder().setTitleID(R.string.errorCheckAppPin).build(e));
        })));
    }

    private void unlock() {
        m_unlocked = true;
        finish();
    }

    private boolean applyAppPinInfo() {
        boolean waitUnlockPin = false;

        // Up to 14 failures the keypad stays usable, and leaving wait mode restores it; from 15
        // on, the keypad is hidden once and the clear-data panel shown.
        if(m_appPinInfo.failedCount <= 14) {
            if(m_waitUnlockPin) {
                m_waitUnlockPin = false;
                topPinTextView.setVisibility(View.VISIBLE);
                textPinCode.setVisibility(View.VISIBLE);
                layoutEnterPin.setVisibility(View.VISIBLE);
                deleteDataConstraintLayout.setVisibility(View.GONE);
            }
        }
        else {
            if(!m_waitUnlockPin) {
                waitUnlockPin = true;
                m_waitUnlockPin = true;
                topPinTextView.setVisibility(View.GONE);
                textPinCode.setVisibility(View.GONE);
                layoutEnterPin.setVisibility(View.GONE);
                middlePinTextView.setVisibility(View.GONE);
                deleteDataConstraintLayout.setVisibility(View.VISIBLE);
            }
        }

        // Skipped once a key change was detected, so the alert is raised only once. Below API 23
        // the state is null and the button stays off.
        if (!m_systemBiometricChanged) {
            AppLock.BiometricState state =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? App.instance().appLock().isBiometricEnabled() : null;
            if (state == AppLock.BiometricState.SystemChanged) {
                m_systemBiometricChanged = true;
                enableBiometricButton(false);
                showBiometricSystemChangedAlert();
            }
            else if (state == AppLock.BiometricState.Enabled) {
                // Biometrics are offered only while there are no failed PIN attempts; a single
                // wrong PIN turns the button off.
                enableBiometricButton(m_appPinInfo.failedCount == 0);
            }
            else {
                enableBiometricButton(false);
            }
        }

        return waitUnlockPin;
    }

    private void enableBiometricButton(boolean enable) {
        // A detected key change overrides any request to turn the button on.
        if (m_systemBiometricChanged) {
            enable = false;
        }

        // Returns early when nothing changes, so views and listeners are not touched again.
        if (m_biometricButtonEnabled == enable) {
            return;
        }

        m_biometricButtonEnabled = enable;

        Button emptyButton = findViewById(R.id.buttonEmpty);
        ImageButton biometricButton = findViewById(R.id.buttonBiometric);

        // The biometric button and an empty placeholder share one keypad slot; exactly one of them
        // is visible.
        if (m_biometricButtonEnabled && m_showBiometric) {
            emptyButton.setVisibility(View.GONE);
            biometricButton.setVisibility(View.VISIBLE);
            biometricButton.setOnClickListener(this::onBiometric);
        }
        else {
            biometricButton.setVisibility(View.GONE);
            biometricButton.setOnClickListener(null);
            emptyButton.setVisibility(View.VISIBLE);
        }
    }

    private void showBiometricSystemChangedAlert() {
        // The field is cleared before dismissing so the old dialog's dismiss listener no longer
        // matches m_alertDialog and leaves the new reference alone.
        if (m_alertDialog != null) {
            AlertDialog dialog = m_alertDialog;
            m_alertDialog = null;
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alertBiometricChanged);
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
        builder.setOnDismissListener(dialog -> {
            // Clears the field only if this dialog is still the current one, so a late dismiss of
            // an older dialog can't drop a newer one.
            if (dialog == m_alertDialog) {
                m_alertDialog = null;
            }
        });

        m_alertDialog = builder.create();
        m_alertDialog.show();
    }

    private void showBiometricPrompt(boolean showError) {

        // With no enterTime the current time is used, so the three-day check below comes out
        // false.
        if(m_appPinInfo.enterTime == null) {
            m_appPinInfo.enterTime = new Date(System.currentTimeMillis());
        }
        // 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which still fits in an int before it is
        // widened to long.
        final long threeDaysMillis = 1000 * 60 * 60 * 24 * 3;
        boolean rememberTerminalPin = System.currentTimeMillis() > m_appPinInfo.enterTime.getTime() + threeDaysMillis;

        boolean forcePin = App.instance().accountsLiveData().getForcePin();

        // When more than three days have passed since enterTime and forcePin is set, no biometric
        // prompt is shown; a reminder text asks for the PIN instead.
        if(rememberTerminalPin && forcePin) {
            middlePinTextView.setVisibility(View.VISIBLE);
            middlePinTextView.setText(getString(R.string.remember_pin_text));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // showError is true only when the user taps the biometric button, so PROMPT_SHOW_ERROR
            // is passed then and not for the automatic prompt at startup.
            App.instance().appLock().showBiometricPrompt(this, getString(R.string.unlockAppPinBiometric), null,
                    getString(R.string.buttonAppPinBiometricUsePin), showError ? AppLock.PROMPT_SHOW_ERROR : 0,
                    RH.live(this, (result, e) -> {
                        // An invalidated key means the system biometrics changed; the button is
                        // turned off and the alert shown, once per detection.
                        if (e instanceof KeyPermanentlyInvalidatedException && !m_systemBiometricChanged) {
                            m_systemBiometricChanged = true;
                            enableBiometricButton(false);
                            showBiometricSystemChangedAlert();
                        }

                        // Only an explicit true unlocks; a null or false result leaves the PIN
                        // keypad in place.
                        if (result != null && result) {
                            unlock();
                        }
                    }));
        }
    }
}

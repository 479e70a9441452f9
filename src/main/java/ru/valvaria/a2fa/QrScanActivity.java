/*
 * Turns QR text into either an OTP account, which is saved, or a ticket, which is returned to the
 * caller. In camera mode a QrDetector reads the preview and passes the text back through
 * processQrText. It publishes detection states and results as LiveData that this activity
 * observes. In manual mode the camera is not opened; text from AddAccountDialog is parsed by the
 * same processQrText and pushed into the same result LiveData. Saving an account that matches an
 * existing one raises IdenticalAccountException. The user then chooses to overwrite or duplicate,
 * and the save is repeated with that choice.
 */
package ru.valvaria.a2fa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.qr.QrCamera;
import ru.valvaria.a2fa.qr.QrDetector;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class QrScanActivity extends AppCompatActivity implements QrDetector.TextProcessor<QrScanActivity.Result> {

    public static final String ADD_TYPE_ARG_KEY = "addType";
    public static final String ADD_TYPE_QR = "addFromQr";
    public static final String ADD_TYPE_MANUALLY = "addFromManually";
    public static final int RESULT_JAS_TICKET = 1;
    public static final String REQUEST_KEY_ADD_ACCOUNT = "addTicketFromString";
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 2;
    /**
     * Created in onCreate and closed and nulled in onDestroy; onResume and onPause assume it
     * exists.
     */
    private QrDetector<Result> m_detector = null;

    private TextView textDetectionState;
    private View layoutDetectionState;

    /**
     * The account of the latest save, kept so the overwrite-or-duplicate dialog can resubmit it
     * after an IdenticalAccountException.
     */
    Account putAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        textDetectionState = findViewById(R.id.textDetectionState);
        layoutDetectionState = findViewById(R.id.layoutDetectionState);
        View preview = findViewById(R.id.cameraView);

        // The activity implements QrDetector.TextProcessor, so every decoded text is parsed by
        // processQrText below.
        m_detector = new QrDetector<>(preview, App.instance().isCameraFacing(), this, this,
                0.055555556f, 0.44444445f,
                0.1f, 0.8f);
        // Both observers are bound to this activity's lifecycle, so state and result callbacks
        // reach the UI only while it is active.
        m_detector.detectionStateData.observe(this, this::onDetectionState);
        m_detector.resultData.observe(this, this::onDetectionResult);

        if (App.instance().hasFrontCameraPresent()) {
            findViewById(R.id.change_camera).setVisibility(View.VISIBLE);
            findViewById(R.id.change_camera).setOnClickListener(v -> {
                // Recreating rebuilds the detector in onCreate with the toggled camera facing.
                App.instance().setCameraFacing(!App.instance().isCameraFacing());
                recreate();
            });
        }

        String addAccountType = getIntent().getStringExtra(ADD_TYPE_ARG_KEY);
        if (Objects.equals(addAccountType, ADD_TYPE_MANUALLY)) {
            DialogFragment dialog = new AddAccountDialog();
            // A recreated activity gets its dialog back from the fragment manager.
            if (savedInstanceState == null)
                dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
            // Registered on every onCreate, including after recreation, so the result of a
            // restored dialog still reaches this activity.
            getSupportFragmentManager().setFragmentResultListener(REQUEST_KEY_ADD_ACCOUNT, this, (requestKey, bundle) -> {
                if (requestKey.equals(REQUEST_KEY_ADD_ACCOUNT)) {
                    // Manual input goes through the same parser as a scanned code; a parse failure
                    // yields a Result whose res is null.
                    QrDetector.Result<Result> res =  this.processQrText(bundle.getString("ticketText"));
                    if (res.res != null) {
                        // Setting the value triggers onDetectionResult through the observer,
                        // exactly as a camera scan does.
                        m_detector.resultData.setValue(res.res);
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.messageSecretError), Snackbar.LENGTH_INDEFINITE).show();
                        finish();
                    }
                }
            });
        } else {
            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_detector.close();
        m_detector = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.instance().cancelRecreateFlag();
        m_detector.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_detector.stopPreview();
    }

    /**
     * Without permission it only asks; onRequestPermissionsResult calls this again once permission
     * is granted. On any open failure the detector is closed and an indefinite snackbar is shown.
     * The "point the camera" hint appears only after a successful open.
     */
    private void openCamera() {
        if (!hasCameraPermission()) {
            requestCameraPermission();
            return;
        }
        try {
            m_detector.open();
        } catch (QrCamera.NoCameraError e) {
            m_detector.close();
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.errorNoCameras), Snackbar.LENGTH_INDEFINITE).show();
            return;
        } catch (Exception e) {
            m_detector.close();
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.errorOpenCamera), Snackbar.LENGTH_INDEFINITE).show();
            return;
        }

        findViewById(R.id.textPointCamQR).setVisibility(View.VISIBLE);
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        final String[] cameraPermissions = { Manifest.permission.CAMERA };
        // When no rationale is due, the system dialog is requested directly; otherwise the
        // snackbar explains first and its OK action repeats the request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, cameraPermissions, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }

        showCameraPermissionRequest();
    }

    private void showCameraPermissionRequest() {
        final String[] cameraPermissions = { Manifest.permission.CAMERA };
        Snackbar.make(findViewById(android.R.id.content), getString(R.string.needCameraPermission), Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, v -> {
                    ActivityCompat.requestPermissions(QrScanActivity.this,
                            cameraPermissions, REQUEST_CODE_CAMERA_PERMISSION);
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty grantResults array, as for an interrupted request, counts as a denial and
            // brings back the rationale snackbar.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else
                showCameraPermissionRequest();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the three error states show the banner; null and any other state hide it.
     */
    private void onDetectionState(QrDetector.DetectionState state) {
        if (state == null) {
            layoutDetectionState.setVisibility(View.INVISIBLE);
        } else if (state == QrDetector.DetectionState.UNSUPPORTED_FORMAT) {
            textDetectionState.setText(getString(R.string.messageQrUnsupportedFormat));
            layoutDetectionState.setVisibility(View.VISIBLE);
        } else if (state == QrDetector.DetectionState.ILLEGAL_ARG) {
            textDetectionState.setText(getString(R.string.messageQrIllegalArg));
            layoutDetectionState.setVisibility(View.VISIBLE);
        } else if (state == QrDetector.DetectionState.ERROR) {
            textDetectionState.setText(getString(R.string.messageQrError));
            layoutDetectionState.setVisibility(View.VISIBLE);
        } else {
            layoutDetectionState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A Result holds exactly one of account and ticket, so a null account means a ticket is
     * present. The first save passes UNKNOWN for the duplicate solution. onSaveResult and onFinish
     * are handed to the save as its callbacks.
     */
    private void onDetectionResult(Result res) {
        if (res.account != null) {
            putAccount = res.account;
            App.instance().accountsLiveData().put(res.account, BaseAccount.IdenticalTokensSolution.UNKNOWN, RH.list(this::onSaveResult, RH.live(this,this::onFinish)));
        } else {
            Intent intent = new Intent();
            // The ticket is returned as its string form under RESULT_JAS_TICKET, and the activity
            // closes.
            intent.putExtra("jasAccountTicket", res.jasAccountTicket.toString());
            setResult(RESULT_JAS_TICKET, intent);
            finish();
        }
    }

    @Override
    public QrDetector.Result<Result> processQrText(String qrText) {
        // The request type picks the parser. Parser exceptions map to states:
        // UnsupportedFormatException gives UNSUPPORTED_FORMAT, IllegalArgumentException gives
        // ILLEGAL_ARG, and any other exception gives ERROR. Text of any other request type gives
        // UNSUPPORTED_FORMAT.
        Otp.RequestType requestType = Otp.requestTypeFromUrl(qrText);

        if (requestType == Otp.RequestType.OTPAUTH) {
            Account account;
            try {
                account = Otp.accountFromUrl(qrText);
            } catch (Exception e) {
                if (e instanceof Otp.UnsupportedFormatException)
                    return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
                else if (e instanceof IllegalArgumentException)
                    return new QrDetector.Result<>(QrDetector.DetectionState.ILLEGAL_ARG);
                else
                    return new QrDetector.Result<>(QrDetector.DetectionState.ERROR);
            }
            // The account is marked as OTP only after parsing succeeds.
            account.type = BaseAccount.Type.OTP;
            return new QrDetector.Result<>(new Result(account));
        } else if (requestType == Otp.RequestType.JAS_ACCOUNT_TICKET) {
            JasAccountTicket ticket;
            try {
                ticket = Otp.jasAccountTicketFromUrl(qrText);
            } catch (Exception e) {
                if (e instanceof Otp.UnsupportedFormatException)
                    return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
                else if (e instanceof IllegalArgumentException)
                    return new QrDetector.Result<>(QrDetector.DetectionState.ILLEGAL_ARG);
                else
                    return new QrDetector.Result<>(QrDetector.DetectionState.ERROR);
            }
            return new QrDetector.Result<>(new Result(ticket));
        } else
            return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
    }

    /**
     * A duplicate error opens the overwrite-or-duplicate dialog; any other error shows a toast. On
     * success the new id is posted with postValue, which may be called off the main thread.
     */
    private void onSaveResult(Long id, Exception e) {
        if (e != null) {
            if (e instanceof IdenticalAccountException)
                showRewriteDialog(putAccount);
            else
                ru.valvaria.a2fa.tools.Error.showToast(ru.valvaria.a2fa.tools.Error.builder().setMessageID(R.string.errorSaveData).build(e));
        } else {
            App.instance().accountsLiveData().addedAccount().postValue(id);
        }
    }

    private void onFinish(Long id, Exception e) {
        // The activity stays open after a duplicate error so the rewrite dialog can run and
        // resubmit; every other outcome, success or failure, closes it.
        if (!(e instanceof IdenticalAccountException)) finish();
    }

    private void showRewriteDialog(final Account account) {
        // The lambdas need an effectively final holder, hence the AtomicReference. Button handlers
        // run before the dismiss listener, so the second put receives OVERWRITE or DUPLICATE. If
        // the dialog is dismissed another way, it receives UNKNOWN.
        AtomicReference<BaseAccount.IdenticalTokensSolution> result = new AtomicReference<>(BaseAccount.IdenticalTokensSolution.UNKNOWN);
        new AlertDialog.Builder(this)
                .setMessage(R.string.overwriteOrDuplicateAccount)
                .setCancelable(false)
                .setNegativeButton(R.string.overwrite, (dialog, which) -> {
                    result.set(BaseAccount.IdenticalTokensSolution.OVERWRITE);
                })
                .setNeutralButton(R.string.duplicate, (dialog, which) -> {
                    result.set(BaseAccount.IdenticalTokensSolution.DUPLICATE);
                })
                .setOnDismissListener(dialog -> {
                    App.instance().accountsLiveData().put(account, result.get(), RH.list(this::onSaveResult, RH.live(this,this::onFinish)));
                })
                .create().show();
    }

    /**
     * Each constructor sets one field and nulls the other, which onDetectionResult relies on to
     * tell the two cases apart.
     */
    public static class Result {
        final Account account;
        final JasAccountTicket jasAccountTicket;

        public Result(Account account) {
            this.account = account;
            this.jasAccountTicket = null;
        }

        public Result(JasAccountTicket jasAccountTicket) {
            this.account = null;
            this.jasAccountTicket = jasAccountTicket;
        }
    }

}

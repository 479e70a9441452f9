/*
 * Loads the app's account data, gates the main screen behind an app PIN (offering a backup restore
 * first when one exists or the ROM check asks for it), then handles incoming links and keeps
 * polling JAS servers for sign-in confirmations. Control runs onCreate → initialize →
 * initializeOk, then through the three result launchers until the lock is open and
 * initializeOkUnlocked runs once. From then on, every account list the live data delivers goes to
 * loadAccounts. It groups JAS-bound accounts by server address, reconciles the shared
 * m_jasAccountStates list and starts one polling runnable per address on m_updateHandler. Intents
 * wait in m_currentIntent until the app is initialized, started and unlocked.
 */
package ru.valvaria.a2fa;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.accountCard.AddAccountMenu;
import ru.valvaria.a2fa.accountCard.dragAndSwipe.OnActivityTouchListener;
import ru.valvaria.a2fa.backup.screens.UploadBackupActivity;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.backup.tools.Rom;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

/**
 * Holds the polling maps and the state list as per-instance fields, so a recreated activity
 * rebuilds them from the next account list.
 */
public class MainActivity extends BaseAppCompatActivity {
    /**
     * Fragment-result key under which AddAccountMenu reports the picked item; expandAddMenu
     * listens on it and reads the "menuId" int from the bundle.
     */
    public static final String REQUEST_KEY_ADD_ACCOUNT = "addAccountRequestKey";
    public static final int RESULT_BACKUP_SIMPLE = 5;

    /**
     * Called by processCurrentIntent after push-processing info has been stored or cleared, and
     * before any URL in the intent is handled.
     */
    public interface AfterProcessIntent {
        void onProcessedIntent();
    }

    /**
     * Only one listener is kept; each setAfterProcessIntent call replaces the previous one, and
     * null disables the callback.
     */
    private AfterProcessIntent afterProcessIntent;
    /**
     * Makes initializeOkUnlocked run its body once per activity instance; initialize resets it to
     * false.
     */
    private boolean m_initializedUnlocked = false;
    /**
     * Set by initializeFail; onStop then closes the whole task, so the next launch starts loading
     * again.
     */
    private boolean m_initializationFailed = false;
    /**
     * Created in onCreate on the UI thread; every polling runnable is posted here, and onDestroy
     * and loadAccounts remove them from it.
     */
    private Handler m_updateHandler;
    /**
     * Last list handled by loadAccounts, compared by reference so a second delivery of the same
     * list instance does no work; nulled in onDestroy.
     */
    private List<Account> m_accounts = null;
    /**
     * True until the first loadAccounts pass that publishes changes; the removed-token check runs
     * in that pass only, then stays off for this instance.
     */
    private boolean m_removeFlag = true;
    /**
     * Polling record for one JAS address: the MOBILE accounts bound to it are asked about in a
     * single updateTokens request, rescheduled by one runnable.
     */
    private static class JasAccountUpdateInfo {
        /**
         * Replaced on every run of the polling runnable; set back to null when polling for this
         * address stops.
         */
        ResHandler<HttpClient.UpdateTokensResult> getAvailableTokensResHandler = null;
        /**
         * Non-null means polling is running for this address; loadAccounts uses null as the sign
         * to create and post a new runnable.
         */
        Runnable updateGetAvailableTokensRunnable = null;
        /**
         * Sorted sets, so two records compare equal by content no matter the order accounts came
         * in.
         */
        TreeSet<String> tokenUIDs = new TreeSet<>();
        TreeSet<Long> accountIDs = new TreeSet<>();
        final String jasAddress;
        private JasAccountUpdateInfo(String _jasAddress) {
            jasAddress = _jasAddress;
        }
    }
    /**
     * One-off request record listing the token UIDs bound to one JAS address, sent to ask which of
     * them the server has removed.
     */
    private static class JasAccountRemovedInfo {
        ResHandler<HttpClient.GetRemovedTokensResult> getRemovedTokensResultResHandler = null;
        TreeSet<String> tokenUIDs = new TreeSet<>();
        final String jasAddress;
        private JasAccountRemovedInfo(String _jasAddress) {
            jasAddress = _jasAddress;
        }
    }
    /**
     * Keyed by JAS address; loadAccounts swaps in a whole new map rather than editing entries.
     */
    Map<String, JasAccountRemovedInfo> m_jasAccountRemovedInfo = new HashMap<>();

    /**
     * Keyed by JAS address. An entry whose account and token sets did not change is carried into
     * the new map, so its running poll goes on without a restart.
     */
    Map<String, JasAccountUpdateInfo> m_jasAccountUpdateInfo = new HashMap<>();
    /**
     * This same list instance is handed to jasAccountStates(), edited in place and re-published
     * with setValue. It holds one state per polled MOBILE account id.
     */
    private final List<AccountsLiveData.JasAccountState> m_jasAccountStates = new ArrayList<>();
    /**
     * Set from outside; it is given every touch event before normal dispatch.
     */
    public OnActivityTouchListener touchListener;

    /**
     * The account last put from an otpauth link, kept so showRewriteDialog can retry the same
     * object when an identical account exists.
     */
    Account putAccount = null;
    boolean isConfirmRejectIsPresent = false;

    /**
     * After PIN setup: on RESULT_OK the lock is enabled, the unlocked screen is built, and
     * biometric setup starts if the result carries enableBiometric=true. Any other result,
     * including back, closes the task, so the app cannot be used without a PIN.
     */
    private final ActivityResultLauncher<Intent> setAppPinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    App.instance().appLock().enable(false);
                    initializeOkUnlocked();
                    // getData() is null when the PIN screen returns no intent, so the biometric
                    // extra is only read when data is present.
                    if (result.getData() != null && result.getData().getBooleanExtra("enableBiometric", false)) {
                        onAppPinBiometric(true);
                    }
                } else {
                    finishAffinity();
                }
            });

    /**
     * After the backup screen, any result but RESULT_CANCELED enables the lock. On cancel, the
     * lock is enabled only if a PIN is already stored; otherwise PIN setup is forced.
     */
    private final ActivityResultLauncher<Intent> uploadBackupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_CANCELED) {
                    App.instance().appLock().enable(true);
                } else {
                    if (App.instance().accountsLiveData().isAppPinSet()) {
                        App.instance().appLock().enable(true);
                    } else {
                        Intent intent = new Intent(this, SetAppPinActivity.class);
                        setAppPinLauncher.launch(intent);
                    }
                }
            });
    /**
     * Storage permission answer: granted opens the backup restore screen; denied skips restore,
     * goes straight to PIN setup and tells the user why.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    Intent intent = new Intent(this, UploadBackupActivity.class);
                    uploadBackupLauncher.launch(intent);
                } else {
                    Intent intent = new Intent(this, SetAppPinActivity.class);
                    setAppPinLauncher.launch(intent);
                    App.instance().showInfoToast(R.string.noBackupAccess);
                }
            });

    /**
     * The intent still waiting to be handled; set in onCreate and onNewIntent, and nulled by
     * processCurrentIntent so each intent is acted on once.
     */
    private Intent m_currentIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null drops any saved state, so fragments are not restored and each creation
        // starts fresh through initialize.
        super.onCreate(null);
        // FLAG_SECURE keeps screenshots and the recent-apps preview from showing the codes on
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        BottomAppBar bottomAppBar = findViewById(R.id.bottom_app_bar);
        FloatingActionButton fab = findViewById(R.id.fab_add);
        // The floating button opens the add-account bottom sheet through expandAddMenu.
        setBottomBar(bottomAppBar, fab, v -> expandAddMenu());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);
        m_toolbar.setTitle("");
        m_toolbar.setSubtitle("");
        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread, so polling callbacks run on the UI thread.
        m_updateHandler = new Handler();
        // The launch intent is only stored; it is handled later, once processCurrentIntent's
        // checks pass.
        m_currentIntent = getIntent();
        initialize();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are recorded before super dispatch, so the listener sees the touch before
        // any view consumes it.
        if (touchListener != null)
            touchListener.getTouchCoordinates(ev);
        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Stored first, so an intent that arrives while the app is locked or stopped stays pending
        // until onStart or initializeOkUnlocked tries again.
        m_currentIntent = intent;
        processCurrentIntent(false);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops every server poll: removes the pending runnable and cancels the HTTP request under
        // the same "getAvailableTokens.<address>" key that updateAvailableTokens uses.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet()) {
            String jasAddress = entry.getKey();
            JasAccountUpdateInfo info = entry.getValue();
            m_updateHandler.removeCallbacks(info.updateGetAvailableTokensRunnable);
            RH.close(info.getAvailableTokensResHandler);
            App.instance().httpClient().cancelRequest("getAvailableTokens." + jasAddress);
        }
        m_jasAccountUpdateInfo.clear();
        // The published list is emptied and re-posted so observers do not keep states from this
        // instance; the update is skipped when there is nothing to clear.
        if (!m_jasAccountStates.isEmpty()) {
            m_jasAccountStates.clear();
            App.instance().accountsLiveData().jasAccountStates().setValue(m_jasAccountStates);
        }
        // Cleared so loadAccounts cannot skip a list because of a reference kept from this
        // instance.
        m_accounts = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the lock is already open, for example on return from the background, the unlocked
        // setup runs; its own flag makes repeat calls return at once.
        if (App.instance().appLock().isUnlocked())
            initializeOkUnlocked();
        App.instance().appSwitchedToForeground();
        // true skips the STARTED check, because during onStart the lifecycle may not yet report
        // STARTED.
        processCurrentIntent(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.instance().appSwitchedToBackground();
        // After a fatal load error, leaving the screen finishes every activity of the task, so the
        // next launch tries to load again.
        if (m_initializationFailed)
            finishAffinity();
    }

    public void setAfterProcessIntent(AfterProcessIntent afterProcessIntent) {
        this.afterProcessIntent = afterProcessIntent;
    }

    private void initialize() {
        // The lock stays off while data loads, so no unlock prompt appears before there is
        // anything to guard.
        App.instance().appLock().disable();
        m_initializedUnlocked = false;
        // On a recreated activity, App already holds loaded data, so loading is skipped and the
        // PIN/backup decision runs at once.
        if (App.instance().isInitialized()) {
            initializeOk(null);
            return;
        }
        // An invisible waiting dialog covers the load; initializeOk and initializeFail both stop
        // it.
        WaitingDialog.startWaiting(this, WaitingDialog.Type.INVISIBLE);
        // The consumer built here sends a loaded list to initializeOk and a failure to
        // initializeFail; the error builder supplies the errorLoadData message for the failure
        // case.
        App.instance().accountsLiveData().initialize(RH.barrier(
                RH.live(this, RH.consumer(this::initializeOk, this::initializeFail)),
                RH.error(Error.builder()
                        .setTitleID(R.string.app_name)
                        .setMessageID(R.string.errorLoadData)
                        .buildConsumerAdapter(Error::showToast))));
    }

    /**
     * Chooses the start-up path: a stored PIN turns the lock on; an existing backup or a true
     * Rom.isEmui() leads to the permission check and restore; otherwise the user must set a PIN.
     */
    private void initializeOk(List<Account> list) {
        WaitingDialog.stopWaiting();
        // Marks data as loaded, which later recreations check in initialize and which
        // processCurrentIntent and loadAccounts need before doing any work.
        App.instance().setInitialized();

        if (App.instance().accountsLiveData().isAppPinSet()) {
            App.instance().appLock().enable(true);
        } else if ((App.instance().backupStore() != null && App.instance().backupStore().isBackupExist()) || Rom.isEmui()) {
            // Without storage permission, a non-cancelable dialog asks first, so the user must
            // pick either the permission request or PIN setup.
            if (ContextCompat.checkSelfPermission(this, BackupMediaStore.STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                // The message text differs when Rom.isEmui() is true.
                int id = Rom.isEmui() ? R.string.beforeUploadBackupEmui : R.string.beforeUploadBackup;
                AlertDialog dialog = new AlertDialog.Builder(this).
                        setMessage(id).
                        setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                            requestPermissionLauncher.launch(BackupMediaStore.STORAGE_PERMISSION);
                        }).setNegativeButton(R.string.no, (dialogInterface, which) -> {
                            Intent intent = new Intent(this, SetAppPinActivity.class);
                            setAppPinLauncher.launch(intent);
                            App.instance().showInfoToast(R.string.noBackupAccess);
                        }).setCancelable(false).
                        create();
                dialog.show();
            } else {
                // Permission is already held, so the restore screen opens without asking.
                Intent uploadBackupIntent = new Intent(this, UploadBackupActivity.class);
                uploadBackupLauncher.launch(uploadBackupIntent);
            }
        } else {
            Intent intent = new Intent(this, SetAppPinActivity.class);
            setAppPinLauncher.launch(intent);
        }

    }

    /**
     * Builds the unlocked screen once: it hooks account and state observers, publishes the shared
     * state list, loads the current accounts, shows the account list and finally handles any
     * pending intent.
     */
    private void initializeOkUnlocked() {
        if (m_initializedUnlocked)
            return;
        m_initializedUnlocked = true;
        // Observers are removed before observe so a repeat call cannot add a second callback for
        // the same owner.
        App.instance().accountsLiveData().accounts().removeObservers(this);
        App.instance().accountsLiveData().accounts().observe(this, this::loadAccounts);
        App.instance().accountsLiveData().jasAccountStates().setValue(m_jasAccountStates);
        // Loads the current value at once; when the observer later delivers the same list
        // instance, loadAccounts returns early on its reference check.
        loadAccounts(App.instance().accountsLiveData().accounts().getValue());
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_fragmentAccountList);
        App.instance().accountsLiveData().jasAccountStates().removeObservers(this);
        // Logs every state publication to debug output through testOnAccountStates.
        App.instance().accountsLiveData().jasAccountStates().observe(this, this::testOnAccountStates);

        // Runs last, so any link that arrived while locked is handled on top of the account list
        // just shown.
        processCurrentIntent(false);
    }

    /**
     * Shows the fatal error screen for a failed load, and sets the flag that makes onStop close
     * the task.
     */
    private void initializeFail(Exception exception) {
        WaitingDialog.stopWaiting();
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_fragmentErrorFatal,
                Error.info(Error.builder().
                        setMessageID(R.string.errorLoadData).
                        setFatal().
                        build(exception)).toBundle());
        m_initializationFailed = true;
    }

    /**
     * Handles m_currentIntent only when the app is initialized, started (unless called from
     * onStart) and unlocked. The intent is cleared only after these checks pass, so a blocked
     * intent stays pending for a later call.
     */
    private void processCurrentIntent( boolean isStartedCall) {
        if (!App.instance().isInitialized())
            return;
        if(!isStartedCall) {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                return;
        }

        if (!App.instance().appLock().isUnlocked())
            return;

        if (m_currentIntent == null)
            return;
        // Taken and cleared before parsing, so an intent that leads to an error is not handled a
        // second time.
        Intent intent = m_currentIntent;
        m_currentIntent = null;
        String action = intent.getAction();
        if (action == null)
            return;

        // The "Main" action records push-processing info from the account id, time and timeout
        // extras, each falling back to -1 when missing; any other action clears that info.
        if (action.equals("Main")) {
            App.instance().pushProcessingInfo().put(
                    intent.getLongExtra("pushAccountID", -1),
                    null,
                    intent.getLongExtra("time", -1),
                    intent.getIntExtra("timeout", -1));
        } else {
            App.instance().pushProcessingInfo().clear();
        }
        // Runs for every intent that passes the checks above, even one that carries no URL.
        if(afterProcessIntent != null)
            afterProcessIntent.onProcessedIntent();

        String url = null;

        // ACTION_VIEW carries the link as its data URI.
        if (Intent.ACTION_VIEW.equals(action))
            url = intent.getDataString();

        // ACTION_SEND uses the text of the first clip item; requireNonNull throws when the intent
        // has no clip data.
        if (Intent.ACTION_SEND.equals(action)) {
            ClipData clipData = Objects.requireNonNull(intent.getClipData());
            ClipData.Item item = clipData.getItemAt(0);
            url = item.getText() != null ? item.getText().toString() : null;
        }
        // Any other action, or a shared item with no text, stops here without an error screen.
        if (url == null)
            return;

        // The URL's type picks the path: OTPAUTH adds an OTP account, JAS_ACCOUNT_TICKET opens
        // ticket activation, and anything else ends in an error screen.
        Otp.RequestType type = Otp.requestTypeFromUrl(url);
        Exception exception = null;
        if (type == Otp.RequestType.OTPAUTH) {
            Account account = null;
            try {
                account = Otp.accountFromUrl(url);
            } catch (Exception e) {
                exception = e;
            }

            if (exception == null) {
                // The parsed account is forced to the OTP type and stored in putAccount. It is put
                // with the UNKNOWN solution, so a duplicate comes back as an error that
                // onSaveResult turns into the overwrite/duplicate dialog; success posts the new id
                // to addedAccount.
                account.type = BaseAccount.Type.OTP;
                putAccount = account;
                App.instance().accountsLiveData().put(account,
                        BaseAccount.IdenticalTokensSolution.UNKNOWN,
                        (id, err) ->  {
                            if (err != null) {
                                onSaveResult(id, err);
                            } else {
                                App.instance().accountsLiveData().addedAccount().postValue(id);

                            }
                        });
                // Navigation happens right away and does not wait for the save callback.
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_fragmentAccountList);
            }
        } else if (type == Otp.RequestType.JAS_ACCOUNT_TICKET) {
            JasAccountTicket ticket = null;

            try {
                ticket = Otp.jasAccountTicketFromUrl(url);
            } catch (Exception e) {
                exception = e;
            }

            if (exception == null) {
                Bundle fragmentArg =  EnterJasTicketPinFragment.makeArgs(ticket);
                // A ticket with pinLen > 0, say 4, first opens the PIN entry screen; with pinLen 0
                // it goes straight to activation, both with the same argument bundle.
                if (ticket.pinLen > 0) {
                    Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_enterJasTicketPinFragment, fragmentArg);
                } else {
                    Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_activateJasAccountTicketFragment, fragmentArg);
                }
            }
        } else {
            // Types other than OTPAUTH and JAS_ACCOUNT_TICKET fall through to this exception,
            // which is shown as an activation error.
            exception = new Otp.UnsupportedFormatException("Unknown scheme");
        }

        // A parse failure or unknown scheme opens the non-fatal error screen with the exception
        // attached.
        if (exception != null) {
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_to_fragmentError,
                    Error.info(Error.builder().
                            setMessageID(R.string.errorActivateAccount).
                            build(exception)).toBundle());
        }

    }
    /**
     * Shared save callback for the first put after a dialog retry: an IdenticalAccountException
     * opens the rewrite dialog for putAccount, other errors show a save-error toast, and success
     * posts the new id.
     */
    private void onSaveResult(Long id, Exception e){
        if (e != null) {
            if (e instanceof IdenticalAccountException)
                showRewriteDialog(putAccount);
            else {
                Error.showToast(
                        Error.builder()
                                .setMessageID(R.string.errorSaveData)
                                .build(e));
            }
        } else {
            App.instance().accountsLiveData().addedAccount().postValue(id);
        }
    }
    /**
     * Acts only when the first child of the nav host, the current destination, is a visible
     * AccountListFragment. It shows the add menu there and routes the picked item to scanning or
     * manual entry; a missing menuId reads as -1 and does nothing.
     */
    public void expandAddMenu() {
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment fragment = mainFragment != null ? mainFragment.getChildFragmentManager().getFragments().get(0) : null;

        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof AccountListFragment) {
                AddAccountMenu bottomSheet = new AddAccountMenu();
                bottomSheet.show(fragment.getChildFragmentManager(), fragment.getClass().getName());
                // Registering again for the same key replaces the previous listener, so repeated
                // taps do not stack handlers; this activity is the lifecycle owner.
                fragment.getChildFragmentManager().setFragmentResultListener(REQUEST_KEY_ADD_ACCOUNT, this, (requestKey, bundle) -> {
                    if (requestKey.equals(REQUEST_KEY_ADD_ACCOUNT)) {
                        int id = bundle.getInt("menuId", -1);
                        if (id == AddAccountMenu.ADD_QR) {
                            ((AccountListFragment) fragment).onScanQr();
                        } else if (id == AddAccountMenu.ADD_MANUALLY) {
                            ((AccountListFragment) fragment).onManuallyAdd();

                        }
                    }
                });
            }
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through a button; click listeners run before
     * dismissal, so the dismiss listener puts the account with the chosen OVERWRITE or DUPLICATE.
     */
    private void showRewriteDialog(Account account) {
        AtomicReference<BaseAccount.IdenticalTokensSolution> way = new AtomicReference<>(BaseAccount.IdenticalTokensSolution.UNKNOWN);
        AlertDialog dialog = new AlertDialog.Builder(this).
                setMessage(R.string.overwriteOrDuplicateAccount).
                setCancelable(false).
                setNegativeButton(R.string.overwrite,  (dialogInterface, which) -> way.set(BaseAccount.IdenticalTokensSolution.OVERWRITE)).
                setNeutralButton(R.string.duplicate,  (dialogInterface, which) -> way.set(BaseAccount.IdenticalTokensSolution.DUPLICATE)).
                setOnDismissListener(dialogInterface -> App.instance().accountsLiveData().put(account , way.get(), this::onSaveResult)).
                create();
        dialog.show();
    }

    /**
     * Logs each published JAS state's account id and confirm state between separator lines; a null
     * list is ignored.
     */
    private void testOnAccountStates(List<AccountsLiveData.JasAccountState> jasAccountStates) {
        if(jasAccountStates == null)
        return;

        String TAG = "ACC_STATES";
        String SLINE = "-------------------------------------------------";
        Log.d(TAG, SLINE);
        for(AccountsLiveData.JasAccountState state: jasAccountStates){
            Log.d(TAG, "id: " + String.valueOf(state.m_accountId));
            Log.d(TAG, "  state: " + String.valueOf(state.m_confirmState));
        }
        Log.d(TAG, SLINE);
    }
    /**
     * Rebuilds per-address polling records from the account list, keeps polls whose sets did not
     * change, stops polls for addresses that vanished or changed, and starts polls for new
     * records. For example, adding a second MOBILE account on an address changes its accountIDs,
     * so the old poll stops and a new one starts with both accounts.
     */
    private void loadAccounts(List<Account> accounts) {
        if (! App.instance().isInitialized())
            return;
        if (accounts == null)
            return;
        if (m_accounts == accounts)
            return;
        m_accounts = accounts;
        Map<String, JasAccountRemovedInfo> newJasAccountRemovedInfo = new HashMap<>();
        Map<String, JasAccountUpdateInfo> newJasAccountUpdateInfo = new HashMap<>();
        for (Account account : m_accounts) {
            // Only accounts with a JAS record, an address and a token UID count; any missing piece
            // leaves the account out of both checks.
            if (account.jas != null && account.jas.address != null && account.jas.tokenUID != null) {
                // Token UIDs for the removal check are collected only until the first published
                // pass turns m_removeFlag off.
                if(m_removeFlag) {
                    JasAccountRemovedInfo jasAccountRemovedInfo = newJasAccountRemovedInfo.get(account.jas.address);
                    if(jasAccountRemovedInfo == null){
                        jasAccountRemovedInfo = new JasAccountRemovedInfo(account.jas.address);
                        newJasAccountRemovedInfo.put(account.jas.address, jasAccountRemovedInfo);
                    }
                    jasAccountRemovedInfo.tokenUIDs.add(account.jas.tokenUID);
                }

                // Only MOBILE accounts are polled for available tokens, though any JAS-bound
                // account may be checked for removal.
                if (account.type == BaseAccount.Type.MOBILE) {
                    JasAccountUpdateInfo jasAccountUpdateInfo = newJasAccountUpdateInfo.get(account.jas.address);
                    if (jasAccountUpdateInfo == null) {
                        jasAccountUpdateInfo = new JasAccountUpdateInfo(account.jas.address);
                        newJasAccountUpdateInfo.put(account.jas.address, jasAccountUpdateInfo);
                    }
                    jasAccountUpdateInfo.accountIDs.add(account.id);
                    jasAccountUpdateInfo.tokenUIDs.add(account.jas.tokenUID);
                }
            }
        }
        boolean isAccountsChanged = false;
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet()) {
            String jasAddress = entry.getKey();
            JasAccountUpdateInfo info = entry.getValue();
            JasAccountUpdateInfo newInfo = newJasAccountUpdateInfo.get(jasAddress);

            // The address no longer has any polled account, so its runnable, handler and pending
            // request are stopped and the change is noted.
            if (newInfo == null) {
                m_updateHandler.removeCallbacks(info.updateGetAvailableTokensRunnable);
                info.updateGetAvailableTokensRunnable = null;
                RH.close(info.getAvailableTokensResHandler);
                info.getAvailableTokensResHandler = null;
                App.instance().httpClient().cancelRequest("getAvailableTokens." + jasAddress);

                isAccountsChanged = true;
                continue;
            }
            // TreeSet equality compares contents, so an unchanged record is kept in the new map
            // along with its running runnable, which below counts as already polling.
            if (info.accountIDs.equals(newInfo.accountIDs) && info.tokenUIDs.equals(newInfo.tokenUIDs)) {
                newJasAccountUpdateInfo.put(jasAddress, info);
                continue;
            }
            // The sets changed, so the old poll stops; the fresh record in the new map has no
            // runnable and gets a new poll below.
            m_updateHandler.removeCallbacks(info.updateGetAvailableTokensRunnable);
            info.updateGetAvailableTokensRunnable = null;
            RH.close(info.getAvailableTokensResHandler);
            info.getAvailableTokensResHandler = null;
            String requestKey = "getAvailableTokens." + jasAddress;
            App.instance().httpClient().cancelRequest(requestKey);

            isAccountsChanged = true;
        }

        // An address present only in the new map counts as a change; one such address is enough,
        // so the loop stops at the first.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : newJasAccountUpdateInfo.entrySet()) {
            String jasAddress = entry.getKey();

            if (!m_jasAccountUpdateInfo.containsKey(jasAddress)) {
                isAccountsChanged = true;
                break;
            }
        }
        // After the first published pass the removed-info map is always empty, so from then on
        // only a change in polled addresses leads past this point.
        boolean needNotify = isAccountsChanged || !newJasAccountRemovedInfo.isEmpty();
        if(! needNotify)
            return;

        // Both maps are swapped in whole; records reused above are the same objects as before.
        m_jasAccountUpdateInfo = newJasAccountUpdateInfo;
        m_jasAccountRemovedInfo = newJasAccountRemovedInfo;

        boolean changed = false;
        // Drops states whose account id is no longer in any polled set; --i makes up for the shift
        // left that remove causes.
        for (int i = 0; i != m_jasAccountStates.size(); ++i) {
            AccountsLiveData.JasAccountState state = m_jasAccountStates.get(i);
            boolean found = false;
            for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet()) {
                JasAccountUpdateInfo info = entry.getValue();
                if (info.accountIDs.contains(state.m_accountId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                m_jasAccountStates.remove(i);
                --i;
                changed = true;
            }
        }
        // Adds a fresh state for each polled account id that has none yet.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet()) {
            JasAccountUpdateInfo info = entry.getValue();

            for (Long accountId : info.accountIDs) {
                boolean accountIdFound = false;
                for (int i = 0; i != m_jasAccountStates.size(); ++i) {
                    AccountsLiveData.JasAccountState state = m_jasAccountStates.get(i);
                    if (state.m_accountId == accountId) {
                        accountIdFound = true;
                        break;
                    }
                }
                if (!accountIdFound) {
                    AccountsLiveData.JasAccountState newState = new AccountsLiveData.JasAccountState(accountId);
                    m_jasAccountStates.add(newState);
                    changed = true;
                }
            }
            // Accounts of an address about to get a new poll are marked UPDATING;
            // setConfirmState's boolean result is treated as "state changed".
            if (info.updateGetAvailableTokensRunnable == null) {
                for (Long accountId : info.accountIDs) {
                    for (int i = 0; i != m_jasAccountStates.size(); ++i) {
                        AccountsLiveData.JasAccountState state = m_jasAccountStates.get(i);
                        if (state.m_accountId == accountId) {
                            if (state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING))
                                changed = true;
                            break;
                        }
                    }
                }
            }
        }
        // Sends the removed-token check once per address, then turns the flag off so later passes
        // skip it.
        if(m_removeFlag) {
            for (Map.Entry<String, JasAccountRemovedInfo> entry : m_jasAccountRemovedInfo.entrySet()) {
                JasAccountRemovedInfo info = entry.getValue();
                updateGetRemovedTokens(info);
            }
            m_removeFlag = false;
        }
        // Every record without a runnable gets a new one; post runs it on the next pass of the
        // main loop rather than inside this call.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet()) {
            JasAccountUpdateInfo info = entry.getValue();
            if (info.updateGetAvailableTokensRunnable == null) {
                info.updateGetAvailableTokensRunnable = updateAvailableTokens(info);
                m_updateHandler.post(info.updateGetAvailableTokensRunnable);
            }
        }
        // The same list instance is re-published only when a state was added, removed or changed.
        if (changed)
            App.instance().accountsLiveData().jasAccountStates().setValue(m_jasAccountStates);
    }

    /**
     * Asks the server at info.jasAddress which of its token UIDs were removed, and deletes each
     * current account whose token UID matches one returned. A failed request does nothing, and a
     * failed delete shows a save-error toast.
     */
    private void updateGetRemovedTokens(JasAccountRemovedInfo info) {
        String getRemovedTokensRequestKey = "getRemovedTokens." + info.jasAddress;
        info.getRemovedTokensResultResHandler = RH.live(this, (getRemovedTokensResult, exception) -> {
            if(exception == null){
                // Reads the account list at response time, not the snapshot taken when the request
                // was built.
                List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
                if(accounts != null) {
                    for (Account account : accounts) {
                        for(HttpClient.GetRemovedTokensResult.Token token : getRemovedTokensResult.body.tokens) {
                            if (account.jas != null && account.jas.tokenUID.equals(token.tokenUID)) {
                                App.instance().accountsLiveData().remove(account.id, RH.error(e -> {
                                    Error.showToast(
                                            Error.builder()
                                                    .setMessageID(R.string.errorSaveData)
                                                    .build(e));
                                }));
                            }
                        }
                    }
                }
            }
        });
        // The sorted UID set is copied into a list for the request; the key includes the address,
        // so each server has its own request.
        App.instance().httpClient().getRemovedTokens(getRemovedTokensRequestKey, info.jasAddress, new ArrayList<>(info.tokenUIDs), info.getRemovedTokensResultResHandler);
    }

    /**
     * Returns the polling loop for one address. Each run builds fresh push info, installs a new
     * response handler, collects push tokens needing an update and sends updateTokens. The
     * response posts info.updateGetAvailableTokensRunnable again, so removing that field's
     * callbacks stops the loop.
     */
    private Runnable updateAvailableTokens(JasAccountUpdateInfo info) {
        return () -> {
            // The language is "ru" when the default language contains "ru", otherwise "en". The
            // offset is in seconds: UTC+3 gives 10800000 ms, which becomes 10800.
            Account.PushInfo newPushInfo = new Account.PushInfo(
                    App.instance().pushProcessingInfo().getNewPushToken(),
                    Locale.getDefault().getLanguage().contains("ru") ? "ru" : "en",
                    TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000,
                    "1.3.1.188");

            // The same key onDestroy and loadAccounts use to cancel this address's request.
            String getAvailableTokensRequestKey = "getAvailableTokens." + info.jasAddress;
            info.getAvailableTokensResHandler = RH.live(this, (updateTokensResult, exception) -> {
                // On a failed request, each polled account's state becomes AVAILABLE_ERROR with a
                // connection error unless a confirmation is in progress; the poll then retries
                // after 3000 ms.
                if (exception != null) {
                    boolean changed = false;
                    for (Long accountId : info.accountIDs) {
                        for (int i = 0; i != m_jasAccountStates.size(); ++i) {
                            AccountsLiveData.JasAccountState state = m_jasAccountStates.get(i);
                            if (state.m_accountId == accountId) {
                                if ((state.m_confirmState != AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS) &&
                                        state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR, Error.info(Error.builder().
                                                setMessageID(R.string.errorConnection).
                                                build(exception))))
                                    changed = true;
                                break;
                            }
                        }
                    }
                    if (changed)
                        App.instance().accountsLiveData().jasAccountStates().setValue(m_jasAccountStates);
                    m_updateHandler.postDelayed(info.updateGetAvailableTokensRunnable, 3000);
                    return;
                }

                // On success, each polled token UID is matched against the available and expired
                // lists to decide its account's confirm state.
                boolean changed = false;
                boolean availableConfirmOccurred = false;
                for (String tokenUID : info.tokenUIDs) {

                    // These stay null or 0 when the server lists no available entry for the token.
                    String jassessionid = null, commonsessionid = null, metadata = null;
                    long timeout = 0,time = 0;
                    for (HttpClient.UpdateTokensResult.Token aToken : updateTokensResult.body.availableTokens) {
                        if (aToken.tokenUID.equals(tokenUID)) {
                            jassessionid = aToken.jassessionid;
                            commonsessionid = aToken.sessionID;
                            metadata = aToken.metadata;
                            time = aToken.time;
                            timeout = aToken.timeout;
                            break;
                        }
                    }
                    // expiredTokens may be absent from the response, so it is checked before
                    // scanning.
                    String expiredSessionId = null;
                    if(updateTokensResult.body.expiredTokens != null) {
                        for (HttpClient.UpdateTokensResult.Token eToken : updateTokensResult.body.expiredTokens) {
                            if (eToken.tokenUID.equals(tokenUID)) {
                                expiredSessionId = eToken.sessionID;
                                break;
                            }
                        }
                    }
                    // Account id 0 means no MOBILE account holds this token, and then no state is
                    // touched.
                    long accountId = 0;
                    for (Account account : m_accounts) {
                        if (account.type == BaseAccount.Type.MOBILE && account.jas != null) {
                            if (account.jas.tokenUID.equals(tokenUID)) {
                                accountId = account.id;
                                break;
                            }
                        }
                    }
                    if (accountId != 0) {
                        for (int i = 0; i != m_jasAccountStates.size(); ++i) {
                            AccountsLiveData.JasAccountState state = m_jasAccountStates.get(i);
                            if (state.m_accountId == accountId) {
                                 state.m_errorBody = null;
                                // A state in CONFIRM_PROGRESS is left as it is, so polling cannot
                                // overwrite a confirmation the user has started.
                                if (state.m_confirmState != AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS) {
                                    // With a session id: one differing from the confirmed id, such
                                    // as confirmed s1 and offered s2, becomes available; the same
                                    // id becomes UNAVAILABLE. Without one: an expired entry gives
                                    // EXPIRED, otherwise UNAVAILABLE.
                                    if (commonsessionid != null) {
                                        if ((state.m_confirmedSessionId == null) || (!state.m_confirmedSessionId.equals(commonsessionid))) {
                                            if (state.setAvailable(commonsessionid, jassessionid, metadata, time, (int) timeout)) {
                                                // The confirm dialog is considered closed when no state awaits confirmation
                                                boolean noPendingConfirm = true;
                                                // Scans the published list; the App flag is cleared
                                                // only when no state there is AVAILABLE or
                                                // CONFIRM_PROGRESS.
                                                List<AccountsLiveData.JasAccountState> currentStates = App.instance().accountsLiveData().jasAccountStates().getValue();
                                                if (currentStates != null) {
                                                    for (AccountsLiveData.JasAccountState otherState : currentStates) {
                                                        if (otherState.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE
                                                                || otherState.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS) {
                                                            noPendingConfirm = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (noPendingConfirm)
                                                    App.instance().m_isConfirmDialogOpen = false;
                                                changed = true;
                                                availableConfirmOccurred = true;
                                            }
                                        } else if (state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE))
                                            changed = true;
                                    } else if (expiredSessionId != null){
                                        if (state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.EXPIRED))
                                            changed = true;
                                    } else {
                                        if (state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE))
                                            changed = true;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // For each token UID the server reports in notificationDeviceTokens, matching
                    // accounts get newPushInfo and are saved; this block sits inside the loop over
                    // info.tokenUIDs, so it runs once per polled token.
                    if(updateTokensResult.body.notificationDeviceTokens != null)
                        for (String tok : updateTokensResult.body.notificationDeviceTokens) {
                            List<Account> accountList = App.instance().accountsLiveData().accounts().getValue();

                        if(accountList != null) {
                            for (Account acc : accountList) {
                                if (acc.jas != null && acc.jas.tokenUID.equals(tok)) {
                                    acc.pushInfo = newPushInfo;
                                    App.instance().accountsLiveData().put(acc, RH.mt(RH.consumer(a -> {
                                    }, e -> {
                                        Error.showToast(
                                                Error.builder()
                                                        .setMessageID(R.string.errorSaveData)
                                                        .build(e));
                                    })));
                                }
                            }
                        }
                    }
                }
                // The states are published, and after a new available confirmation every EXPIRED
                // state becomes UNAVAILABLE; this edit follows setValue, so observers see it with
                // the next publication.
                if (changed) {
                    App.instance().accountsLiveData().jasAccountStates().setValue(m_jasAccountStates);
                    if (availableConfirmOccurred) {
                        for (AccountsLiveData.JasAccountState state : Objects.requireNonNull(App.instance().accountsLiveData().jasAccountStates().getValue())) {
                            if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.EXPIRED)
                                state.setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE);
                        }
                    }
                }
                // nextRequestTime is an absolute time in ms: a value 5000 ms ahead of now delays
                // the next run by 5000 ms, and a time already past posts it at once.
                long nextRequestTime = updateTokensResult.nextRequestTime - new Date().getTime();
                if (nextRequestTime > 0) {
                    m_updateHandler.postDelayed(info.updateGetAvailableTokensRunnable, nextRequestTime);
                } else {
                    m_updateHandler.post(info.updateGetAvailableTokensRunnable);
                }
            });
            // Push tokens are sent only when a push id exists, for MOBILE accounts on this address
            // (compared ignoring case) whose stored push info needs updating.
            ArrayList<HttpClient.NotificationDeviceToken> notificationDeviceTokens = new ArrayList<>();
            List<Account> accountList = App.instance().accountsLiveData().accounts().getValue();
            if (accountList != null && newPushInfo.pushId != null) {
                for (Account account : accountList) {
                    if (account.jas != null && account.type == BaseAccount.Type.MOBILE) {
                        if (account.jas.address.compareToIgnoreCase(info.jasAddress) == 0) {
                            if (account.pushInfoNeedUpdate(newPushInfo)) {
                                notificationDeviceTokens.add(new HttpClient.NotificationDeviceToken(
                                        account.jas.tokenUID,
                                        newPushInfo.pushId,
                                        newPushInfo.language,
                                        newPushInfo.timeZoneOffset,
                                        account.jas.authkey,
                                        newPushInfo.version));
                            }
                        }
                    }
                }
            }

            // Sends the token UIDs and push updates; the response goes to the handler installed
            // above for this run.
            App.instance().httpClient().updateTokens(
                    getAvailableTokensRequestKey,
                    info.jasAddress,
                    new ArrayList<>(info.tokenUIDs),
                    notificationDeviceTokens,
                    info.getAvailableTokensResHandler);
        };
    }
    /**
     * Null toggles the current biometric setting, and a value equal to the current one does
     * nothing. False turns biometrics off at once, while true opens the setup prompt; an error or
     * a false result shows a failure toast.
     */
    private void onAppPinBiometric(Boolean biometric) {
        boolean currentState = App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled;
        if (biometric == null)
            biometric = !currentState;
        if (biometric == currentState)
            return;
        if (! biometric) {
            App.instance().appLock().disableBiometricPrompt();
            return;
        }
        App.instance().appLock().showBiometricPrompt(
                this,
                getString(R.string.confirmAppPinBiometric),
                null,
                getString(android.R.string.cancel),
                AppLock.PROMPT_SHOW_ERROR | AppLock.PROMPT_SETUP_BIOMETRIC,
                RH.live(this, (result, error) -> {
                    if (error != null || (result != null && ! result)) {
                        App.instance().showErrorToast(getString(R.string.biometric_set_error), null);
                    }
                }));
    }
}

/*
 * Shows a bottom-anchored dialog that asks the user to confirm or reject a pending login for one
 * account, then sends the answer with a fresh one-time code to the server. onCreate finds the
 * account and its shared JasAccountState in App's accounts data and observes the state list.
 * onAccountStates maps this account's confirm state onto the dialog's own State LiveData, whose
 * observer onDialogState switches the visible views and animations. A button press, or an
 * automatic answer passed in the arguments, goes through onConfirmRejectLogin: it generates a TOTP
 * or HOTP code, calls acceptToken and marks the shared state CONFIRM_PROGRESS, and the reply
 * callbacks move the dialog to AuthConfirm or AuthReject. Two Handler loops tick once a second:
 * one blocks the buttons while the last code's TOTP period is still running, the other counts down
 * and dismisses the dialog after a result or an expiry.
 */
package ru.valvaria.a2fa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.valvaria.a2fa.accountCard.MidLineProgressBar;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.otp.HotpGenerator;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.TotpGenerator;
import ru.valvaria.a2fa.push.PushLogManager;
import ru.valvaria.a2fa.push.PushLogMessage;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Only the presence of this key matters: makeArgs writes it exactly when an automatic answer
     * is given, so onCreate can tell an answer of false from no answer at all, which getBoolean
     * alone cannot do.
     */
    private static final String ARG_TAP_NULL = "tapNull";
    private static final String ARG_TAP_TYPE = "tapType";
    /**
     * Start time of the request, in seconds inside the arguments; onCreate converts m_time to
     * milliseconds after reading it.
     */
    private static final String ARG_TIME = "time";
    private static final String ARG_ACCOUNT_ID = "accountId";
    /**
     * Validity of the request in seconds, added to the start time; it is left out when not
     * positive, so the default of 60 in onCreate applies.
     */
    private static final String ARG_TIMEOUT = "timeout";
    /**
     * When true, onAccountStates keeps the dialog open even if this account's state is neither
     * AVAILABLE nor EXPIRED.
     */
    private static final String ARG_HOLD_WINDOW = "hold";

    /**
     * Records which button started the request in flight; onAcceptTokenActiveOk reads it to pick
     * the result screen.
     */
    private enum UserResponse {CONFIRM, REJECT}

    private FloatingActionButton confirmButton;
    private ImageView rejectButton;
    private ValueAnimator countDownTimeAnimator;
    private int shortAnimationDuration;
    private TextView timeExpiredTextView;
    private LinearLayout authInfoLayout;
    private TextView dateTextView;
    private TextView timeTextView;
    private TextView metadataTextView;
    private TextView resourceTextView;
    private TextView confirmTextView;
    private TextView rejectTextView;
    private TextView requestToLoginTextView;
    private TextView verificationTextView;
    private TextView waitingServerTextView;
    private TextView errorTextView;
    private TextView countdownTimerTextView;
    private ImageView successRejectImageView;
    private ImageView successConfirmImageView;
    private MidLineProgressBar countDownTimeProgressBar;
    private ProgressBar confirmRejectProgressBar;

    /**
     * Screens the dialog can show, each drawn by onDialogState. onAccountStates moves the dialog
     * to WaitingAuth or AuthExpired, onConfirmRejectLogin moves it to ProgressAuth, and the server
     * reply moves it to AuthConfirm or AuthReject.
     */
    enum State {
        WaitingServer,
        WaitingAuth,
        ProgressAuth,
        AuthConfirm,
        AuthReject,
        AuthExpired;
    }

    /**
     * The initial value is WaitingServer, so the view observer registered in onCreateView draws
     * the waiting screen first.
     */
    private final MutableLiveData<ConfirmDialogFragment.State> dialogState = new MutableLiveData<>(State.WaitingServer);
    private UserResponse login;

    /**
     * Seconds until the end of onCreate, then milliseconds; with no time in the arguments or the
     * state it ends as -1 × 1000 = -1000, which turns off the bar in WaitingServer.
     */
    private long m_time;
    private int m_timeout;
    private long m_accountId;
    /**
     * Null means no automatic answer; true confirms and false rejects as soon as WaitingAuth is
     * shown.
     */
    private Boolean m_isConfirmReject = null;
    private boolean m_holdWindow = false;
    /**
     * Set in WaitingAuth when an automatic answer is due but the activity is not resumed; onResume
     * then gives the answer.
     */
    private boolean m_needConfirmReject = false;

    /**
     * Start date and live-until date of the TOTP code made for the last confirm; onAcceptTokenOk
     * copies them into the account once the server accepts.
     */
    private Date m_totpStartLiveDate;
    private Date m_totpLastLiveDate;

    Account m_account = null;
    AccountsLiveData.JasAccountState m_accountState = null;
    /**
     * Becomes true when the accept request starts; from then on onAccountStates ignores state
     * lists, so server-side changes cannot pull the dialog away from its result screens.
     */
    private boolean m_confirming = false;
    /**
     * Tells whether mCheckLastLiveDate has swapped the info layout for the wait text, so the views
     * are switched only when this changes and not on every tick.
     */
    private boolean m_isCountdownVisible = false;
    private PushLogManager logManager;

    private long progressBarTime = 0;      //таймер JAS
    int buttonCountdownCounter = 5;        //таймер обратного отчёта
    Handler mCheckStatusHandler = new Handler();

    /**
     * Builds the arguments onCreate reads. Non-positive time and timeout are omitted so onCreate's
     * defaults apply. The tap marker and the Boolean are written only for a non-null
     * isConfirmLogin.
     */
    public static Bundle makeArgs(long accountID, Boolean isConfirmLogin, long time, int timeout, boolean holdWindow) {
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountID);

        if (time > 0)
            args.putLong(ARG_TIME, time);

        if (timeout > 0)
            args.putInt(ARG_TIMEOUT, timeout);

        args.putBoolean(ARG_HOLD_WINDOW, holdWindow);

        if (isConfirmLogin != null) {
            args.putString(ARG_TAP_NULL, "something");
            args.putBoolean(ARG_TAP_TYPE, isConfirmLogin);
        }

        return args;
    }

    // --------------------------------------------------------------------------------------------
    // region fragment stuff
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults, and only the animation duration and
        // the state observer are set up below.
        if (getArguments() != null) {

            m_time = getArguments().getLong(ARG_TIME, -1);
            // Defaults: time -1 when absent, timeout 60 seconds, account id -1, which leads to the
            // early exit below.
            m_timeout = getArguments().getInt(ARG_TIMEOUT, 60);
            m_accountId = getArguments().getLong(ARG_ACCOUNT_ID, -1);
            m_holdWindow = getArguments().getBoolean(ARG_HOLD_WINDOW, false);

            String tapNull = getArguments().getString(ARG_TAP_NULL, null);
            // getBoolean is read only when the marker exists, so m_isConfirmReject stays null when
            // no automatic answer was passed.
            if (tapNull != null) m_isConfirmReject = getArguments().getBoolean(ARG_TAP_TYPE);

            logManager = new PushLogManager();

            // Finds the account with a matching id in the current account list, then its JAS
            // state, by linear search; each loop stops at the first match.
            if (m_accountId != -1) {
                for (Account account : Objects.requireNonNull(App.instance().accountsLiveData().accounts().getValue()))
                    if (account.id == m_accountId) {
                        m_account = account;
                        break;
                    }

                // A positive active time or timeout in the shared state overrides the value from
                // the arguments, because the state holds the request currently pending.
                for (AccountsLiveData.JasAccountState state : Objects.requireNonNull(App.instance().accountsLiveData().jasAccountStates().getValue())) {
                    if (m_account.id != state.m_accountId) continue;

                    m_accountState = state;
                    if (m_accountState.m_activeTime > 0)
                        m_time = m_accountState.m_activeTime;

                    if (m_accountState.m_timeout > 0)
                        m_timeout = m_accountState.m_timeout;

                    break;
                }

                // Converts seconds to milliseconds, e.g. 1000 becomes 1000000. WaitingServer
                // divides by 1000 again, and AuthExpired formats it as a Date.
                m_time *= 1000;
            } else {
                // An id of -1 means no account: the dialog pops itself off the navigation stack
                // and shows a toast. The return skips the observer registration below.
                NavHostFragment.findNavController(this).popBackStack();
                Toast.makeText(requireActivity(), R.string.no_find_auth, Toast.LENGTH_SHORT).show();
                return;
            }

        }

        shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        m_confirming = false;

        // The observer is tied to the fragment's own lifecycle, not the view's, and LiveData hands
        // it the current list once the fragment starts. This way the first onAccountStates call
        // follows soon after the dialog opens.
        App.instance().accountsLiveData().jasAccountStates().observe(this, this::onAccountStates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is removed before the content view is returned, so it takes effect when the
        // dialog is built.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent; onStart then sets the dialog window to full width and content
        // height.
        View view = View.inflate(requireActivity(), R.layout.fragment_confirm, null);
        dateTextView = view.findViewById(R.id.date_textView);
        timeTextView = view.findViewById(R.id.time_textView);
        rejectButton = view.findViewById(R.id.reject_button);
        confirmButton = view.findViewById(R.id.confirm_button);
        authInfoLayout = view.findViewById(R.id.auth_info_layout);
        resourceTextView = view.findViewById(R.id.resource_textView);
        metadataTextView = view.findViewById(R.id.metadata_value_textView);
        errorTextView = view.findViewById(R.id.request_expired_textView);
        confirmTextView = view.findViewById(R.id.success_confirm_textView);
        rejectTextView = view.findViewById(R.id.success_reject_textView);
        timeExpiredTextView = view.findViewById(R.id.time_expired_textView);
        verificationTextView = view.findViewById(R.id.verification_textView);
        waitingServerTextView = view.findViewById(R.id.waiting_bottom_textView);
        countdownTimerTextView = view.findViewById(R.id.countdown_timer_textView);
        requestToLoginTextView = view.findViewById(R.id.request_to_login_textView);
        successRejectImageView = view.findViewById(R.id.success_reject_imageView);
        successConfirmImageView = view.findViewById(R.id.success_confirm_imageView);
        countDownTimeProgressBar = view.findViewById(R.id.countdown_time_progressBar);
        confirmRejectProgressBar = view.findViewById(R.id.confirm_progressBar);

        // Bound to the view lifecycle, so the observer is removed with the views it updates and
        // never touches a destroyed layout.
        dialogState.observe(getViewLifecycleOwner(), this::onDialogState);
        return view;
    }

    // --------------------------------------------------------------------------------------------
    // region UI
    // --------------------------------------------------------------------------------------------

    private void onDialogState(ConfirmDialogFragment.State state) {
        // Each case only fades views in and out; the transitions themselves come from
        // onAccountStates, onConfirmRejectLogin and the reply callbacks.
        switch (state) {
            case WaitingServer: {
                // The bar appears only when a start time is known, since m_time is -1000
                // otherwise.
                if (m_time > 0) {
                    countDownTimeProgressBar.setVisibility(View.VISIBLE);

                    // Expiry in seconds minus now in seconds. E.g. start 1000000 s, timeout 60,
                    // now 1000030 s gives 1000060 - 1000030 = 30 seconds left.
                    long allExpireTime = m_time / 1000 + m_timeout;
                    long currentTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());

                    progressBarTime = allExpireTime - currentTime;
                    if (progressBarTime > 0) {

                        // Caps the remaining time at 60 seconds and adds 1 second of margin, so 30
                        // becomes 31 and 90 becomes 61.
                        if (progressBarTime > 60) progressBarTime = 60;
                        progressBarTime += 1;

                        if (countDownTimeAnimator != null)
                            countDownTimeAnimator.cancel();

                        // Each second is 1.45 progress units, so 31 s starts the bar at 44.95. The
                        // animator then runs that value linearly down to 0 over 31000 ms, in step
                        // with the time left.
                        countDownTimeProgressBar.setProgress(progressBarTime * 1.45f);
                        countDownTimeAnimator = ValueAnimator.ofObject(new FloatEvaluator(), countDownTimeProgressBar.getProgress(), 0);
                        countDownTimeAnimator.setDuration(progressBarTime * 1000);
                        countDownTimeAnimator.setInterpolator(new LinearInterpolator());
                        countDownTimeAnimator.addUpdateListener(animation -> {
                            float progress = (float) animation.getAnimatedValue();
                            countDownTimeProgressBar.setProgress(progress);
                        });
                        countDownTimeAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                // When the bar runs out while the request is still unanswered
                                // (NONE or AVAILABLE_ERROR), the dialog shows AuthExpired; any
                                // other state is left to onAccountStates.
                                if ((AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR == m_accountState.m_confirmState || AccountsLiveData.JasAccountState.ConfirmState.NONE == m_accountState.m_confirmState)
                                        && dialogState.getValue() != State.AuthExpired) {
                                    dialogState.setValue(State.AuthExpired);
                                }
                            }
                        });

                        countDownTimeAnimator.start();

                    }
                }

                requestToLoginTextView.setVisibility(View.VISIBLE);
                waitingServerTextView.setVisibility(View.VISIBLE);
                break;
            }

            case WaitingAuth:

                // A log entry is written only when the account has JAS data and both session ids
                // are known, since the entry carries all of them.
                if (m_account.jas != null && m_accountState.m_activeJasSessionId != null && m_accountState.m_activeSessionId != null) {
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                    String date = formatter.format(new Date());

                    logManager.saveLogToDb(new PushLogMessage(
                            "acceptDialogShowed",
                            date,
                            m_account.jas.tokenUID,
                            m_accountState.m_activeSessionId,
                            m_accountState.m_activeJasSessionId,
                            m_account.jas.address));

                }
                // sendLogs runs on every WaitingAuth, even when no new entry was saved above.
                logManager.sendLogs();

                // Alpha is set to 0 before showing, so the info layout fades in instead of
                // appearing at once.
                authInfoLayout.setAlpha(0f);
                authInfoLayout.setVisibility(View.VISIBLE);

                authInfoLayout.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                requestToLoginTextView.setVisibility(View.VISIBLE);

                // The waiting text fades out only if it is on screen; the listener hides it once
                // its alpha reaches 0.
                if (waitingServerTextView.getVisibility() == View.VISIBLE) {
                    waitingServerTextView.animate()
                            .alpha(0f)
                            .setDuration(shortAnimationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override public void onAnimationEnd(Animator animation) {
                                    waitingServerTextView.setVisibility(View.GONE);
                                }
                            });
                }

                resourceTextView.setText(getString(R.string.resource, m_account.issuer));
                String metaData = "";

                if (m_accountState != null) {
                    if (m_accountState.m_activeMetaData != null && !m_accountState.m_activeMetaData.isEmpty())
                        metaData += m_accountState.m_activeMetaData;

                    // m_activeTime is in seconds; this block sets the date, the time and the
                    // remaining seconds for the bar below.
                    if (m_accountState.m_activeTime != 0) {
                        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        if (m_accountState.m_timeout > 0) m_timeout = m_accountState.m_timeout;
                        long allExpireTime = m_accountState.m_activeTime + m_timeout;
                        long currentTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
                        // Remaining seconds as in WaitingServer. If m_activeTime is 0 this block
                        // is skipped, and progressBarTime keeps the value the WaitingServer case
                        // left in it.
                        progressBarTime = allExpireTime - currentTime;

                        // The date comes from m_time, already in milliseconds; the time of day
                        // comes from m_activeTime, which still needs × 1000.
                        dateTextView.setText(getString(R.string.date, dateFormat.format(m_time)));
                        timeTextView.setText(getString(R.string.time, timeFormat.format(m_accountState.m_activeTime * 1000)));
                    }
                }
                metadataTextView.setText(metaData);

                // Both buttons start enabled; mCheckLastLiveDate disables them again while the
                // last code's period is still running.
                rejectButton.setEnabled(true);
                confirmButton.setEnabled(true);
                rejectButton.setOnClickListener(v -> onConfirmRejectLogin(false));
                confirmButton.setOnClickListener(v -> onConfirmRejectLogin(true));

                if (m_account != null) {
                    // The live-date loop starts only for an account whose TOTP code has a recorded
                    // live date.
                    if (m_account.jas != null && m_account.jas.totpLastLiveDate != null)
                        mHandler.post(mCheckLastLiveDate);

                    //автоматический отказ от входа или подтверждение
                    if (m_account.jas != null && m_isConfirmReject != null) {
                        // The automatic answer is given only while the activity is resumed;
                        // otherwise m_needConfirmReject defers it to onResume.
                        if (requireActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                            if (m_account.jas.totpLastLiveDate != null) {
                                long lastDate = m_account.jas.totpLastLiveDate.getTime();
                                long currentDate = new Date().getTime();

                                // Compares whole seconds: a live date in the past or in the
                                // current second answers now. A live date still ahead skips the
                                // automatic answer here.
                                if ((lastDate / 1000 - currentDate / 1000) <= 0)
                                    onConfirmRejectLogin(m_isConfirmReject);
                            } else onConfirmRejectLogin(m_isConfirmReject);
                        } else {
                            m_needConfirmReject = true;
                        }
                    }
                }

                // Restarts the bar from the remaining time, capped at 60 seconds, with 2 seconds
                // of margin: 60 becomes 62, i.e. 89.9 units draining over 62000 ms. The end
                // listener does nothing, so expiry is left to onAccountStates.
                if (progressBarTime > 0) {
                    countDownTimeProgressBar.setVisibility(View.VISIBLE);

                    if (progressBarTime > 60) progressBarTime = 60;
                    progressBarTime += 2;

                    if (countDownTimeAnimator != null)
                        countDownTimeAnimator.cancel();

                    countDownTimeProgressBar.setProgress(progressBarTime * 1.45f);
                    countDownTimeAnimator = ValueAnimator.ofObject(new FloatEvaluator(), countDownTimeProgressBar.getProgress(), 0);
                    countDownTimeAnimator.setDuration(progressBarTime * 1000);
                    countDownTimeAnimator.setInterpolator(new LinearInterpolator());
                    countDownTimeAnimator.addUpdateListener(animation -> {
                        float progress = (float) animation.getAnimatedValue();
                        countDownTimeProgressBar.setProgress(progress);
                    });
                    countDownTimeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });

                    countDownTimeAnimator.start();
                }

                // mutate() gives this bar its own drawable state, so the gray tint does not reach
                // other views that share the same drawable.
                confirmRejectProgressBar.getIndeterminateDrawable()
                        .mutate()
                        .setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;

            case ProgressAuth:
                // Fades out the request info, the prompt and the bar, and fades in the
                // verification text, the waiting text and the spinner while the server answers.
                authInfoLayout.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                // Alpha goes back to 1 after hiding, so a later plain
                                // setVisibility(VISIBLE), as in mCheckLastLiveDate, shows the
                                // layout opaque.
                                authInfoLayout.setVisibility(View.INVISIBLE);
                                authInfoLayout.setAlpha(1f);
                            }
                        });

                requestToLoginTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                requestToLoginTextView.setVisibility(View.INVISIBLE);
                                requestToLoginTextView.setAlpha(1f);
                            }
                        });

                countDownTimeProgressBar.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                countDownTimeProgressBar.setVisibility(View.INVISIBLE);
                                countDownTimeProgressBar.setAlpha(1f);
                            }
                        });

                verificationTextView.setAlpha(0f);
                verificationTextView.setVisibility(View.VISIBLE);
                verificationTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                waitingServerTextView.setAlpha(0f);
                waitingServerTextView.setVisibility(View.VISIBLE);
                waitingServerTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                confirmRejectProgressBar.setAlpha(0f);
                confirmRejectProgressBar.setVisibility(View.VISIBLE);
                confirmRejectProgressBar.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);
                break;

            case AuthConfirm:
                // Fades in the confirmed message, its icon and the auto-close countdown, and fades
                // out the spinner and the waiting texts.
                confirmTextView.setAlpha(0f);
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                successConfirmImageView.setAlpha(0f);
                successConfirmImageView.setVisibility(View.VISIBLE);
                successConfirmImageView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                countdownTimerTextView.setAlpha(0f);
                countdownTimerTextView.setVisibility(View.VISIBLE);
                countdownTimerTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                confirmRejectProgressBar.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                confirmRejectProgressBar.setVisibility(View.INVISIBLE);
                                confirmRejectProgressBar.setAlpha(1f);
                            }
                        });

                verificationTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                verificationTextView.setVisibility(View.INVISIBLE);
                                verificationTextView.setAlpha(1f);
                            }
                        });

                waitingServerTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                waitingServerTextView.setAlpha(1f);
                                waitingServerTextView.setVisibility(View.INVISIBLE);
                            }
                        });

                // Stops the live-date loop, which would otherwise re-show the info layout, and
                // starts the once-a-second auto-close countdown.
                mHandler.removeCallbacks(mCheckLastLiveDate);
                mCheckStatusHandler.post(mCheckStatusRunnable);
                break;

            case AuthReject:
                // Same sequence as AuthConfirm, but with the rejected message and its icon.
                rejectTextView.setAlpha(0f);
                rejectTextView.setVisibility(View.VISIBLE);
                rejectTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                successRejectImageView.setAlpha(0f);
                successRejectImageView.setVisibility(View.VISIBLE);
                successRejectImageView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                countdownTimerTextView.setAlpha(0f);
                countdownTimerTextView.setVisibility(View.VISIBLE);
                countdownTimerTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                confirmRejectProgressBar.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                confirmRejectProgressBar.setVisibility(View.INVISIBLE);
                                confirmRejectProgressBar.setAlpha(1f);
                            }
                        });

                verificationTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                verificationTextView.setVisibility(View.INVISIBLE);
                                verificationTextView.setAlpha(1f);
                            }
                        });

                waitingServerTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                waitingServerTextView.setAlpha(1f);
                                waitingServerTextView.setVisibility(View.INVISIBLE);
                            }
                        });

                mHandler.removeCallbacks(mCheckLastLiveDate);
                mCheckStatusHandler.post(mCheckStatusRunnable);
                break;

            case AuthExpired:
                // Hides the request views and shows the error text, the expiry time and the
                // auto-close countdown.
                authInfoLayout.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                authInfoLayout.setVisibility(View.INVISIBLE);
                                authInfoLayout.setAlpha(1f);
                            }
                        });

                requestToLoginTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                requestToLoginTextView.setVisibility(View.INVISIBLE);
                                requestToLoginTextView.setAlpha(1f);
                            }
                        });

                waitingServerTextView.animate()
                        .alpha(0f)
                        .setDuration(shortAnimationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                waitingServerTextView.setAlpha(1f);
                                waitingServerTextView.setVisibility(View.INVISIBLE);
                            }
                        });

                // The bar is hidden at once rather than faded, since it may already have drained
                // to 0.
                countDownTimeProgressBar.setVisibility(View.INVISIBLE);

                countdownTimerTextView.setAlpha(0f);
                countdownTimerTextView.setVisibility(View.VISIBLE);
                countdownTimerTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                errorTextView.setAlpha(0f);
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                @SuppressLint("SimpleDateFormat")
                DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // m_time is in milliseconds here, so new Date(m_time) is the request start, shown
                // as hours and minutes.
                timeExpiredTextView.setText(getString(R.string.time_expired, timeFormat.format(new Date(m_time))));

                timeExpiredTextView.setAlpha(0f);
                timeExpiredTextView.setVisibility(View.VISIBLE);
                timeExpiredTextView.animate()
                        .alpha(1f)
                        .setDuration(shortAnimationDuration);

                // As with a result, the lock loop stops and the auto-close countdown takes over.
                mHandler.removeCallbacks(mCheckLastLiveDate);
                mCheckStatusHandler.post(mCheckStatusRunnable);
                break;
        }
    }

    @Override
    public void onResume() {
        // Gives the automatic answer deferred by WaitingAuth, with the same whole-second live-date
        // check.
        super.onResume();
        //автоматический отказ от входа или подтверждение
        if (m_needConfirmReject && m_account.jas != null) {
            if (m_account.jas.totpLastLiveDate != null) {
                long lastDate = m_account.jas.totpLastLiveDate.getTime();
                long currentDate = new Date().getTime();

                if ((lastDate / 1000 - currentDate / 1000) <= 0)
                    onConfirmRejectLogin(m_isConfirmReject);
            } else onConfirmRejectLogin(m_isConfirmReject);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Sets the enter and exit animation style on the window before the dialog is shown.
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.MyAnimation_Window;
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Anchors the dialog to the bottom edge and makes it as wide as the display in pixels.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(wlp);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the window background with the inset drawable, resolved against App's theme.
        Objects.requireNonNull(requireDialog().getWindow()).setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.confirm_dialog_inset, App.instance().getTheme()));
    }

    private void onAccountStates(List<AccountsLiveData.JasAccountState> jasAccountStates) {
        // Does nothing before the account is known or once the accept request has started
        // (m_confirming).
        if (jasAccountStates == null || m_account == null) return;
        if (m_confirming) return;

        boolean needHide = true;
        boolean needHideAllConfirm = true;

        // needHideAllConfirm stays true only if no account in the whole list, not just this one,
        // has a pending AVAILABLE request.
        for (AccountsLiveData.JasAccountState as: jasAccountStates)
            if (as.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
                needHideAllConfirm = false;
                break;
            }

        // needHide is true only when this dialog already shows AuthExpired and no account has a
        // pending request; in that case the dialog stays open instead of dismissing.
        needHide &= dialogState.getValue() == State.AuthExpired;
        needHide &= needHideAllConfirm;

        // Only the entry for this account is acted on; if the list has no such entry, nothing
        // changes.
        for (AccountsLiveData.JasAccountState as : jasAccountStates) {
            if (as.m_accountId != m_account.id)
                continue;

            // A pending request: the hold ends, the latest state is stored for WaitingAuth to
            // read, and the screen switches unless it is already there.
            if (as.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
                m_holdWindow = false;
                m_accountState = as;
                if (dialogState.getValue() != State.WaitingAuth)
                    dialogState.setValue(State.WaitingAuth);
                return;
            } else if (as.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.EXPIRED) {
                // An expired request: the hold ends and AuthExpired is shown once; the state is
                // stored after the switch.
                m_holdWindow = false;
                if (dialogState.getValue() != State.AuthExpired)
                    dialogState.setValue(State.AuthExpired);
                m_accountState = as;
                return;
            } else {
                // Any other state dismisses the dialog, unless the hold flag is set or needHide
                // keeps the expired screen up.
                if (m_holdWindow) break;
                else if (needHide) break;
                else dismiss();
                break;
            }
        }
    }

    @Override
    public void onStart() {
        // Sets the window to full width and content height each time the dialog starts.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Clears the activity's and App's dialog-open flags. An expired request is set back to
        // UPDATING, and the auto-close counter is reset to 5.
        super.onDismiss(dialog);
        ((MainActivity) requireActivity()).isConfirmRejectIsPresent = false;
        App.instance().m_isConfirmDialogOpen = false;
        if (dialogState.getValue() == State.AuthExpired)
            setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, null);
        buttonCountdownCounter = 5;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // re-publish the account states after a short delay
        new Handler().postDelayed(() -> App.instance().accountsLiveData().jasAccountStates().setValue(App.instance().accountsLiveData().jasAccountStates().getValue()),1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops both loops and the bar's animator so they no longer touch views that are gone.
        mCheckStatusHandler.removeCallbacks(mCheckStatusRunnable);
        mHandler.removeCallbacks(mCheckLastLiveDate);
        if (countDownTimeAnimator != null)
            countDownTimeAnimator.cancel();
    }

    // endregion
    // --------------------------------------------------------------------------------------------
    // region accept token
    // --------------------------------------------------------------------------------------------

    private void onConfirmRejectLogin(boolean isConfirm) {
        // Switches to the progress screen first, so the screen changes even when the code
        // generation below fails and returns.
        if (dialogState.getValue() != State.ProgressAuth)
            dialogState.setValue(State.ProgressAuth);

        if (m_account == null) return;

        // Remembered for onAcceptTokenActiveOk, which shows the matching result once the server
        // answers.
        login = (isConfirm) ? UserResponse.CONFIRM : UserResponse.REJECT;
        String otp = null;

        if (isConfirm) {

            // генерация одноразового пароля для TOTP
            TotpGenerator totpGenerator = Objects.requireNonNull(Otp.create(m_account)).totp();
            // A TOTP code is tried first; HOTP is used only when the account has no TOTP
            // generator.
            if (totpGenerator != null) {

                try {
                    // The start date and the code's live-until date are kept for onAcceptTokenOk
                    // and the live-date lock.
                    m_totpStartLiveDate = new Date();
                    TotpGenerator.Code code = totpGenerator.generate(m_totpStartLiveDate);
                    otp = code.code;
                    m_totpLastLiveDate = code.liveDate;
                } catch (Exception e) {
                    // When generation fails, a toast is shown and no request is sent; the dialog
                    // stays on ProgressAuth.
                    Error.showToast(Error.builder().setMessageID(R.string.errorGenerateOtpCode).build());
                    return;
                }

            } else {
                // генерация одноразового пароля для HOTP
                HotpGenerator hotpGenerator = Objects.requireNonNull(Otp.create(m_account)).hotp();
                // When the account has neither a TOTP nor an HOTP generator, otp stays null and
                // the check below stops the confirm.
                if (hotpGenerator != null) {

                    try {
                        // generateNew advances the generator's counter, which is copied back into
                        // the account below.
                        otp = hotpGenerator.generateNew();
                    } catch (Exception e) {
                        Error.showToast(Error.builder().setMessageID(R.string.errorGenerateOtpCode).build());
                        return;
                    }

                    // сохранить изменения счётчика и время следующей генерации
                    if (m_account.otp != null) {
                        // The advanced counter and the current date are stored on the account, so
                        // the next HOTP code uses the next counter value.
                        m_account.otp.h.counter = hotpGenerator.counter();
                        m_account.otp.h.date = new Date();
                    }

                    // The new counter is saved, with an error toast on failure, so a restart does
                    // not reuse a counter value.
                    App.instance().accountsLiveData().setHotpCounter(m_account.id,
                            m_account.otp.h.counter,
                            m_account.otp.h.date,
                            RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast))
                    );
                }
            }

            // A confirm goes out only with a code; a reject skips this block and sends otp as
            // null.
            if (otp == null) return;
        }

        // жиу, жиу... отправка запроса на подтверждение
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault()).format(new Date());
        // The date is followed by a sign and an hh:mm offset, e.g. 2000-01-01 12:00:00,000+03:00,
        // in the same request string.
        TimeZone tz = TimeZone.getDefault();
        int currentOffset = tz.getOffset(System.currentTimeMillis());
        // Integer division rounds toward zero and % keeps the sign. -19800000 ms gives -5 hours
        // and -30 minutes, written as "-05:30" through Math.abs and the separate sign; 10800000
        // gives "+03:00".
        int offsetHrs = currentOffset / 1000 / 3600;
        int offsetMins = currentOffset / 1000 % 3600 / 60;
        String tzOffset = String.format(Locale.getDefault(),"%02d:%02d", Math.abs(offsetHrs), Math.abs(offsetMins));
        // The tag names the request by server address and token UID.
        String tag = (m_account.jas != null)
                ? "acceptToken." + m_account.jas.address + "." + m_account.jas.tokenUID
                : "";

        // The reply goes to the handler built by beginAcceptToken, which also updates the shared
        // state before the request starts.
        App.instance().httpClient().acceptToken(tag,
                m_account.jas.address,
                m_account.jas.tokenUID,
                m_accountState.m_activeSessionId,
                m_accountState.m_activeJasSessionId,
                m_account.jas.authkey,
                otp,
                datetime + ((currentOffset >= 0 ? "+" : "-")) + tzOffset,
                beginAcceptToken());
    }

    //-------------- начали запрос на подтверждение на jas...
    private ResHandler<String> beginAcceptToken() {
        // Sets m_confirming first, so that the CONFIRM_PROGRESS state published next is ignored by
        // this dialog's own onAccountStates.
        m_confirming = true;
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS, null);
        startWaiting();

        // onAcceptTokenOk and onAcceptTokenFail update the shared account state.
        // onAcceptTokenActiveOk and onAcceptTokenActiveFail drive the dialog, alongside a toast
        // for errorConfirmLogin.
        return RH.list(
                RH.mt(RH.consumer(this::onAcceptTokenOk, this::onAcceptTokenFail)),
                RH.barrier(
                        RH.live(this, RH.consumer(this::onAcceptTokenActiveOk, this::onAcceptTokenActiveFail)),
                        RH.error(Error.builder().setMessageID(R.string.errorConfirmLogin).buildConsumerAdapter(Error::showToast))));
    }

    //-------------- запрос на подтверждение на jas OK...
    private void onAcceptTokenOk(String confirmSessionId) {
        // Stores the confirmed session id with state UPDATING, and persists the TOTP live dates so
        // the next confirm is blocked until the period ends.
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, confirmSessionId);

        // Only a confirm made with a TOTP code sets m_totpLastLiveDate; rejects and HOTP confirms
        // skip this.
        if (m_totpLastLiveDate != null) {
            if (m_account.jas != null) {
                m_account.jas.totpLastLiveDate = m_totpLastLiveDate;
                m_account.jas.totpStartLiveDate = m_totpStartLiveDate;
            }

            App.instance().accountsLiveData().setJasTotpLastLiveDate(m_accountId, m_totpLastLiveDate,
                    RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast)));
        }
    }

    //-------------- запрос на подтверждение на jas ошибка...
    private void onAcceptTokenFail(Exception e) {
        // A failed request drops the progress state back to UPDATING without a session id.
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, null);
    }

    private void onAcceptTokenActiveOk(String confirmSessionId) {
        // Shows the result for the button that sent the request; with no recorded button the
        // dialog simply closes.
        if (login == UserResponse.CONFIRM)
            onConfirm();
        else if (login == UserResponse.REJECT)
            onReject();
        else
            dismiss();
    }

    private void onAcceptTokenActiveFail(Exception e) {
        // The dialog is dismissed first, then the error screen is opened with the error's
        // arguments.
        dismiss();
        Error error = Error.builder().setMessageID(R.string.errorConfirmLogin).build(e);
        NavHostFragment.findNavController(this).navigate(R.id.fragmentError, Error.info(error).toBundle());
    }

    private void setConfirmState(AccountsLiveData.JasAccountState.ConfirmState state, String confirmedSessionID) {
        // Edits this account's entry in the shared list in place and republishes the same list.
        List<AccountsLiveData.JasAccountState> states = App.instance().accountsLiveData().jasAccountStates().getValue();
        if (states == null) return;
        for (AccountsLiveData.JasAccountState as : states) {
            if (as.m_accountId != m_accountId) continue;
            // Publishes only when the state really changes or a session id is given, so observers,
            // including onAccountStates, are not woken for nothing.
            if (as.m_confirmState != state || confirmedSessionID != null) {
                as.m_confirmState = state;
                if (confirmedSessionID != null)
                    as.m_confirmedSessionId = confirmedSessionID;

                App.instance().accountsLiveData().jasAccountStates().setValue(states);
            }
            break;
        }
    }

    // endregion
    // --------------------------------------------------------------------------------------------
    // region confirm/reject authorisation
    // --------------------------------------------------------------------------------------------

    private void startWaiting() {

    }

    private void onConfirm() {
        if (dialogState.getValue() != State.AuthConfirm)
            dialogState.setValue(State.AuthConfirm);
    }

    private void onReject() {
        // Moves to AuthReject unless the dialog already shows AuthConfirm.
        if (dialogState.getValue() != State.AuthConfirm)
            dialogState.setValue(State.AuthReject);
    }

    // endregion
    // --------------------------------------------------------------------------------------------
    // region countDown timer
    // --------------------------------------------------------------------------------------------

    private final Runnable mCheckStatusRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs every second from a result or expired screen. The first run shows 5; the sixth,
            // about five seconds later, finds 0, clears the open flag, resets the state to
            // UPDATING and dismisses after 400 ms.
            if (buttonCountdownCounter == 0) {
                countdownTimerTextView.setText(getResources().getQuantityString(R.plurals.autoCloseAfter_seconds, buttonCountdownCounter, buttonCountdownCounter));
                App.instance().m_isConfirmDialogOpen = false;
                setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, null);
                try { new Handler().postDelayed(ConfirmDialogFragment.this::dismiss,400); } catch (Exception ignore) {}
            }

            // Shows the count and then decrements it, so the 0 branch is reached only once; later
            // runs count below 0 until onDestroyView removes the callback.
            countdownTimerTextView.setText(getResources().getQuantityString(R.plurals.autoCloseAfter_seconds, buttonCountdownCounter, buttonCountdownCounter));
            buttonCountdownCounter -= 1;

            mCheckStatusHandler.postDelayed(this, 1000);
        }
    };

    // endregion
    // --------------------------------------------------------------------------------------------
    // region timer
    // --------------------------------------------------------------------------------------------

    Handler mHandler = new Handler();
    private final Runnable mCheckLastLiveDate = new Runnable() {
        @Override
        public void run() {
            long timerValue = 0;

            if (m_account.jas != null && m_account.otp != null && m_account.jas.totpStartLiveDate != null) {
                long startDate = m_account.jas.totpStartLiveDate.getTime() / 1000;
                long currentDate = new Date().getTime() / 1000;
                // With a period of 30 and a current time of 1000 s, 1000 / 30 * 30 = 990 and
                // adding one period gives 1020, the end of the period now running.
                long currentTpIntterval = currentDate / m_account.otp.t.period * m_account.otp.t.period + m_account.otp.t.period;

                // The wait is shown while the last code was started inside the current period.
                // With the numbers above, a start of 990..1019 gives timerValue 1020 - 1000 = 20.
                if (startDate < currentTpIntterval && startDate >= currentTpIntterval - m_account.otp.t.period)
                    timerValue = currentTpIntterval - currentDate;
            }

            // A positive wait hides the info layout, disables both buttons and shows the remaining
            // seconds; the flag makes the view switch happen only on the first such tick.
            if (timerValue > 0) {
                if (!m_isCountdownVisible) {
                    countdownTimerTextView.setVisibility(View.VISIBLE);
                    authInfoLayout.setVisibility(View.INVISIBLE);
                    confirmButton.setEnabled(false);
                    rejectButton.setEnabled(false);
                    m_isCountdownVisible = true;
                }

                // The count is cast to int for the plural, e.g. 20 selects the form for 20
                // seconds.
                countdownTimerTextView.setText(getResources().getQuantityString(R.plurals.useless_otp_wait, (int) timerValue, (int) timerValue));

            } else {
                // Once the period is over, the info layout and both buttons come back, again only
                // on the tick where the state changes.
                if (m_isCountdownVisible) {
                    countdownTimerTextView.setVisibility(View.INVISIBLE);
                    authInfoLayout.setVisibility(View.VISIBLE);

                    confirmButton.setEnabled(true);
                    rejectButton.setEnabled(true);

                    m_isCountdownVisible = false;
                }
            }
            // The loop reposts itself every second until a result or expired screen or
            // onDestroyView removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    // endregion
}

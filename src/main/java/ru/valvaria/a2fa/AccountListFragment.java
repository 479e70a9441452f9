/*
 * Shows the saved accounts as a list and keeps it in step with the shared accounts LiveData from
 * App.instance(). New accounts arrive through QrScanActivity results and lead to PIN entry or
 * activation screens. The list has swipe menus, an info button and drag reordering, and the new
 * order is saved back to the LiveData. Confirmation dialogs open either from per-account confirm
 * states or from pending push info, and shared flags on App.instance() and AccountListState stop
 * two dialogs or two launches at once. The adapter is built in onCreate before onCreateView
 * attaches it, and the item touch listener is added in onResume and removed in onPause.
 */
package ru.valvaria.a2fa;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.valvaria.a2fa.accountCard.AccountAdapter;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.dragAndSwipe.ItemTouchHelperCallback;
import ru.valvaria.a2fa.accountCard.dragAndSwipe.OnActivityTouchListener;
import ru.valvaria.a2fa.accountCard.dragAndSwipe.RecyclerTouchListener;
import ru.valvaria.a2fa.accountCard.viewHolders.AccountViewHolder;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.UITools;

public class AccountListFragment extends BaseFragment implements AccountAdapter.AccountListListener, BackPressedListener, RecyclerTouchListener.RecyclerTouchListenerHelper {

    /**
     * Last list received by loadAccounts; it is compared by identity so that a repeat delivery of
     * the same list instance does no work.
     */
    private AccountAdapter m_accountAdapter;
    /**
     * Empty-state card; it is nulled in onDestroyView, which is why showAccountsList checks it for
     * null.
     */
    private View cardAddAccount = null;
    private List<Account> m_accounts = null;
    private FloatingActionButton addFab;
    private RecyclerView listAccounts;
    private FrameLayout listPadding;
    private ItemTouchHelper m_touchHelper;
    private RecyclerTouchListener onTouchListener;
    /**
     * Adapter position of the row whose info button is shown; -1 means no such row, and every path
     * that hides that row's menu resets it to -1.
     */
    private int simpleEditPosition = -1;
    /**
     * The dialog currently shown, kept so showConfirmFragment can dismiss it before showing a new
     * one and onPause can close it.
     */
    private ConfirmDialogFragment confirmDialogFragment = null;

    /**
     * Result key the delete dialog answers on; onAccountDelete listens for it on the child
     * fragment manager.
     */
    public static final String REQUEST_KEY_DELETE_ACCOUNT = "deleteAccountRequestKey";

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started. Its first step clears the double-click guard that
     * onManuallyAdd and onScanQr set, whatever the result.
     */
    private final ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                App.instance().m_avoidDoubleClick = false;
                // Any result code other than RESULT_JAS_TICKET, including a cancel, ends here
                // without navigating.
                if (result.getResultCode() != QrScanActivity.RESULT_JAS_TICKET) {
                    return;
                }
                final JasAccountTicket jasTicket = (result.getData() != null)
                        ? JasAccountTicket.fromString(result.getData().getStringExtra("jasAccountTicket"))
                        : null;

                // Args are built before the null check, so makeArgs is called even when no ticket
                // came back; navigation happens only for a non-null ticket.
                final Bundle args = EnterJasTicketPinFragment.makeArgs(jasTicket);
                if (jasTicket != null) {
                    // A ticket with a PIN length above zero goes to the PIN screen first; with
                    // zero it goes straight to activation.
                    if(jasTicket.pinLen > 0) {
                        NavHostFragment.findNavController(this).navigate(R.id.action_fragmentAccountList_to_enterJasTicketPinFragment, args);
                    } else {
                        NavHostFragment.findNavController(this).navigate(R.id.action_fragmentAccountList_to_activateJasAccountTicketFragment, args);
                    }
                }
            });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment itself is the adapter's listener, so swipe, delete, drag and confirm
        // requests from rows come back to the methods below.
        m_accountAdapter = new AccountAdapter(this);
        // Observed with the fragment's own lifecycle rather than the view's, so loadAccounts can
        // run while no view exists.
        App.instance().accountsLiveData().accounts().observe(this,  this::loadAccounts);
        // Earlier observers owned by this fragment are removed before the new one is added, so one
        // added id is handled once.
        App.instance().accountsLiveData().addedAccount().removeObservers(this);
        App.instance().accountsLiveData().addedAccount().observe(this,  this::accountAdded);
        // Показ сообщения о нестабильности текущей версии
        if (App.instance().isFirstStart()
                && Build.MANUFACTURER.contains("Xiaomi")
                && Build.VERSION.INCREMENTAL.startsWith("V12.5")
        ) {
            // Takes the seventh character of the incremental version string. For example,
            // "V12.5.3…" has '3' at index 6; '3' is in "1234", so the dialog is shown.
            char[] versionCharArray = Build.VERSION.INCREMENTAL.toCharArray();
            char lastElmVersion = versionCharArray[6];
            String whyNotStableInVersion = String.copyValueOf(new char[]{lastElmVersion});
            if ("1234".contains(whyNotStableInVersion)) {
                AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                        .setMessage(R.string.notStableVersionMiui)
                        .setPositiveButton("Ok", (dialog, which) -> {
                        }).create();
                alertDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View frameView = inflater.inflate(R.layout.fragment_account_list, container, false);

        ConstraintLayout layoutRoot = frameView.findViewById(R.id.layoutRoot);
        listAccounts = frameView.findViewById(R.id.listAccounts);
        cardAddAccount = frameView.findViewById(R.id.cardAddAccount);
        listPadding = frameView.findViewById(R.id.list_padding);

        // The FAB belongs to the activity layout, so it is looked up on the activity and not in
        // this fragment's view.
        listAccounts.setLayoutManager(new LinearLayoutManager(requireActivity()));
        addFab = requireActivity().findViewById(R.id.fab_add);
        listAccounts.setAdapter(m_accountAdapter);
        listAccounts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull @NotNull RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up (dy < 0) shows the FAB and scrolling down hides it; the isShown
                // checks skip repeat calls while it is already in the wanted state.
                if (dy < 0 && !addFab.isShown()) {
                    addFab.show();
                } else if (dy > 0 && addFab.isShown()) {
                    addFab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull @NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Snapshot taken once at view creation; the root click lambdas only check it for null, and
        // showAccountsList uses it for the first visibility decision.
        List<Account> data = App.instance().accountsLiveData().accounts().getValue();

        // When a drag or swipe ends and the helper goes back to idle, the adapter's current order
        // is persisted through saveNewPosition before the base callback runs.
        m_touchHelper = new ItemTouchHelper(
                new ItemTouchHelperCallback(m_accountAdapter) {
                    @Override
                    public void onSelectedChanged(@Nullable @org.jetbrains.annotations.Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                            //change items positions in data
                            saveNewPosition();
                        }

                        super.onSelectedChanged(viewHolder, actionState);
                    }
                });

        // Also registered on MainActivity, which holds the listener in its touchListener field.
        onTouchListener = new RecyclerTouchListener(requireActivity(), listAccounts);
        setOnActivityTouchListener(onTouchListener);
        onTouchListener.setLongClickable(false);
        // The first callback handles taps on the revealed swipe buttons (edit or delete for that
        // row). Afterwards it unblocks menus and collapses any row whose info button was opened by
        // the second callback.
        onTouchListener.setSwipeOptionViews(R.id.swipe_edit_button_layout, R.id.swipe_right_button_layout).setSwipeable(R.id.foreground_account_layout,
                R.id.swipe_menu_layout, true, (viewID, position) -> {
                    if (viewID == R.id.swipe_edit_button_layout) {
                        AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            holder.edit();
                        }
                    } else if (viewID == R.id.swipe_right_button_layout) {
                        AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            holder.delete();
                        }
                    }
                    AccountListState.menuBlocked = false;
                    if (simpleEditPosition != -1) {
                        AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(simpleEditPosition);
                        if (holder != null) {
                            holder.hideMenu();
                        }
                        simpleEditPosition = -1;
                    }
                }, (viewID, position) -> {
                    AccountListState.menuBlocked = true;
                    if (simpleEditPosition != -1) {
                        AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(simpleEditPosition);
                        if (holder != null) {
                            holder.hideMenu();
                        }
                    }
                    simpleEditPosition = position;
                    // The holder is null when the row is not laid out on screen; then only the
                    // position is recorded.
                    AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        // Для отобраения ripple эффекта
                        TypedValue outValue = new TypedValue();
                        App.instance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                        holder.rightButtonLayout.setBackgroundResource(outValue.resourceId);
                        holder.rightButtonLayout.setVisibility(View.VISIBLE);
                        // Passes touches straight to the view's own handler so the click listener
                        // below fires and the press state shows.
                        holder.rightButtonLayout.setOnTouchListener((v, event) -> v.onTouchEvent(event));

                        // Label text is read from the holder at click time, so it matches whatever
                        // the row shows then.
                        holder.rightButtonLayout.setOnClickListener((v -> NavHostFragment.findNavController(this)
                                .navigate(R.id.action_fragmentAccountList_to_accountInfoFragment, AccountInfoFragment.makeBundle(holder.accountItem.account.id,
                                        holder.labelTextView.getText().toString()))));

                        holder.rightButtonImageView.setImageDrawable(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.ic_info, App.instance().getTheme()));
                        holder.rightButtonImageView.setColorFilter(getResources().getColor(R.color.colorAccountActionActive));
                        holder.rightButtonLayout.setBackground(ResourcesCompat.getDrawable(App.instance().getResources(), R.drawable.info_back, App.instance().getTheme()));
                        holder.rightButtonLayout.setVisibility(View.VISIBLE);

                        // Slides the button in from SWIPE_MENU_WIDTH to 0 along X over 200 ms.
                        ObjectAnimator animator = ObjectAnimator.ofObject(holder.rightButtonLayout, "translationX", new FloatEvaluator(),
                                AccountViewHolder.SWIPE_MENU_WIDTH, 0);
                        animator.setDuration(200);
                        animator.start();
                    }
                }, new RecyclerTouchListener.OnSwipeListener() {
                    @Override
                    public void onSwipeOptionsOpened() {
                    }

                    // Closing the swipe options resets the same state as the first callback: menus
                    // unblocked, info-button row collapsed, position back to -1.
                    @Override
                    public void onSwipeOptionsClosed() {
                        AccountListState.menuBlocked = false;
                        if (simpleEditPosition != -1) {
                            AccountViewHolder holder = (AccountViewHolder) listAccounts.findViewHolderForAdapterPosition(simpleEditPosition);
                            if (holder != null) {
                                holder.hideMenu();
                            }
                            simpleEditPosition = -1;
                        }
                    }
                });

        // A tap on empty space closes all row menus only while menuState is 0. A long press opens
        // them only while menuState is 1, and returns true then so the long press is consumed.
        layoutRoot.setOnClickListener(v -> {
            if (data != null && AccountListState.menuState == 0)
                m_accountAdapter.closeAllAccountMenu();
        });

        layoutRoot.setOnLongClickListener(v -> {
            if (data != null && AccountListState.menuState == 1) {
                m_accountAdapter.openAllAccountMenu();
                return true;
            }

            return false;
        });

        // Visibility comes from the snapshot. loadAccounts then stores it in m_accounts, so a
        // later observer delivery of that same instance is skipped.
        boolean isDataEmpty = true;
        if (data != null && !data.isEmpty()) {
            isDataEmpty = false;
        }
        showAccountsList(!isDataEmpty);
        loadAccounts(data);

        // Tied to the view lifecycle, so state updates stop when the view is destroyed even though
        // the fragment lives on.
        App.instance().accountsLiveData().jasAccountStates().observe(getViewLifecycleOwner(), this::onAccountStates);

        // MainActivity gets checkAuthFromPush as its after-intent callback, so push info arriving
        // with an intent can open the confirm dialog.
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setAfterProcessIntent(this::checkAuthFromPush);
        }

        // Attached last, after the adapter and both touch handlers are in place.
        m_touchHelper.attachToRecyclerView(listAccounts);
        return frameView;
    }

    /**
     * Sets the double-click guard that the launcher callback clears. The "addType" extra is the
     * only difference from onScanQr.
     */
    public void onManuallyAdd() {
        App.instance().m_avoidDoubleClick = true;
        Intent intent = new Intent(requireActivity(), QrScanActivity.class);
        intent.putExtra("addType", "addFromManually");
        qrScanLauncher.launch(intent);
    }

    public void onScanQr() {
        App.instance().m_avoidDoubleClick = true;
        Intent intent = new Intent(requireActivity(), QrScanActivity.class);
        intent.putExtra("addType", "addFromQr");
        qrScanLauncher.launch(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cardAddAccount = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_account_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The open confirm dialog is dismissed on pause unless MainActivity marks a confirm/reject
        // request as present.
        super.onPause();
        // При скрытии фрагмента закрываем окно подтверждения если оно было открыто
        if (confirmDialogFragment != null && confirmDialogFragment.isResumed() && !((MainActivity) requireActivity()).isConfirmRejectIsPresent) {
            confirmDialogFragment.dismiss();
        }
        // Paired with onResume, so the swipe listener is attached only while the fragment is
        // resumed and never twice.
        listAccounts.removeOnItemTouchListener(onTouchListener);
    }

    @Override
    public void setOnActivityTouchListener(OnActivityTouchListener listener) {
        ((MainActivity) requireActivity()).touchListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        listAccounts.addOnItemTouchListener(onTouchListener);
    }

    /**
     * Same-instance lists return at once. Otherwise the first account's id becomes
     * AccountListState.mainId, and the adapter gets the current confirm states along with the
     * list. Null and empty lists both clear the adapter and show the empty card.
     */
    private void loadAccounts(List<Account> data) {
        if (m_accounts == data)
            return;
        m_accounts = data;

        showAccountsList(m_accounts != null && !m_accounts.isEmpty());

        if (m_accounts != null && !m_accounts.isEmpty()) {
            AccountListState.mainId = m_accounts.get(0).id;
            m_accountAdapter.setItems(data, App.instance().accountsLiveData().jasAccountStates().getValue());
        } else {
            m_accountAdapter.setItems(null, null);
        }
        m_accountAdapter.updateItems();
    }

    /**
     * A non-null id is consumed by resetting the LiveData to null before the adapter handles it. A
     * null value, including that reset, only triggers a full adapter refresh.
     */
    private void accountAdded(Long id) {
        if (id == null) {
            m_accountAdapter.notifyDataSetChanged();
        } else {
            App.instance().accountsLiveData().addedAccount().setValue(null);
            m_accountAdapter.accountAdded(id);
        }
    }

    private void showAccountsList(boolean show) {
        if (show) {
            if (cardAddAccount != null) {
                cardAddAccount.setVisibility(View.GONE);
            }
            listAccounts.setVisibility(View.VISIBLE);
        } else {
            listAccounts.setVisibility(View.GONE);
            if (cardAddAccount != null) {
                cardAddAccount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While a push is pending and no dialog is open, dialogs are left to checkAuthFromPush and
     * only states are refreshed. Otherwise AVAILABLE states are scanned before EXPIRED ones.
     * Because showConfirmFragment sets m_isConfirmDialogOpen, at most one dialog opens per call:
     * the first AVAILABLE account, or else the first EXPIRED one.
     */
    private void onAccountStates(List<AccountsLiveData.JasAccountState> jasAccountStates) {
        if (jasAccountStates == null)
            return;

        if (!App.instance().m_isConfirmDialogOpen && App.instance().pushProcessingInfo().getPushAccountID() != -1) {
            // Есть необработанный пуш: только обновляем состояния
        } else {
            for (AccountsLiveData.JasAccountState state : jasAccountStates) {
                if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE && !App.instance().m_isConfirmDialogOpen) {
                    showConfirmFragment(state.m_accountId, null, -1, -1);
                }
            }
            for (AccountsLiveData.JasAccountState state : jasAccountStates) {
                if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.EXPIRED && !App.instance().m_isConfirmDialogOpen) {
                    showConfirmFragment(state.m_accountId, null, -1, -1);
                }
            }
        }
        // The adapter receives the states in every non-null case, including while a push is
        // pending.
        m_accountAdapter.setAccountStates(jasAccountStates);
    }

    @Override
    public boolean onBackPressed() {
        // Back from this screen finishes every activity in the task instead of popping the back
        // stack.
        requireActivity().finishAffinity();
        return true;
    }

    @Override
    public void onAccountDelete(Account account) {
        if (account == null)
            return;

        // Double-click guard is set before the delete dialog is shown.
        App.instance().m_avoidDoubleClick = true;

        DialogFragment confirmDeleteAccountDialog = ConfirmDeleteAccountDialog.newInstance(account.id);
        confirmDeleteAccountDialog.show(getChildFragmentManager(), confirmDeleteAccountDialog.getClass().getName());
        // The result listener uses this fragment as lifecycle owner. An accountId of 0 (absent or
        // cancelled) ends without changes; otherwise the bottom bar and FAB are brought back
        // before the delete starts.
        getChildFragmentManager().setFragmentResultListener(REQUEST_KEY_DELETE_ACCOUNT, this, (requestKey, bundle) -> {

            if (requestKey.equals(REQUEST_KEY_DELETE_ACCOUNT)) {
                long accountId = bundle.getLong("accountId", 0);

                if (accountId == 0) {
                    return;
                }

                ((MainActivity) requireActivity()).m_bottomBar.getBehavior().slideUp(((MainActivity) requireActivity()).m_bottomBar);
                ((MainActivity) requireActivity()).m_bottomFab.show();

                deleteAccount(accountId);
            }
        });
    }

    /**
     * Вызывает saveNewPositions в accountsLiveData для сохранения нового сортированного листа
     */
    @Override
    public void saveNewPosition() {

        // The order is rebuilt from the adapter's items, which already reflect the drag.
        // m_accounts is replaced first, so loadAccounts compares later deliveries against this
        // list, and any exception from saving is swallowed.
        List<Account> orderedList = new ArrayList<>();

        for (AccountItem accountItem : m_accountAdapter.getItems()) {
            orderedList.add(accountItem.account);
        }
        try {
            m_accounts = orderedList;
            App.instance().accountsLiveData().saveNewPositions(orderedList);
        } catch (Exception ignored) {
        }
    }

    private void deleteAccount(long accountId) {
        // The removal reports only failures here; an error shows a save-error toast built from the
        // returned error.
        App.instance().accountsLiveData().remove(accountId, RH.error(error -> {
            Error.showToast(Error.builder().setMessageID(R.string.errorSaveData).build(error));
        }));
    }

    @Override
    public void showConfirmFragment(long accountId, Boolean isConfirmReject, long time, int timeout) {
        // Non-push entry point; it delegates with isPushMessage false.
        showConfirmFragment(accountId, isConfirmReject, time, timeout, false);
    }

    /**
     * Метод, который создает объект фрагмента для подтверждения
     *
     * @param accountId Id аккаунта, сообщение для которого было отправлено
     */
    public void showConfirmFragment(long accountId, Boolean isConfirmReject, long time, int timeout, boolean isPushMessage) {
        // The flag is set first so onAccountStates and checkAuthFromPush open no second dialog. A
        // non-null isConfirmReject tells MainActivity a confirm/reject request is present, which
        // onPause checks.
        App.instance().m_isConfirmDialogOpen = true;
        ((MainActivity) requireActivity()).isConfirmRejectIsPresent = (isConfirmReject != null);
        // В менеджере почистили настройки на то, что было сохранено из пуш сообщения
        App.instance().pushProcessingInfo().clear();
        // Если он существует и он в состоянии показа, то закрываем. После показываем заново
        if (confirmDialogFragment != null && confirmDialogFragment.isResumed()) {
            confirmDialogFragment.dismiss();
        }
        // A fresh dialog is made each time and shown on the parent fragment manager under the
        // "confirm_request" tag.
        confirmDialogFragment = new ConfirmDialogFragment();
        confirmDialogFragment.setArguments(ConfirmDialogFragment.makeArgs(accountId, isConfirmReject, time, timeout, isPushMessage));
        confirmDialogFragment.show(getParentFragmentManager(),"confirm_request");
    }

    @Override
    public void onSwipeAttach() {
        // Called from the adapter to turn swiping on or off for the whole list, for example while
        // another interaction owns touches.
        onTouchListener.setSwipeable(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tells each row laid out on screen that the fragment started. Rows whose holder is not an
        // AccountViewHolder make the cast fail, and that exception is ignored.
        try {
            int count = listAccounts.getChildCount();
            for (int i = 0; i < count; i++) {
                ((AccountViewHolder) listAccounts.getChildViewHolder(listAccounts.getChildAt(i))).onStarted();
            }
        } catch (Exception ignored) {
        }
        // The push check runs on every start, then restoreToolbarState from the base class.
        checkAuthFromPush();
        restoreToolbarState();
    }

    private void checkAuthFromPush() {
        // Acts only when a push id is stored and no dialog is open. Times are in seconds: with a
        // push time of 1000, a timeout of 60 and now at 1030, 30 < 60 and the push dialog is
        // shown; at 1070 the push has timed out and the account states decide.
        if (!App.instance().m_isConfirmDialogOpen && App.instance().pushProcessingInfo().getPushAccountID() != -1) {
            Date now = new Date();
            long nowTime = TimeUnit.MILLISECONDS.toSeconds(now.getTime());
            // Время ожидания подтверждения из пуша ещё не истекло
            if ((nowTime - App.instance().pushProcessingInfo().getTime()) < App.instance().pushProcessingInfo().getTimeout()) {
                showConfirmFragment(App.instance().pushProcessingInfo().getPushAccountID(), App.instance().pushProcessingInfo().getConfirmReject(), App.instance().pushProcessingInfo().getTime(), App.instance().pushProcessingInfo().getTimeout(), true);
            } else {
                List<AccountsLiveData.JasAccountState> jasAccountStates = App.instance().accountsLiveData().jasAccountStates().getValue();
                if(jasAccountStates != null) {
                    for (int i = 0; i < jasAccountStates.size(); i++) {
                        // When any account already has an AVAILABLE request, the stale push is
                        // dropped and the regular state path in onAccountStates shows that
                        // request.
                        if (jasAccountStates.get(i).m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
                            App.instance().pushProcessingInfo().clear();
                            return;
                        }
                    }
                    for (int i = 0; i < jasAccountStates.size(); i++) {
                        AccountsLiveData.JasAccountState state = jasAccountStates.get(i);
                        if (state.m_accountId == App.instance().pushProcessingInfo().getPushAccountID()) {
                            // For the pushed account, an EXPIRED or AVAILABLE_ERROR state is
                            // forced to EXPIRED and republished. Push info is still set at that
                            // moment, so an onAccountStates call triggered by this update only
                            // refreshes states, and the dialog comes from the next call.
                            if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.EXPIRED || state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR) {
                                state.m_confirmState = AccountsLiveData.JasAccountState.ConfirmState.EXPIRED;
                                App.instance().accountsLiveData().jasAccountStates().setValue(jasAccountStates);
                                showConfirmFragment(App.instance().pushProcessingInfo().getPushAccountID(), App.instance().pushProcessingInfo().getConfirmReject(), App.instance().pushProcessingInfo().getTime(), App.instance().pushProcessingInfo().getTimeout(), true);
                                return;
                            } else if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.UPDATING) {
                                new Handler().postDelayed(() -> {
                                    if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR) {
                                        state.m_confirmState = AccountsLiveData.JasAccountState.ConfirmState.EXPIRED;
                                        App.instance().accountsLiveData().jasAccountStates().setValue(jasAccountStates);
                                    }
                                    App.instance().pushProcessingInfo().clear();
                                }, 1000);
                            }
                        }
                    }
                }
                // Reached when no branch returned, so the timed-out push is cleared right away,
                // even in the UPDATING case.
                App.instance().pushProcessingInfo().clear();
            }
        }
    }

    @Override
    public void onSwipeDetach() {
        onTouchListener.setSwipeable(false);
    }

    @Override
    public void navToErrorFragment(Error.Info info) {
        // The error info travels to the error screen as its navigation bundle.
        NavHostFragment.findNavController(this).navigate(R.id.action_fragmentAccountList_to_fragmentError, info.toBundle());
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Rows request a drag from their own handle, so the helper starts it here instead of from
        // a long press.
        m_touchHelper.startDrag(viewHolder);
    }

    @Override
    public void showErrorWindow(String error) {
        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                .setMessage(error)
                .setTitle(R.string.error)
                .setPositiveButton("Ок", (dialog, which) -> {
                }).create();
        alertDialog.show();
    }


    @Override
    public void openMenu() {
        m_accountAdapter.openAllAccountMenu();
    }

    @Override
    public void closeMenu() {
        m_accountAdapter.closeAllAccountMenu();
    }

    @Override
    public void setPadding(int addedPadding) {
        // Animates the spacer under the list from its current height, using addedPadding as the
        // other bound, over 300 ms.
        UITools.ResizeAnimation resizeAnimation = new UITools.ResizeAnimation(listPadding, addedPadding, listPadding.getHeight());
        resizeAnimation.setDuration(300);
        listPadding.startAnimation(resizeAnimation);
    }
}

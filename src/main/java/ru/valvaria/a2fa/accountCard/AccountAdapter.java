/*
 * Feeds a RecyclerView of account cards from a list of AccountItem objects. For each item it picks
 * a TOTP, HOTP or mobile view holder and gives every holder the shared AccountListListener.
 * setItems rebuilds the list from Account records plus their confirm and error states.
 * setAccountStates, updateItems and accountAdded change items in place and refresh, through
 * updateViewHolder, only the holders the RecyclerView can currently find. Drag reordering arrives
 * through onItemMove, which also sets AccountListState.mainId to the first item's id whenever the
 * first card changes. Menu mode lives in the static AccountListState.menuState; the open and close
 * methods apply it to found holders, and onViewAttachedToWindow corrects holders that were off the
 * window when it changed.
 */
package ru.valvaria.a2fa.accountCard;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.data.AccountItem;
import ru.valvaria.a2fa.accountCard.data.HotpItem;
import ru.valvaria.a2fa.accountCard.data.TotpItem;
import ru.valvaria.a2fa.accountCard.dragAndSwipe.ItemTouchHelperAdapter;
import ru.valvaria.a2fa.accountCard.viewHolders.AccountViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.HotpViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.MobileViewHolder;
import ru.valvaria.a2fa.accountCard.viewHolders.TotpViewHolder;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.tools.Error;

public class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> implements ItemTouchHelperAdapter
{
    //----------------------------------------------------------------------------------------------

    private static final int TYPE_ACCOUNT_TOTP   = 0;
    /**
     * Together with TYPE_ACCOUNT_TOTP, these codes are the values getItemViewType returns and
     * onCreateViewHolder switches on; they choose only the holder class, not the layout.
     */
    private static final int TYPE_ACCOUNT_HOTP   = 1;
    private static final int TYPE_ACCOUNT_MOBILE = 2;

    //----------------------------------------------------------------------------------------------

    public final AccountListListener    accountListListener;

    /**
     * Display order of the cards: position i in the RecyclerView is accountItems.get(i), and drag
     * moves reorder this list directly.
     */
    private final List<AccountItem>     accountItems = new ArrayList<>();
    /**
     * Set in onAttachedToRecyclerView; updateViewHolder, onItemMove and the menu methods look
     * holders up through it, so it must be set before they run.
     */
    private RecyclerView                parentRecyclerView;

    //----------------------------------------------------------------------------------------------

    public AccountAdapter(AccountListListener accountListListener)
    {
        this.accountListListener = accountListListener;
    }

    //----------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every view type inflates the same account_card layout without attaching it to parent,
        // because RecyclerView attaches item views itself.
        View rootView = inflater.inflate(R.layout.account_card, parent, false);
        AccountViewHolder holder;

        // Any type other than TOTP or HOTP, including RecyclerView.NO_POSITION from
        // getItemViewType, falls to the default branch and gets a MobileViewHolder.
        switch (viewType)
        {
            case AccountAdapter.TYPE_ACCOUNT_TOTP:
                holder = new TotpViewHolder(rootView);
                break;
            case AccountAdapter.TYPE_ACCOUNT_HOTP:
                holder = new HotpViewHolder(rootView);
                break;
            default:
                holder = new MobileViewHolder(rootView);
                break;
        }
        holder.setAccountListListener(accountListListener);
        return holder;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewAttachedToWindow(@NonNull AccountViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        // The detached flag is set in onViewDetachedFromWindow. The menu methods reach only
        // holders the RecyclerView can find by position, so a card that was off the window may
        // have missed a menu open or close.
        if (holder.accountItem.detached)
        {
            // Rebind when the edit buttons' visibility no longer matches the menu state
            boolean needBind = false;
            // Example: if the menu was closed while this card was off the window, editButtonLayout
            // is still VISIBLE and the card is rebound; if the visibility already matches, no
            // rebind is done.
            if (AccountListState.menuState == AccountListState.MENU_CLOSED && holder.editButtonLayout.getVisibility() == View.VISIBLE)
            {
                needBind = true;
            }
            else if (AccountListState.menuState == AccountListState.MENU_OPEN && holder.editButtonLayout.getVisibility() == View.GONE)
            {
                needBind = true;
            }
            if (needBind)
            {
                holder.bindItem(holder.accountItem);
            }
            // Cleared whether or not a rebind happened, so the check runs only once per reattach.
            holder.accountItem.detached = false;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewDetachedFromWindow(@NonNull AccountViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);

        holder.accountItem.detached = true;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder holder, int position)
    {
        holder.bindItem(accountItems.get(position));
    }

    //----------------------------------------------------------------------------------------------

    @Override public int getItemCount() { return accountItems.size(); }

    /**
     * Derives the view type from the account, not from the item class. MOBILE maps to
     * TYPE_ACCOUNT_MOBILE and OTP maps by otp.type; an OTP account with no otp, an OTP type other
     * than TOTP or HOTP, or any other account type yields RecyclerView.NO_POSITION.
     */
    @Override
    public int getItemViewType(int position)
    {
        Account account = accountItems.get(position).account;

        if (account.type == BaseAccount.Type.MOBILE)
        {
            return TYPE_ACCOUNT_MOBILE;
        }
        else if (account.type == BaseAccount.Type.OTP)
        {
            // setItems never adds an OTP account whose otp is null, so items built there do not
            // reach this branch.
            if (account.otp == null)
            {
                return RecyclerView.NO_POSITION;
            }
            else
            {
                if (account.otp.type == Otp.Type.TOTP)
                {
                    return TYPE_ACCOUNT_TOTP;
                }
                else if (account.otp.type == Otp.Type.HOTP)
                {
                    return TYPE_ACCOUNT_HOTP;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        parentRecyclerView = recyclerView;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {
        // Moves the dragged item one slot at a time, so the items in between shift by one.
        // Example: a move from 3 to 1 swaps (3,2) then (2,1), leaving the old items 1 and 2 at
        // positions 2 and 3.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(accountItems, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(accountItems, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        // Every position from fromPosition to toPosition, inclusive, now holds a different item,
        // so each holder that can be found is refreshed.
        if (fromPosition < toPosition)
        {
            for (int i = fromPosition; i <= toPosition; i++)
            {
                updateViewHolder(i);
            }
        }
        else
        {
            for (int i = fromPosition; i >= toPosition; i--)
            {
                updateViewHolder(i);
            }
        }

        // For non-negative positions the sum is 1 only for a move between 0 and 1, that is, when
        // the first card changes.
        if ((fromPosition + toPosition) == 1)
        {
            // The card now at position 0 becomes the main account.
            AccountListState.mainId = accountItems.get(0).account.id;

            // Rebinds the moved card now and the displaced card after 200 ms, through a Handler on
            // the current thread's Looper, so both are bound again with the new mainId.
            AccountViewHolder holderMain = (AccountViewHolder) parentRecyclerView.findViewHolderForAdapterPosition(toPosition);
            if (holderMain != null)
            {
                holderMain.bindItem(accountItems.get(toPosition));
            }

            new Handler().postDelayed(() ->
            {
                AccountViewHolder holderSecond = (AccountViewHolder) parentRecyclerView.findViewHolderForAdapterPosition(fromPosition);
                if (holderSecond != null)
                {
                    holderSecond.bindItem(accountItems.get(fromPosition));
                }
            }, 200);

        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    public List<AccountItem> getItems() { return accountItems; }

    //----------------------------------------------------------------------------------------------

    public void updateItems()
    {
        // Asks each item to update itself and refreshes a holder only when update() returns true,
        // so items that report no change cause no view work.
        for (int i = 0; i != accountItems.size(); i++)
        {
            AccountItem item = accountItems.get(i);

            if (item.update())
            {
                updateViewHolder(i);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void setAccountStates(List<AccountsLiveData.JasAccountState> accountStates)
    {
        // For each item, the first state with a matching account id supplies the error and confirm
        // state. Items with no matching state keep their current values and are not refreshed, and
        // each item scans the whole state list.
        for (int i = 0; i != accountItems.size(); i++)
        {
            AccountItem item = accountItems.get(i);

            for (AccountsLiveData.JasAccountState accountState : accountStates)
            {
                if (accountState.m_accountId == item.account.id)
                {
                    item.data.error = accountState.m_errorBody;
                    item.data.confirmState = accountState.m_confirmState;

                    updateViewHolder(i);

                    break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void accountAdded(long accountId)
    {
        // With fewer than two items nothing is done: neither the add date is set nor the list
        // scrolled.
        if (accountItems.size() < 2)
        {
            return;
        }
        for (int i = 0; i != accountItems.size(); i++)
        {
            AccountItem item = accountItems.get(i);

            if (item.account.id == accountId)
            {
                // The add date is reset on every call for this account, but the holder is
                // refreshed only the first time accountAdded becomes true.
                item.accountAddDate = new Date();

                if (!item.data.accountAdded)
                {
                    item.data.accountAdded = true;

                    updateViewHolder(i);
                }
                // Scrolls to the item's index so the card comes into view; only the first item
                // with this id is handled.
                if (parentRecyclerView != null)
                {
                    parentRecyclerView.scrollToPosition(i);
                }
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void openAllAccountMenu()
    {
        // Does nothing for an empty list or while AccountListState.menuBlocked is set. Otherwise
        // the shared state is switched first, so cards bound or reattached later also show the
        // open menu.
        if (accountItems.isEmpty() || AccountListState.menuBlocked)
        {
            return;
        }

        AccountListState.menuState = AccountListState.MENU_OPEN;
        for (int i = 0; i < getItemCount(); i++)
        {
            // Only holders the RecyclerView can find by position are expanded; the rest are
            // matched to menuState in onViewAttachedToWindow.
            AccountViewHolder holder = (AccountViewHolder) parentRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null)
            {
                holder.expandMenu();
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void closeAllAccountMenu()
    {
        // Unlike openAllAccountMenu, closing ignores menuBlocked; only an empty list skips it.
        if (accountItems.isEmpty())
        {
            return;
        }

        AccountListState.menuState = AccountListState.MENU_CLOSED;
        for (int i = 0; i < getItemCount(); i++)
        {
            AccountViewHolder holder = (AccountViewHolder) parentRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null)
            {
                holder.hideMenu();
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void setItems(List<Account> accounts, List<AccountsLiveData.JasAccountState> accountStates)
    {
        // Rebuilds the list from scratch. A null accounts list leaves it empty, and a null
        // accountStates list gives every item confirm state NONE and no error.
        accountItems.clear();

        if (accounts != null)
        {
            for (int i = 0; i != accounts.size(); i++)
            {
                AccountsLiveData.JasAccountState.ConfirmState   currentConfirmState = AccountsLiveData.JasAccountState.ConfirmState.NONE;
                Error.Info                                      error               = null;

                Account account = accounts.get(i);

                // The first state whose id matches wins; without a match the defaults above are
                // used.
                if (accountStates != null)
                {
                    for (AccountsLiveData.JasAccountState state : accountStates)
                    {
                        if (state.m_accountId == account.id)
                        {
                            currentConfirmState = state.m_confirmState;
                            error               = state.m_errorBody;
                            break;
                        }
                    }
                }
                // OTP accounts become TotpItem or HotpItem according to otp.type, and they are
                // dropped when otp is null or of another type; every non-OTP account becomes a
                // plain AccountItem.
                if (account.type == BaseAccount.Type.OTP)
                {
                    if (account.otp != null)
                    {
                        if (account.otp.type == Otp.Type.TOTP)
                        {
                            accountItems.add(new TotpItem(account, currentConfirmState, error, this));
                        }
                        else if (account.otp.type == Otp.Type.HOTP)
                        {
                            accountItems.add(new HotpItem(account, currentConfirmState, error, this));
                        }
                    }
                }
                else
                {
                    accountItems.add(new AccountItem(account, currentConfirmState, error, this));
                }
            }
        }
        notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------

    public void updateViewHolder(int viewPosition)
    {
        // Refreshes the holder in place through update() instead of notifying the adapter; a
        // position with no holder found is skipped.
        AccountViewHolder holder = (AccountViewHolder) parentRecyclerView.findViewHolderForAdapterPosition(viewPosition);
        if (holder != null)
        {
            holder.update();
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------

    public interface AccountListListener
    {
        /**
         * Callbacks implemented by the list's host; the adapter hands this single listener to
         * every holder it creates.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
        void onAccountDelete(Account account);

        void saveNewPosition();

        void onSwipeAttach();
        void onSwipeDetach();
        void setPadding(int padding);

        void openMenu();
        void closeMenu();

        void showErrorWindow(String error);
        void showConfirmFragment(long accountId, Boolean isConfirmReject, long time, int timeout);
        void navToErrorFragment(Error.Info error);
    }
    //----------------------------------------------------------------------------------------------
}

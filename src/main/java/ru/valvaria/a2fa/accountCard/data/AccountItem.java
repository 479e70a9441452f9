/*
 * Holds one account's row state for the account list: the account, the generator that Otp.create
 * builds from it, and an AccountItemData snapshot that view holders read. update() reports whether
 * the row must be redrawn. It combines the subtype's needUpdate check with the expiry of the
 * accountAdded flag once addedAccountDuration milliseconds have passed since accountAddDate.
 * Subclasses supply code generation and clipboard copying; the base versions do nothing.
 */
package ru.valvaria.a2fa.accountCard.data;

import java.util.Date;

import ru.valvaria.a2fa.accountCard.AccountAdapter;
import ru.valvaria.a2fa.accountCard.AccountListState;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.OtpGenerator;
import ru.valvaria.a2fa.tools.Error;

public class AccountItem
{
    public AccountItem(Account account, AccountsLiveData.JasAccountState.ConfirmState confirmState,
                Error.Info error, AccountAdapter accountAdapter)
    {
        this.account = account;
        data.error = error;
        data.confirmState = confirmState;
        otp = Otp.create(account);
        this.accountAdapter = accountAdapter;
    }
    public final Account account;
    public final AccountItemData data = new AccountItemData();
    public boolean detached = false;
    public OtpGenerator otp;
    public Date accountAddDate = null;
    long addedAccountDuration;
    public int menuState = AccountListState.MENU_CLOSED;
    final AccountAdapter accountAdapter;

    public boolean needUpdate()
    {
        // A base row has nothing time-driven to refresh.
        return false;
    }

    public boolean update()
    {
        boolean res = needUpdate();
        if (accountAddDate != null)
        {
            Date currentDate = new Date();
            // The date is cleared once the duration has passed, so the check stops. For example,
            // if the account was added at t ms with a duration of 3000, then at t+3001 the flag
            // drops and update returns true once.
            if (currentDate.getTime() - accountAddDate.getTime() > addedAccountDuration)
            {
                accountAddDate = null;
                if (data.accountAdded) {
                    data.accountAdded = false;
                    res = true;
                }
            }
        }
        return res;
    }

    public void copyOtpCodeToClipboard()
    {}

    public void generateHotpCode(int id)
    {}
}

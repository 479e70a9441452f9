/*
 * Counter-based row item. needUpdate switches data.hotpGenerateEnabled once
 * REGENERATE_DELAY_SECONDS have passed since the counter date stored on the account, and reports
 * only changes of that flag. generateHotpCode produces the next code and stores the new counter
 * and date on the account. It persists them through accountsLiveData, disables generation and asks
 * the adapter to rebind the row. copyOtpCodeToClipboard puts the last generated code on the
 * clipboard.
 */
package ru.valvaria.a2fa.accountCard.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Date;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.accountCard.AccountAdapter;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.otp.HotpGenerator;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;

public class HotpItem extends AccountItem
{
    public HotpItem(Account account, AccountsLiveData.JasAccountState.ConfirmState confirmState,
             Error.Info error, AccountAdapter accountAdapter)
    {
        super(account, confirmState, error, accountAdapter);
    }

    @Override
    public boolean needUpdate()
    {
        return updateHotp();
    }

    private boolean updateHotp()
    {
        Date currentDate = new Date();
        // Works in whole seconds; an account without otp data counts from epoch zero, so
        // generation is enabled at once.
        long accountCounterDate = (account.otp != null ? account.otp.h.date.getTime() / 1000 : 0);
        // a new code may be generated no sooner than 5 seconds after the previous one
        boolean hotpGenerateEnabled = (currentDate.getTime()/1000 - accountCounterDate) >= HotpGenerator.REGENERATE_DELAY_SECONDS;
        // Returns true only when the flag changes. With a delay of D seconds and a last code at
        // 100 s, every poll before 100+D returns false, and the first poll at or after it returns
        // true once.
        if (data.hotpGenerateEnabled != hotpGenerateEnabled)
        {
            data.hotpGenerateEnabled = hotpGenerateEnabled;
            return true;
        }
        return false;
    }

    @Override
    public void generateHotpCode(int id)
    {
        if (account.type!= BaseAccount.Type.OTP) return;

        HotpGenerator g = (otp != null ? otp.hotp() : null);
        if (g == null) return;

        // Clicks inside the delay window are ignored; only needUpdate turns the flag back on.
        if (!data.hotpGenerateEnabled) return;
        try
        {
            data.hotpCode = g.generateNew();
        }
        catch (Exception e)
        {
            // On a generator failure the counter and date stay as they were and only an error
            // toast appears.
            Error.showToast(
                    Error.builder()
                            .setMessageID(R.string.errorGenerateOtpCode)
                            .build()
            );
            return;
        }
        // The counter is taken from the generator so the stored value matches the code just
        // produced; the date set next restarts the regeneration delay.
        if (account.otp != null) account.otp.h.counter = g.counter();
        account.otp.h.date = new Date();
        // A save failure only shows a toast; the in-memory counter and date are kept.
        App.instance().accountsLiveData()
                .setHotpCounter(account.id, account.otp.h.counter, account.otp.h.date,
                        RH.error(
                                Error.builder()
                                        .setMessageID(R.string.errorSaveData)
                                        .buildConsumerAdapter(Error::showToast)
                        )
                );
        // Clearing the flag here disables the button right away, before the next needUpdate poll.
        data.hotpGenerateEnabled = false;
        accountAdapter.updateViewHolder(id);
    }

    @Override
    public void copyOtpCodeToClipboard()
    {
        if (account.type != BaseAccount.Type.OTP) return;
        if (otp == null) return;
        // Holds the last generated code; before the first generation it is null and nothing is
        // copied.
        String code = this.data.hotpCode;
        if (code == null) return;

        ClipboardManager clipboard = (ClipboardManager) App.instance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText("OTP code", code);
        clipboard.setPrimaryClip(clip);
        App.instance().showInfoToast(R.string.messageCopiedToClipboard);
    }

}

/*
 * Time-based row item. needUpdate keeps data.totpCode until its liveDate is reached, then asks the
 * TOTP generator for a code for the current time. It records how many seconds the code has left
 * and the second it ends. updateTotp always returns true, so the row is redrawn on every poll;
 * copyOtpCodeToClipboard copies the current code.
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
import ru.valvaria.a2fa.otp.TotpGenerator;
import ru.valvaria.a2fa.tools.Error;

public class TotpItem extends AccountItem
{
    public TotpItem(Account account, AccountsLiveData.JasAccountState.ConfirmState confirmState,
             Error.Info error, AccountAdapter accountAdapter)
    {
        super(account, confirmState, error, accountAdapter);
    }

    @Override
    public boolean needUpdate()
    {
        // otp must be non-null here, unlike in copyOtpCodeToClipboard, which checks it.
        return updateTotp(otp.totp());
    }

    private boolean updateTotp(TotpGenerator g)
    {
        Date currentDate = new Date();
        long currentTime = currentDate.getTime() / 1000;
        TotpGenerator.Code lastCode = data.totpCode;
        if (null != lastCode)
        {
            long last_date = lastCode.liveDate.getTime() / 1000;
            // Seconds left on the cached code; zero or less means it has expired. For example,
            // liveDate at 60 s and now at 60 s gives 0, so a new code is generated.
            long new_time = last_date - currentTime;
            if (new_time <= 0)
            {
                lastCode = null;
            }
        }
        if (null == lastCode)
        {
            try
            {
                // A generation failure leaves lastCode null, which clears the stored code and sets
                // both second counters to -1.
                lastCode = g.generate(currentDate);
            } catch (Exception ignored) {}
        }
        data.totpCode = lastCode;
        if (null != data.totpCode)
        {
            long endTime = (data.totpCode.liveDate.getTime() / 1000);
            // For example, a code ending at 90 s read at 72 s gives totpLiveSeconds 18 and
            // totpEndSeconds 90.
            data.totpLiveSeconds = endTime - currentTime;
            data.totpEndSeconds = endTime;
        }
        else
        {
            data.totpLiveSeconds = -1;
            data.totpEndSeconds = -1;
        }
        return true;
    }

    @Override
    public void copyOtpCodeToClipboard()
    {
        if (account.type != BaseAccount.Type.OTP) return;
        if (otp == null) return;
        // Only the code text is copied; with no current code nothing happens.
        String code = (this.data.totpCode != null ? this.data.totpCode.code : null);
        if (code == null) return;

        ClipboardManager clipboard = (ClipboardManager) App.instance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText("OTP code", code);
        clipboard.setPrimaryClip(clip);
        App.instance().showInfoToast(R.string.messageCopiedToClipboard);
    }
}

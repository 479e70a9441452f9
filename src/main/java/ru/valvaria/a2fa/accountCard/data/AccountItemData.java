/*
 * Mutable snapshot of what a row shows: the error, the confirm state, the current TOTP code with
 * its remaining and end seconds (-1 when there is none), and the HOTP code with whether a new one
 * may be generated.
 */
package ru.valvaria.a2fa.accountCard.data;

import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.otp.TotpGenerator;
import ru.valvaria.a2fa.tools.Error;

public class AccountItemData
{
    public boolean accountAdded = false;
    public Error.Info error = null;
    public TotpGenerator.Code totpCode = null;
    public long totpLiveSeconds = -1;
    public long totpEndSeconds = -1;
    public String   hotpCode = null;
    public boolean  hotpGenerateEnabled = false;
    public AccountsLiveData.JasAccountState.ConfirmState confirmState;
}

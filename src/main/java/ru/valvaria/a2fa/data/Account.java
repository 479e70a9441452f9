/*
 * Stored account: adds a local id and optional push registration data to BaseAccount, where
 * INVALID_ID (0) means no id is assigned. The constructors either copy these two fields or reset
 * them.
 */
package ru.valvaria.a2fa.data;

import com.google.gson.annotations.Expose;

import java.util.Objects;

public class Account extends BaseAccount {
    @Expose public long id = INVALID_ID;
    @Expose public PushInfo pushInfo = null;

    public Account()
    {
        id = INVALID_ID;
        pushInfo = null;
    }

    /**
     * The super constructor deep-copies the base fields, but pushInfo is shared by reference with
     * the source.
     */
    public Account(Account a)
    {
        super(a);
        id = a.id;
        pushInfo = a.pushInfo;
    }

    public Account(BaseAccount ba)
    {
        super(ba);
        id = INVALID_ID;
        pushInfo = null;
    }

    /**
     * The one name fills both name and login; the other base fields keep their defaults.
     */
    public Account(String _name, String _issuer)
    {
        this.id = INVALID_ID;

        this.pushInfo = null;

        this.name = _name;
        this.login = _name;
        this.issuer = _issuer;
    }

    public boolean pushInfoNeedUpdate(PushInfo currentPushInfo)
    {
        // отличние pushId хоть в чем-то значит надо обновить
        if (pushInfo == null) return true;
        // An update is needed when pushId, version, language or the time zone offset differs, or
        // when no info is stored yet.
        return !(pushInfo.pushId.equals(currentPushInfo.pushId) && pushInfo.version.equals(currentPushInfo.version) && pushInfo.language.equals(currentPushInfo.language) && pushInfo.timeZoneOffset == currentPushInfo.timeZoneOffset);
    }

    public boolean insecureEquals(Account acc)
    {
        // Matches on the OTP secret; gives false when either side has no otp, yet two null secrets
        // compare equal.
        return otp != null && acc.otp != null && Objects.equals(otp.secret, acc.otp.secret);
    }

    public boolean secureEquals(Account acc)
    {
        return jas != null && acc.jas != null && Objects.equals(jas.tokenUID, acc.jas.tokenUID);
    }

    public static final long INVALID_ID = 0;

    public static class PushInfo {
        @Expose public String pushId;
        @Expose public String version;
        @Expose public String language;
        @Expose public int timeZoneOffset;

        public PushInfo(String pushId, String language, int timeZoneOffset, String version)
        {
            this.pushId = pushId;
            this.version = version;
            this.language = language;
            this.timeZoneOffset = timeZoneOffset;
        }
    }
}

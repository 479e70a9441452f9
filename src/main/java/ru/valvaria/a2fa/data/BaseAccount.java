/*
 * Holds the account data shared by all account kinds, with every persisted field marked by Gson's
 * @Expose. Beside the display fields there is an optional Jas block (address, token id, key, TOTP
 * live dates) and an optional OtpInfo block whose t or h part holds the TOTP period or the HOTP
 * counter. Each nested type has a copy constructor, and BaseAccount's own copy constructor calls
 * them, so a copy shares no mutable Date or nested object with its source.
 */
package ru.valvaria.a2fa.data;

import com.google.gson.annotations.Expose;

import java.util.Date;

import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.OtpGenerator;

public class BaseAccount {
    public static class Jas {
        @Expose public String address = null;
        @Expose public String tokenUID = null;
        @Expose public String authkey = null;
        @Expose public Date totpLastLiveDate = null;
        @Expose public Date totpStartLiveDate = null;

        public Jas() {}

        public Jas(Jas jas) {
            address = jas.address;
            tokenUID = jas.tokenUID;
            authkey = jas.authkey;
            // Dates are rebuilt from getTime so that the copy and the source never share a mutable
            // Date; strings are immutable and are shared as they are.
            totpLastLiveDate = jas.totpLastLiveDate == null ? null : new Date(jas.totpLastLiveDate.getTime());
            totpStartLiveDate = jas.totpStartLiveDate == null ? null : new Date(jas.totpStartLiveDate.getTime());
        }
    }

    public static class OtpInfo {
        @Expose public Otp.Type type = null;
        @Expose public OtpGenerator.HmacAlg hmacAlg = null;
        @Expose public String secret = null;
        /**
         * Stays 0 until set; nothing here checks the digit count.
         */
        @Expose public int digits = 0;
        @Expose public Totp t = null;
        @Expose public Hotp h = null;

        public OtpInfo() {}

        public OtpInfo(OtpInfo otp) {
            type = otp.type;
            secret = otp.secret;
            digits = otp.digits;
            hmacAlg = otp.hmacAlg;
            // The period and counter objects are copied too, and stay null when the source has
            // none.
            t = otp.t == null ? null : new Totp(otp.t);
            h = otp.h == null ? null : new Hotp(otp.h);
        }

        public static class Totp {
            @Expose public long period = 0;

            public Totp() {}

            public Totp(Totp totp) {
                period = totp.period;
            }
        }

        public static class Hotp {
            @Expose public long counter = 0;
            @Expose public Date date = null;


            public Hotp() {}

            public Hotp(Hotp hotp) {
                counter = hotp.counter;
                date = hotp.date == null ? null : new Date(hotp.date.getTime());
            }
        }
    }

    @Expose public Type type = null;
    @Expose public String name = null;
    @Expose public String login = null;
    @Expose public String label = null;
    @Expose public String labelIconName = "label_icon_1"; //текст (как идентификатор) иконки на которую хочет сменить пользователь для Jas аккаунта (учетка или токен)
    @Expose public String issuer = null;
    @Expose public Date date = null;
    @Expose public boolean editable = true;

    @Expose public Jas jas = null;
    @Expose public OtpInfo otp = null;

    public enum Type
    {
        OTP,
        MOBILE,
        PUSH
    }

    public enum IdenticalTokensSolution{
        UNKNOWN,
        OVERWRITE,
        DUPLICATE
    }


    /**
     * Package-private constructors: only classes in this package, such as Account, can create or
     * copy instances.
     */
    BaseAccount() {}

    BaseAccount(BaseAccount ba) {
        type = ba.type;
        name = ba.name;
        login = ba.login;
        label = ba.label;
        issuer = ba.issuer;
        editable = ba.editable;
        labelIconName = ba.labelIconName;
        // The nested blocks go through their own copy constructors, so changing a copy's jas or
        // otp leaves the source untouched.
        jas = ba.jas == null ? null : new Jas(ba.jas);
        date = ba.date == null ? null : new Date(ba.date.getTime());
        otp = ba.otp == null ? null : new OtpInfo(ba.otp);
    }
}

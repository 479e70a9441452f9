/*
 * Turns scanned URI strings into account data and builds password generators from accounts.
 * requestTypeFromUrl picks the parser by scheme: otpauth URIs go to accountFromUrl, which yields a
 * non-editable Account, and jasticket URIs go to jasAccountTicketFromUrl, which yields a
 * JasAccountTicket. The OTP secret arrives Base32-encoded and is stored in the account as Base64.
 * create decodes it back to raw key bytes for a HotpGenerator or TotpGenerator. accountFromUrl
 * calls create as its last check, so it returns an account only if a generator could be built from
 * it.
 */
package ru.valvaria.a2fa.otp;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.tools.Base32;

public class Otp {

    public enum Type {
        @SerializedName("hotp")
        HOTP("hotp"),
        @SerializedName("totp")
        TOTP("totp");

        @NonNull
        private final String type;

        Type(@NonNull String type) {
            this.type = type;
        }

        @Override
        @NonNull
        public String toString() {
            return type;
        }

        /**
         * Exact, case-sensitive match on the lowercase name. Any other text, including null, gives
         * null because equals(null) is false.
         */
        @Nullable
        public static Type fromString(@NonNull final String type) {
            for (Type item: Type.values())
                if (item.type.equals(type))
                    return item;
            return null;
        }
    }
    /**
     * Thrown when a URI has the wrong scheme or type, or lacks a usable label or host. A bad or
     * missing field value is reported as IllegalArgumentException instead.
     */
    public static class UnsupportedFormatException extends Exception {
        public UnsupportedFormatException() {}
        public UnsupportedFormatException(@NonNull String s) {
            super(s);
        }
    }

    public enum RequestType {
        OTPAUTH("otpauth"),
        JAS_ACCOUNT_TICKET("jasticket");

        @NonNull
        private final String _scheme;

        RequestType(@NonNull final String scheme) {
            this._scheme = scheme;
        }
        @NonNull
        public String scheme() {
            return _scheme;
        }
        /**
         * A null scheme matches no constant, so it returns null just as an unknown scheme does.
         */
        @Nullable
        public static RequestType fromScheme(@NonNull final String scheme) {
            for(RequestType type: RequestType.values())
                if (type._scheme.equals(scheme))
                    return type;
            return null;
        }

    }

    @Nullable
    public static RequestType requestTypeFromUrl(@NonNull final String urlStr) {
        // A URI without a scheme yields a null scheme here, which fromScheme maps to null.
        return RequestType.fromScheme(Uri.parse(urlStr).getScheme());
    }

    @NonNull
    public static Account accountFromUrl(@NonNull String urlStr) throws IllegalArgumentException, UnsupportedFormatException {
        final Uri uri = Uri.parse(urlStr);
        String str = uri.getScheme();
        //схема
        if (!RequestType.OTPAUTH.scheme().equals(str))
            throw new UnsupportedFormatException("Invalid scheme: " + str + ". Required: " + RequestType.OTPAUTH.scheme() );

        BaseAccount.OtpInfo otpInfo = new BaseAccount.OtpInfo();
        //Type
        str = uri.getHost();
        otpInfo.type = Otp.Type.fromString(str);
        if (otpInfo.type == null)
            throw new UnsupportedFormatException("Invalid type: " + str);

        // path
        final List<String> pathSegments = uri.getPathSegments();
        // The label must be exactly one path segment; an empty path or an extra slash-separated
        // segment is rejected.
        if (pathSegments == null || pathSegments.size() != 1)
            throw new UnsupportedFormatException();
        str = pathSegments.get(0);
        String issuer = null;
        {
            // A colon is tried before a space, so "Mail:bob smith" gives issuer "Mail" and
            // username "bob smith". With neither separator the whole label is the username and
            // issuer stays null.
            int sep = str.indexOf(':');
            if (sep == -1)
                sep = str.indexOf(' ');
            if (sep != -1) {
                issuer = str.substring(0, sep);
                str = str.substring(sep+1);
            }
        }
        // Strips spaces left after the separator, so "Mail: bob" gives username "bob".
        while (str.startsWith(" "))
            str = str.substring(1);
        final String username = str;

        //params
        //secret
        otpInfo.secret = uri.getQueryParameter("secret");
        if (otpInfo.secret == null)
            throw new IllegalArgumentException("Field 'secret' is missing");
        // The Base32 text is re-encoded as Base64 because create decodes the stored secret with
        // Base64. Any decoding failure is reported as an invalid secret.
        try {
            byte[] secretRaw = Base32.decode(otpInfo.secret);
            otpInfo.secret = Base64.encodeToString(secretRaw, Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalArgumentException("Field 'secret' is invalid");
        }
        //issuer
        str = uri.getQueryParameter("issuer");
        // The issuer query parameter overrides the label prefix, and the fallback to an empty
        // string means the account never gets a null issuer.
        if (str != null)
            issuer = str;
        if (issuer == null)
            issuer = "";
        //algorithm
        otpInfo.hmacAlg = OtpGenerator.DEFAULT_HMAC_ALG;
        // These are the otpauth spellings, not the Mac names that HmacAlg.fromString expects, so
        // they are mapped by hand. An absent parameter keeps DEFAULT_HMAC_ALG.
        str = uri.getQueryParameter("algorithm");
        if (str != null)
            switch (str) {
                case "SHA1":
                    otpInfo.hmacAlg = OtpGenerator.HmacAlg.SHA1;
                    break;
                case "SHA256":
                    otpInfo.hmacAlg = OtpGenerator.HmacAlg.SHA256;
                    break;
                case "SHA512":
                    otpInfo.hmacAlg = OtpGenerator.HmacAlg.SHA512;
                    break;
                default:
                    throw new IllegalArgumentException("Field 'algorithm' has invalid value: " + str);
            }
        //digits
        otpInfo.digits = OtpGenerator.DEFAULT_DIGITS;
        str = uri.getQueryParameter("digits");
        if (str != null) {
            try {
                otpInfo.digits = Integer.parseInt(str);
            } catch (Exception e) {
                throw new IllegalArgumentException("Field 'digits' is invalid");
            }
            // The accepted lengths match the cases OtpGenerator's constructor handles, so a value
            // such as 9 fails here with a clearer message.
            if (!OtpGenerator.AVAILABLE_DIGITS.contains(otpInfo.digits))
                throw new IllegalArgumentException("Field 'digits' has invalid value: " + otpInfo.digits);
        }
        //period
        if (otpInfo.type == Otp.Type.TOTP) {
            otpInfo.t = new BaseAccount.OtpInfo.Totp();
            otpInfo.t.period = TotpGenerator.DEFAULT_PERIOD;
            str = uri.getQueryParameter("period");
            if (str != null) {
                try {
                    otpInfo.t.period = Long.parseLong(str);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Field 'period' is invalid");
                }
                // A zero period would make TotpGenerator divide by zero, and negative periods are
                // rejected as well.
                if (otpInfo.t.period <= 0)
                    throw new IllegalArgumentException("Field 'period' has invalid value: " + otpInfo.t.period);
            }
        }
        //counter
        if (otpInfo.type == Otp.Type.HOTP) {
            otpInfo.h = new BaseAccount.OtpInfo.Hotp();
            str = uri.getQueryParameter("counter");
            // HOTP has no default counter, so the parameter must be present. Any parsable long is
            // accepted, including a negative one.
            if (str == null)
                throw new IllegalArgumentException("Field 'counter' is missing");
            try {
                otpInfo.h.counter = Long.parseLong(str);
            } catch (Exception e) {
                throw new IllegalArgumentException("Field 'counter' is invalid");
            }
        }

        Account account = new Account(username, issuer);
        account.editable = false;
        account.otp = otpInfo;
        // Builds a generator once as a final check. create returns null on any exception, such as
        // an unavailable Mac algorithm, and that null becomes an IllegalArgumentException without
        // a message.
        if (Otp.create(account) == null)
            throw new IllegalArgumentException();
        return account;
    }

    @NonNull
    public static JasAccountTicket jasAccountTicketFromUrl(@NonNull String urlStr) throws IllegalArgumentException, UnsupportedFormatException {
        final Uri uri = Uri.parse(urlStr);
        String str = uri.getScheme();
        //схема
        if (!RequestType.JAS_ACCOUNT_TICKET.scheme().equals(str))
            throw new UnsupportedFormatException("Invalid scheme: " + str + ". Required: " + RequestType.JAS_ACCOUNT_TICKET.scheme() );
        //reqid
        str = uri.getHost();
        // The request id is taken from the host, and a URI without a host is unsupported.
        if (str == null)
            throw new UnsupportedFormatException();
        final String reqid = str;
        //address
        str = uri.getQueryParameter("address");
        if (str == null)
            throw new IllegalArgumentException("Field 'address' is missing");
        final String address = str;
        //key
        byte key[] = null;
        // The key is optional and kept as raw Base32-decoded bytes, unlike the OTP secret, which
        // is stored as Base64. A null key means none was given.
        str = uri.getQueryParameter("key");
        if (str != null)
            try {
                key = Base32.decode(str);
            } catch (Exception e) {
                throw new IllegalArgumentException("Field 'key' is invalid");
            }
        JasAccountTicket ticket = new JasAccountTicket();
        ticket.reqID = reqid;
        ticket.jasAddress = address;
        ticket.key = key;
        //pinLen
        str = uri.getQueryParameter("pinLen");
        // A pinLen that does not parse as an int is ignored, leaving the field as the ticket was
        // constructed.
        if (str != null)
            try {
                ticket.pinLen = Integer.parseInt(str);
            } catch (Exception e) { }
        return ticket;
    }

    /**
     * Returns null in three cases: the account has no otp data, the type is neither HOTP nor TOTP,
     * or any step throws. Failing steps include bad Base64, digits outside 6 to 8, a missing h or
     * t part for the given type, and an unavailable algorithm.
     */
    @Nullable
    public static OtpGenerator create(@NonNull final Account account) {
        try {
            if (account.otp == null)
                return null;
            final byte key[] = Base64.decode(account.otp.secret, Base64.DEFAULT);
            if (account.otp.type == Type.HOTP)
                return new HotpGenerator(account.otp.hmacAlg, account.otp.digits, key, account.otp.h.counter);
            if (account.otp.type == Type.TOTP)
                return new TotpGenerator(account.otp.hmacAlg, account.otp.digits, key, account.otp.t.period);
        } catch (Exception e) {
        }
        return null;
    }
}

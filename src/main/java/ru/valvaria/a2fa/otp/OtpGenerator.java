/*
 * Shared core for counter- and time-based one-time passwords. The constructor binds an HMAC
 * algorithm, a 6 to 8 digit length and a key, and generate turns a 64-bit counter into a
 * zero-padded decimal code. Subclasses supply the counter: HotpGenerator from its stored counter
 * and TotpGenerator from the current time window. The Mac and scratch buffer belong to the
 * instance and are reused on every call, so generate and the subclass methods that call it are
 * synchronized.
 */
package ru.valvaria.a2fa.otp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/* This class implements the HOTP algorithm (RFC 4226).
 * We use c for the counter. */
public class OtpGenerator {

    /**
     * Each constant carries the Mac algorithm name used both for Mac.getInstance and for the key
     * spec. fromString matches that name, for example "HmacSHA256", not "SHA256".
     */
    public enum HmacAlg {
        SHA1("HmacSHA1"),
        SHA256("HmacSHA256"),
        SHA512("HmacSHA512");

        @NonNull
        private final String alg;
        HmacAlg(@NonNull String alg) {
            this.alg = alg;
        }

        @Override
        @NonNull
        public String toString() {
            return alg;
        }

        @Nullable
        public static HmacAlg fromString(@NonNull final String val) {
            for (HmacAlg item: HmacAlg.values())
                if (item.toString().equals(val))
                    return item;
            return null;
        }
    }

    public static final int DEFAULT_DIGITS = 6;
    /**
     * This set lists the same lengths as the constructor's switch, and that switch is what
     * actually rejects other values.
     */
    public static final Set<Integer> AVAILABLE_DIGITS = new HashSet<Integer>() {{
        add(6);
        add(7);
        add(8);
    }};
    public static final HmacAlg DEFAULT_HMAC_ALG = HmacAlg.SHA1;

    private final Mac m_mac;
    private final int m_modDivisor;
    private final int m_digits;
    private final byte m_buffer[];
    private final Key m_key;

    public int digits() {
        return m_digits;
    }

    /**
     * Downcast helpers; each returns null when this generator is the other kind.
     */
    @Nullable
    public TotpGenerator totp() {
        return (this instanceof TotpGenerator) ? (TotpGenerator)this : null;
    }
    @Nullable
    public HotpGenerator hotp() {
        return (this instanceof HotpGenerator) ? (HotpGenerator)this : null;
    }

    protected OtpGenerator(@NonNull final HmacAlg alg, final int digits, @NonNull final byte key[]) throws NoSuchAlgorithmException {
        m_mac = Mac.getInstance(alg.toString());
        switch (digits) {
            case 6:
                m_modDivisor = 1000 * 1000;
                break;
            case 7:
                m_modDivisor = 10 * 1000 * 1000;
                break;
            case 8:
                m_modDivisor = 100 * 1000 * 1000;
                break;
            default:
                throw new IllegalArgumentException("Password length must be between 6 and 8 digits.");
        }
        m_digits = digits;
        // Sized to the MAC length so doFinal can write the whole digest back into it. Every
        // supported digest is longer than the 8 counter bytes the buffer also holds.
        m_buffer = new byte[m_mac.getMacLength()];
        m_key = new SecretKeySpec(key, alg.toString());
    }

    @NonNull
    protected synchronized String generate(final long c) throws InvalidKeyException {
        // Re-initializing with the key resets the Mac before each code, so no state carries over
        // from an earlier call.
        m_mac.init(m_key);
        // The counter goes in as 8 big-endian bytes.
        m_buffer[0] = (byte) ((c & 0xFF00000000000000L) >>> 56);
        m_buffer[1] = (byte) ((c & 0x00FF000000000000L) >>> 48);
        m_buffer[2] = (byte) ((c & 0x0000FF0000000000L) >>> 40);
        m_buffer[3] = (byte) ((c & 0x000000FF00000000L) >>> 32);
        m_buffer[4] = (byte) ((c & 0x00000000FF000000L) >>> 24);
        m_buffer[5] = (byte) ((c & 0x0000000000FF0000L) >>> 16);
        m_buffer[6] = (byte) ((c & 0x000000000000FF00L) >>> 8);
        m_buffer[7] = (byte) ((c & 0x00000000000000FFL));
        m_mac.update(m_buffer, 0, 8);

        try {
            // The digest overwrites the counter bytes in the same buffer.
            m_mac.doFinal(m_buffer, 0);
        } catch (ShortBufferException e) {
            // Should never happen.
            throw new RuntimeException(e);
        }

        // The low 4 bits of the last digest byte pick an offset from 0 to 15. With a 20-byte SHA1
        // digest, the 4 bytes read end at index 18 at most. The top bit is masked off so binary is
        // never negative.
        int idx = m_buffer[m_buffer.length - 1] & 0x0F;
        int binary =
                ((m_buffer[idx] & 0x7f) << 24)
                        | ((m_buffer[idx + 1] & 0xff) << 16)
                        | ((m_buffer[idx + 2] & 0xff) << 8)
                        | (m_buffer[idx + 3] & 0xff);

        // For example, binary 1284755224 gives 755224 with 6 digits and 84755224 with 8 digits.
        int hotp = binary % m_modDivisor;

        // Left-pads with zeros, so 42 with 6 digits becomes "000042".
        return String.format("%0" + m_digits + "d", hotp);
    }
}

/*
 * Counter-based generator that keeps the current counter and, on each generateNew call, returns
 * the password for the next counter value.
 */
package ru.valvaria.a2fa.otp;

import androidx.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class HotpGenerator extends OtpGenerator {
    public static final long REGENERATE_DELAY_SECONDS = 5;
    private long m_counter;

    public HotpGenerator(@NonNull final HmacAlg alg, final int digits, @NonNull final byte key[], long counter) throws NoSuchAlgorithmException {
        super(alg,digits,key);
        m_counter = counter;
    }
    public long counter() {
        return m_counter;
    }
    /**
     * The counter is stored only after generate succeeds, so a thrown InvalidKeyException leaves
     * it unchanged. Being synchronized stops concurrent calls from reusing one value.
     */
    public synchronized String generateNew() throws InvalidKeyException {
        long newCounter = m_counter+1;
        String password = generate(newCounter);
        m_counter = newCounter;
        return password;
    }
}

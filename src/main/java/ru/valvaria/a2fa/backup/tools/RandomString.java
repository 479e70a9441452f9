/*
 * Draws 16 letters and digits with SecureRandom, redrawing the whole buffer until it holds a
 * digit, a lower case and an upper case letter.
 */
package ru.valvaria.a2fa.backup.tools;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * A generated backup password: 16 letters and digits with at least one digit, one lower case and
 * one upper case letter, as CreateBackupFragment requires.
 */
public class RandomString {
    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern RULE = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{16}$");
    private final SecureRandom m_random = new SecureRandom();

    public String nextString() {
        char[] buf = new char[16];
        // A draw lacks a digit with chance (52/62)^16, about 6%, the commonest miss, so repeats
        // are rare.
        do {
            for (int i = 0; i < buf.length; i++)
                buf[i] = SYMBOLS.charAt(m_random.nextInt(SYMBOLS.length()));
        } while (!RULE.matcher(new String(buf)).matches());
        return new String(buf);
    }
}

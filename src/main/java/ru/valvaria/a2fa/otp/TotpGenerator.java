/*
 * Time-based generator that splits time into windows of period seconds and uses the window index
 * as the HMAC counter. It returns each code together with the moment its window ends.
 */
package ru.valvaria.a2fa.otp;

import androidx.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class TotpGenerator extends OtpGenerator {
    public static final long DEFAULT_PERIOD = 30;
    private final long m_period;

    public static class Code {
        @NonNull
        public final String code;
        @NonNull
        public final Date liveDate;

        public Code(@NonNull String code, @NonNull Date liveDate) {
            this.code = code;
            this.liveDate = liveDate;
        }
    }

    public TotpGenerator(@NonNull final HmacAlg alg, final int digits, @NonNull final byte key[], long period) throws NoSuchAlgorithmException {
        super(alg,digits,key);
        m_period = period;
    }

    public long period() {
        return m_period;
    }

    @NonNull
    public synchronized Code generate(@NonNull Date date) throws InvalidKeyException {
        final long time = date.getTime();
        final long timeSec = time/1000;
        // For example, period 30 and 95 seconds since the epoch give counter 3, window 90 to 120
        // seconds, and liveDate at 120000 ms. The inner call is the inherited counter-based
        // generate.
        final long timeStart = timeSec / m_period * m_period;
        final long timeEnd = timeStart + m_period;
        return new Code(generate(timeSec / m_period), new Date(timeEnd * 1000));
    }
}

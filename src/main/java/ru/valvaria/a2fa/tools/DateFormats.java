/*
 * Constant data only: two locales and six date-time patterns, which callers combine themselves.
 */
package ru.valvaria.a2fa.tools;

import java.util.Locale;

/**
 * The forms in which Gson's default date format writes a date under the locales the app runs in
 * (English and Russian), tried in turn when the account file or a backup holds a date that the
 * default parse does not read.
 */
public class DateFormats {
    public static final Locale[] locales = { Locale.US, new Locale("ru", "RU") };

    /**
     * Pairs that differ only in the comma before the time: a 12-hour form with month names, a
     * 24-hour form with month names and 'г.', and an all-numeric 24-hour form.
     */
    public static final String[] patterns = {
            "MMM d, yyyy, h:mm:ss a",
            "MMM d, yyyy h:mm:ss a",
            "d MMM yyyy 'г'., H:mm:ss",
            "d MMM yyyy 'г'. H:mm:ss",
            "dd.MM.yyyy, H:mm:ss",
            "dd.MM.yyyy H:mm:ss"
    };
}

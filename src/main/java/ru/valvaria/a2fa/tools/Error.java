/*
 * Checked exception type that carries display options, plus helpers that turn any exception chain
 * into text for the user. Options (message and title resource ids, a literal title, a fatal flag)
 * are set through Opts or its fluent Builder and attached to an Error. info walks the cause chain
 * to pick a message, a title, a server sub-message or technical details, and the result can be
 * packed into a Bundle and read back. showToast shows the picked message and title, and getHelp
 * maps known detail strings to help texts and pages taken from resources.
 */
package ru.valvaria.a2fa.tools;

import android.os.Bundle;

import androidx.core.util.Consumer;

import java.util.Objects;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;

public class Error extends Exception {
    public static class Opts
    {
        /**
         * -1 marks an unset resource id; getErrorMessage and info check for exactly this value
         * before reading resources.
         */
        public int m_messageID = -1;
        public String m_title = null;
        public int m_titleID = -1;
        /**
         * info reads this flag only from the outermost exception, not from its causes.
         */
        public boolean m_fatal = false;

        public Opts setMessageID(int val)
        {
            m_messageID = val;
            return this;
        }
        public Opts setTitleID(int val)
        {
            m_titleID = val;
            return this;
        }
        public Opts setTitle(String val)
        {
            m_title = val;
            return this;
        }
        public Opts setFatal()
        {
            m_fatal = true;
            return this;
        }
    }


    /**
     * The overrides narrow the return type, so chained calls keep Builder and can end with
     * setMessage or build.
     */
    public static class Builder extends Opts
    {
        private String m_message = null;
        @Override
        public Builder setMessageID(int val)
        {
            super.setMessageID(val);
            return this;
        }
        @Override
        public Builder setTitleID(int val)
        {
            super.setTitleID(val);
            return this;
        }
        @Override
        public Builder setTitle(String val)
        {
            super.setTitle(val);
            return this;
        }
        @Override
        public Builder setFatal()
        {
            super.setFatal();
            return this;
        }
        public Builder setMessage(String val)
        {
            m_message = val;
            return this;
        }
        public Error build()
        {
            // The builder itself becomes the Error's Opts, so setters called on it afterwards show
            // through opts() of errors already built.
            return new Error(this, m_message);
        }
        public Error build(Throwable cause)
        {
            return new Error(this, m_message, cause);
        }
        public Consumer<Exception> buildConsumerAdapter(Consumer<Exception> consumerAcceptor)
        {
            // The lambda reads m_message and the builder when it runs, not when it is created. It
            // wraps the incoming exception as the cause and hands the new Error to
            // consumerAcceptor.
            return (e) -> consumerAcceptor.accept(new Error(this, m_message, e));
        }
    }

    /**
     * Null when the Error is built without options; then only its plain message is used.
     */
    private Opts m_opts = null;

    public Error(String message, Throwable cause) {
        super(message, cause);
    }

    public Error(String message) {
        super(message);
    }

    public Error() {
    }

    public Error(Opts opts, String message, Throwable cause) {
        super(message, cause);
        m_opts = opts;
    }

    public Error(Opts opts, String message) {
        super(message);
        m_opts = opts;
    }

    public Error(Opts opts) {
        m_opts = opts;
    }

    public Opts opts()
    {
        return m_opts;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    static public class Info
    {
        /**
         * Each field is copied to and from a Bundle under its own key name; the resource ids keep
         * -1 for "not set".
         */
        public String message = null;
        public String subMessage = null;
        public String title = null;
        public String details = null;
        public boolean fatal = false;
        public int navResId = -1;
        public Bundle navArgs = null;
        public int retryNavResId = -1;
        public Bundle retryNavArgs = null;

        public Bundle toBundle()
        {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("subMessage", subMessage);
            bundle.putString("title", title);
            bundle.putString("details", details);
            bundle.putInt("navResId", navResId);
            bundle.putInt("retryNavResId", retryNavResId);
            bundle.putBundle("navArgs", navArgs);
            bundle.putBundle("retryNavArgs", retryNavArgs);
            bundle.putBoolean("fatal", fatal);
            return bundle;
        }

        public static Info fromBundle(Bundle args)
        {
            // A null bundle gives a null Info rather than an empty one.
            if(args == null)
                return null;
            Info info = new Info();
            info.message = args.getString("message");
            info.subMessage = args.getString("subMessage");
            info.title = args.getString("title");
            info.details = args.getString("details");
            info.navResId = args.getInt("navResId");
            info.retryNavResId = args.getInt("retryNavResId");
            info.navArgs = args.getBundle("navArgs");
            info.retryNavArgs = args.getBundle("retryNavArgs");
            info.fatal = args.getBoolean("fatal");
            return info;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Info)) return false;
            Info info = (Info) o;
            // Two Info values are equal when their messages are equal; every other field is
            // ignored, and hashCode uses only the message to match.
            return Objects.equals(message, info.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(message);
        }
    }

    static public class Help
    {
        public static final String DEFAULT_URL = "https://kb.vendor.example/";
        /**
         * Read from App resources when a Help is created, so App.instance() must be available by
         * then.
         */
        public String text = App.instance().getString(R.string.general_quick_help);
        public String url = DEFAULT_URL;
        /**
         * An empty details string and a null title stay in place when getHelp matches no known
         * case.
         */
        public String details = "";
        public String title = null;
    }

    public static Info info(Throwable e)
    {
        Info info;
        if(e == null)
            return null;
        info = new Info();

        // Only the top exception's fatal flag counts.
        if (e instanceof Error) {
            var opts = ((Error) e).opts();
            if(opts != null)
                info.fatal = opts.m_fatal;
        }
        Throwable eForMessage = null; // исключение в цепочке причин, следующее за тем, из которого
        // получен текст сообщения - текст берется первый не null
        {
            Throwable current = e;
            // Takes the first non-null message down the chain. After each step current already
            // points to the cause, so eForMessage ends as the cause of the exception that gave the
            // text. For example, Error("Sync failed") wrapping an IOException gives the message
            // "Sync failed" and sets eForMessage to the IOException. An exception that has a
            // message but no cause leaves eForMessage null.
            while (current != null && info.message == null) {
                info.message = getErrorMessage(current);
                current = current.getCause();
                // When the next cause is an IllegalStateException with this exact biometric
                // enrolment text, its localized replacement overrides whatever message was just
                // read.
                if(current instanceof IllegalStateException && Objects.equals(current.getMessage(), "At least one biometric must be enrolled to create keys requiring user authentication for every use"))
                {
                    info.message = App.instance().getString(R.string.no_safe_biometric_found);
                }
                if(info.message != null)
                    eForMessage = current;
            }
        }

        {
            Throwable current = e;
            // The title comes from the first Error in the chain whose options carry one; a literal
            // title takes priority over its resource id.
            while (current != null && info.title == null) {
                if (current instanceof Error) {
                    Error error = (Error) current;
                    Opts opts = error.opts();
                    if(opts != null) {
                        if(opts.m_title != null)
                            info.title = opts.m_title;
                        else if(opts.m_titleID != -1)
                            info.title = App.instance().getResources().getString(opts.m_titleID);
                    }
                }
                current = current.getCause();
            }
        }

        {
            Throwable current = eForMessage;
            // The search starts at eForMessage, so a server error that itself supplied the message
            // is not repeated as the sub-message.
            while (current != null && info.subMessage == null) {
                if (current instanceof HttpClient.ServerMessageError)
                    info.subMessage = current.getMessage();
                current = current.getCause();
            }
        }
        if(info.subMessage == null)
        {
            {
                Throwable current = eForMessage;
                // The first Error below the message source that yields text becomes the details.
                // An Error that gives null lets the search go deeper.
                while (current != null && info.details == null) {
                    if (current instanceof Error) {
                        info.details = Error.getErrorMessage(current);
                    }
                    current = current.getCause();
                }
            }
            // если детализация не найдена среди Error, берется текстовое представление исключения
            if(eForMessage != null && info.details == null)
            {
                // Detail mode returns toString for exception types with no special handling, for
                // example "java.net.UnknownHostException: Unable to resolve host ...". That is the
                // form getHelp matches.
                info.details = getErrorMessage(eForMessage, true);
            }
        }

        return info;
    }

    private static String getErrorMessage(Throwable e)
    {
        return getErrorMessage(e, false);
    }

    /**
     * Получить сообщение об ошибке; если isForDetail == true, для прочих исключений возвращается e.toString()
     * @param e
     * @param isForDetail
     * @return
     */
    private static String getErrorMessage(Throwable e, boolean isForDetail)
    {
        if(e instanceof Error)
        {
            Error error = (Error)e;
            var opts = error.opts();
            if(opts != null && opts.m_messageID != -1)
                return App.instance().getResources().getString(opts.m_messageID);
            return e.getMessage();
        }
        else if(e instanceof IllegalArgumentException)
        {
            String message = e.getMessage();
            // The localized prefix is always shown. The original message, when present, is added
            // in parentheses, for example the prefix followed by " (bad key)".
            return message == null
                    ? App.instance().getResources().getString(R.string.errorIllegalArg)
                    : App.instance().getResources().getString(R.string.errorIllegalArg) + " (" + message + ")";
        }
        else if(e instanceof Otp.UnsupportedFormatException)
        {
            String message = e.getMessage();
            return message == null
                    ? App.instance().getResources().getString(R.string.errorUnsupportedFormat)
                    : App.instance().getResources().getString(R.string.errorUnsupportedFormat) + " (" + message + ")";
        }
        else if(e instanceof HttpClient.CodeError || e instanceof HttpClient.ServerMessageError)
            return e.getMessage();
        else
            return isForDetail
                    ? e.toString()
                    : e.getMessage();
    }

    public static void showToast(Exception e) {
        // info returns null only for a null exception, so a null e shows nothing.
        Info info = info(e);
        if(info == null)
            return;
        App.instance().showErrorToast(info.message, info.title);
    }

    public static Consumer<Exception> toastConsumer(Exception exceptionForUse) {
        // The returned consumer ignores the exception it receives and always shows the toast for
        // exceptionForUse.
        return (e) -> showToast(exceptionForUse);
    }

    public static Help getHelp(String details)
    {
        Help help = new Help();
        // Checks the known detail texts in order and fills in the first matching case from
        // resources; null or unmatched details return the defaults. The 502 and 400 cases need an
        // exact match, the host case needs both the prefix and the suffix, and the key case needs
        // only a substring.
        if(details != null)
        {
            if(details.contains("Failed to obtain X.509 form of public key"))
            {
                help.url = App.instance().getString(R.string.failed_to_obtain_page);
                help.details = App.instance().getString(R.string.failed_to_obtain_details);
                help.text = App.instance().getString(R.string.failed_to_obtain_help);
            }
            else if(details.equals("HTTP status code: Bad Gateway (502)"))
            {
                help.url = App.instance().getString(R.string.bad_gateway_502_page);
                help.title = App.instance().getString(R.string.bad_gateway_502_title);
                help.details = App.instance().getString(R.string.bad_gateway_502_details);
                help.text = App.instance().getString(R.string.bad_gateway_502_help);
            }
            else if(details.equals("HTTP status code: Bad Request (400)"))
            {
                help.url = App.instance().getString(R.string.bad_request_400_page);
                help.title = App.instance().getString(R.string.bad_request_400_title);
                help.details = App.instance().getString(R.string.bad_request_400_details);
                help.text = App.instance().getString(R.string.bad_request_400_help);
            }
            else if(details.startsWith("java.net.UnknownHostException: Unable to resolve host")
                    && details.endsWith("No address associated with hostname"))
            {
                help.url = App.instance().getString(R.string.internet_lost_page);
                help.title = App.instance().getString(R.string.internet_lost_title);
                help.details = App.instance().getString(R.string.internet_lost_details);
                help.text = App.instance().getString(R.string.internet_lost_help);
            }
        }
        return help;
    }
}

/*
 * Sends JSON requests over HTTP or HTTPS to account servers and delivers each outcome to a
 * ResHandler: activating a ticket, requesting a PIN by SMS, polling and accepting tokens, listing
 * removed tokens and uploading push logs. Each public call builds a Request with three callbacks
 * (body parser, HTTP-status handler, error handler), serializes a request object to JSON with only
 * @Expose fields, and passes it to sendRequest. sendRequest registers the request in m_requests
 * under its tag, which cancels any earlier request with the same tag, then runs
 * sendRequestRunnable on the app thread pool or, for log uploads, on the caller's thread.
 * sendRequestRunnable performs the exchange and takes the handler out of the list through
 * detachRequestHandler; a null handler there means the request was cancelled or rebound away, and
 * nothing is delivered. All access to m_requests and to each request's connection and handler is
 * guarded by this client's monitor.
 */
package ru.valvaria.a2fa.http;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.nimbusds.jose.util.StandardCharset;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.push.PushLogMessage;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;

public class HttpClient {
    /**
     * Bounds in milliseconds for the server-supplied polling interval in updateTokens: anything
     * below 300 is raised to 300, anything above 10000 is lowered to 10000, and 3000 is used when
     * the server omits the field.
     */
    public final static int GET_AVAILABLE_TOKENS_MIN_TIMEOUT = 1 * 300;
    public final static int GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT = 1 * 3000;
    public final static int GET_AVAILABLE_TOKENS_MAX_TIMEOUT = 1 * 10000;

    private final static int CONNECTION_TIMEOUT = 1 * 10000; // 10 секунд
    private final static int READ_TIMEOUT = 2 * 10000; // 20 секунд

    /**
     * Sent as the Accept-ApiVersion header on every request made by sendRequestRunnable.
     */
    public final static String API_VERSION = "1";

    /**
     * Joins args with ':' and signs the joined string with HMAC-SHA256 keyed by the UTF-8 bytes of
     * authkey, returning the 32-byte digest as single-line Base64 (44 characters). For example
     * args ("t1", "s1", "false") sign the string "t1:s1:false". Returns null if the algorithm is
     * unavailable or the key is rejected, and the null then ends up in the serialized hmac field.
     */
    static String makeAuthHmac(String authkey, String... args) {
        // Argument order is part of the signed value; the server side must join the same fields in
        // the same order with the same separator.
        final String src = TextUtils.join(":", args);
        final Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        try {
            mac.init(new SecretKeySpec(authkey.getBytes(StandardCharset.UTF_8), "HmacSHA256"));
        } catch (InvalidKeyException e) {
            return null;
        }
        byte[] hmac = mac.doFinal(src.getBytes(StandardCharset.UTF_8));
        // NO_WRAP keeps the result on one line, so it can be compared as a plain JSON string
        // value.
        return Base64.encodeToString(hmac, Base64.NO_WRAP);
    }

    /**
     * Stays null if any step of the constructor throws; HTTPS connections then keep the platform's
     * default socket factory.
     */
    private SSLSocketFactory m_sslSocketFactory = null;
    /**
     * Requests registered by sendRequest and not yet detached or cancelled; read and changed only
     * inside synchronized (this).
     */
    private final List<Request<?>> m_requests = new ArrayList<>();

    /**
     * Builds an in-memory trust store from the bundled root certificate plus every certificate in
     * the Android system CA store, and wraps it in a TLS socket factory. Any exception is
     * swallowed, so construction never fails; it only leaves m_sslSocketFactory null.
     */
    public HttpClient() {
        try {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // предоставляем хранилищу возможность хранить переданные в него данные в оперативной памяти,
            // не пытаясь записать их в файл на носителе, с которого хранилище было считано
            keyStore.load(null, null);
            // The bundled certificate is added first, so its alias takes priority over any system
            // entry with the same alias.
            try (InputStream caInput = new BufferedInputStream(App.instance().getResources().openRawResource(R.raw.russian_trusted_root_ca))) {
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                keyStore.setCertificateEntry("Russian Trusted Root CA", ca);
            }
            {
                // System CAs are copied in so that servers signed by ordinary public authorities
                // still validate alongside the bundled root.
                KeyStore systemCAStore = KeyStore.getInstance("AndroidCAStore");
                if (systemCAStore != null) {
                    systemCAStore.load(null, null);
                    Enumeration<String> aliases = systemCAStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        Certificate cert = systemCAStore.getCertificate(alias);
                        // Skipping existing aliases keeps the bundled entry from being overwritten
                        // by a system certificate that shares its alias.
                        if (!keyStore.containsAlias(alias)) {
                            keyStore.setCertificateEntry(alias, cert);
                        }
                    }
                }
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManager[] trustManagers = new TrustManager[] {
                    new ExtendedTrustManager(keyStore)
            };

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered during the
            // handshake.
            context.init(null, trustManagers, new SecureRandom());

            // пакетируем для использования в HttpsURLConnection
            m_sslSocketFactory = context.getSocketFactory();
        } catch (Exception ignored) {
        }
    }

    /**
     * Outcome passed to a request's processors: either an exception from the exchange
     * (responseCode 0, no message or data) or a completed HTTP response with its code, reason
     * phrase and body text, which may be null when the body was empty or absent.
     */
    private static class Result<T> {
        final ResHandler<T> resHandler;
        final Exception error;
        final int responseCode;
        final String responseMessage;
        final String data;

        /**
         * Error form: used for network failures, cancellation-free exceptions in
         * sendRequestRunnable, and exceptions thrown while parsing a response.
         */
        private Result(ResHandler<T> resHandler, Exception e) {
            this.resHandler = resHandler;
            this.error = e;
            this.responseCode = 0;
            this.responseMessage = null;
            this.data = null;
        }

        /**
         * Response form: built for every completed exchange, whether the status is 200 or not.
         */
        private Result(ResHandler<T> resHandler, int responseCode, String responseMessage, String data) {
            this.resHandler = resHandler;
            this.error = null;
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.data = data;
        }
    }

    /**
     * Tag and live connection shared by appendRequest, detachRequestHandler and
     * sendRequestRunnable; the connection is set only once it has been opened and is cleared when
     * it is disconnected.
     */
    private static class RequestBase {
        /**
         * Written and cleared only while holding the HttpClient monitor, so cancellation and
         * completion cannot both disconnect the same connection through this field.
         */
        HttpURLConnection connection = null;
        final String tag;

        RequestBase(String tag) {
            this.tag = tag;
        }

        /**
         * A null tag never matches, so untagged requests are never replaced by newer ones and
         * cannot be cancelled or rebound by tag.
         */
        boolean compareTag(String tag) {
            return (this.tag != null && this.tag.equals(tag));
        }
    }

    /**
     * One pending call: the target URL, the JSON body, and the three processors that
     * sendRequestRunnable chooses between after the exchange.
     */
    private static class Request<T> extends RequestBase {
        final String url;
        /**
         * Not final because cancellation, rebinding and detaching swap it out; null means the
         * result must be dropped.
         */
        ResHandler<T> resHandler;
        /**
         * When non-null the request is sent with a JSON body; every public method here sets it
         * before calling sendRequest.
         */
        String data = null;
        final Consumer<Result<T>> processorData;
        final Consumer<Result<T>> processorHttpCode;
        final Consumer<Result<T>> processorError;

        Request(String tag, String url, ResHandler<T> resHandler
                , Consumer<Result<T>> processorData
                , Consumer<Result<T>> processorHttpCode
                , Consumer<Result<T>> processorError) {
            super(tag);
            this.url = url;
            this.resHandler = resHandler;
            this.processorData = processorData;
            this.processorHttpCode = processorHttpCode;
            this.processorError = processorError;
        }
    }

    /**
     * POSTs the ticket's reqID and pin to <jasAddress>/register. The response must carry either
     * mobileotp or mobileauth, each as a plain object or as an encrypted string that
     * ticket.decryptResponse turns into JSON; the handler receives the result with the plain field
     * filled in. Decryption failures go straight to the error processor, while the thrown
     * IllegalArgumentExceptions and JSON errors are caught in sendRequestRunnable and routed there
     * as well.
     */
    public void activateJasTicket(String tag, JasAccountTicket ticket, String pin, ResHandler<ActivateJasTicketResult> resHandler) {
        final Consumer<Result<ActivateJasTicketResult>> processorError = this::processError;
        final Request<ActivateJasTicketResult> request = new Request<>(
                tag
                , ticket.jasAddress + "/register"
                , resHandler
                , result -> {
                    // The registered Deserializer is what lets mobileotp and mobileauth arrive
                    // either as objects or as strings; plain Gson would fail on the string form.
                    ActivateJasTicketResult res = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .registerTypeAdapter(ActivateJasTicketResult.class, new ActivateJasTicketResult.Deserializer())
                            .create()
                            .fromJson(result.data, ActivateJasTicketResult.class);
                    // mobileotp takes precedence: mobileauth is only examined when neither form of
                    // mobileotp is present.
                    if (res.mobileotp_encrypted != null || res.mobileotp != null) {
                        // An encrypted string is decrypted and parsed into Data, replacing
                        // whatever plain value was there; returning after processorError.accept
                        // stops the success handler from also being called.
                        if (res.mobileotp_encrypted != null) {
                            final String decrypted;
                            try {
                                decrypted = ticket.decryptResponse(res.mobileotp_encrypted);
                            } catch (Exception e) {
                                processorError.accept(new Result<>(resHandler, e));
                                return;
                            }
                            res.mobileotp = new GsonBuilder()
                                    .excludeFieldsWithoutExposeAnnotation()
                                    .create()
                                    .fromJson(decrypted, ActivateJasTicketResult.Data.class);
                        } else if (ticket.key != null) {
                            // A plain mobileotp is only accepted when the ticket has no key; with
                            // a key, an unencrypted answer is rejected.
                            throw new IllegalArgumentException("mobileotp not encrypted");
                        }
                    } else if (res.mobileauth_encrypted != null || res.mobileauth != null) {
                        // Same handling as mobileotp, but the decrypted JSON is parsed into
                        // DataAuth, which also carries authkey.
                        if (res.mobileauth_encrypted != null) {
                            final String decrypted;
                            try {
                                decrypted = ticket.decryptResponse(res.mobileauth_encrypted);
                            } catch (Exception e) {
                                processorError.accept(new Result<>(resHandler, e));
                                return;
                            }
                            res.mobileauth = new GsonBuilder()
                                    .excludeFieldsWithoutExposeAnnotation()
                                    .create()
                                    .fromJson(decrypted, ActivateJasTicketResult.DataAuth.class);
                        } else if (ticket.key != null) {
                            throw new IllegalArgumentException("mobileauth not encrypted");
                        }
                    }
                    // Reached with both null when the response contained neither field, or when a
                    // decrypted payload parsed to null.
                    if (res.mobileotp == null && res.mobileauth == null) {
                        throw new IllegalArgumentException("Field 'mobileotp' and 'mobileauth' is missing");
                    }
                    // result.resHandler is the handler detached for this request, not the one
                    // captured by the method argument, so a rebound handler receives the result.
                    result.resHandler.handle(res, null);
                }
                , this::processHttpCode
                , processorError
        );
        // Serialized once when the request is built; the language field is taken from the device
        // locale at this moment.
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new ActivateJasTicketRequest(ticket.reqID, pin));
        sendRequest(request);
    }

    /**
     * POSTs the ticket's reqID to <jasAddress>/sendPINBySMS; any 200 response counts as success
     * and the handler receives null with no error, whatever the body says.
     */
    public void sendPINBySMS(String tag, JasAccountTicket ticket, ResHandler<Void> resHandler) {
        final Consumer<Result<Void>> processorError = this::processError;
        final Request<Void> request = new Request<>(
                tag
                , ticket.jasAddress + "/sendPINBySMS"
                , resHandler
                , result -> result.resHandler.handle(null, null)
                , this::processHttpCode
                , processorError
        );
        // Only reqID and the locale language are sent; the ticket's other fields stay local.
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new SendPINBySMSRequest(ticket.reqID));
        sendRequest(request);
    }

    /**
     * Body for updateMobileLogs: a JSON object with a single logs array.
     */
    public static class UpdateMobileLogsRequest {

        @Expose
        List<Log> logs;

        UpdateMobileLogsRequest(List<Log> logs) {
            this.logs = logs;
        }

        /**
         * One log entry copied from a PushLogMessage plus device details; the OS label, version
         * string and local time are computed when the entry is constructed, not when it is sent.
         */
        public static class Log {
            @Expose String messageType;
            @Expose String tokenUID;
            @Expose String jassessionid;
            @Expose String sessionID;
            @Expose String mobileOs;
            @Expose String mobileVersion;
            @Expose String mobileMessageLocalTime;
            @Expose String mobileLocalTime;
            public Log(PushLogMessage logMessage){
                this.messageType = logMessage.getMessageType();
                this.tokenUID = logMessage.getTokenUID();
                this.jassessionid = logMessage.getJasSessionId();
                this.sessionID = logMessage.getSessionID();
                // The OS label depends on whether Google services are working on the device, and
                // is one of two fixed strings.
                mobileOs = App.instance().isGoogleServiceWorked() ? "android" : "huawei";
                mobileVersion = "1.3.1.188 Android " + Build.VERSION.RELEASE + " " + Build.BRAND + " " + Build.MODEL;
                this.mobileMessageLocalTime = logMessage.getMobileMessageLocalTime();
                // Local time with milliseconds and a numeric zone offset such as +0300, formatted
                // with the device's default locale.
                this.mobileLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(new Date(new Date().getTime()));
            }
        }
    }

    /**
     * POSTs the given logs to <JAS>/updateMobileLogs. On a 200 response the handler receives
     * logs.size(), the number of entries sent, not a count returned by the server.
     */
    public void updateMobileLogs(String tag, String JAS, List<UpdateMobileLogsRequest.Log> logs,
                                 ResHandler<Integer> resHandler) {
        final Consumer<Result<Integer>> processorError = this::processError;
        final Request<Integer> request = new Request<>(
                tag
                , JAS + "/updateMobileLogs"
                , resHandler
                , result -> result.resHandler.handle(logs.size(), null)
                , this::processHttpCode
                , processorError
        );
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new UpdateMobileLogsRequest(logs));
        // Passing true makes sendRequest run the exchange on the calling thread, so this method
        // blocks until the response or a timeout, and the handler is called before it returns.
        sendRequest(request, true);
    }

    /**
     * Delivered by processHttpCode when a 500 response carries a JSON message; its text is the
     * server's message.
     */
    public static class ServerMessageError extends Exception {
        public ServerMessageError(String message) {
            super(message);
        }
    }

    /**
     * Shape of a 500 response body that processHttpCode tries to read; message stays null if the
     * body has no such field or does not parse.
     */
    public static class ServerErrorMessageResult {
        @Expose
        public String message = null;
    }

    /**
     * Answer from getRemovedTokens; jasAddress and body are filled in by hand rather than by Gson,
     * so the caller can tell which server the token list came from.
     */
    public static class GetRemovedTokensResult {
        public String jasAddress;
        public Body body;

        public static class Body {
            @Expose
            public List<Token> tokens = null;
        }

        public static class Token {
            @Expose
            public String tokenUID;
        }
    }

    /**
     * POSTs the token UIDs with device details to <JAS>/getRemovedTokens and hands back the tokens
     * the server lists.
     */
    public void getRemovedTokens(String tag, String JAS, List<String> tokenUIDs,
                                 ResHandler<GetRemovedTokensResult> resHandler) {

        final Consumer<Result<GetRemovedTokensResult>> processorError = this::processError;
        final Request<GetRemovedTokensResult> request = new Request<>(tag
                , JAS + "/getRemovedTokens"
                , resHandler
                , result -> {
            final GetRemovedTokensResult res = new GetRemovedTokensResult();
            // Records the address this request was sent to.
            res.jasAddress = JAS;
            res.body = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(result.data, GetRemovedTokensResult.Body.class);
            // A missing tokens field becomes an empty list, so handlers can iterate without a null
            // check; a response whose body parses to null instead throws here and is routed to the
            // error processor.
            if (res.body.tokens == null) {
                res.body.tokens = new ArrayList<>();
            }

            result.resHandler.handle(res, null);
        }
                , this::processHttpCode
                , processorError
        );
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new GetRemovedTokensRequest(tokenUIDs));
        sendRequest(request);
    }

    /**
     * Answer from updateTokens. body is parsed from the response; jasAddress and nextRequestTime
     * are filled in locally after parsing.
     */
    public static class UpdateTokensResult {
        public String jasAddress;
        public long nextRequestTime; // Время когда выполнять следующий запрос updateTokens
        public Body body;

        public static class Body {
            @Expose
            public List<Token> availableTokens = null;
            @Expose
            public List<String> notificationDeviceTokens = null;
            @Expose
            public List<Token> expiredTokens = null;
            /**
             * Keeps its 3000 ms initial value when the server omits the field, because Gson builds
             * Body through its no-argument constructor.
             */
            @Expose
            public int timeout = GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT;
        }

        public static class Token {
            @Expose
            public String tokenUID;
            @Expose
            public String sessionID;
            @Expose
            public String jassessionid;
            @Expose
            public String metadata;
            @Expose
            // Время, в течение которого пользователь должен дать ответ
            public int timeout = 0;
            @Expose
            // Время, когда пользователь сгенерировал код по push-уведомлению
            public long time = 0;
        }
    }

    /**
     * Entry in the updateTokens body that binds a token to a notification device; the hmac lets
     * the server verify the other fields with the token's auth key.
     */
    public static class NotificationDeviceToken {
        @Expose
        final String tokenUID;
        @Expose
        final String notificationDeviceID;
        @Expose
        final String os;
        @Expose
        final String language;
        @Expose
        final int timeZoneOffset;
        @Expose
        final String hmac;
        @Expose
        final String version;

        /**
         * authKey is used only to compute hmac and is not stored or serialized.
         */
        public NotificationDeviceToken(String tokenUID, String notificationDeviceID, String language, int offset, String authKey, String hmacVersion) {
            this.version = hmacVersion;
            this.language = language;
            this.tokenUID = tokenUID;
            this.timeZoneOffset = offset;
            this.notificationDeviceID = notificationDeviceID;
            os = App.instance().isGoogleServiceWorked() ? "android" : "huawei";
            // The signed string is tokenUID:notificationDeviceID:os:language:offset:version, with
            // offset written in decimal (180 becomes "180"); it uses the same os value that is
            // serialized.
            this.hmac = makeAuthHmac(authKey, tokenUID, notificationDeviceID, os, language, String.valueOf(timeZoneOffset), hmacVersion);
        }
    }

    /**
     * Body for updateTokens: the token UIDs to poll, optional device bindings, and device details
     * taken when the request object is built.
     */
    private static class UpdateTokensRequest {
        @Expose
        final List<String> availableTokens;
        @Expose
        final List<NotificationDeviceToken> notificationDeviceTokens;
        @Expose
        final String mobileOs;
        @Expose
        final String mobileVersion;
        @Expose // the current date and time on the device
        final String mobileLocalTime;

        private UpdateTokensRequest(List<String> tokenUIDs, List<NotificationDeviceToken> notificationDeviceTokens) {
            this.availableTokens = tokenUIDs;
            this.notificationDeviceTokens = notificationDeviceTokens;
            // Same format as the log entries: device default locale and time zone, numeric offset.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            mobileOs = App.instance().isGoogleServiceWorked() ? "android" : "huawei";
            mobileVersion = "1.3.1.188 Android " + Build.VERSION.RELEASE + " " + Build.BRAND + " " + Build.MODEL;
            mobileLocalTime = sdf.format(new Date(new Date().getTime()));
        }
    }

    /**
     * Body for getRemovedTokens; unlike the other request bodies its timestamp is in UTC.
     */
    private static class GetRemovedTokensRequest {
        @Expose
        final List<String> tokenUIDs;
        @Expose
        final String mobileOs;
        @Expose
        final String mobileVersion;
        @Expose
        // the current date and time on the device, in UTC
        // в формате yyyy-MM-dd'T'HH:mm:ss.SSS'Z', с учетом часового пояса
        final String mobileLocalTime;

        private GetRemovedTokensRequest(List<String> tokenUIDs) {
            this.tokenUIDs = tokenUIDs;
            // The quoted 'Z' is a literal letter; together with the UTC zone set on the next line,
            // the formatted value is true UTC time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            mobileOs = App.instance().isGoogleServiceWorked() ? "android" : "huawei";
            mobileVersion = "1.3.1.188 Android " + Build.VERSION.RELEASE + " " + Build.BRAND + " " + Build.MODEL;
            mobileLocalTime = sdf.format(new Date(new Date().getTime()));
        }
    }

    /**
     * POSTs the token list to <address>/updateTokens. The handler receives the parsed body with
     * availableTokens never null, timeout limited to 300..10000 ms, and nextRequestTime set to the
     * moment the caller should poll again.
     */
    public void updateTokens(String tag, String address, List<String> availableTokens
            , List<NotificationDeviceToken> notificationDeviceTokens, ResHandler<UpdateTokensResult> resHandler) {

        final Consumer<Result<UpdateTokensResult>> processorError = this::processError;
        final Request<UpdateTokensResult> request = new Request<>(
                tag
                , address + "/updateTokens"
                , resHandler
                , result -> {
            // Filled in fresh for each response; address is captured from the method argument.
            final UpdateTokensResult res = new UpdateTokensResult();
            res.jasAddress = address;
            res.body = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(result.data, UpdateTokensResult.Body.class);
            // Only availableTokens is replaced by an empty list; notificationDeviceTokens and
            // expiredTokens can still be null.
            if (res.body.availableTokens == null) {
                res.body.availableTokens = new ArrayList<>();
            }
            // Example: a server timeout of 50 becomes 300 and 20000 becomes 10000; 3000 is kept as
            // is.
            if (res.body.timeout < GET_AVAILABLE_TOKENS_MIN_TIMEOUT) {
                res.body.timeout = GET_AVAILABLE_TOKENS_MIN_TIMEOUT;
            } else if (res.body.timeout > GET_AVAILABLE_TOKENS_MAX_TIMEOUT) {
                res.body.timeout = GET_AVAILABLE_TOKENS_MAX_TIMEOUT;
            }
            // Absolute wall-clock time in milliseconds: with timeout 3000 it is three seconds
            // after this response was parsed.
            res.nextRequestTime = new Date().getTime() + res.body.timeout;
            result.resHandler.handle(res, null);
        }
                , this::processHttpCode
                , processorError
        );
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new UpdateTokensRequest(availableTokens, notificationDeviceTokens));
        sendRequest(request);
    }

    /**
     * Accepts a push session when valueotp is non-null and declines it when valueotp is null,
     * POSTing to <address>/acceptToken. On a 200 response the handler receives the sessionID
     * passed in.
     */
    public void acceptToken(String tag, String address, String tokenUID, String sessionID,
                            String jassessionid, String authkey, String valueotp, String deviceTime,
                            ResHandler<String> resHandler) {
        final Consumer<Result<String>> processorError = this::processError;
        final Request<String> request = new Request<>(
                tag
                , address + "/acceptToken"
                , resHandler
                , result -> result.resHandler.handle(sessionID, null)
                , this::processHttpCode
                , processorError
        );
        // authkey is used only inside AcceptTokenRequest to compute the hmac; it has no field
        // there and so is not sent.
        request.data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(new AcceptTokenRequest(tokenUID, sessionID, jassessionid, authkey, valueotp, deviceTime));
        sendRequest(request);
    }

    /**
     * Error passed to handlers for any non-200 status that is not turned into a
     * ServerMessageError; httpCode keeps the numeric status.
     */
    public static class CodeError extends Exception {
        public final int httpCode;
        public CodeError(int httpCode, String httpMessage) {
            // Message example: code 404 with reason "Not Found" reads "HTTP status code: Not Found
            // (404)"; with a null reason it reads "HTTP status code: 404".
            super("HTTP status code: " + (httpMessage == null ? Integer.toString(httpCode) : httpMessage + " (" + httpCode + ")"));
            this.httpCode = httpCode;
        }
    }

    /**
     * For each of mobileotp and mobileauth, exactly one of the pair is filled by Deserializer: the
     * object field when the JSON value is an object, the _encrypted field when it is a string.
     */
    public static class ActivateJasTicketResult {
        public Data mobileotp = null;
        public String mobileotp_encrypted = null;
        public DataAuth mobileauth = null;
        public String mobileauth_encrypted = null;

        public static class DataAuth extends Data {
            @Expose
            public String authkey;
        }

        public static class Data {
            @Expose
            public String tokenUID;
            @Expose
            public String otp;
        }

        /**
         * Converts the register response into ActivateJasTicketResult, accepting each of mobileotp
         * and mobileauth as either a nested object or an encrypted string.
         */
        public static class Deserializer implements JsonDeserializer<ActivateJasTicketResult> {

            @SuppressWarnings("RedundantThrows")
            @Override
            public ActivateJasTicketResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // A new Gson with no adapters is used so this call does not re-enter this
                // deserializer. None of the four outer fields carries @Expose, so this only yields
                // an instance with all four fields null, which the code below fills.
                final ActivateJasTicketResult res = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .fromJson(json, ActivateJasTicketResult.class);
                // Throws if the response is not a JSON object; that exception reaches the error
                // processor through sendRequestRunnable.
                JsonObject jsonObject = json.getAsJsonObject();
                final JsonElement mobileotp = jsonObject.get("mobileotp");
                if (mobileotp != null) {
                    if (mobileotp.isJsonObject()) {
                        // context uses the outer Gson, so only @Expose fields of Data are read.
                        res.mobileotp = context.deserialize(mobileotp, ActivateJasTicketResult.Data.class);
                    } else if (mobileotp.isJsonPrimitive() && ((JsonPrimitive)mobileotp).isString()) {
                        // Kept as the raw string; activateJasTicket decrypts and parses it.
                        res.mobileotp_encrypted = mobileotp.getAsString();
                    }
                }
                final JsonElement mobileauth = jsonObject.get("mobileauth");
                if (mobileauth != null) {
                    if (mobileauth.isJsonObject()) {
                        res.mobileauth = context.deserialize(mobileauth, ActivateJasTicketResult.DataAuth.class);
                    } else if (mobileauth.isJsonPrimitive() && ((JsonPrimitive)mobileauth).isString()) {
                        res.mobileauth_encrypted = mobileauth.getAsString();
                    }
                }
                return res;
            }
        }
    }

    /**
     * Body for the register call; language is the bare language code of the device locale, taken
     * when the object is built.
     */
    private static class ActivateJasTicketRequest {
        @Expose
        final String reqID;
        @Expose
        final String pin;
        @Expose
        final String language;

        private ActivateJasTicketRequest(String reqID, String pin) {
            this.reqID = reqID;
            this.pin = pin;
            // Unlike AcceptTokenRequest, the language code is sent as it is, without being reduced
            // to two values.
            this.language = Locale.getDefault().getLanguage();
        }
    }

    private static class SendPINBySMSRequest {
        @Expose
        final String reqID;
        @Expose
        final String language;

        private SendPINBySMSRequest(String reqID) {
            this.reqID = reqID;
            this.language = Locale.getDefault().getLanguage();
        }
    }

    /**
     * Body for acceptToken: the decision, the one-time value, device details and an HMAC over the
     * decision fields.
     */
    private static class AcceptTokenRequest {
        /**
         * Any default language code containing "ru" is sent as "ru"; every other language is sent
         * as "en".
         */
        @Expose
        final String language = (Locale.getDefault().getLanguage().contains("ru")) ? "ru" : "en";
        @Expose
        final String tokenUID;
        @Expose
        final boolean accepted;
        @Expose
        final String sessionID;
        @Expose
        final String valueotp;
        @Expose
        final String jassessionid;
        @Expose
        final String deviceTime;
        @Expose
        final String hmac;
        @Expose
        String mobileOs;
        @Expose
        String mobileVersion;
        @Expose // the current date and time on the device
        String mobileLocalTime;

        private AcceptTokenRequest(String tokenUID, String sessionID, String jassessionid, String authkey, String valueotp, String deviceTime) {
            this.tokenUID = tokenUID;
            this.valueotp = valueotp;
            // A null valueotp means the session is being declined; Gson omits null fields by
            // default, so valueotp is then absent from the JSON.
            this.accepted = (this.valueotp != null);
            this.sessionID = sessionID;
            this.jassessionid = jassessionid;
            this.deviceTime = deviceTime;
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            mobileOs = App.instance().isGoogleServiceWorked() ? "android" : "huawei";
            mobileVersion = "1.3.1.188 Android " + Build.VERSION.RELEASE + " " + Build.BRAND + " " + Build.MODEL;
            mobileLocalTime = sdf.format(new Date(new Date().getTime()));
            // Signs tokenUID:sessionID:true:valueotp when accepting and tokenUID:sessionID:false
            // when declining; jassessionid, deviceTime and the device details are sent but not
            // covered by the hmac.
            this.hmac = (this.valueotp != null)
                    ? makeAuthHmac(authkey, tokenUID, sessionID, "true", valueotp)
                    : makeAuthHmac(authkey, tokenUID, sessionID, "false");
        }
    }

    /**
     * Replaces the handler of the first pending request with the given tag by the one from the
     * supplier, then closes the old handler. Returns false, without calling the supplier, when no
     * request has the tag or its handler was already detached.
     */
    public <T> boolean rebindResHandler(String tag, Supplier<ResHandler<T>> resHandlerRebind) {
        ResHandler<T> resHandler = null;
        synchronized (this) {
            for (int i = 0; i != m_requests.size(); ++i) {
                RequestBase requestBase = m_requests.get(i);
                if (requestBase.compareTag(tag)) {
                    @SuppressWarnings("unchecked")
                    Request<T> request = (Request<T>)requestBase;
                    // A null handler means sendRequestRunnable has already detached it; rebinding
                    // then would deliver nothing, so it is skipped.
                    if (request.resHandler != null) {
                        resHandler = request.resHandler;
                        request.resHandler = resHandlerRebind.get();
                    }
                    break;
                }
            }
        }
        if (resHandler == null) {
            return false;
        }
        // Called outside the lock so the handler's closing code cannot block or re-enter this
        // client while the monitor is held.
        RH.close(resHandler);
        return true;
    }

    /**
     * Cancels the pending request with this tag, if any: its connection is dropped and its handler
     * closed, and the worker thread later finds no handler and delivers nothing. A null tag does
     * nothing.
     */
    public void cancelRequest(String tag) {
        appendRequest(null, tag);
    }

    /**
     * Performs one exchange on the current thread and dispatches the outcome: exceptions go to
     * processorError, status 200 to processorData, any other status to processorHttpCode. Statuses
     * such as 201 or 204 therefore count as failures. Exceptions thrown by the data or status
     * processors are also caught and sent to processorError.
     */
    private <T> void sendRequestRunnable(final Request<T> request) {
        HttpURLConnection connection = null;
        int responseCode;
        String responseMessage = null;
        Exception e;
        StringBuilder data = null;
        try {
            URL url = new URL(request.url);
            // Only HTTPS connections get the custom trust store and hostname verifier; plain HTTP
            // URLs use a bare connection.
            if ("https".equals(url.getProtocol())) {
                HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
                connection = c;
                c.setHostnameVerifier(m_hostnameVerifier);
                if (m_sslSocketFactory != null) {
                    c.setSSLSocketFactory(m_sslSocketFactory);
                }
            } else {
                connection = (HttpURLConnection)url.openConnection();
            }
            // Published under the lock so that appendRequest can disconnect this connection if the
            // request is cancelled during the exchange.
            synchronized (this) {
                request.connection = connection;
            }
            connection.setRequestProperty("Accept-ApiVersion", API_VERSION);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECTION_TIMEOUT); // milliseconds
            connection.setReadTimeout(READ_TIMEOUT); // milliseconds
            // With a body the request becomes a POST, because setDoOutput makes HttpURLConnection
            // use POST when no method is set.
            if (request.data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
                    os.write(request.data.getBytes(StandardCharset.UTF_8));
                    os.flush();
                }
            }
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            e = null;
            // For status 400 and above the body comes from the error stream, which may be null, so
            // 4xx and 5xx bodies still reach processHttpCode when the server sends one.
            InputStream stream = (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                    ? connection.getErrorStream() :
                    connection.getInputStream();
            if (stream != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // data stays null for an empty body. Lines are appended without
                        // separators, so a multi-line body is joined into one line, which does not
                        // matter for JSON.
                        if (data == null) {
                            data = new StringBuilder();
                        }
                        data.append(line);
                    }
                }
            }
        } catch (Exception e1) {
            // Any failure, including timeouts and the disconnect caused by cancellation, is
            // recorded here and handled after the handler check below.
            e = e1;
            responseCode = 0;
        }
        if (connection != null) {
            connection.disconnect();
        }
        // Must come after the exchange: if the request was cancelled or its handler rebound away
        // meanwhile, this returns null and the result is dropped silently.
        ResHandler<T> resHandler = detachRequestHandler(request);
        if (resHandler == null) {
            // запрос был отменен
            return;
        }

        // Any exception thrown by a processor is caught below, so a failing parser reports through
        // the same handler instead of escaping the worker thread.
        if (e != null) {
            request.processorError.accept(new Result<>(resHandler, e));
        } else {
            try {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    request.processorHttpCode.accept(new Result<>(resHandler, responseCode, responseMessage, data == null ? null : data.toString()));
                } else {
                    request.processorData.accept(new Result<>(resHandler, responseCode, responseMessage, data == null ? null : data.toString()));
                }
            } catch (Exception ex) {
                request.processorError.accept(new Result<>(resHandler, ex));
            }
        }
    }

    /**
     * Только этот метод вызывает appendRequest(Request request, null)
     */
    private <T> void sendRequest(final Request<T> request, boolean fromMobileLog) {
        // Registering before the exchange starts makes the request visible to cancelRequest and
        // rebindResHandler right away, and cancels any earlier request with the same tag.
        appendRequest(request, null);

        // Log uploads run synchronously on the caller's thread; every other call is queued on the
        // app's thread pool and returns at once.
        if(fromMobileLog){
            sendRequestRunnable(request);
        }else {
            App.instance().threadPool().execute(() -> {
                sendRequestRunnable(request);
            });
        }
    }

    /**
     * Default path for all calls except log uploads: asynchronous on the app thread pool.
     */
    private <T> void sendRequest(final Request<T> request) {
        sendRequest(request, false);
    }

    /**
     * With a request, adds it after cancelling any pending request with the same tag; with a null
     * request and a tag, only cancels. The cancelled request's handler is nulled under the lock,
     * so its worker thread delivers nothing, and the handler is closed after the lock is released.
     */
    private <T> void appendRequest(Request<T> request, String requestTag) {
        ResHandler<T> resHandler = null;
        synchronized (this) {
            // An explicit requestTag wins; otherwise the new request's own tag is used, and a null
            // tag skips the search for a duplicate.
            final String tag = requestTag != null ? requestTag : (request != null ? request.tag : null);
            if (tag != null) {
                // Stops at the first match; tags are kept unique by this method, so at most one
                // entry can match.
                for (int i = 0; i != m_requests.size(); ++i) {
                    RequestBase r = m_requests.get(i);
                    if (r.compareTag(tag)) {
                        if (r.connection != null) {
                            final HttpURLConnection c = r.connection;
                            r.connection = null;
                            // Disconnecting happens on a separate thread, keeping it off the
                            // calling thread and outside the lock; the blocked worker then fails
                            // with an exception and finds its handler gone.
                            Executors.newSingleThreadExecutor().execute(c::disconnect);
                        }
                        @SuppressWarnings("unchecked")
                        Request<T> removed = (Request<T>)r;
                        if (removed.resHandler != null) {
                            resHandler = removed.resHandler;
                            removed.resHandler = null;
                        }
                        // Removing by index is safe here because the loop breaks right after.
                        m_requests.remove(i);
                        break;
                    }
                }
            }
            // Added after the removal, so for a repeated tag the list ends up holding only the
            // newest request.
            if (request != null) {
                m_requests.add(request);
            }
        }
        // Handlers of requests removed by cancellation or replacement are closed here and never
        // receive a result.
        if (resHandler != null) {
            RH.close(resHandler);
        }
    }

    /**
     * Takes the handler out of the request, drops any connection still recorded, and removes the
     * request from m_requests, all in one locked step so it cannot interleave with a cancellation.
     * Returns null if the request had already been cancelled or its handler detached.
     */
    private <T> ResHandler<T> detachRequestHandler(Request<T> request) {
        synchronized (this) {
            ResHandler<T> resHandler = request.resHandler;
            request.resHandler = null;
            if (request.connection != null) {
                // Disconnect.
                request.connection.disconnect();
                request.connection = null;
            }
            // A no-op when cancellation already removed the request; Request does not override
            // equals, so matching is by identity.
            m_requests.remove(request);
            return resHandler;
        }
    }

    /**
     * Turns a non-200 response into an error for the handler: a 500 whose body is JSON with a
     * message field yields ServerMessageError with that text, and anything else yields CodeError.
     * For example a 500 with body {"message":"Token expired"} gives ServerMessageError("Token
     * expired"), while a 500 with an HTML body gives CodeError.
     */
    private <T> void processHttpCode(Result<T> result) {
        // Only status 500 is checked for a server message; other error statuses go straight to
        // CodeError even when they carry a body.
        if (result.responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR && result.data != null) {
            ServerErrorMessageResult r = null;
            try {
                r = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create()
                        .fromJson(result.data, ServerErrorMessageResult.class);
            } catch (Exception ignored) {
            }
            // A body that fails to parse, parses to null, or lacks message falls back to the plain
            // status error.
            if (r != null && r.message != null) {
                result.resHandler.handle(null, new ServerMessageError(r.message));
            } else {
                result.resHandler.handle(null, new CodeError(result.responseCode, result.responseMessage));
            }
        } else {
            result.resHandler.handle(null, new CodeError(result.responseCode, result.responseMessage));
        }
    }

    /**
     * Passes the stored exception to the handler with a null value; used for network failures,
     * decryption failures and exceptions thrown by the processors.
     */
    private <T> void processError(Result<T> result) {
        result.resHandler.handle(null, result.error);
    }

    // Host names are verified by the platform's default verifier
    private final HostnameVerifier m_hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
}
